package dev.selvanix.engine.workload;

import java.util.Date;

/**
 * Load of one owner, that is, of one user or one group: the open tasks it owns or it may start, how
 * many of them are unassigned, overdue, and how long they have been waiting for attention.
 */
public interface TaskLoad {

  /**
   * The user or group id this load belongs to. Requested ids without matching tasks are returned
   * as written and have a load of zero.
   */
  String getId();

  /** Open tasks, that is, tasks that have not been ended. */
  long getOpen();

  /** Open tasks with no assignee. */
  long getUnassigned();

  /** Open tasks whose due date lies before the evaluation instant. */
  long getOverdue();

  /** Creation time of the longest waiting open task. {@code null} if there is none. */
  Date getOldest();

}
