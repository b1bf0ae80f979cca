package dev.selvanix.engine.audit;

import java.util.Date;

/**
 * Entry point of the read, verify, export and purge operations of the audit trail, obtained from a
 * {@link org.camunda.bpm.engine.ProcessEngine} with {@link AuditTrail#of}.
 */
public interface AuditService {

  // the event types of the audit trail

  String TYPE_PROCESS = "process";
  String TYPE_TASK = "task";
  String TYPE_VARIABLE = "variable";
  String TYPE_DEPLOYMENT = "deployment";
  String TYPE_OPERATION = "operation";
  String TYPE_INCIDENT = "incident";
  String TYPE_DECISION = "decision";
  /**
   * Not in the default types of AuditTrailPlugin, so activity events are recorded only when
   * configured.
   */
  String TYPE_ACTIVITY = "activity";
  /** Internal events of the audit trail. */
  String TYPE_AUDIT = "audit";

  // the action verbs of the internal audit events

  String ACTION_CHECKPOINT = "checkpoint";
  /**
   * These verbs go with TYPE_AUDIT events, which the default plugin types don't include either.
   */
  String ACTION_VERIFY = "verify";
  String ACTION_EXPORT = "export";
  String ACTION_PURGE = "purge";

  /** @return whether the audit trail is active. */
  boolean isEnabled();

  /** @return the effective audit trail configuration. */
  AuditStatus getStatus();

  /** @return whether the requesting user may read the audit trail. */
  boolean isReadAuthorized();

  /** @return a new query over the recorded events. */
  AuditEventQuery createQuery();

  /**
   * Verifies the chains.
   *
   * @throws AuditVerificationRunningException if a verification of this process engine is
   *     already running.
   */
  AuditVerification verify();

  /**
   * Verifies a single chain.
   *
   * @throws AuditVerificationRunningException like {@link #verify()}.
   */
  AuditVerification verify(String chainId);

  /** Records an export of audit evidence. */
  void recordExport(String format, String filter, long count);

  /** Deletes the records older than the given cutoff. */
  AuditPurgeResult purge(Date before);

}
