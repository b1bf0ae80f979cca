package dev.selvanix.engine.foureyes.impl;

import camundajar.impl.com.google.gson.JsonElement;
import camundajar.impl.com.google.gson.JsonParseException;
import camundajar.impl.com.google.gson.JsonParser;

import dev.selvanix.engine.foureyes.FourEyesStatus;
import dev.selvanix.engine.foureyes.FourEyesViolationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.history.HistoricTaskInstance;
import org.camunda.bpm.engine.history.UserOperationLogEntry;
import org.camunda.bpm.engine.impl.HistoricTaskInstanceQueryImpl;
import org.camunda.bpm.engine.impl.UserOperationLogQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ScopeImpl;
import org.camunda.bpm.engine.impl.util.JsonUtil;
import org.camunda.bpm.engine.variable.Variables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core of the four-eyes rule: checks whether a user may complete a task and records completers.
 *
 * <p>Completers of every checked step (the authenticated user and the assignee) are written as a
 * JSON array of user ids into the process variable {@code selvanix_completedBy_<stepId>}. On completion
 * of a guarded task both the recorded completers and the completed historic steps (with their
 * assignees and the users of the user operation log) are taken into account.
 */
public final class FourEyesGuard {

  private static final Logger LOG = LoggerFactory.getLogger(FourEyesGuard.class);

  /** Creator of the batch running on this thread, recorded as placer of manual placements. */
  private static final ThreadLocal<String> BATCH_CREATOR = new ThreadLocal<>();

  private FourEyesGuard() {
  }

  /** Runs the given work with {@code createUserId} as the creator of the running batch. */
  public static void runForBatchCreator(String createUserId, Runnable work) {
    // The previous creator is restored so a nested call keeps the outer value; removal when there
    // was none leaves no value on a pooled thread.
    String previous = BATCH_CREATOR.get();
    BATCH_CREATOR.set(createUserId);
    try {
      work.run();
    } finally {
      if (previous == null) {
        BATCH_CREATOR.remove();
      } else {
        BATCH_CREATOR.set(previous);
      }
    }
  }

  /**
   * Enforces the four-eyes rule for the given task. Throws {@link FourEyesViolationException} if the
   * authenticated user or the assignee completed one of the checked steps, or if neither of them is
   * known while a checked step has already been completed.
   */
  public static void check(CommandContext commandContext, TaskEntity task, FourEyesRule rule) {
    ExecutionEntity processInstance = task.getProcessInstance();
    if (processInstance == null) {
      return; // standalone task: no process scope
    }
    // mark the process instance as updated, so that concurrent completions in it conflict
    processInstance.forceUpdate();
    // Every step's completers are read fully before any actor is compared.
    Map<String, Set<String>> earlier =
        earlierActors(commandContext, processInstance, rule.getStepIds());
    if (earlier.isEmpty()) {
      return; // no checked step completed yet
    }
    String userId = commandContext.getAuthenticatedUserId();
    String assignee = task.getAssignee();
    String key = task.getTaskDefinitionKey();
    String name = task.getName() == null ? "'" + key + "'" : "'" + task.getName() + "' (" + key + ")";
    List<String> excluded = new ArrayList<>();
    Set<String> steps = new LinkedHashSet<>();
    // The authenticated user and the assignee are both checked; when they are the same id it is
    // checked once.
    for (String actor : actors(userId, assignee)) {
      Set<String> done = earlier.get(actor);
      if (done != null) {
        excluded.add(actor);
        steps.addAll(done);
      }
    }
    // Passes if neither actor completed a checked step; with no actor at all the check falls
    // through and blocks, since nobody can be compared.
    if (excluded.isEmpty() && (userId != null || assignee != null)) {
      return;
    }
    String message;
    if (excluded.isEmpty()) {
      // neither an authenticated user nor an assignee
      message = "Four-eyes control: task " + name
          + " checks earlier steps (" + String.join(", ", rule.getStepIds())
          + "), so it can only be completed by an authenticated user or by its assignee.";
      // With no actor every checked step is reported.
      steps.addAll(rule.getStepIds());
    } else if (userId != null && excluded.contains(userId)) {
      message = "Four-eyes control: user '" + userId + "' cannot complete task " + name
          + " after completing an earlier step it checks (" + String.join(", ", steps)
          + "). Another person must complete it.";
    } else {
      message = "Four-eyes control: task " + name + " is assigned to '" + assignee
          + "', who completed an earlier step it checks (" + String.join(", ", steps)
          + "). Assign it to another person before completing it.";
    }
    // Excluded actors are listed user first, then assignee.
    throw new FourEyesViolationException(message, task.getId(), key, excluded, new ArrayList<>(steps));
  }

  /** Did the given user complete one of the steps checked by the task's four-eyes rule? */
  public static boolean excludes(CommandContext commandContext, TaskEntity task, String userId) {
    // A null user is never excluded.
    if (userId == null) {
      return false;
    }
    FourEyesRule rule = FourEyesRule.of(task);
    if (rule == null) {
      return false;
    }
    ExecutionEntity processInstance = task.getProcessInstance();
    return processInstance != null
        && earlierActors(commandContext, processInstance, rule.getStepIds()).containsKey(userId);
  }

