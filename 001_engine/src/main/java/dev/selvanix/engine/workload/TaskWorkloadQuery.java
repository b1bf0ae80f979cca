package dev.selvanix.engine.workload;

import java.util.Collection;
import java.util.Date;

/**
 * Reads the load of the engine: how many open tasks a user or a group has, how many of them wait
 * without an assignee, and which of them is overdue or waits the longest.
 */
public interface TaskWorkloadQuery {

  /**
   * Limit on the distinct ids of one list. Duplicates are dropped before the count, so 250 entries
   * holding 60 repeats still pass.
   */
  int MAX_IDS = 200;
  /**
   * Limit per id, counted with String.length(). Longer ids are rejected, never truncated.
   */
  int MAX_ID_LENGTH = 255;

  /**
   * Loads the requested groups.
   *
   * @throws org.camunda.bpm.engine.BadUserRequestException if the list contains an empty or a
   * longer than 255 character id, or has more than 200 entries
   */
  TaskWorkloadQuery groupIdIn(Collection<String> groupIds);

  /**
   * Loads the requested users.
   *
   * @throws org.camunda.bpm.engine.BadUserRequestException if the list contains an empty or a
   * longer than 255 character id, or has more than 200 entries
   */
  TaskWorkloadQuery userIdIn(Collection<String> userIds);

  /**
   * Tasks with a due date before this moment count as overdue; the default is the moment of the
   * read.
   */
  TaskWorkloadQuery overdueBefore(Date overdueBefore);

  /** Restricts the read to these tenants; {@code null} or none lifts the restriction. */
  TaskWorkloadQuery tenantIdIn(String... tenantIds);

  /**
   * Reads the load of the engine. Without a command context on the thread the read is cached
   * across the requests of the process engine for a few seconds; the lifetime is set with
   * {@link TaskWorkloads#setCacheTimeToLive(java.time.Duration)}.
   */
  TaskWorkload read();

}
