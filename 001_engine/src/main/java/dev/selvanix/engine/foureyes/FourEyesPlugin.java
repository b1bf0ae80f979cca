/*
 * Hooks the four-eyes control into a process engine's configuration in three phases. Before init
 * it appends a BPMN parse listener, a session factory and two batch job handlers to the
 * configuration's custom lists. After init it appends a command checker, and once the engine is
 * built it logs that the control is on. The plugin keeps no state of its own.
 */
package dev.selvanix.engine.foureyes;

import dev.selvanix.engine.foureyes.impl.CheckedTasks;
import dev.selvanix.engine.foureyes.impl.FourEyesBatchJobHandlers;
import dev.selvanix.engine.foureyes.impl.FourEyesBpmnParseListener;
import dev.selvanix.engine.foureyes.impl.FourEyesCommandChecker;

import java.util.ArrayList;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers the four-eyes control on a process engine. */
public class FourEyesPlugin implements ProcessEnginePlugin {

  private static final Logger LOG = LoggerFactory.getLogger(FourEyesPlugin.class);

  @Override
  public void preInit(ProcessEngineConfigurationImpl configuration) {
    // Each custom list may still be null at this point, so it is created first; otherwise the add
    // would throw a NullPointerException.
    if (configuration.getCustomPreBPMNParseListeners() == null) {
      configuration.setCustomPreBPMNParseListeners(new ArrayList<>());
    }
    configuration.getCustomPreBPMNParseListeners().add(new FourEyesBpmnParseListener());
    if (configuration.getCustomSessionFactories() == null) {
      configuration.setCustomSessionFactories(new ArrayList<>());
    }
    configuration.getCustomSessionFactories().add(new CheckedTasks.Factory());
    // The batches of modification and restart record their creator as placer.
    if (configuration.getCustomBatchJobHandlers() == null) {
      configuration.setCustomBatchJobHandlers(new ArrayList<>());
    }
    configuration.getCustomBatchJobHandlers().add(new FourEyesBatchJobHandlers.Modification());
    configuration.getCustomBatchJobHandlers().add(new FourEyesBatchJobHandlers.Restart());
  }

  @Override
  public void postInit(ProcessEngineConfigurationImpl configuration) {
    // Added after init, once the engine has built its own list of command checkers.
    configuration.getCommandCheckers().add(FourEyesCommandChecker.create());
  }

  @Override
  public void postProcessEngineBuild(ProcessEngine processEngine) {
    LOG.info("Four-eyes control is enabled on process engine '{}'", processEngine.getName());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
