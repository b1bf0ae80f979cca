/*
 * Instance counts by outcome plus their duration statistics; the fields are not final but no
 * setters exist, so after construction only subclasses or same-package code can change them.
 */
package dev.selvanix.engine.analytics;

/**
 * Aggregated analytics of process instance durations, computed over the
 * instances matching a {@link ProcessAnalyticsQuery}.
 */
public class InstanceAnalytics {

  protected long completed;
  protected long terminated;
  protected long running;

  protected DurationStatistics durations;

  public InstanceAnalytics(long completed, long terminated, long running, DurationStatistics durations) {
    this.completed = completed;
    this.terminated = terminated;
    this.running = running;
    // Stored as passed, so a null durations argument makes getDurations return null.
    this.durations = durations;
  }

  public long getCompleted() {
    return completed;
  }

  public long getTerminated() {
    return terminated;
  }

  public long getRunning() {
    return running;
  }

  public DurationStatistics getDurations() {
    return durations;
  }
}
