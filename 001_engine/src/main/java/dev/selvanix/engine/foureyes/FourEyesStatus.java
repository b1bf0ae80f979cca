package dev.selvanix.engine.foureyes;

import java.util.Collections;
import java.util.List;

/** The four-eyes status of a user task. */
public class FourEyesStatus {

  /** An earlier task that guards the task, with its id and name. */
  public static final class Step {
    private final String id;
    private final String name;

    public Step(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }
  protected final boolean enabled;
  protected final String taskId;
  protected final List<Step> earlierSteps;
  protected final String userId;
  protected final List<String> userSteps;
  protected final String assignee;
  protected final List<String> assigneeSteps;
  protected final boolean blocked;

  public FourEyesStatus(
      boolean enabled,
      String taskId,
      List<Step> earlierSteps,
      String userId,
      List<String> userSteps,
      String assignee,
      List<String> assigneeSteps,
      boolean blocked) {
    this.enabled = enabled;
    this.taskId = taskId;
    // The lists are copied unmodifiable; List.copyOf throws NullPointerException on a null
    // element. Null becomes an empty list, which reads as not guarded or not excluded.
    this.earlierSteps = earlierSteps == null ? Collections.emptyList() : List.copyOf(earlierSteps);
    this.userId = userId;
    this.userSteps = userSteps == null ? Collections.emptyList() : List.copyOf(userSteps);
    this.assignee = assignee;
    this.assigneeSteps = assigneeSteps == null ? Collections.emptyList() : List.copyOf(assigneeSteps);
    this.blocked = blocked;
  }

  /** False if the engine runs without the four-eyes control. */
  public boolean isEnabled() {
    return enabled;
  }

  public String getTaskId() {
    return taskId;
  }

  /** True if at least one task guards this task. */
  public boolean isGuarded() {
    return !earlierSteps.isEmpty();
  }

  /** The earlier tasks that guard this task. */
  public List<Step> getEarlierSteps() {
    return earlierSteps;
  }

  /** The current user, if any. */
  public String getUserId() {
    return userId;
  }

  /** True if the current user is excluded by earlier tasks. */
  public boolean isUserExcluded() {
    return !userSteps.isEmpty();
  }

  /** The earlier tasks that exclude the current user. */
  public List<String> getUserSteps() {
    return userSteps;
  }

  /** The current assignee of this task, if any. */
  public String getAssignee() {
    return assignee;
  }

  /** True if the current assignee is excluded by earlier tasks. */
  public boolean isAssigneeExcluded() {
    return !assigneeSteps.isEmpty();
  }

  /** The earlier tasks that exclude the current assignee. */
  public List<String> getAssigneeSteps() {
    return assigneeSteps;
  }

  /** True if the task is blocked by the four-eyes control. */
  public boolean isBlocked() {
    return blocked;
  }
}
