/*
 * Flattens a FourEyesStatus into a getter-only object for the REST layer. fromStatus is the only
 * code shown that fills the outer fields. It copies the scalar values, turns each earlier step
 * into a StepDto, and puts the user's and the assignee's step lists into new ArrayLists, so later
 * changes to the status's lists do not show up here.
 */
package org.camunda.bpm.engine.rest.dto.task;

import dev.selvanix.engine.foureyes.FourEyesStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Wire view of {@link FourEyesStatus}. Earlier steps carry id and name only.
 */
public class FourEyesStatusDto {

  protected String taskId;
  protected boolean enabled;
  protected boolean guarded;
  /**
   * Starts as an empty list so fromStatus can append one StepDto per earlier step, keeping the
   * order of the status's steps.
   */
  protected List<StepDto> earlierSteps = new ArrayList<StepDto>();
  protected String userId;
  protected boolean userExcluded;
  protected List<String> userSteps = new ArrayList<String>();
  protected String assignee;
  protected boolean assigneeExcluded;
  protected List<String> assigneeSteps = new ArrayList<String>();
  protected boolean blocked;

  /**
   * fromStatus writes id and name straight into these fields rather than through the setters.
   */
  public static class StepDto {
    protected String id;
    protected String name;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

  }

  public static FourEyesStatusDto fromStatus(FourEyesStatus status) {
    FourEyesStatusDto dto = new FourEyesStatusDto();
    dto.taskId = status.getTaskId();
    dto.enabled = status.isEnabled();
    dto.guarded = status.isGuarded();
    // A null list of earlier steps makes this loop throw a NullPointerException, and so does a
    // null list in either of the new ArrayList copies below.
    for (FourEyesStatus.Step step : status.getEarlierSteps()) {
      StepDto stepDto = new StepDto();
      stepDto.id = step.getId();
      stepDto.name = step.getName();
      dto.earlierSteps.add(stepDto);
    }
    dto.userId = status.getUserId();
    dto.userExcluded = status.isUserExcluded();
    dto.userSteps = new ArrayList<String>(status.getUserSteps());
    dto.assignee = status.getAssignee();
    dto.assigneeExcluded = status.isAssigneeExcluded();
    dto.assigneeSteps = new ArrayList<String>(status.getAssigneeSteps());
    dto.blocked = status.isBlocked();
    return dto;
  }

  public String getTaskId() {
    return taskId;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isGuarded() {
    return guarded;
  }

  public List<StepDto> getEarlierSteps() {
    return earlierSteps;
  }

  public String getUserId() {
    return userId;
  }

  public boolean isUserExcluded() {
    return userExcluded;
  }

  public List<String> getUserSteps() {
    return userSteps;
  }

  public String getAssignee() {
    return assignee;
  }

  public boolean isAssigneeExcluded() {
    return assigneeExcluded;
  }

  public List<String> getAssigneeSteps() {
    return assigneeSteps;
  }

  public boolean isBlocked() {
    return blocked;
  }

}
