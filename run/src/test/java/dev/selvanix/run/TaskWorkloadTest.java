/*
 * Checks the task workload query, both over the REST endpoint /engine-rest/task/workload and
 * through TaskWorkloads.query. It covers the counts of open, unassigned, overdue and orphaned
 * tasks, the oldest creation date per group and user, the limits on the id lists, and filtering by
 * read authorization. The task helper creates each task with the engine clock set to the task's
 * creation time. Because the clock, the authentication and the authorization switch are changed on
 * the shared engine, reset restores all three after every test.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import dev.selvanix.engine.workload.TaskLoad;
import dev.selvanix.engine.workload.TaskWorkload;
import dev.selvanix.engine.workload.TaskWorkloadQuery;
import dev.selvanix.engine.workload.TaskWorkloads;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TaskWorkloadTest {

  static final long MINUTE = 60_000;
  /**
   * A fixed instant in milliseconds; all creation and due times are offsets from it, so the oldest
   * dates can be compared exactly.
   */
  static final Date T0 = new Date(1_800_000_000_000L);

  @Autowired
  TestRestTemplate rest;

  @Autowired
  ProcessEngine engine;

  // each test reads its own tenant, so tasks of other tests do not count
  final String tenant = UUID.randomUUID().toString();

  @AfterEach
  void reset() {
    ClockUtil.reset();
    engine.getIdentityService().clearAuthentication();
    ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration()).setAuthorizationEnabled(false);
  }

  @Test
  void restAnswersTheLoadOfGroupsAndUsers() {
    // One task, created at T0, unassigned, due one minute later, with the candidate group sales.
    // Its due date lies before the overdueBefore bound of the request, so it counts as overdue.
    task(T0, null, new Date(T0.getTime() + MINUTE), "sales");

    // "%2B" is the encoded '+' of the zone offset. A literal '+' in a query would be read as a
    // space, and passing a URI keeps the template from encoding the string again.
    JsonNode workload = rest.getForObject(URI.create("/engine-rest/task/workload?groupIdIn=sales&userIdIn=anna&tenantIdIn="
        + tenant + "&overdueBefore=2099-01-01T00:00:00.000%2B0000"), JsonNode.class);

    assertThat(workload.at("/totals/open").asLong()).isEqualTo(1);
    assertThat(workload.at("/totals/overdue").asLong()).isEqualTo(1);
    assertThat(workload.at("/groups/0/id").asText()).isEqualTo("sales");
    assertThat(workload.at("/groups/0/unassigned").asLong()).isEqualTo(1);
    // anna is listed although she has no task; her entry simply counts zero.
    assertThat(workload.at("/users/0/open").asLong()).isZero();
  }

  @Test
  void restRejectsMoreThan200IdsAndEmptyIds() {
    List<String> ids = new ArrayList<>();
    // i runs from 0 to MAX_IDS inclusive, which gives MAX_IDS + 1 distinct group ids, one more
    // than the limit.
    for (int i = 0; i <= TaskWorkloadQuery.MAX_IDS; i++) {
      ids.add("g" + i);
    }
    // Too many group ids, an empty id between two commas, and an empty groupIdIn must each answer
    // 400.
    for (String parameters : List.of("groupIdIn=" + String.join(",", ids), "userIdIn=u1,,u2", "groupIdIn=&userIdIn=u1")) {
      assertThat(rest.getForEntity("/engine-rest/task/workload?" + parameters, String.class).getStatusCode())
          .isEqualTo(HttpStatus.BAD_REQUEST);
    }
  }

  @Test
  void countsUnassignedOverdueOrphanedAndEachCandidateGroup() {
    // Worked through: with the clock at T0+4min, only the first task, due at T0-1min, is overdue;
    // the second is due at T0+60min.
    Date overdue = new Date(T0.getTime() - MINUTE);
    Date notYetDue = new Date(T0.getTime() + 60 * MINUTE);
    // two candidate groups: once in each group, once in the totals
    task(T0, null, overdue, "sales", "billing");
    task(new Date(T0.getTime() + MINUTE), "anna", notYetDue, "sales");
    // unassigned without a candidate group: orphaned, even with a candidate user
    Task orphan = task(new Date(T0.getTime() + 2 * MINUTE), null, null);
    engine.getTaskService().addCandidateUser(orphan.getId(), "bob");
    task(new Date(T0.getTime() + 3 * MINUTE), "anna", null);
    // The clock stays at four minutes after T0 for the read, after the last task has been created.
    ClockUtil.setCurrentTime(new Date(T0.getTime() + 4 * MINUTE));

    // The groups come back in the order they are given here (billing, sales, nobody), as the next
    // assertions check.
    TaskWorkload workload = TaskWorkloads.query(engine)
        .groupIdIn(Arrays.asList("billing", "sales", "nobody"))
        .userIdIn(Arrays.asList("anna", "bob"))
        .tenantIdIn(tenant)
        .read();

    // Totals: 4 open tasks; 2 unassigned (the first task and the orphan); 1 overdue; the oldest
    // created at T0. The orphan is the one unassigned task without a candidate group.
    assertLoad(workload.getTotals(), 4, 2, 1, T0);
    assertThat(workload.getOrphaned()).isEqualTo(1);
    assertThat(workload.getGroups()).extracting(TaskLoad::getId).containsExactly("billing", "sales", "nobody");
    assertLoad(workload.getGroups().get(0), 1, 1, 1, T0);
    // sales holds the first two tasks: 2 open, 1 unassigned, and 1 overdue, the task at T0.
    assertLoad(workload.getGroups().get(1), 2, 1, 1, T0);
    assertLoad(workload.getGroups().get(2), 0, 0, 0, null);
    // anna is assigned the tasks created at T0+1min and T0+3min, and neither is overdue, so her
    // oldest is T0+1min.
    assertLoad(workload.getUsers().get(0), 2, 0, 0, new Date(T0.getTime() + MINUTE));
    // bob is only a candidate user of the orphan, and candidate users add nothing to a user's
    // load.
    assertLoad(workload.getUsers().get(1), 0, 0, 0, null);
  }

  @Test
  void countsOnlyTheTasksTheCallerMayRead() {
    // Both tasks are in sales, but only the first one is granted READ.
    Task readable = task(T0, null, null, "sales");
    task(T0, null, null, "sales");
    // a grant to the user and one to its group: the task is counted once
    grant("carl", null, readable.getId());
    grant(null, "team", readable.getId());
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration();
    configuration.setAuthorizationEnabled(true);
    // The authentication carries carl's group team and only this test's tenant, so both grants
    // apply to the same task.
    engine.getIdentityService().setAuthentication("carl", List.of("team"), List.of(tenant));

    TaskWorkload workload = TaskWorkloads.query(engine).groupIdIn(List.of("sales")).tenantIdIn(tenant).read();

    // Two grants on one task still give a count of 1, and the second task, without a grant, is
    // left out.
    assertThat(workload.getTotals().getOpen()).isEqualTo(1);
    assertThat(workload.getGroups().get(0).getOpen()).isEqualTo(1);
  }

  @Test
  void limitsCountDistinctIdsAndRejectEmptyOrLongIds() {
    TaskWorkloadQuery query = TaskWorkloads.query(engine);
    // 250 entries, 200 of them distinct: within the limit
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < 250; i++) {
      // i % MAX_IDS repeats u0 to u199, so 250 entries hold only MAX_IDS distinct ids, and the
      // limit counts distinct ids.
      ids.add("u" + i % TaskWorkloadQuery.MAX_IDS);
    }
    query.userIdIn(ids);
    // An id exactly MAX_ID_LENGTH long is accepted; one more character is refused below.
    query.userIdIn(List.of("x".repeat(TaskWorkloadQuery.MAX_ID_LENGTH)));

    assertThatThrownBy(() -> query.userIdIn(List.of("x".repeat(TaskWorkloadQuery.MAX_ID_LENGTH + 1))))
        .isInstanceOf(BadUserRequestException.class);
    assertThatThrownBy(() -> query.userIdIn(Arrays.asList("anna", ""))).isInstanceOf(BadUserRequestException.class);
  }

  Task task(Date created, String assignee, Date due, String... candidateGroups) {
    // The clock is set before saveTask so the task's creation time equals created; reset puts the
    // clock back after the test.
    ClockUtil.setCurrentTime(created);
    Task task = engine.getTaskService().newTask();
    task.setTenantId(tenant);
    task.setAssignee(assignee);
    task.setDueDate(due);
    engine.getTaskService().saveTask(task);
    for (String group : candidateGroups) {
      // Candidate groups are added after the save because they need the task's id.
      engine.getTaskService().addCandidateGroup(task.getId(), group);
    }
    return task;
  }

  void grant(String userId, String groupId, String taskId) {
    // Either userId or groupId is passed as null, so each grant goes to one user or to one group
    // only.
    Authorization authorization = engine.getAuthorizationService().createNewAuthorization(Authorization.AUTH_TYPE_GRANT);
    authorization.setUserId(userId);
    authorization.setGroupId(groupId);
    authorization.setResource(Resources.TASK);
    authorization.setResourceId(taskId);
    authorization.addPermission(Permissions.READ);
    engine.getAuthorizationService().saveAuthorization(authorization);
  }

  static void assertLoad(TaskLoad load, long open, long unassigned, long overdue, Date oldest) {
    assertThat(load.getOpen()).isEqualTo(open);
    assertThat(load.getUnassigned()).isEqualTo(unassigned);
    assertThat(load.getOverdue()).isEqualTo(overdue);
    assertThat(load.getOldest()).isEqualTo(oldest);
  }
}
