package dev.selvanix.engine.analytics;

import java.util.Date;

/**
 * Analytics of instances that started within a period, to follow duration
 * trends over time.
 */
public class PeriodAnalytics {

  protected final Date start;
  protected final Date end;

  protected final long started;

  protected final DurationStatistics durations;

  /**
   * Both dates are stored as given; Date is mutable, so the getters hand out the same objects the
   * caller passed in.
   */
  public PeriodAnalytics(Date start, Date end, long started, DurationStatistics durations) {
    this.start = start;
    this.end = end;
    this.started = started;
    this.durations = durations;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public long getStarted() {
    return started;
  }

  public DurationStatistics getDurations() {
    return durations;
  }
}
