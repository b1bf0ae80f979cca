/*
 * Copies the id, the open, unassigned and overdue counts, and the oldest date of a TaskLoad into a
 * getter-only object for the REST layer. fromLoad is the only code shown that fills its fields,
 * and it does no checks or conversions.
 */
package org.camunda.bpm.engine.rest.dto.task;

import dev.selvanix.engine.workload.TaskLoad;

import java.util.Date;

/**
 * Wire view of {@link TaskLoad}.
 */
public class TaskLoadDto {

  protected String id;
  protected long open;
  protected long unassigned;
  protected long overdue;
  protected Date oldest;

  public static TaskLoadDto fromLoad(TaskLoad load) {
    TaskLoadDto dto = new TaskLoadDto();
    dto.id = load.getId();
    dto.open = load.getOpen();
    dto.unassigned = load.getUnassigned();
    dto.overdue = load.getOverdue();
    dto.oldest = load.getOldest();
    return dto;
  }

  public String getId() {
    return id;
  }

  public long getOpen() {
    return open;
  }

  public long getUnassigned() {
    return unassigned;
  }

  public long getOverdue() {
    return overdue;
  }

  public Date getOldest() {
    return oldest;
  }

}
