package dev.selvanix.engine.audit;

import java.util.List;
import java.util.Set;

/** The effective configuration of the audit trail of this node. */
public interface AuditStatus {

  /** The node identifier. */
  String getNodeId();

  /** The configured number of chains. */
  int getChains();

  /** The recorded event types. */
  Set<String> getTypes();

  /** The effective variable-value setting. */
  String getVariableValues();

  /** The names of the variables whose values are masked. */
  List<String> getMaskedVariables();

  /** Whether the records are signed with an HMAC key. */
  boolean isSigned();

  /** The identifier of the signing key. */
  String getKeyId();

  /** The key identifiers of retired keys. */
  List<String> getRetiredKeyIds();

  /** The configured checkpoint interval in events. */
  int getCheckpointInterval();

  /** The configured retention in days. */
  int getRetentionDays();

  /**
   * The history level of the engine the audit trail is attached to, e.g. {@code full}. User
   * operations (who changed what, identities, authorizations) are only recorded at {@code full}.
   */
  String getHistoryLevel();

}
