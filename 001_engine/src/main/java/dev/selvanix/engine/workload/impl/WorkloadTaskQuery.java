package dev.selvanix.engine.workload.impl;

import java.util.Date;
import java.util.List;

import org.camunda.bpm.engine.impl.TaskQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;

/**
 * A task query that carries the extra parameters of the workload statements.
 */
public class WorkloadTaskQuery extends TaskQueryImpl {

  private static final long serialVersionUID = 1L;

  /**
   * The instant overdue is measured against, handed to the workload statements.
   */
  protected Date loadOverdueBefore;
  /** Groups of the evaluation, as requested. */
  protected List<String> loadGroupIds;

  public WorkloadTaskQuery(Date loadOverdueBefore) {
    this.loadOverdueBefore = loadOverdueBefore;
  }

  /**
   * Must run before the authorization manager configures the query. select and the orphan count
   * both call it first.
   */
  public void prepare(CommandContext commandContext) {
    decideAuthorizationJoinType(commandContext);
  }

  public Date getLoadOverdueBefore() {
    return loadOverdueBefore;
  }

  public List<String> getLoadGroupIds() {
    return loadGroupIds;
  }

  /**
   * Stored, not copied; the query passes its own requested list.
   */
  public void setLoadGroupIds(List<String> loadGroupIds) {
    this.loadGroupIds = loadGroupIds;
  }

}
