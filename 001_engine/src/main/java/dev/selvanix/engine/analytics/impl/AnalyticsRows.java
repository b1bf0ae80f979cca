package dev.selvanix.engine.analytics.impl;

import java.util.Date;

/**
 * Row beans of the analytics statements.
 */
public final class AnalyticsRows {

  private AnalyticsRows() {
  }

  /**
   * a duration bucket row
   */
  public static class BucketRow {

    /**
     * One row per key and bucket, fed to Histogram.add.
     */
    String key;

    int bucket;

    long count;

    long total;

    /**
     * Boxed so an SQL null stays null; Histogram.add skips a null minimum, maximum or
     * withinTarget.
     */
    Long minimum;

    Long maximum;

    Long withinTarget;

    String type;

    String name;

  }

  /**
   * an activity row
   */
  public static class ActivityCountRow {

    String activityId;

    String activityType;

    String activityName;

    long finished;

    long canceled;

    long running;

    /**
     * Null when nothing is running.
     */
    Date oldestRunning;

  }

  /**
   * a grouped count row
   */
  public static class KeyCountRow {

    String key;

    long count;

    long extra;

  }

  /**
   * instance counts of a filter
   */
  public static class InstanceCountRow {

    long completed;

    long terminated;

    long running;

  }

  /**
   * a user task row
   */
  public static class UserTaskRow {

    String taskDefinitionKey;

    String name;

    String assignee;

    Date startTime;

    Date endTime;

    Date firstAssignment;

  }

}
