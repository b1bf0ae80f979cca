package dev.selvanix.engine.analytics;

import java.util.Date;

/**
 * One execution of an activity, as listed by {@link ProcessAnalyticsQuery#slowest} and
 * {@link ProcessAnalyticsQuery#oldestRunning}. The fields have no setters but the duration's:
 * MyBatis sets them from the rows.
 */
public class SlowInstance {

  protected String processInstanceId;
  protected String businessKey;
  protected String activityInstanceId;
  protected Date startTime;

  /** null while the execution runs */
  protected Date endTime;

  /** in milliseconds; for a running execution the time elapsed so far */
  protected Long duration;

  public String getProcessInstanceId() {
    return processInstanceId;
  }

  public String getBusinessKey() {
    return businessKey;
  }

  public String getActivityInstanceId() {
    return activityInstanceId;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }
}
