/*
 * An authorization failure that also names the task, its definition key, the users excluded from
 * it and the earlier steps that exclude them, so callers can report why the task was refused.
 */
package dev.selvanix.engine.foureyes;

import java.util.Collections;
import java.util.List;

import org.camunda.bpm.engine.AuthorizationException;

/** Thrown if the four-eyes control forbids the current user to work on a task. */
public class FourEyesViolationException extends AuthorizationException {

  private static final long serialVersionUID = 1L;
  protected final String taskId;
  protected final String taskDefinitionKey;
  protected final List<String> excludedUserIds;
  protected final List<String> earlierSteps;

  public FourEyesViolationException(
      String message, String taskId, String taskDefinitionKey, List<String> excludedUserIds, List<String> earlierSteps) {
    super(message);
    this.taskId = taskId;
    this.taskDefinitionKey = taskDefinitionKey;
    // A null list becomes an empty one and both lists are stored as unmodifiable copies;
    // List.copyOf throws NullPointerException if any element is null.
    this.excludedUserIds = excludedUserIds == null ? Collections.emptyList() : List.copyOf(excludedUserIds);
    this.earlierSteps = earlierSteps == null ? Collections.emptyList() : List.copyOf(earlierSteps);
  }

  public String getTaskId() {
    return taskId;
  }

  public String getTaskDefinitionKey() {
    return taskDefinitionKey;
  }

  public List<String> getExcludedUserIds() {
    return excludedUserIds;
  }

  public List<String> getEarlierSteps() {
    return earlierSteps;
  }
}
