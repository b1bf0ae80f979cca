/*
 * Static facade over the analytics settings and query creation: each setter and getter forwards to
 * a static method of AnalyticsCache, AnalyticsLimiter or AnalyticsStatementTimeout, so the values
 * are held outside any engine and are not scoped to the engine later passed to query.
 */
package dev.selvanix.engine.analytics;

import dev.selvanix.engine.analytics.impl.AnalyticsCache;
import dev.selvanix.engine.analytics.impl.AnalyticsLimiter;
import dev.selvanix.engine.analytics.impl.AnalyticsStatementTimeout;
import dev.selvanix.engine.analytics.impl.ProcessAnalyticsQueryImpl;

import java.time.Duration;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Entry point for the selvanix process analytics API. Queries are created via
 * {@link #query(ProcessEngine)}; cache, concurrency and statement timeout
 * settings apply to all of them.
 */
public final class ProcessAnalytics {

  /**
   * Private so the class is used only through its static methods.
   */
  private ProcessAnalytics() {
  }

  public static void setCacheTimeToLive(Duration timeToLive) {
    AnalyticsCache.setTimeToLive(timeToLive);
  }

  public static Duration getCacheTimeToLive() {
    return AnalyticsCache.getTimeToLive();
  }

  public static void setMaxConcurrent(int maxConcurrent) {
    AnalyticsLimiter.setMaxConcurrent(maxConcurrent);
  }

  public static int getMaxConcurrent() {
    return AnalyticsLimiter.getMaxConcurrent();
  }

  public static void setMaxWait(Duration maxWait) {
    AnalyticsLimiter.setMaxWait(maxWait);
  }

  public static Duration getMaxWait() {
    return AnalyticsLimiter.getMaxWait();
  }

  public static void setStatementTimeout(Duration statementTimeout) {
    AnalyticsStatementTimeout.setTimeout(statementTimeout);
  }

  public static Duration getStatementTimeout() {
    return AnalyticsStatementTimeout.getTimeout();
  }

  public static ProcessAnalyticsQuery query(ProcessEngine processEngine) {
    // Each call builds a new query; a null engine fails with NullPointerException, and the cast
    // throws ClassCastException when the engine's configuration is not a
    // ProcessEngineConfigurationImpl.
    return new ProcessAnalyticsQueryImpl((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
  }
}
