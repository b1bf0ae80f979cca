/*
 * Converts a TaskWorkload into a getter-only REST object. The totals and each group and user load
 * pass through TaskLoadDto.fromLoad, while the orphaned count is copied as is.
 */
package org.camunda.bpm.engine.rest.dto.task;

import dev.selvanix.engine.workload.TaskLoad;
import dev.selvanix.engine.workload.TaskWorkload;

import java.util.ArrayList;
import java.util.List;

/**
 * Wire view of {@link TaskWorkload}.
 */
public class TaskWorkloadDto {

  protected TaskLoadDto totals;
  protected long orphaned;
  protected List<TaskLoadDto> groups = new ArrayList<TaskLoadDto>();
  protected List<TaskLoadDto> users = new ArrayList<TaskLoadDto>();

  public static TaskWorkloadDto fromWorkload(TaskWorkload workload) {
    TaskWorkloadDto dto = new TaskWorkloadDto();
    dto.totals = TaskLoadDto.fromLoad(workload.getTotals());
    dto.orphaned = workload.getOrphaned();
    // Group and user entries are appended in the order the workload lists them, and an empty
    // source list leaves the matching list empty rather than null.
    for (TaskLoad load : workload.getGroups()) {
      dto.groups.add(TaskLoadDto.fromLoad(load));
    }
    for (TaskLoad load : workload.getUsers()) {
      dto.users.add(TaskLoadDto.fromLoad(load));
    }
    return dto;
  }

  public TaskLoadDto getTotals() {
    return totals;
  }

  public long getOrphaned() {
    return orphaned;
  }

  public List<TaskLoadDto> getGroups() {
    return groups;
  }

  public List<TaskLoadDto> getUsers() {
    return users;
  }

}
