/*
 * Result of one read. The owner lists are copied into unmodifiable lists here, so a cached
 * instance that is returned to several callers keeps the same lists, even if the lists passed in
 * change later.
 */
package dev.selvanix.engine.workload.impl;

import dev.selvanix.engine.workload.TaskLoad;
import dev.selvanix.engine.workload.TaskWorkload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskWorkloadImpl implements TaskWorkload {

  protected final TaskLoad totals;
  protected final long orphaned;
  protected final List<TaskLoad> groups;
  protected final List<TaskLoad> users;

  public TaskWorkloadImpl(TaskLoad totals, long orphaned, List<TaskLoad> groups, List<TaskLoad> users) {
    this.totals = totals;
    this.orphaned = orphaned;
    // Copying before wrapping detaches the result from the caller's list. A null list throws
    // NullPointerException here.
    this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    this.users = Collections.unmodifiableList(new ArrayList<>(users));
  }

  @Override
  public TaskLoad getTotals() {
    return totals;
  }

  @Override
  public long getOrphaned() {
    return orphaned;
  }

  @Override
  public List<TaskLoad> getGroups() {
    return groups;
  }

  @Override
  public List<TaskLoad> getUsers() {
    return users;
  }

}
