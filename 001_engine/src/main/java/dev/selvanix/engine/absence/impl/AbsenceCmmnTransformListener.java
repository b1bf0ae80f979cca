/*
 * Does for CMMN human tasks what the BPMN parse listener does for user tasks. A transformed human
 * task with a HumanTaskActivityBehavior has its task definition passed to
 * AbsenceBpmnParseListener.register, which adds the create and assignment listener.
 */
package dev.selvanix.engine.absence.impl;

import org.camunda.bpm.engine.impl.cmmn.behavior.HumanTaskActivityBehavior;
import org.camunda.bpm.engine.impl.cmmn.model.CmmnActivity;
import org.camunda.bpm.engine.impl.cmmn.transformer.AbstractCmmnTransformListener;
import org.camunda.bpm.model.cmmn.instance.HumanTask;
import org.camunda.bpm.model.cmmn.instance.PlanItem;

/**
 * Registers the absence listener on every human task of a CMMN case.
 */
public class AbsenceCmmnTransformListener extends AbstractCmmnTransformListener {

  /**
   * A separate listener instance from the BPMN one, built from the same settings object.
   */
  protected final AbsenceTaskListener listener;

  public AbsenceCmmnTransformListener(AbsenceSettings settings) {
    this.listener = new AbsenceTaskListener(settings);
  }

  @Override
  public void transformHumanTask(PlanItem planItem, HumanTask humanTask, CmmnActivity caseActivity) {
    if (caseActivity.getActivityBehavior() instanceof HumanTaskActivityBehavior) {
      AbsenceBpmnParseListener.register(
          ((HumanTaskActivityBehavior) caseActivity.getActivityBehavior()).getTaskDefinition(), listener);
    }
  }
}
