/*
 * Turns engine history events into audit records and adds them to the audit session of the running
 * command. handleEvent takes the current command context, toRecord picks a builder by event class
 * and per-category setting, and each builder fills the common process fields (mostly through base)
 * and then entity fields plus a JSON details string. State shared across events of one command
 * lives on its AuditSession: a map of business keys by process instance id and a map of the last
 * assignee seen per task. As a result, earlier events in a command shape later ones, for example
 * turning a task update into an assign or supplying a business key without a query.
 */
package dev.selvanix.engine.audit.impl;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.db.DbEntity;
import org.camunda.bpm.engine.impl.db.entitymanager.DbEntityManager;
import org.camunda.bpm.engine.impl.history.event.HistoricActivityInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricDecisionEvaluationEvent;
import org.camunda.bpm.engine.impl.history.event.HistoricDecisionInstanceEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricIdentityLinkLogEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricIncidentEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricProcessInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricTaskInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricVariableUpdateEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoryEvent;
import org.camunda.bpm.engine.impl.history.event.UserOperationLogEntryEventEntity;
import org.camunda.bpm.engine.impl.history.handler.HistoryEventHandler;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;

/** Captures all core history events and emits audit records for enabled categories. */
public class AuditHistoryEventHandler implements HistoryEventHandler {

  /**
   * Character cap for text in details: long variable text, incident messages and the operation old
   * value, new value and annotation are cut to this length.
   */
  protected static final int MAX_VALUE_LENGTH = 4000;

  protected final AuditSettings settings;

  public AuditHistoryEventHandler(AuditSettings settings) {
    this.settings = settings;
  }

  @Override
  public void handleEvent(HistoryEvent historyEvent) {
    // Without an active command there is no session to write to, so the event is dropped silently;
    // a null event is dropped the same way.
    CommandContext commandContext = Context.getCommandContext();
    if (commandContext == null || historyEvent == null) {
      return;
    }
    AuditRecord record = toRecord(commandContext, historyEvent);
    if (record != null) {
      // user-operation records are added with the flag off, all other records with it on
      boolean stampActor = !(historyEvent instanceof UserOperationLogEntryEventEntity);
      // Only operation() sets an actor itself, from the event's user id, so operation records are
      // the ones added with the flag off.
      session(commandContext).add(record, stampActor);
    }
  }

  @Override
  public void handleEvents(List<HistoryEvent> historyEvents) {
    // A null list is ignored; null entries inside it are skipped one by one by handleEvent.
    if (historyEvents == null) {
      return;
    }
    for (HistoryEvent historyEvent : historyEvents) {
      handleEvent(historyEvent);
    }
  }

  /** The audit session the current command writes to. */
  public static AuditSession session(CommandContext commandContext) {
    return AuditSession.of(commandContext);
  }

  /**
   * Checks the concrete event class in this fixed order and returns the first builder's result; a
   * disabled category or an unrecognised event class yields null, and handleEvent then adds
   * nothing. Identity link events fall under the "task" category rather than a category of their
   * own.
   */
  protected AuditRecord toRecord(CommandContext commandContext, HistoryEvent event) {
    if (event instanceof UserOperationLogEntryEventEntity) {
      return settings.isRecorded("operation")
          ? operation(commandContext, (UserOperationLogEntryEventEntity) event)
          : null;
    }
    if (event instanceof HistoricProcessInstanceEventEntity) {
      HistoricProcessInstanceEventEntity process = (HistoricProcessInstanceEventEntity) event;
      // The key is cached before the category check, so it is stored even when "process" is off,
      // and later records in the same command find it in the map without a lookup. A null key is
      // not cached here; businessKey resolves it later if needed.
      if (process.getProcessInstanceId() != null && process.getBusinessKey() != null) {
        BusinessKeys.of(commandContext).put(process.getProcessInstanceId(), process.getBusinessKey());
      }
      return settings.isRecorded("process") ? process(process) : null;
    }
    if (event instanceof HistoricTaskInstanceEventEntity) {
      return settings.isRecorded("task")
          ? task(commandContext, (HistoricTaskInstanceEventEntity) event)
          : null;
    }
    if (event instanceof HistoricIdentityLinkLogEventEntity) {
      return settings.isRecorded("task")
          ? identityLink(commandContext, (HistoricIdentityLinkLogEventEntity) event)
          : null;
    }
    if (event instanceof HistoricVariableUpdateEventEntity) {
      return settings.isRecorded("variable")
          ? variable(commandContext, (HistoricVariableUpdateEventEntity) event)
          : null;
    }
    if (event instanceof HistoricIncidentEventEntity) {
      return settings.isRecorded("incident")
          ? incident(commandContext, (HistoricIncidentEventEntity) event)
          : null;
    }
    if (event instanceof HistoricDecisionEvaluationEvent) {
      return settings.isRecorded("decision")
          ? decision(commandContext, (HistoricDecisionEvaluationEvent) event)
          : null;
    }
    if (event instanceof HistoricActivityInstanceEventEntity) {
      return settings.isRecorded("activity")
          ? activity(commandContext, (HistoricActivityInstanceEventEntity) event)
          : null;
    }
    return null;
  }

