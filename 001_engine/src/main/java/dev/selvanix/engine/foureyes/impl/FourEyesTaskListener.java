package dev.selvanix.engine.foureyes.impl;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;

/**
 * Task listener for the four-eyes control.
 *
 * <p>
 * {@link #CHECK} enforces the four-eyes rule of a task through
 * {@link FourEyesGuard#check}; {@link #RECORD} stores who completed a checked
 * task through {@link FourEyesGuard#record}. Both do nothing outside a command
 * context or for tasks that are not task entities.
 */
public class FourEyesTaskListener implements TaskListener {

    /**
     * Enforces the four-eyes rule of the task.
     *
     * <p>
     * A task whose id is already in the session's {@link CheckedTasks} set is
     * skipped.
     */
    public static final FourEyesTaskListener CHECK = new FourEyesTaskListener(true);

    /**
     * Records the completing user for a task that has a four-eyes rule.
     */
    public static final FourEyesTaskListener RECORD = new FourEyesTaskListener(false);

    protected final boolean check;

    protected FourEyesTaskListener(boolean check) {
        this.check = check;
    }

    @Override
    public void notify(DelegateTask delegateTask) {
        CommandContext commandContext = Context.getCommandContext();
        // Both listeners do nothing when there is no current command context or the task is not a
        // TaskEntity. Neither a check nor a record happens then.
        if (commandContext == null || !(delegateTask instanceof TaskEntity task)) {
            return;
        }

        if (check) {
            FourEyesRule rule = FourEyesRule.of(task);
            // Tasks without a rule are never checked. A task id already in this command context's
            // CheckedTasks session is not checked a second time.
            if (rule != null
                && !commandContext.getSession(CheckedTasks.class).contains(task.getId())) {
                FourEyesGuard.check(commandContext, task, rule);
            }
        } else if (FourEyesRule.isChecked(task)) {
            FourEyesGuard.record(commandContext, task);
        }
    }
}
