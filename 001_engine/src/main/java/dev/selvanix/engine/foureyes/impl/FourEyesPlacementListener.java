package dev.selvanix.engine.foureyes.impl;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.engine.impl.cmd.ModifyProcessInstanceCmd;
import org.camunda.bpm.engine.impl.cmd.ProcessInstanceModificationCmd;
import org.camunda.bpm.engine.impl.cmd.StartProcessInstanceAtActivitiesCmd;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandInvocationContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;

/**
 * Built-in start listener of guarded tasks: when a process instance modification or restart places
 * a token on one, the placer is recorded through {@link FourEyesGuard#recordManualPlacement}.
 */
public class FourEyesPlacementListener implements ExecutionListener {

  public static final FourEyesPlacementListener INSTANCE = new FourEyesPlacementListener();

  @Override
  public void notify(DelegateExecution delegateExecution) {
    CommandContext commandContext = Context.getCommandContext();
    if (commandContext == null || !(delegateExecution instanceof ExecutionEntity execution)
        || !FourEyesGuard.isGuarded(execution.getProcessDefinition(), execution.getActivityId())) {
      return;
    }
    ExecutionEntity processInstance = execution.getProcessInstance();
    if (isPlacement(processInstance)) {
      FourEyesGuard.recordManualPlacement(commandContext, processInstance);
    }
  }

  /** Is the running command a modification, or the start of a restarted instance? */
  static boolean isPlacement(ExecutionEntity processInstance) {
    CommandInvocationContext invocation = Context.getCommandInvocationContext();
    Command<?> command = invocation == null ? null : invocation.getCommand();
    // A restart, synchronous or as a batch, starts each new instance at the chosen activities.
    return command instanceof ModifyProcessInstanceCmd
        || command instanceof ProcessInstanceModificationCmd
        || (command instanceof StartProcessInstanceAtActivitiesCmd
            && processInstance.getRestartedProcessInstanceId() != null);
  }
}
