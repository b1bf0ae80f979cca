package dev.selvanix.engine.workload;

import dev.selvanix.engine.impl.MyBatisMappings;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * A process engine plugin that loads the workload statements into the engine's MyBatis mappings,
 * so that {@link TaskWorkloads#query} can read. Without it the read fails with a
 * {@link WorkloadNotAvailableException}.
 */
public class TaskWorkloadPlugin extends AbstractProcessEnginePlugin {

  /** The mapping with the statements of the workload, for every database. */
  public static final String MAPPING = "dev/selvanix/engine/workload/TaskWorkload.xml";

  @Override
  public void postInit(ProcessEngineConfigurationImpl configuration) {
    MyBatisMappings.load(configuration, MAPPING);
  }
}
