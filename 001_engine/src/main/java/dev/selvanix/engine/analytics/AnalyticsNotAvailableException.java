package dev.selvanix.engine.analytics;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * Thrown when a process analytics query can not be answered at all.
 */
public class AnalyticsNotAvailableException extends ProcessEngineException {

  private static final long serialVersionUID = 1L;

  /**
   * Handlers catching AnalyticsBusyException do not catch this one.
   */
  public AnalyticsNotAvailableException(String message) {
    super(message);
  }
}