  /**
   * Copies the definition key, definition id and instance id from the event; each setter fits its
   * value to the column length, so overlong ids are cut rather than rejected.
   */
  protected AuditRecord base(String type, String action, HistoryEvent event) {
    AuditRecord record = new AuditRecord(type, action);
    record.setProcessDefinitionKey(event.getProcessDefinitionKey());
    record.setProcessDefinitionId(event.getProcessDefinitionId());
    record.setProcessInstanceId(event.getProcessInstanceId());
    return record;
  }

  protected AuditRecord process(HistoricProcessInstanceEventEntity event) {
    // The engine's event type is used as the action verbatim.
    AuditRecord record = base("process", event.getEventType(), event);
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(event.getBusinessKey());
    record.setEntityType("process-instance");
    record.setEntityId(event.getProcessInstanceId());
    record.setEntityName(event.getProcessDefinitionName());
    record.setDetails(
        AuditJson.object()
            .put("state", event.getState())
            .put("startUserId", event.getStartUserId())
            .put("startActivityId", event.getStartActivityId())
            .put("endActivityId", event.getEndActivityId())
            .put("deleteReason", event.getDeleteReason())
            .put("superProcessInstanceId", event.getSuperProcessInstanceId())
            .put("restartedProcessInstanceId", event.getRestartedProcessInstanceId())
            .put("processDefinitionVersion", event.getProcessDefinitionVersion())
            .toJson());
    return record;
  }

  protected AuditRecord task(CommandContext commandContext, HistoricTaskInstanceEventEntity event) {
    String action = event.getEventType();
    AuditJson details =
        AuditJson.object()
            .put("assignee", event.getAssignee())
            .put("owner", event.getOwner())
            .put("taskDefinitionKey", event.getTaskDefinitionKey())
            .put("deleteReason", event.getDeleteReason())
            .put("parentTaskId", event.getParentTaskId())
            .put("taskState", event.getTaskState());
    // an "update" that changed the assignee is an "assign": compare against the assignee seen
    // earlier in this session, or the stored historic assignee
    AuditSession session = session(commandContext);
    // Example: the session maps task t1 to "alice" and an update arrives with assignee "bob", so
    // previous is "alice" and the action becomes "assign" with previousAssignee "alice". If the
    // assignee is "alice" again, the action stays "update". containsKey is used instead of a null
    // check so that a recorded null assignee counts as seen and skips the store lookup.
    // Objects.equals treats null to null as no change and null to "bob" as an assign.
    if ("update".equals(action)) {
      String previous =
          session.assignees.containsKey(event.getTaskId())
              ? session.assignees.get(event.getTaskId())
              : AuditStore.historicAssignee(commandContext, session.settings, event.getTaskId());
      if (!Objects.equals(previous, event.getAssignee())) {
        action = "assign";
        details.put("previousAssignee", previous);
      }
    } else if ("complete".equals(action)
        && event.getDeleteReason() != null
        && !"completed".equals(event.getDeleteReason())) {
      action = "delete";
    }
    // This must run after the comparison above. Every task event records its assignee here, so the
    // next update to the same task in this command compares against this value.
    session.assignees.put(event.getTaskId(), event.getAssignee());
    AuditRecord record = base("task", action, event);
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(businessKey(commandContext, event.getProcessInstanceId()));
    record.setEntityType("task");
    record.setEntityId(event.getTaskId());
    record.setEntityName(event.getName());
    record.setDetails(details.toJson());
    return record;
  }

