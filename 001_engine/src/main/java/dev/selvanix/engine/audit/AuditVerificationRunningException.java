package dev.selvanix.engine.audit;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * Thrown by a verification of the audit trail when another verification of the same process
 * engine is already running.
 */
public class AuditVerificationRunningException extends ProcessEngineException {

  /**
   * Needed because ProcessEngineException is a serializable RuntimeException.
   */
  private static final long serialVersionUID = 1;

  /**
   * Fixed message; callers may retry once the running verification has finished.
   */
  public AuditVerificationRunningException() {
    super("A verification of the audit trail is running on this process engine; try again when it is done.");
  }

}