  /** Reports the state of the task's four-eyes rule for the given user (no exception). */
  public static FourEyesStatus status(CommandContext commandContext, TaskEntity task,
      FourEyesRule rule, String userId) {
    String assignee = task.getAssignee();
    if (rule == null) {
      return new FourEyesStatus(true, task.getId(), null, userId, null, assignee, null, false);
    }
    ExecutionEntity processInstance = task.getProcessInstance();
    Map<String, Set<String>> earlier = processInstance == null
        ? Collections.emptyMap()
        : earlierActors(commandContext, processInstance, rule.getStepIds());
    // Null means no user of that kind is given; an empty list means given and not excluded. Steps
    // follow the rule's order.
    List<String> userSteps = userId == null ? null : ordered(rule, earlier.get(userId));
    List<String> assigneeSteps = assignee == null ? null : ordered(rule, earlier.get(assignee));
    // Same outcome as check without throwing: rule [a, b], assignee completed b gives
    // assigneeSteps [b] and blocked; with no actor it is blocked once any step is completed.
    boolean blocked = !earlier.isEmpty()
        && ((userSteps != null && !userSteps.isEmpty())
            || (assigneeSteps != null && !assigneeSteps.isEmpty())
            || (userId == null && assignee == null));
    return new FourEyesStatus(true, task.getId(), rule.getSteps(), userId, userSteps, assignee,
        assigneeSteps, blocked);
  }

  /**
   * Records the authenticated user and the assignee as completers of the task's step in the process
   * variable {@code selvanix_completedBy_<stepId>}.
   *
   * @param commandContext the command context of the ongoing task completion
   * @param task the task just completed
   */
  public static void record(CommandContext commandContext, TaskEntity task) {
    ExecutionEntity processInstance = task.getProcessInstance();
    Set<String> actors = actors(commandContext.getAuthenticatedUserId(), task.getAssignee());
    if (processInstance == null || actors.isEmpty()) {
      return;
    }
    // mark the process instance as updated, so that concurrent completions in it conflict
    processInstance.forceUpdate();
    String name = "selvanix_completedBy_" + task.getTaskDefinitionKey();
    // Existing completers keep their order and new ones are appended: ["u1"] plus {u1, u2} gives
    // ["u1","u2"].
    Set<String> users = new LinkedHashSet<>(readVariable(processInstance, name));
    // Nothing is written when every actor is already recorded.
    if (users.addAll(actors)) { // record idempotent
      ReservedVariables.asControl(() -> {
        processInstance.setVariableLocal(name,
            Variables.stringValue(JsonUtil.asString(new ArrayList<>(users))));
        return null;
      });
    }
  }

  /**
   * Records the authenticated user and the creator of the running batch as completers of all checked
   * steps of the process instance's definition.
   */
  public static void recordManualPlacement(CommandContext commandContext,
      ExecutionEntity processInstance) {
    // Either the authenticated user or the batch creator may be null; without both nothing is
    // recorded.
    Set<String> placers = actors(commandContext.getAuthenticatedUserId(), BATCH_CREATOR.get());
    if (placers.isEmpty() || processInstance == null
        || processInstance.getProcessDefinition() == null) {
      return;
    }
    Set<String> stepIds = new LinkedHashSet<>();
    // Placers are recorded on every checked step of the definition, not only on steps near the
    // placement.
    collectCheckedSteps(processInstance.getProcessDefinition(), stepIds);
    for (String stepId : stepIds) {
      String name = "selvanix_completedBy_" + stepId;
      Set<String> users = new LinkedHashSet<>(readVariable(processInstance, name));
      if (users.addAll(placers)) {
        ReservedVariables.asControl(() -> {
          processInstance.setVariableLocal(name,
              Variables.stringValue(JsonUtil.asString(new ArrayList<>(users))));
          return null;
        });
      }
    }
  }

  /** Is the given activity of the given process definition a four-eyes controlled task? */
  public static boolean isGuarded(ScopeImpl processDefinition, String activityId) {
    // A null definition, a null id or an unknown id all give false.
    ActivityImpl activity = processDefinition == null || activityId == null
        ? null
        : processDefinition.findActivity(activityId);
    return activity != null && activity.getProperty(FourEyesRule.PROPERTY_RULE) != null;
  }

  /** Collects the ids of all checked steps of a scope, including nested scopes. */
  static void collectCheckedSteps(ScopeImpl scope, Set<String> stepIds) {
    // Activities are scopes as well, so steps inside subprocesses are found by the recursion.
    for (ActivityImpl activity : scope.getActivities()) {
      if (Boolean.TRUE.equals(activity.getProperty(FourEyesRule.PROPERTY_CHECKED))) {
        stepIds.add(activity.getId());
      }
      collectCheckedSteps(activity, stepIds);
    }
  }

