/*
 * Mutable result holder for one activity, filled through setters: identity fields, execution and
 * incident counters, optional rework and median figures, and a DurationStatistics object with the
 * percentiles. No setter validates or cross-checks its input, so keeping values consistent, such
 * as runningOverP90 not exceeding running, is left to the code that fills the object.
 */
package dev.selvanix.engine.analytics;

import java.util.Date;

/**
 * Aggregated analytics for a single activity, computed over the instances
 * matching a {@link ProcessAnalyticsQuery}.
 */
public class ActivityAnalytics {

  protected String activityId;
  protected String activityType;
  protected String activityName;

  /**
   * Primitive counters read 0 when never set, so an unset counter looks the same as a real zero.
   */
  protected long finished;
  protected long canceled;

  /** executions started but not finished */
  protected long running;

  /** subset of running executions whose duration already exceeds the p90 */
  protected long runningOverP90;

  /** start of the oldest running execution, or null */
  protected Date oldestRunningStart;

  /** null when rework detection was skipped */
  protected Long repeatedInstances;
  /**
   * Boxed like repeatedInstances, so null can be told apart from zero.
   */
  protected Long repeatedExecutions;

  /**
   * Both incident counts are primitive and default to 0; nothing here relates the open count to
   * the total.
   */
  protected long openIncidents;
  protected long incidents;

  /**
   * Boxed, so null is possible here while the primitive counters always hold a number.
   */
  protected Long timeAboveMedian;

  /**
   * Stays null until setDurations is called; no empty DurationStatistics is put in by default.
   */
  protected DurationStatistics durations;

  public String getActivityId() {
    return activityId;
  }

  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  public String getActivityType() {
    return activityType;
  }

  public void setActivityType(String activityType) {
    this.activityType = activityType;
  }

  public String getActivityName() {
    return activityName;
  }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  public long getFinished() {
    return finished;
  }

  public void setFinished(long finished) {
    this.finished = finished;
  }

  public long getCanceled() {
    return canceled;
  }

  public void setCanceled(long canceled) {
    this.canceled = canceled;
  }

  public long getRunning() {
    return running;
  }

  public void setRunning(long running) {
    this.running = running;
  }

  public long getRunningOverP90() {
    return runningOverP90;
  }

  public void setRunningOverP90(long runningOverP90) {
    this.runningOverP90 = runningOverP90;
  }

  public Date getOldestRunningStart() {
    return oldestRunningStart;
  }

  /**
   * The Date is stored as passed and getOldestRunningStart returns the same object, so mutating it
   * from outside changes this result.
   */
  public void setOldestRunningStart(Date oldestRunningStart) {
    this.oldestRunningStart = oldestRunningStart;
  }

  public Long getRepeatedInstances() {
    return repeatedInstances;
  }

  public void setRepeatedInstances(Long repeatedInstances) {
    this.repeatedInstances = repeatedInstances;
  }

  public Long getRepeatedExecutions() {
    return repeatedExecutions;
  }

  public void setRepeatedExecutions(Long repeatedExecutions) {
    this.repeatedExecutions = repeatedExecutions;
  }

  public long getOpenIncidents() {
    return openIncidents;
  }

  public void setOpenIncidents(long openIncidents) {
    this.openIncidents = openIncidents;
  }

  public long getIncidents() {
    return incidents;
  }

  public void setIncidents(long incidents) {
    this.incidents = incidents;
  }

  public Long getTimeAboveMedian() {
    return timeAboveMedian;
  }

  public void setTimeAboveMedian(Long timeAboveMedian) {
    this.timeAboveMedian = timeAboveMedian;
  }

  public DurationStatistics getDurations() {
    return durations;
  }

  public void setDurations(DurationStatistics durations) {
    this.durations = durations;
  }
}
