package dev.selvanix.engine.audit;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Query over the recorded audit events.
 */
public interface AuditEventQuery {

  /**
   * Restricts the query to the events of the given process instance.
   */
  AuditEventQuery processInstanceId(String processInstanceId);

  /** Restricts the query to the events that involve the given business key. */
  AuditEventQuery businessKey(String businessKey);

  AuditEventQuery actor(String actor);

  AuditEventQuery systemActor();

  /**
   * Matches events of any of the given types, e.g. the TYPE_ constants of AuditService.
   */
  AuditEventQuery types(String... types);

  AuditEventQuery action(String action);

  AuditEventQuery tenantId(String tenantId);

  AuditEventQuery processDefinitionKey(String processDefinitionKey);

  AuditEventQuery entityId(String entityId);

  /**
   * Restricts the query to a single chain.
   */
  AuditEventQuery chainId(String chainId);

  AuditEventQuery from(Date from);

  AuditEventQuery to(Date to);

  /** Returns the oldest events first. */
  AuditEventQuery oldestFirst();

  /** @return the number of matching events, for filters as for {@link #list()}. */
  long count();

  /** Bounded count of the matching events. */
  long count(long limit);

  List<AuditEvent> list();

  /**
   * Returns at most maxResults matching events, skipping the first firstResult of them.
   */
  List<AuditEvent> listPage(int firstResult, int maxResults);

  /**
   * Passes the matching events to the consumer, loading {@code pageSize} rows at a time.
   *
   * @return the number of events passed to the consumer.
   */
  long forEach(int pageSize, Consumer<? super AuditEvent> consumer);

}
