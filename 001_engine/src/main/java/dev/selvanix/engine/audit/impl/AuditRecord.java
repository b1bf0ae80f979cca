/*
 * Holds one audit event: the process and entity context, a JSON details string, and chain fields
 * (chain id, sequence, previous hash, hash). Every string setter except the details and hash
 * setters passes its value through fit, so stored values never exceed their column limits and
 * empty strings become null. Transient fields carry purge information for a record that anchors a
 * purge; they are not stored with the record.
 */
package dev.selvanix.engine.audit.impl;

import dev.selvanix.engine.audit.AuditEvent;

import java.util.Date;

/** Canonical audit event. Fields are fitted to their column lengths. */
public class AuditRecord implements AuditEvent {

  /**
   * Column limits in chars: ids, tenant and entity type use 64, names, actor, business key and
   * chain id use 255, type uses 32 and action uses 64.
   */
  static final int ID_LENGTH = 64;
  static final int NAME_LENGTH = 255;
  static final int TYPE_LENGTH = 32;
  static final int ACTION_LENGTH = 64;

  protected String id;
  protected String chainId;
  protected long sequence;
  protected long time;
  protected String type;
  protected String action;
  protected String actor;
  protected String engineName;
  protected String tenantId;
  protected String processDefinitionKey;
  protected String processDefinitionId;
  protected String processInstanceId;
  protected String businessKey;
  protected String entityType;
  protected String entityId;
  protected String entityName;
  protected String details;
  protected String previousHash;
  protected String hash;

  // purge bookkeeping, not part of the stored record
  protected transient long purgedThroughSequence;
  protected transient String purgedThroughHash;
  protected transient AuditJson purgeDetails;

  public AuditRecord() {}

  /**
   * Goes through the setters, so type and action are fitted like every other field.
   */
  public AuditRecord(String type, String action) {
    setType(type);
    setAction(action);
  }

  /** Fits a value into a column, cutting on a code point boundary (never a lone surrogate). */
  static String fit(String value, int length) {
    // Empty and null are both returned as null, so an empty value is stored the same way as an
    // absent one.
    if (value == null || value.isEmpty()) {
      return null;
    }
    if (value.length() <= length) {
      return value;
    }
    int end = length;
    // Example with limit 4 and value "abc" followed by a surrogate pair: the char at index 3 is a
    // high surrogate, so the cut moves back one and returns "abc", one char shorter than the
    // limit.
    if (Character.isHighSurrogate(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(0, end);
  }

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = fit(id, ID_LENGTH);
  }

  @Override
  public String getChainId() {
    return chainId;
  }

  public void setChainId(String chainId) {
    this.chainId = fit(chainId, NAME_LENGTH);
  }

  @Override
  public long getSequence() {
    return sequence;
  }

  public void setSequence(long sequence) {
    // Sequence and time are stored unchecked; the chain logic that sets them enforces their order.
    this.sequence = sequence;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public Date getTimestamp() {
    // A new Date is built on each call, so callers cannot change the stored time through it.
    return new Date(time);
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = fit(type, TYPE_LENGTH);
  }

  @Override
  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = fit(action, ACTION_LENGTH);
  }

  @Override
  public String getActor() {
    return actor;
  }

  public void setActor(String actor) {
    this.actor = fit(actor, NAME_LENGTH);
  }

  @Override
  public String getEngineName() {
    return engineName;
  }

  public void setEngineName(String engineName) {
    this.engineName = fit(engineName, NAME_LENGTH);
  }

  @Override
  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = fit(tenantId, ID_LENGTH);
  }

  @Override
  public String getProcessDefinitionKey() {
    return processDefinitionKey;
  }

  public void setProcessDefinitionKey(String processDefinitionKey) {
    this.processDefinitionKey = fit(processDefinitionKey, NAME_LENGTH);
  }

  @Override
  public String getProcessDefinitionId() {
    return processDefinitionId;
  }

  public void setProcessDefinitionId(String processDefinitionId) {
    this.processDefinitionId = fit(processDefinitionId, ID_LENGTH);
  }

  @Override
  public String getProcessInstanceId() {
    return processInstanceId;
  }

  public void setProcessInstanceId(String processInstanceId) {
    this.processInstanceId = fit(processInstanceId, ID_LENGTH);
  }

  @Override
  public String getBusinessKey() {
    return businessKey;
  }

  public void setBusinessKey(String businessKey) {
    this.businessKey = fit(businessKey, NAME_LENGTH);
  }

  @Override
  public String getEntityType() {
    return entityType;
  }

  public void setEntityType(String entityType) {
    this.entityType = fit(entityType, ID_LENGTH);
  }

  @Override
  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = fit(entityId, ID_LENGTH);
  }

  @Override
  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = fit(entityName, NAME_LENGTH);
  }

  @Override
  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    // Empty details become null. Unlike the other strings, details are not fitted to a length.
    this.details = details == null || details.isEmpty() ? null : details;
  }

  @Override
  public String getPreviousHash() {
    return previousHash;
  }

  public void setPreviousHash(String previousHash) {
    // Hashes are stored exactly as given, with no fitting.
    this.previousHash = previousHash;
  }

  @Override
  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  /** Marks this record as the anchor of a purge. */
  public void setPurge(long purgedThroughSequence, String purgedThroughHash, AuditJson details) {
    // Any non-zero sequence marks this record as a purge anchor; the purge details are kept as the
    // given object.
    this.purgedThroughSequence = purgedThroughSequence;
    this.purgedThroughHash = purgedThroughHash;
    this.purgeDetails = details;
  }

  /** Highest sequence removed by the purge anchored here, or 0 if not a purge anchor. */
  public long getPurgedThroughSequence() {
    return purgedThroughSequence;
  }

  /** Chain hash of the record at {@link #getPurgedThroughSequence()} before the purge. */
  public String getPurgedThroughHash() {
    return purgedThroughHash;
  }

  /** Details of the purge, or null if this is not a purge anchor. */
  public AuditJson getPurgeDetails() {
    return purgeDetails;
  }

  @Override
  public String toString() {
    // Fields that are not set appear as "null" in the text.
    return "AuditRecord[" + chainId + "#" + sequence + " " + type + "/" + action + " by " + actor + "]";
  }
}
