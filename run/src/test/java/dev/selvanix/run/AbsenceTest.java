/*
 * Starts the platform on a random port and checks absence substitution end to end, through the
 * REST endpoints and through AbsenceService. Covered cases are an absent assignee, a hand-over of
 * open tasks, chains of substitutes and refused cycles, absent candidates, a substitute outside
 * the task's tenant, and an absence that has ended. The helpers create users, deploy a one-task
 * process under a fresh key for each start, and build JSON bodies by hand. All tests share one
 * engine, so each uses its own user ids.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import dev.selvanix.engine.absence.AbsenceService;
import dev.selvanix.engine.absence.Absences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.task.Comment;
import org.camunda.bpm.engine.task.IdentityLink;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.builder.UserTaskBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AbsenceTest {

  /**
   * The L suffix makes the product a long, so multiples such as 3 * DAY are computed as long.
   */
  static final long DAY = 24 * 60 * 60 * 1000L;

  @Autowired
  TestRestTemplate rest;

  @Autowired
  ProcessEngine engine;

  @Test
  void taskOfAbsentAssigneeLandsWithSubstitute() {
    users("ann", "ben");
    // With no from, the absence starts now and lasts two days.
    assertThat(putAbsence("ann", null, in(2 * DAY), "ben").getStatusCode().value()).isEqualTo(200);

    assertThat(start("ann", null, null).getAssignee()).isEqualTo("ben");
    assertThat(rest.getForObject("/engine-rest/user/ann/absence", String.class))
        .contains("\"status\":\"ACTIVE\"", "\"effectiveSubstituteId\":\"ben\"");
    // A start three days ahead lies after the end two days ahead, so the request is refused with
    // 400.
    assertThat(putAbsence("ann", in(3 * DAY), in(2 * DAY), "ben").getStatusCode().value()).isEqualTo(400);
  }

  @Test
  void handOverMovesOpenTasksToSubstitute() {
    users("hal", "hub");
    Task task = start("hal", null, null);
    putAbsence("hal", null, in(DAY), "hub");

    // The one open task of hal moves to hub, and the limit of 10 leaves nothing remaining.
    assertThat(rest.postForObject("/engine-rest/user/hal/absence/handover?maxTasks=10", null, String.class))
        .contains("\"substituteId\":\"hub\"", "\"handedOver\":1", "\"remaining\":0");
    assertThat(taskById(task.getId()).getAssignee()).isEqualTo("hub");
    assertThat(rest.getForObject("/engine-rest/user/hub/absence/substituting", String.class)).contains("\"userId\":\"hal\"");

    // Deleting the absence removes hal from hub's list, which then reads as an empty JSON array.
    rest.delete("/engine-rest/user/hal/absence");
    assertThat(rest.getForObject("/engine-rest/user/hub/absence/substituting", String.class)).isEqualTo("[]");
  }

  @Test
  void chainLeadsToFirstPresentUserAndCannotCloseToACycle() {
    users("cy1", "cy2", "cy3");
    AbsenceService absences = Absences.of(engine);
    absences.setAbsence("cy1", null, in(DAY), "cy2", null);
    absences.setAbsence("cy2", null, in(DAY), "cy3", null);

    // cy1 and cy2 are absent, so the assignment follows cy1 to cy2 to cy3, the first present user.
    assertThat(start("cy1", null, null).getAssignee()).isEqualTo("cy3");
    // While cy1 and cy2 are absent, cy3 pointing to cy1 would close the loop cy1, cy2, cy3, cy1.
    assertThatThrownBy(() -> absences.setAbsence("cy3", null, in(DAY), "cy1", null))
        .isInstanceOf(BadUserRequestException.class);
    // once cy1 is back, the same choice closes no cycle
    assertThat(absences.setAbsence("cy3", in(2 * DAY), in(3 * DAY), "cy1", null).getSubstituteId()).isEqualTo("cy1");
  }

  @Test
  void absentCandidateGetsSubstituteAsCandidate() {
    users("ca1", "ca2", "ca3");
    Absences.of(engine).setAbsence("ca1", null, in(DAY), "ca3", null);

    // The absent ca1 keeps its link and ca3 is added beside it.
    Task task = start(null, "ca1,ca2", null);
    assertThat(engine.getTaskService().getIdentityLinksForTask(task.getId()))
        .extracting(IdentityLink::getUserId).containsExactlyInAnyOrder("ca1", "ca2", "ca3");
  }

  @Test
  void refusedSubstituteLeavesTaskWithComment() {
    users("te1", "te2");
    IdentityService identity = engine.getIdentityService();
    identity.saveTenant(identity.newTenant("tenantOfTe1"));
    identity.createTenantUserMembership("tenantOfTe1", "te1");
    Absences.of(engine).setAbsence("te1", null, in(DAY), "te2", null);

    // te2 is not a member of tenantOfTe1, so the task stays with te1 and the engine records a
    // comment instead.
    Task task = start("te1", null, "tenantOfTe1");
    assertThat(task.getAssignee()).isEqualTo("te1");
    assertThat(engine.getTaskService().getTaskComments(task.getId())).extracting(Comment::getFullMessage)
        .containsExactly("Not assigned to te2 as substitute for te1, who is absent: "
            + "they are not a member of the tenant of the task.");
  }

  @Test
  void endedAbsenceNoLongerApplies() {
    users("en1", "en2");
    Absences.of(engine).setAbsence("en1", null, in(DAY), "en2", null);
    try {
      // Moves the engine clock past the one-day absence; the finally reset keeps the static clock
      // from leaking into other tests.
      ClockUtil.setCurrentTime(in(2 * DAY));
      assertThat(start("en1", null, null).getAssignee()).isEqualTo("en1");
      assertThat(Absences.of(engine).resolveSubstitute("en1")).isNull();
    } finally {
      ClockUtil.reset();
    }
  }

  void users(String... ids) {
    for (String id : ids) {
      engine.getIdentityService().saveUser(engine.getIdentityService().newUser(id));
    }
  }

  /** Starts a process whose one user task has the given assignee and candidate users. */
  Task start(String assignee, String candidates, String tenantId) {
    // A nanoTime suffix gives each call a new key, so starting by key finds only this deployment.
    String key = "absence" + System.nanoTime();
    UserTaskBuilder task = Bpmn.createExecutableProcess(key).startEvent().userTask();
    if (assignee != null) {
      task.camundaAssignee(assignee);
    }
    if (candidates != null) {
      task.camundaCandidateUsers(candidates);
    }
    // With a null tenantId, both the deployment and the start address definitions without a
    // tenant.
    engine.getRepositoryService().createDeployment().tenantId(tenantId)
        .addModelInstance(key + ".bpmn", task.endEvent().done()).deploy();
    String instanceId = engine.getRuntimeService().createProcessInstanceByKey(key).processDefinitionTenantId(tenantId)
        .execute().getId();
    // The process has one user task, so the query returns that task as it stands after any
    // substitution.
    return engine.getTaskService().createTaskQuery().processInstanceId(instanceId).singleResult();
  }

  Task taskById(String id) {
    return engine.getTaskService().createTaskQuery().taskId(id).singleResult();
  }

  ResponseEntity<String> putAbsence(String userId, Date from, Date until, String substituteId) {
    // The Z pattern writes the zone as an offset such as +0100; the from field is left out when it
    // is null.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    String body = "{" + (from == null ? "" : "\"from\":\"" + format.format(from) + "\",")
        + "\"until\":\"" + format.format(until) + "\",\"substituteId\":\"" + substituteId + "\"}";
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    return rest.exchange("/engine-rest/user/" + userId + "/absence", HttpMethod.PUT, new HttpEntity<>(body, headers),
        String.class);
  }

  static Date in(long millis) {
    // Counts from ClockUtil, so dates follow a moved engine clock.
    return new Date(ClockUtil.getCurrentTime().getTime() + millis);
  }
}
