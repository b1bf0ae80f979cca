package dev.selvanix.engine.workload;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * The statements of the workload are not mapped in the MyBatis mappings of the engine, so the
 * read cannot run.
 */
public class WorkloadNotAvailableException extends ProcessEngineException {

  private static final long serialVersionUID = 1L;

  /**
   * Raised before any statement runs, with the message naming the mapping file and what loads it.
   */
  public WorkloadNotAvailableException(String message) {
    super(message);
  }

}
