/*
 * Runs inside an engine command when a task is created or assigned. On assignment it asks
 * AbsenceResolver for the assignee's substitute and checks that substitute with SubstituteAccess.
 * It then either hands the task over, recording marks and a comment through SubstitutionRecorder,
 * or leaves the task in place with a comment that gives the refusal reason. On creation, if the
 * settings allow it, it treats each candidate user the same way and adds the permitted substitutes
 * as extra candidates. The task-local variable selvanix_absenceSubstitute carries state from one
 * assignment event to the next, so a later event can tell an earlier substitution apart from a
 * fresh assignment.
 */
package dev.selvanix.engine.absence.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.task.IdentityLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies absences when a task gets assigned or created. An assignee that has an absence running
 * right now is replaced by their substitute; on creation, absent candidate users get their
 * substitute added as a further candidate user.
 */
public class AbsenceTaskListener implements TaskListener {

  private static final Logger LOG = LoggerFactory.getLogger(AbsenceTaskListener.class);

  protected final AbsenceSettings settings;

  public AbsenceTaskListener(final AbsenceSettings settings) {
    this.settings = settings;
  }

  @Override
  public void notify(final DelegateTask delegateTask) {
    final CommandContext commandContext = Context.getCommandContext();
    // Every lookup and write needs the current command context, and the entity methods used below
    // (setVariableLocal, addCandidateUser) need a TaskEntity. Any other DelegateTask, or a call
    // made outside a command, is ignored without any effect.
    if (!settings.isAvailable() || commandContext == null
        || !(delegateTask instanceof final TaskEntity task)) {
      return;
    }

    // Only assignment and create events do anything; other event names, such as complete, fall
    // through untouched.
    final String event = delegateTask.getEventName();
    if (TaskListener.EVENTNAME_ASSIGNMENT.equals(event)) {
      substituteAssignee(commandContext, task);
    } else if (TaskListener.EVENTNAME_CREATE.equals(event)
               && settings.isSubstituteCandidates()) {
      substituteCandidates(commandContext, task);
    }
  }

  /** Replaces an assignee that has an absence running by their substitute. */
  protected void substituteAssignee(final CommandContext commandContext, final TaskEntity task) {
    final String assignee = task.getAssignee();
    // heldBy is the substitute stored by an earlier run of this method. If it equals the current
    // assignee, this event comes from that handover itself, and returning here keeps the absence
    // chain from being applied a second time.
    final Object heldBy = task.getVariableLocal("selvanix_absenceSubstitute");
    if (heldBy != null) {
      // Already substituted: if the assignee has changed since, the old marks no longer apply.
      if (heldBy.equals(assignee)) {
        return;
      }
      // A different assignee means the task was reassigned after the substitution, so the old
      // marks are removed before the new assignee is judged.
      SubstitutionRecorder.clearMarks(task);
    }

    // The comparison is with the user running the command, so a user who assigns a task to
    // themselves keeps it even while absent.
    if (assignee == null || assignee.equals(commandContext.getAuthenticatedUserId())) {
      // Not assigned, or self-assignment: an absence does not override that.
      return;
    }
    final Date now = ClockUtil.getCurrentTime();
    final String substitute = AbsenceResolver.resolve(commandContext,
                                                      settings.getMaxHops(),
                                                      assignee,
                                                      now);
    // A null result means there is nothing to substitute, and the assignee stays.
    if (substitute == null) {
      return;
    }
    final SubstituteAccess.Refusal refusal = SubstituteAccess.check(commandContext, task, substitute);
    // On refusal the task stays with the absent assignee. For example, FOUR_EYES produces a
    // comment ending in "who is absent: the four-eyes control of the task excludes them."
    if (refusal != null) {
      LOG.debug("Task {}: assignee {} is absent, substitute {} may not take it over: {}",
                task.getId(),
                assignee,
                substitute,
                refusal.getReason());
      SubstitutionRecorder.comment(commandContext,
                                   task,
                                   "Not assigned to " + substitute + " as substitute for "
                                                                                       + assignee
                                                                                       + ", who is absent: "
                                                                                       + refusal.getReason()
                                                                                       + ".");
      return;
    }
    LOG.debug("Task {}: assignee {} is absent, assigning substitute {}",
              task.getId(),
              assignee,
              substitute);
    // The marks are set before setAssignee, so an assignment event raised by that call finds
    // heldBy equal to the new assignee and returns at once.
    SubstitutionRecorder.markSubstituted(task, assignee, substitute);
    SubstitutionRecorder.comment(commandContext,
                                 task,
                                 "Assigned to " + substitute + " as substitute for " + assignee
                                                                                          + ", who is absent.");
    task.setAssignee(substitute);
  }

  /** Adds the substitute of every candidate user that has an absence running. */
  protected void substituteCandidates(final CommandContext commandContext, final TaskEntity task) {
    // Group links carry a null user id and are skipped. The LinkedHashSet keeps the candidate
    // order, and it is also used below to avoid adding duplicates.
    final Set<String> candidates = new LinkedHashSet<>();
    for (final IdentityLink link : task.getCandidates()) {
      if (link.getUserId() != null) {
        candidates.add(link.getUserId());
      }
    }
    if (candidates.isEmpty()) {
      return;
    }
    final Date now = ClockUtil.getCurrentTime();
    // findAll stores every absence in the store's per-command cache, so the lookups that follow in
    // the loop can be served from that cache.
    if (candidates.size() > 1 && AbsenceStore.prefersReadingAll(commandContext)) {
      // Load all absences with one query instead of one per candidate.
      AbsenceStore.findAll(commandContext);
    }
    // The loop runs over a copy because candidates grows inside it. Substitutes added here are not
    // examined as candidates themselves: with {a, b} where a's substitute is c, only a and b are
    // visited.
    for (final String candidate : new ArrayList<>(candidates)) {
      final String substitute = AbsenceResolver.resolve(commandContext,
                                                        settings.getMaxHops(),
                                                        candidate,
                                                        now);
      // The access check runs only for substitutes that are not yet candidates. A refused
      // substitute is skipped, and the absent candidate stays without a replacement.
      if (substitute != null && !candidates.contains(substitute)
          && SubstituteAccess.check(commandContext, task, substitute) != null) {
        // The substitute may not work on this task, so none is added for this candidate.
        LOG.debug("Task {}: candidate user {} is absent, substitute {} may not work on the task",
                  task.getId(),
                  candidate,
                  substitute);
        continue;
      }
      // add returns false if the substitute is already present, so a shared substitute is added
      // once. If a and b both map to c, c is added for a, and nothing is added for b.
      if (substitute != null && candidates.add(substitute)) {
        LOG.debug("Task {}: candidate user {} is absent, adding substitute {}",
                  task.getId(),
                  candidate,
                  substitute);
        task.addCandidateUser(substitute);
        SubstitutionRecorder.comment(commandContext,
                                     task,
                                     "Candidate user " + substitute + " added as substitute for "
                                                                                                + candidate
                                                                                                + ", who is absent.");
      }
    }
  }

}
