/*
 * Checks the four-eyes rule: a user task that lists steps in its selvanix:fourEyes property cannot
 * be completed by a user who completed one of those steps. Each test deploys the two-task process
 * with submit as the checked step and starts an instance with a random business key, then acts as
 * users through the identity service. The authentication is cleared after every test. Completions,
 * instance modifications, and modification and restart batches are shown to record their user, and
 * the status is read through FourEyes and over REST. Batches run on the job executor, so those
 * tests poll for the approve task.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import dev.selvanix.engine.foureyes.FourEyes;
import dev.selvanix.engine.foureyes.FourEyesStatus;
import dev.selvanix.engine.foureyes.FourEyesViolationException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.exception.NotFoundException;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FourEyesTest {

  /**
   * The %s takes the comma-separated steps given to deploy, which the deployment checks against
   * the process.
   */
  static final String BPMN = """
      <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
          xmlns:camunda="http://camunda.org/schema/1.0/bpmn" targetNamespace="test">
        <process id="fourEyes" isExecutable="true">
          <startEvent id="start"/>
          <sequenceFlow id="f1" sourceRef="start" targetRef="submit"/>
          <userTask id="submit" name="Submit"/>
          <sequenceFlow id="f2" sourceRef="submit" targetRef="approve"/>
          <userTask id="approve" name="Approve">
            <extensionElements><camunda:properties>
              <camunda:property name="selvanix:fourEyes" value="%s"/>
            </camunda:properties></extensionElements>
          </userTask>
          <sequenceFlow id="f3" sourceRef="approve" targetRef="end"/>
          <endEvent id="end"/>
        </process>
      </definitions>""";

  @Autowired
  TestRestTemplate rest;

  @Autowired
  ProcessEngine engine;

  @AfterEach
  void signOut() {
    // The authenticated user is bound to the thread and would otherwise carry into the next test.
    engine.getIdentityService().clearAuthentication();
  }

  @Test
  void whoCompletedAStepCannotCompleteTheTaskThatChecksIt() {
    ProcessInstance instance = start();
    as("alice");
    // alice completes submit as the authenticated user, without being its assignee.
    engine.getTaskService().complete(task(instance, "submit").getId());
    String approve = task(instance, "approve").getId();

    assertThatThrownBy(() -> engine.getTaskService().complete(approve))
        .isInstanceOf(FourEyesViolationException.class)
        .hasMessageContaining("user 'alice' cannot complete task 'Approve'");

    as("bob");
    engine.getTaskService().complete(approve);
    // bob's completion of approve ends the instance.
    assertThat(engine.getRuntimeService().createProcessInstanceQuery()
        .processInstanceId(instance.getId()).count()).isZero();
  }

  @Test
  void statusOverRestNamesTheExcludedAssignee() {
    ProcessInstance instance = start();
    completeAsAssignee(instance, "submit", "alice");
    String approve = task(instance, "approve").getId();
    // alice completed submit through assignment and is now the assignee of approve.
    engine.getTaskService().setAssignee(approve, "alice");

    // Both REST roots must serve the same status.
    for (String root : List.of("/engine-rest", "/engine-rest/engine/default")) {
      ResponseEntity<Map> status = rest.getForEntity(root + "/task/" + approve + "/four-eyes", Map.class);
      assertThat(status.getStatusCode()).isEqualTo(HttpStatus.OK);
      assertThat(status.getBody()).containsEntry("guarded", true)
          .containsEntry("assignee", "alice").containsEntry("assigneeExcluded", true)
          .containsEntry("assigneeSteps", List.of("submit")).containsEntry("blocked", true);
    }
    // An unknown task id gives 404.
    assertThat(rest.getForEntity("/engine-rest/task/unknown/four-eyes", String.class).getStatusCode())
        .isEqualTo(HttpStatus.NOT_FOUND);
  }

  @Test
  void aModificationRecordsItsUserAsCompleterOfTheCheckedSteps() {
    ProcessInstance instance = start();
    as("carol");
    // Canceling submit and starting before approve must count carol, the modifying user, as
    // completer of submit.
    engine.getRuntimeService().createProcessInstanceModification(instance.getId())
        .cancelAllForActivity("submit").startBeforeActivity("approve").execute();

    assertExcluded("carol", task(instance, "approve"));
    assertThatThrownBy(() -> engine.getTaskService().complete(task(instance, "approve").getId()))
        .isInstanceOf(FourEyesViolationException.class);
  }

  @Test
  void aModificationBatchRecordsItsCreator() {
    ProcessInstance instance = start();
    as("dave");
    engine.getRuntimeService().createModification(instance.getProcessDefinitionId())
        .cancelAllForActivity("submit").startBeforeActivity("approve")
        .processInstanceIds(instance.getId()).executeAsync();
    // The batch is created while dave is authenticated, and the user is cleared before its jobs
    // run. assertExcluded authenticates him again only to read the status.
    signOut();

    assertExcluded("dave", awaitApprove(instance.getBusinessKey()));
  }

  @Test
  void aRestartBatchRecordsItsCreator() {
    ProcessInstance instance = start();
    // The instance is deleted first, and the restart starts it again before approve. awaitApprove
    // then finds it by the business key of the deleted instance.
    engine.getRuntimeService().deleteProcessInstance(instance.getId(), "to restart");
    as("erin");
    engine.getRuntimeService().restartProcessInstances(instance.getProcessDefinitionId())
        .startBeforeActivity("approve").processInstanceIds(instance.getId()).executeAsync();
    signOut();

    assertExcluded("erin", awaitApprove(instance.getBusinessKey()));
  }

  @Test
  void assigneeWhoCompletedACheckedStepIsRefusedOverRest() {
    ProcessInstance instance = start();
    completeAsAssignee(instance, "submit", "alice");
    String approve = task(instance, "approve").getId();
    engine.getTaskService().setAssignee(approve, "alice");
    String complete = "/engine-rest/task/" + approve + "/complete";

    // The assignee alice is refused with 403. After the task is reassigned to bob, the same
    // request completes with 204.
    assertThat(rest.postForEntity(complete, Map.of(), String.class).getStatusCode())
        .isEqualTo(HttpStatus.FORBIDDEN);
    engine.getTaskService().setAssignee(approve, "bob");
    assertThat(rest.postForEntity(complete, Map.of(), String.class).getStatusCode())
        .isEqualTo(HttpStatus.NO_CONTENT);
  }

  @Test
  void aStepThatIsNoUserTaskOfTheProcessFailsTheDeployment() {
    // Both bad steps are reported in one failure: end is an event, and missing exists nowhere in
    // the process.
    assertThatThrownBy(() -> deploy("submit, end, missing"))
        .hasMessageContaining("'end' is not a user task")
        .hasMessageContaining("'missing' is not an element of process 'fourEyes'");
  }

  void deploy(String steps) {
    engine.getRepositoryService().createDeployment()
        .addString("fourEyes.bpmn", BPMN.formatted(steps)).deploy();
  }

  ProcessInstance start() {
    // Deploys once per instance. Business keys are random, so a lookup by key finds only this
    // test's instance.
    deploy("submit");
    return engine.getRuntimeService()
        .startProcessInstanceByKey("fourEyes", UUID.randomUUID().toString());
  }

  void as(String userId) {
    engine.getIdentityService().setAuthenticatedUserId(userId);
  }

  Task task(ProcessInstance instance, String key) {
    // singleResult returns null when no such task is open.
    return engine.getTaskService().createTaskQuery().processInstanceId(instance.getId())
        .taskDefinitionKey(key).singleResult();
  }

  void completeAsAssignee(ProcessInstance instance, String key, String assignee) {
    String taskId = task(instance, key).getId();
    // With no authenticated user, the assignee is recorded as the completer, as the REST status
    // test shows.
    engine.getTaskService().setAssignee(taskId, assignee);
    engine.getTaskService().complete(taskId);
  }

  /** Waits for the job executor to run the batch that places a token on the guarded task. */
  Task awaitApprove(String businessKey) {
    // Polls up to 300 times, 100 ms apart, for about 30 seconds in all, before giving up.
    for (int i = 0; i < 300; i++) {
      Task task = engine.getTaskService().createTaskQuery().processInstanceBusinessKey(businessKey)
          .taskDefinitionKey("approve").singleResult();
      if (task != null) {
        return task;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // An interrupt ends the wait as an unchecked failure.
        throw new IllegalStateException(e);
      }
    }
    throw new NotFoundException("No task 'approve' after the batch ran");
  }

  void assertExcluded(String userId, Task task) {
    as(userId);
    // The status is read for the authenticated user, who must be excluded by exactly the submit
    // step.
    FourEyesStatus status = FourEyes.of(engine).getStatus(task.getId());
    assertThat(status.isUserExcluded()).isTrue();
    assertThat(status.getUserSteps()).containsExactly("submit");
  }
}