  /**
   * Null ids are dropped and equal ids collapse; the authenticated user comes first.
   */
  static Set<String> actors(String userId, String assignee) {
    Set<String> actors = new LinkedHashSet<>();
    if (userId != null) {
      actors.add(userId);
    }
    if (assignee != null) {
      actors.add(assignee);
    }
    return actors;
  }

  /**
   * All users that have completed one of the given steps of the process instance (recorded
   * completers and history), each with the ids of the steps they completed.
   */
  static Map<String, Set<String>> earlierActors(CommandContext commandContext,
      ExecutionEntity processInstance, Collection<String> stepIds) {
    // Actors appear in the order first seen: recorded completers before history, steps in the
    // rule's order.
    Map<String, Set<String>> actors = new LinkedHashMap<>();
    for (String stepId : stepIds) {
      for (String user : readVariable(processInstance, "selvanix_completedBy_" + stepId)) {
        actors.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(stepId);
      }
    }
    // add the completers known to history, regardless of tenant and authorization checks
    boolean tenantCheck = commandContext.isTenantCheckEnabled();
    // The caller's tenant-check flag is restored in finally, so a failing query does not leave it
    // disabled.
    commandContext.disableTenantCheck();
    try {
      commandContext.runWithoutAuthorization(() -> {
        addFromHistory(commandContext, processInstance.getId(), stepIds, actors);
        return null;
      });
    } finally {
      commandContext.setTenantCheckEnabled(tenantCheck);
    }
    return actors;
  }

  /** Adds users of the historic mirror of the given steps to {@code actors}. */
  static void addFromHistory(CommandContext commandContext, String processInstanceId,
      Collection<String> stepIds, Map<String, Set<String>> actors) {
    // The query runs directly in this command context, without going through the engine services.
    HistoricTaskInstanceQueryImpl query = new HistoricTaskInstanceQueryImpl();
    query.processInstanceId(processInstanceId);
    query.taskDefinitionKeyIn(stepIds.toArray(new String[0]));
    query.finished();
    List<HistoricTaskInstance> tasks = query.executeList(commandContext, null);
    Map<String, String> completed = new HashMap<>(); // history task id -> step id
    for (HistoricTaskInstance task : tasks) {
      // Only tasks ended by completion count; finished tasks with another delete reason are
      // ignored.
      if ("completed".equals(task.getDeleteReason())) {
        completed.put(task.getId(), task.getTaskDefinitionKey());
        if (task.getAssignee() != null) {
          actors.computeIfAbsent(task.getAssignee(), k -> new LinkedHashSet<>())
              .add(task.getTaskDefinitionKey());
        }
      }
    }
    // Without completed steps the operation log is not read.
    if (completed.isEmpty()) {
      return;
    }
    // the user that actually performed the completion may differ from the assignee
    UserOperationLogQueryImpl opQuery = new UserOperationLogQueryImpl();
    opQuery.processInstanceId(processInstanceId);
    opQuery.entityType("Task");
    opQuery.operationType("Complete");
    for (UserOperationLogEntry entry : opQuery.executeList(commandContext, null)) {
      // Only log entries of the completed historic steps count; entries of other tasks of the
      // instance are ignored.
      String stepId = entry.getTaskId() == null ? null : completed.get(entry.getTaskId());
      if (stepId != null && entry.getUserId() != null) {
        actors.computeIfAbsent(entry.getUserId(), k -> new LinkedHashSet<>()).add(stepId);
      }
    }
  }

  /** Reads the user id array of a recorder variable. */
  static List<String> readVariable(ExecutionEntity processInstance, String name) {
    // Read from the process instance itself, the execution that record and recordManualPlacement
    // write to.
    Object value = processInstance.getVariableLocal(name);
    if (value == null) {
      return Collections.emptyList();
    }
    // Non-string values, invalid JSON and non-array JSON are warned about and ignored; non-string
    // array entries are dropped silently.
    if (value instanceof String) {
      try {
        JsonElement json = JsonParser.parseString((String) value);
        if (json.isJsonArray()) {
          List<String> users = new ArrayList<>();
          for (JsonElement entry : json.getAsJsonArray()) {
            if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
              users.add(entry.getAsString());
            }
          }
          return users;
        }
      } catch (JsonParseException e) {
        // not JSON: reported below
      }
    }
    LOG.warn("Process instance {}: variable {} does not hold a JSON array of user ids and is ignored",
        processInstance.getId(), name);
    return Collections.emptyList();
  }

  /** Filters the rule's steps by the given id set, preserving the rule's order. */
  static List<String> ordered(FourEyesRule rule, Set<String> steps) {
    List<String> result = new ArrayList<>();
    // A null set yields an empty list.
    if (steps != null) {
      for (String id : rule.getStepIds()) {
        if (steps.contains(id)) {
          result.add(id);
        }
      }
    }
    return result;
  }
}
