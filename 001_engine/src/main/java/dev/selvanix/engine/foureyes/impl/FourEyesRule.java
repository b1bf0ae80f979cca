package dev.selvanix.engine.foureyes.impl;

import dev.selvanix.engine.foureyes.FourEyesStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ProcessDefinitionImpl;

/**
 * Runtime representation of an active four-eyes rule on a task, stored as the
 * {@code selvanix.fourEyes.rule} property of the task's {@link ActivityImpl}.
 *
 * <p>The checked steps are kept in the order of the declaration, without duplicates.
 */
public final class FourEyesRule {

  static final String PROPERTY_RULE = "selvanix.fourEyes.rule";
  /** Marker of steps referenced by a four-eyes rule (flag recorded at parse time). */
  static final String PROPERTY_CHECKED = "selvanix.fourEyes.checked";

  // resolved at parse time
  private final List<FourEyesStatus.Step> steps;
  private final List<String> stepIds;

  FourEyesRule(List<FourEyesStatus.Step> steps) {
    // List.copyOf makes an unmodifiable copy and throws for null steps.
    this.steps = List.copyOf(steps);
    // Ids are derived from the steps, so both lists keep the same order and length.
    List<String> ids = new ArrayList<>();
    for (FourEyesStatus.Step step : steps) {
      ids.add(step.getId());
    }
    this.stepIds = Collections.unmodifiableList(ids);
  }

  /** The checked user tasks, in the order of the declaration. */
  public List<FourEyesStatus.Step> getSteps() {
    return steps;
  }

  /** The ids of the checked user tasks, in the order of the declaration. */
  public List<String> getStepIds() {
    return stepIds;
  }

  /** The four-eyes rule declared on the task's activity, or {@code null} if there is no active rule. */
  public static FourEyesRule of(TaskEntity task) {
    ActivityImpl activity = activityOf(task);
    return activity == null ? null : (FourEyesRule) activity.getProperty(PROPERTY_RULE);
  }

  /** True if the task is a step checked by a four-eyes rule. */
  static boolean isChecked(TaskEntity task) {
    ActivityImpl activity = activityOf(task);
    return activity != null && Boolean.TRUE.equals(activity.getProperty(PROPERTY_CHECKED));
  }

  static ActivityImpl activityOf(TaskEntity task) {
    // Tasks without a process instance or without a definition key have no rule.
    if (task.getProcessInstanceId() == null || task.getTaskDefinitionKey() == null) {
      return null; // standalone task, no activity context
    }
    ExecutionEntity execution = task.getExecution();
    if (execution == null) {
      return null;
    }
    ActivityImpl activity = execution.getActivity();
    // The execution's current activity is used only if its id equals the task's definition key.
    if (activity != null && task.getTaskDefinitionKey().equals(activity.getId())) {
      return activity;
    }
    // the execution does not point at the user task: find it in the process definition
    ProcessDefinitionImpl processDefinition = execution.getProcessDefinition();
    // Otherwise the activity is looked up by the definition key; no definition gives null.
    return processDefinition == null
        ? null
        : processDefinition.findActivity(task.getTaskDefinitionKey());
  }
}
