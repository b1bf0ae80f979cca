/*
 * Holds the counts of one owner in nullable boxed fields, and the getters read null as zero, so a
 * partly filled row or a load made from an id alone reads as an empty load. The query code merges
 * rows with sum and relabels them with withId before it hands them out as TaskLoad values.
 */
package dev.selvanix.engine.workload.impl;

import dev.selvanix.engine.workload.TaskLoad;

import java.util.Date;

/**
 * Mutable aggregate of one owner, filled by the MyBatis mapping.
 */
public class TaskLoadEntity implements TaskLoad {

  protected String id;
  protected Long open;
  protected Long unassigned;
  protected Long overdue;
  protected Date oldest;

  public TaskLoadEntity() {
  }

  public TaskLoadEntity(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public long getOpen() {
    return open == null ? 0 : open;
  }

  public void setOpen(Long open) {
    this.open = open;
  }

  @Override
  public long getUnassigned() {
    return unassigned == null ? 0 : unassigned;
  }

  public void setUnassigned(Long unassigned) {
    this.unassigned = unassigned;
  }

  @Override
  public long getOverdue() {
    return overdue == null ? 0 : overdue;
  }

  public void setOverdue(Long overdue) {
    this.overdue = overdue;
  }

  @Override
  public Date getOldest() {
    // Returns a fresh Date, so a caller cannot change the stored instant through the returned
    // value.
    return oldest == null ? null : new Date(oldest.getTime());
  }

  public void setOldest(Date oldest) {
    this.oldest = oldest;
  }

  /** Copy with a new id. */
  public TaskLoadEntity withId(String id) {
    TaskLoadEntity copy = new TaskLoadEntity(id);
    copy.open = open;
    copy.unassigned = unassigned;
    copy.overdue = overdue;
    copy.oldest = oldest;
    return copy;
  }

  /**
   * Adds the counts with null read as zero, so a.open null and b.open 3 give 3. It keeps the
   * earlier of the two oldest dates and takes b's on a tie. A null date yields to the other. The
   * result keeps a's id.
   */
  public static TaskLoadEntity sum(TaskLoadEntity a, TaskLoadEntity b) {
    TaskLoadEntity sum = new TaskLoadEntity(a.id);
    sum.open = a.getOpen() + b.getOpen();
    sum.unassigned = a.getUnassigned() + b.getUnassigned();
    sum.overdue = a.getOverdue() + b.getOverdue();
    sum.oldest = a.oldest == null ? b.oldest
        : b.oldest != null && !a.oldest.before(b.oldest) ? b.oldest : a.oldest;
    return sum;
  }

}
