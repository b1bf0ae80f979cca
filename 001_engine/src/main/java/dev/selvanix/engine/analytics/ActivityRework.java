/*
 * Immutable value for one activity's rework: all three fields are final and set only in the
 * constructor, which accepts any id and counts unchecked.
 */
package dev.selvanix.engine.analytics;

/**
 * Rework of an activity: instances in which it was executed more than once.
 */
public class ActivityRework {

  protected final String activityId;
  /**
   * Primitive counts, so a result always carries numbers, unlike the nullable rework fields of
   * ActivityAnalytics.
   */
  protected final long repeatedInstances;
  protected final long repeatedExecutions;

  public ActivityRework(String activityId, long repeatedInstances, long repeatedExecutions) {
    this.activityId = activityId;
    this.repeatedInstances = repeatedInstances;
    this.repeatedExecutions = repeatedExecutions;
  }

  public String getActivityId() {
    return activityId;
  }

  public long getRepeatedInstances() {
    return repeatedInstances;
  }

  public long getRepeatedExecutions() {
    return repeatedExecutions;
  }
}
