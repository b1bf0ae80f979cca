package dev.selvanix.engine.analytics;

import java.util.Collections;
import java.util.List;

/**
 * Time spent waiting for and working on user tasks, per task and per
 * assignee.
 */
public class UserTaskAnalytics {

  /**
   * Counts only the sample, so when sampled is true it is below the number of matching tasks.
   */
  protected final long tasks;
  protected final boolean sampled;

  protected final List<UserTaskTimes> byTask;
  protected final List<UserTaskTimes> byAssignee;

  public static class UserTaskTimes {

    protected final String key;
    protected final String name;

    protected final long count;

    protected final long unknownWaiting;

    protected final DurationStatistics waiting;
    protected final DurationStatistics working;

    /**
     * Stored as given; nothing links count to the counts inside waiting or working, and either
     * statistics object may be null.
     */
    public UserTaskTimes(String key, String name, long count, long unknownWaiting, DurationStatistics waiting,
        DurationStatistics working) {
      this.key = key;
      this.name = name;
      this.count = count;
      this.unknownWaiting = unknownWaiting;
      this.waiting = waiting;
      this.working = working;
    }

    public String getKey() {
      return key;
    }

    public String getName() {
      return name;
    }

    public long getCount() {
      return count;
    }

    /** tasks whose waiting time is unknown */
    public long getUnknownWaiting() {
      return unknownWaiting;
    }

    public DurationStatistics getWaiting() {
      return waiting;
    }

    public DurationStatistics getWorking() {
      return working;
    }
  }

  public UserTaskAnalytics(long tasks, boolean sampled, List<UserTaskTimes> byTask, List<UserTaskTimes> byAssignee) {
    this.tasks = tasks;
    this.sampled = sampled;
    // Wraps without copying or a null check: null lists throw NullPointerException here, and later
    // changes to the caller's lists show through.
    this.byTask = Collections.unmodifiableList(byTask);
    this.byAssignee = Collections.unmodifiableList(byAssignee);
  }

  /** the number of tasks in the sample, see {@link #isSampled()} */
  public long getTasks() {
    return tasks;
  }

  /** whether there were more matching tasks than the sample holds */
  public boolean isSampled() {
    return sampled;
  }

  public List<UserTaskTimes> getByTask() {
    return byTask;
  }

  public List<UserTaskTimes> getByAssignee() {
    return byAssignee;
  }
}
