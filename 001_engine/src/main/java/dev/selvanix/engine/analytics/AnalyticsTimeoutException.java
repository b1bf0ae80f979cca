package dev.selvanix.engine.analytics;

/**
 * Thrown when a process analytics query exceeds its statement timeout.
 */
public class AnalyticsTimeoutException extends AnalyticsBusyException {

  private static final long serialVersionUID = 1L;

  /**
   * Extends the busy exception, so busy handlers also catch timeouts.
   */
  public AnalyticsTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
}
