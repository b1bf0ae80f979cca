package dev.selvanix.engine.analytics;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * Thrown when the engine is temporarily at its configured concurrency limit
 * for process analytics queries.
 */
public class AnalyticsBusyException extends ProcessEngineException {

  private static final long serialVersionUID = 1L;

  public AnalyticsBusyException(String message) {
    super(message);
  }

  /**
   * Protected, so only subclasses such as the timeout exception can attach a cause.
   */
  protected AnalyticsBusyException(String message, Throwable cause) {
    super(message, cause);
  }
}
