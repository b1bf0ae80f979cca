/*
 * Wraps the engine's batch job handlers for process instance modification and restart so that each
 * job runs inside FourEyesGuard.runForBatchCreator. The user passed there is the creator of the
 * job's batch. That creator is looked up anew for every job, through the command context's batch
 * manager, using the batch id in the job's configuration. Both subclasses share the creator
 * lookup, and the call to the superclass handler is unchanged apart from this wrapping.
 */
package dev.selvanix.engine.foureyes.impl;

import org.camunda.bpm.engine.impl.ModificationBatchConfiguration;
import org.camunda.bpm.engine.impl.ModificationBatchJobHandler;
import org.camunda.bpm.engine.impl.RestartProcessInstancesBatchConfiguration;
import org.camunda.bpm.engine.impl.RestartProcessInstancesJobHandler;
import org.camunda.bpm.engine.impl.batch.BatchConfiguration;
import org.camunda.bpm.engine.impl.batch.BatchEntity;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;

/**
 * The engine's batch job handlers of process instance modification and restart, each job run with
 * the batch's creator as the placer of the tokens it places ({@link FourEyesGuard#runForBatchCreator}).
 */
public final class FourEyesBatchJobHandlers {

  private FourEyesBatchJobHandlers() {
  }

  public static class Modification extends ModificationBatchJobHandler {
    @Override
    public void executeHandler(ModificationBatchConfiguration configuration,
        ExecutionEntity execution, CommandContext commandContext, String tenantId) {
      // The superclass call runs inside the callback, so the tokens this job places count as
      // placed by the batch creator.
      FourEyesGuard.runForBatchCreator(creator(commandContext, configuration),
          () -> super.executeHandler(configuration, execution, commandContext, tenantId));
    }
  }

  public static class Restart extends RestartProcessInstancesJobHandler {
    @Override
    public void executeHandler(RestartProcessInstancesBatchConfiguration configuration,
        ExecutionEntity execution, CommandContext commandContext, String tenantId) {
      FourEyesGuard.runForBatchCreator(creator(commandContext, configuration),
          () -> super.executeHandler(configuration, execution, commandContext, tenantId));
    }
  }

  /**
   * A batch that is not found gives null, and that null is passed on as the creator instead of
   * throwing.
   */
  static String creator(CommandContext commandContext, BatchConfiguration configuration) {
    BatchEntity batch = commandContext.getBatchManager().findBatchById(configuration.getBatchId());
    return batch == null ? null : batch.getCreateUserId();
  }
}
