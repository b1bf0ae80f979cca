package dev.selvanix.engine.foureyes.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.camunda.bpm.engine.impl.cfg.CommandChecker;
import org.camunda.bpm.engine.impl.cmd.CompleteTaskCmd;
import org.camunda.bpm.engine.impl.cmd.HandleTaskBpmnErrorCmd;
import org.camunda.bpm.engine.impl.cmd.HandleTaskEscalationCmd;
import org.camunda.bpm.engine.impl.cmd.ResolveTaskCmd;
import org.camunda.bpm.engine.impl.cmd.SubmitTaskFormCmd;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandInvocationContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.task.DelegationState;

/**
 * Command checker enforcing the four-eyes rule in {@code checkTaskWork}, but only while a command
 * that ends the task (complete, submitTaskForm, handleBpmnError, handleEscalation) is executing. The
 * command type is read from the current {@link CommandInvocationContext}. All other checks of the
 * {@link CommandChecker} interface pass.
 */
public final class FourEyesCommandChecker implements InvocationHandler {

  private FourEyesCommandChecker() {
  }

  /**
   * A dynamic proxy answers every CommandChecker method; all except checkTaskWork return null and
   * so pass, including methods the interface may gain.
   */
  public static CommandChecker create() {
    return (CommandChecker) Proxy.newProxyInstance(CommandChecker.class.getClassLoader(),
        new Class<?>[] { CommandChecker.class }, new FourEyesCommandChecker());
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    // Object methods are answered here, since returning null for equals or hashCode would fail
    // unboxing.
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return "FourEyesCommandChecker";
      }
    }
    // The argument type is checked too, so an overload with other parameters passes.
    if ("checkTaskWork".equals(method.getName()) && args != null && args.length == 1
        && args[0] instanceof TaskEntity) {
      checkTaskWork((TaskEntity) args[0]);
    }
    return null; // void interface
  }

  static void checkTaskWork(TaskEntity task) {
    CommandContext commandContext = Context.getCommandContext();
    // Outside a command context, and for commands that do not end the task, nothing is checked.
    if (commandContext == null || !endsTask(task)) {
      return;
    }
    FourEyesRule rule = FourEyesRule.of(task);
    if (rule != null) {
      FourEyesGuard.check(commandContext, task, rule);
      // remember in the command context that this task has passed the check
      commandContext.getSession(CheckedTasks.class).add(task.getId());
    }
  }

  /** Does the task end on the command currently executing? */
  static boolean endsTask(TaskEntity task) {
    var invocation = Context.getCommandInvocationContext();
    Command<?> command = invocation == null ? null : invocation.getCommand();
    // Submitting the form of a task whose delegation is pending resolves the delegation instead of
    // completing, so the check waits for the real completion.
    if (command instanceof SubmitTaskFormCmd) {
      return task.getDelegationState() != DelegationState.PENDING;
    }
    // Resolving returns the task to its owner without ending it.
    if (command instanceof ResolveTaskCmd) {
      return false;
    }
    // Any other command, or none, passes.
    return command instanceof CompleteTaskCmd
        || command instanceof HandleTaskBpmnErrorCmd
        || command instanceof HandleTaskEscalationCmd;
  }
}