  protected AuditRecord identityLink(
      CommandContext commandContext, HistoricIdentityLinkLogEventEntity event) {
    // The action is "identity-link-" followed by the engine operation type.
    AuditRecord record = base("task", "identity-link-" + event.getOperationType(), event);
    record.setTenantId(event.getTenantId());
    // When the event has no process instance id, only the entity cache is consulted and no query
    // is run. If the task is not cached, the process fields stay null, and so does the business
    // key.
    if (record.getProcessInstanceId() == null) {
      TaskEntity task = cached(commandContext, TaskEntity.class, event.getTaskId());
      if (task != null) {
        record.setProcessInstanceId(task.getProcessInstanceId());
        record.setProcessDefinitionId(task.getProcessDefinitionId());
      }
    }
    // Uses the record's id rather than the event's, because the id may just have been filled from
    // the cached task.
    record.setBusinessKey(businessKey(commandContext, record.getProcessInstanceId()));
    record.setEntityType("task");
    record.setEntityId(event.getTaskId());
    record.setEntityName(event.getType());
    record.setDetails(
        AuditJson.object()
            .put("type", event.getType())
            .put("userId", event.getUserId())
            .put("groupId", event.getGroupId())
            .put("assignerId", event.getAssignerId())
            .toJson());
    return record;
  }

  protected AuditRecord variable(
      CommandContext commandContext, HistoricVariableUpdateEventEntity event) {
    String action = event.getEventType();
    // update-detail events are not audited
    if ("update-detail".equals(action)) {
      return null;
    }
    AuditRecord record = base("variable", action, event);
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(businessKey(commandContext, event.getProcessInstanceId()));
    record.setEntityType("variable");
    record.setEntityId(event.getVariableInstanceId());
    record.setEntityName(event.getVariableName());
    AuditJson details =
        AuditJson.object()
            .put("type", event.getSerializerName())
            .put("taskId", event.getTaskId())
            .put("executionId", event.getExecutionId())
            .put("revision", event.getRevision());
    // Delete events get no value fields. Masking is checked first and overrides the value mode.
    // Any value mode other than "hash" or "value" stores no value information at all.
    if (!"delete".equals(action)) {
      if (settings.isMasked(event.getVariableName())) {
        details.put("masked", Boolean.TRUE);
      } else if ("hash".equals(settings.getVariableValues())) {
        details.put("valueHash", valueHash(event));
      } else if ("value".equals(settings.getVariableValues())) {
        value(details, event);
      }
    }
    record.setDetails(details.toJson());
    return record;
  }

  /**
   * The hash input is the serializer name and the text, second text, long and double values, each
   * followed by a newline, with null fields appended as "null". Base64 of the byte value comes
   * last with no newline after it. Example: serializer "string" with text "x" and nothing else
   * gives "string\nx\nnull\nnull\nnull\n". When signing is on, an HMAC with the configured key
   * replaces the plain SHA-256, and the prefix says which one was used.
   */
  protected String valueHash(HistoricVariableUpdateEventEntity event) {
    StringBuilder value = new StringBuilder();
    value
        .append(event.getSerializerName())
        .append('\n')
        .append(event.getTextValue())
        .append('\n')
        .append(event.getTextValue2())
        .append('\n')
        .append(event.getLongValue())
        .append('\n')
        .append(event.getDoubleValue())
        .append('\n');
    if (event.getByteValue() != null) {
      value.append(Base64.getEncoder().encodeToString(event.getByteValue()));
    }
    if (settings.isSigned()) {
      return "hmac-sha256:" + AuditChain.hmacHex(settings.getHmacKey(), value.toString());
    }
    return "sha256:" + AuditChain.sha256Hex(value.toString());
  }

