/*
 * Hooks absence handling into BPMN parsing. Each parsed user task whose behavior is a
 * UserTaskActivityBehavior gets one shared AbsenceTaskListener on its task definition, for both
 * the create and assignment events. The static register helper is reused by the CMMN transform
 * listener, so both models get the same wiring.
 */
package dev.selvanix.engine.absence.impl;

import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.parser.AbstractBpmnParseListener;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ScopeImpl;
import org.camunda.bpm.engine.impl.task.TaskDefinition;
import org.camunda.bpm.engine.impl.util.xml.Element;

/**
 * Registers the absence listener for the {@code create} and {@code assignment} events on every
 * user task the engine parses.
 */
public class AbsenceBpmnParseListener extends AbstractBpmnParseListener {

  protected final AbsenceSettings settings;
  /**
   * Built once from the settings and shared by every task definition this parse listener touches.
   */
  protected final AbsenceTaskListener listener;

  public AbsenceBpmnParseListener(AbsenceSettings settings) {
    this.settings = settings;
    this.listener = new AbsenceTaskListener(settings);
  }

  public AbsenceSettings getSettings() {
    return settings;
  }

  @Override
  public void parseUserTask(Element userTaskElement, ScopeImpl scope, ActivityImpl activity) {
    // The check guards the cast; a user task with any other behavior is left without the listener.
    if (activity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
      register(((UserTaskActivityBehavior) activity.getActivityBehavior()).getTaskDefinition(), listener);
    }
  }

  /**
   * Reused by the CMMN listener; a null task definition is skipped instead of failing.
   */
  static void register(TaskDefinition taskDefinition, TaskListener listener) {
    if (taskDefinition != null) {
      taskDefinition.addBuiltInTaskListener(TaskListener.EVENTNAME_CREATE, listener);
      taskDefinition.addBuiltInTaskListener(TaskListener.EVENTNAME_ASSIGNMENT, listener);
    }
  }
}
