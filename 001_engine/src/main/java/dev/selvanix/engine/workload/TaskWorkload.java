package dev.selvanix.engine.workload;

import java.util.List;

/**
 * The workload of the engine: how busy the users and the groups are, all of that evaluated at one
 * instant, so that the parts of the report belong to the same moment.
 */
public interface TaskWorkload {

  /** Load of all open tasks the read covers. */
  TaskLoad getTotals();

  /** Open tasks that belong to no user and to no group; nobody picked them up. */
  long getOrphaned();

  /** Load per requested group, in the order of {@link TaskWorkloadQuery#groupIdIn(java.util.Collection)}. */
  List<TaskLoad> getGroups();

  /** Load per requested user, in the order of {@link TaskWorkloadQuery#userIdIn(java.util.Collection)}. */
  List<TaskLoad> getUsers();

}