  protected void value(AuditJson details, HistoricVariableUpdateEventEntity event) {
    // Exactly one kind of value is recorded, taken in order: bytes, long, double, text. If all of
    // them are null, nothing is added.
    if (event.getByteValue() != null) {
      // byte values are hashed, not stored
      details.put("valueHash", valueHash(event));
      details.put("size", event.getByteValue().length);
    } else if (event.getLongValue() != null) {
      details.put("value", event.getLongValue());
    } else if (event.getDoubleValue() != null) {
      details.put("value", event.getDoubleValue());
    } else if (event.getTextValue() != null) {
      String text = event.getTextValue();
      // Example: text of 5000 chars is stored as its first 4000, or 3999 if the cut would split a
      // surrogate pair, with truncated set to true and a hash over the full value.
      if (text.length() > MAX_VALUE_LENGTH) {
        // long text is truncated; the hash covers the full value
        details.put("value", AuditRecord.fit(text, MAX_VALUE_LENGTH));
        details.put("truncated", Boolean.TRUE);
        details.put("valueHash", valueHash(event));
      } else {
        details.put("value", text);
      }
    }
  }

  protected AuditRecord incident(
      CommandContext commandContext, HistoricIncidentEventEntity event) {
    AuditRecord record = base("incident", event.getEventType(), event);
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(businessKey(commandContext, event.getProcessInstanceId()));
    record.setEntityType("incident");
    // The incident event's own id is used as the entity id.
    record.setEntityId(event.getId());
    record.setEntityName(event.getIncidentType());
    record.setDetails(
        AuditJson.object()
            .put("message", AuditRecord.fit(event.getIncidentMessage(), MAX_VALUE_LENGTH))
            .put("activityId", event.getActivityId())
            .put("failedActivityId", event.getFailedActivityId())
            .put("configuration", event.getConfiguration())
            .put("causeIncidentId", event.getCauseIncidentId())
            .put(
                "state",
                event.isResolved() ? "resolved" : event.isDeleted() ? "deleted" : "open")
            .toJson());
    return record;
  }

  protected AuditRecord decision(
      CommandContext commandContext, HistoricDecisionEvaluationEvent event) {
    // Only the root decision of an evaluation becomes a record, and required decisions are
    // reported as a count. Without a root, no record is produced.
    HistoricDecisionInstanceEntity root = event.getRootHistoricDecisionInstance();
    if (root == null) {
      return null;
    }
    // Fields come from the root decision instance instead of base, and the action is always
    // "evaluate".
    AuditRecord record = new AuditRecord("decision", "evaluate");
    record.setProcessDefinitionKey(root.getProcessDefinitionKey());
    record.setProcessDefinitionId(root.getProcessDefinitionId());
    record.setProcessInstanceId(root.getProcessInstanceId());
    record.setTenantId(root.getTenantId());
    record.setBusinessKey(businessKey(commandContext, root.getProcessInstanceId()));
    record.setEntityType("decision");
    record.setEntityId(root.getId());
    record.setEntityName(root.getDecisionDefinitionKey());
    record.setDetails(
        AuditJson.object()
            .put("decisionDefinitionId", root.getDecisionDefinitionId())
            .put("activityId", root.getActivityId())
            .put(
                "requiredDecisions",
                event.getRequiredHistoricDecisionInstances() == null
                    ? null
                    : Integer.valueOf(event.getRequiredHistoricDecisionInstances().size()))
            .toJson());
    return record;
  }

  protected AuditRecord activity(
      CommandContext commandContext, HistoricActivityInstanceEventEntity event) {
    // The action is the engine event type; the entity is named by activity id, not activity name.
    AuditRecord record = base("activity", event.getEventType(), event);
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(businessKey(commandContext, event.getProcessInstanceId()));
    record.setEntityType("activity-instance");
    record.setEntityId(event.getActivityInstanceId());
    record.setEntityName(event.getActivityId());
    record.setDetails(
        AuditJson.object()
            .put("activityType", event.getActivityType())
            .put("activityName", event.getActivityName())
            .put("taskAssignee", event.getTaskAssignee())
            .toJson());
    return record;
  }

