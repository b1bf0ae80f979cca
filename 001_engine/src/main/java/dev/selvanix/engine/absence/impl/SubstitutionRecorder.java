/*
 * Records an absence substitution on a task in two ways. The first is a pair of task-local
 * variables naming the absent user and the substitute; these are written together and removed
 * together, and the listener reads them to recognise its own handover. The second is a task
 * comment, inserted directly through the comment manager with the history fields filled in from
 * the task.
 */
package dev.selvanix.engine.absence.impl;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.history.HistoryLevel;
import org.camunda.bpm.engine.impl.history.event.HistoricProcessInstanceEventEntity;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.CommentEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.util.ClockUtil;

/**
 * Records substitutions on the task: as the local variables {@code selvanix_absentAssignee} and
 * {@code selvanix_absenceSubstitute}, and as task comments.
 */
public final class SubstitutionRecorder {

  private SubstitutionRecorder() {
  }

  /** Marks the task as handed from the absent user to the substitute. */
  public static void markSubstituted(final TaskEntity task,
                                     final String absentUserId,
                                     final String substituteId) {
    task.setVariableLocal("selvanix_absentAssignee", absentUserId);
    // The listener reads selvanix_absenceSubstitute to recognise a task it has already handed over.
    task.setVariableLocal("selvanix_absenceSubstitute", substituteId);
  }

  /**
   * Each mark is removed only if it is present, so this works on a task that carries one mark,
   * both or neither.
   */
  public static void clearMarks(final TaskEntity task) {
    if (task.hasVariableLocal("selvanix_absentAssignee")) {
      task.removeVariableLocal("selvanix_absentAssignee");
    }
    if (task.hasVariableLocal("selvanix_absenceSubstitute")) {
      task.removeVariableLocal("selvanix_absenceSubstitute");
    }
  }

  public static void comment(final CommandContext commandContext,
                             final TaskEntity task,
                             final String message) {
    final ProcessEngineConfigurationImpl configuration = commandContext.getProcessEngineConfiguration();
    // No comments without history.
    if (HistoryLevel.HISTORY_LEVEL_NONE.equals(configuration.getHistoryLevel())) {
      return;
    }
    // Written like a regular task comment, but without a user id.
    final CommentEntity comment = new CommentEntity();
    comment.setType("comment");
    comment.setTime(ClockUtil.getCurrentTime());
    comment.setTaskId(task.getId());
    comment.setProcessInstanceId(task.getProcessInstanceId());
    comment.setAction("AddComment");
    // A task without an execution, such as a standalone task, gets neither a root process instance
    // id nor a removal time on its comment.
    final ExecutionEntity execution = task.getExecution();
    if (execution != null) {
      comment.setRootProcessInstanceId(execution.getRootProcessInstanceId());
      // Under the "start" removal-time strategy, the comment takes the removal time of the
      // historic root process instance. If no such instance is found, the removal time stays
      // unset.
      if ("start".equals(configuration.getHistoryRemovalTimeStrategy())) {
        final HistoricProcessInstanceEventEntity root = commandContext.getDbEntityManager()
                                                                      .selectById(HistoricProcessInstanceEventEntity.class,
                                                                                  execution.getRootProcessInstanceId());
        if (root != null) {
          comment.setRemovalTime(root.getRemovalTime());
        }
      }
    }
    // message holds the engine's event form of the text, and fullMessage holds the complete text.
    comment.setMessage(comment.toEventMessage(message));
    comment.setFullMessage(message);
    commandContext.getCommentManager().insert(comment);
  }
}
