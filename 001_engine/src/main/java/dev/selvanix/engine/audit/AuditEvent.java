package dev.selvanix.engine.audit;

import java.util.Date;

/**
 * A recorded audit event of the audit trail.
 *
 * <p>Events are hash-chained: every event carries the hash of its predecessor in its own chain and
 * its own hash.
 */
public interface AuditEvent {

  /** The id of this event. */
  String getId();

  /** The id of the chain of this event. */
  String getChainId();

  /** The position of this event within its chain. */
  long getSequence();

  /** The time of the event. */
  Date getTimestamp();

  /** The type category, e.g. {@code deployment}; see the {@code TYPE_} constants of {@link AuditService}. */
  String getType();

  /**
   * The verb of the event, e.g. one of the {@code ACTION_} constants of {@link AuditService}.
   */
  String getAction();

  /** The performing user. */
  String getActor();

  /** The name of the process engine that produced the event. */
  String getEngineName();

  /** The tenant id the entity belongs to, if any. */
  String getTenantId();

  /** The key of the process definition involved, if any. */
  String getProcessDefinitionKey();

  /** The id of the process definition involved, if any. */
  String getProcessDefinitionId();

  /** The id of the process instance the event belongs to, if any. */
  String getProcessInstanceId();

  /** The business key of the process instance the event involves, if any. */
  String getBusinessKey();

  /** The type of the affected entity, if any. */
  String getEntityType();

  /** The id of the affected entity, if any. */
  String getEntityId();

  /** The name of the entity, if one was stored. */
  String getEntityName();

  /** The detail data of the event, if any. */
  String getDetails();

  /** The hash of the predecessor event in the chain. */
  String getPreviousHash();

  /** The hash of this event, linking it in the chain. */
  String getHash();

}