  protected AuditRecord operation(
      CommandContext commandContext, UserOperationLogEntryEventEntity event) {
    AuditRecord record = base("operation", event.getOperationType(), event);
    // The operation's user id becomes the actor. This is the only builder that sets one.
    record.setActor(event.getUserId());
    record.setTenantId(event.getTenantId());
    record.setBusinessKey(businessKey(commandContext, event.getProcessInstanceId()));
    record.setEntityType(event.getEntityType());
    // The entity id is taken from the first non-null id in this priority order. Example: an entry
    // with both a job id and a process instance id gets the job id.
    record.setEntityId(
        firstNonNull(
            event.getTaskId(),
            event.getJobId(),
            event.getDeploymentId(),
            event.getBatchId(),
            event.getExternalTaskId(),
            event.getProcessInstanceId(),
            event.getJobDefinitionId()));
    record.setEntityName(event.getProperty());
    record.setDetails(
        AuditJson.object()
            .put("operationId", event.getOperationId())
            .put("category", event.getCategory())
            .put("property", event.getProperty())
            .put("orgValue", AuditRecord.fit(event.getOrgValue(), MAX_VALUE_LENGTH))
            .put("newValue", AuditRecord.fit(event.getNewValue(), MAX_VALUE_LENGTH))
            .put("annotation", AuditRecord.fit(event.getAnnotation(), MAX_VALUE_LENGTH))
            .toJson());
    return record;
  }

  /**
   * Returns null when every argument is null or none are given.
   */
  static String firstNonNull(String... values) {
    for (String value : values) {
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Reads only the entity cache and never queries; a null id returns null without touching the
   * cache.
   */
  static <T extends DbEntity> T cached(
      CommandContext commandContext, Class<T> type, String id) {
    if (id == null) {
      return null;
    }
    return commandContext.getDbEntityManager().getCachedEntity(type, id);
  }

  /**
   * Resolves the business key from the per-command cache, the entity cache, or one execution
   * query.
   */
  protected String businessKey(CommandContext commandContext, String processInstanceId) {
    if (processInstanceId == null) {
      return null;
    }
    // A hit, including a cached null, ends the lookup, so each process instance is resolved at
    // most once per command.
    Map<String, String> known = BusinessKeys.of(commandContext);
    if (known.containsKey(processInstanceId)) {
      return known.get(processInstanceId);
    }
    String businessKey = null;
    DbEntityManager entityManager = commandContext.getDbEntityManager();
    ExecutionEntity execution =
        entityManager.getCachedEntity(ExecutionEntity.class, processInstanceId);
    // Lookup order: the runtime execution, then the historic process instance, both from the
    // entity cache; the query runs only when neither is cached.
    if (execution != null) {
      businessKey = execution.getBusinessKey();
    } else {
      HistoricProcessInstanceEntity historic =
          entityManager.getCachedEntity(HistoricProcessInstanceEntity.class, processInstanceId);
      if (historic != null) {
        businessKey = historic.getBusinessKey();
      } else {
        // not in the entity cache: fall back to one query
        execution = commandContext.getExecutionManager().findExecutionById(processInstanceId);
        if (execution != null) {
          businessKey = execution.getBusinessKey();
        }
      }
    }
    // The result is cached even when it is null, so an instance without a business key does not
    // trigger the query again.
    known.put(processInstanceId, businessKey);
    return businessKey;
  }

  /** Per-command cache of business keys by process instance id. */
  static final class BusinessKeys {

    /**
     * Holder for a static accessor only; it is not instantiated.
     */
    private BusinessKeys() {}

    static Map<String, String> of(CommandContext commandContext) {
      AuditSession session = AuditHistoryEventHandler.session(commandContext);
      // The map is created on first use and then kept on the session for the rest of the command.
      if (session.businessKeys == null) {
        session.businessKeys = new HashMap<>();
      }
      return session.businessKeys;
    }
  }
}
