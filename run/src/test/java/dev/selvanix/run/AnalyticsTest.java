/*
 * Drives the analytics of the engine over REST and through the Java query, on processes whose user
 * task review loops back through the gateway ok while the variable again is true. Each test
 * deploys its own key, then starts and completes instances with the engine clock moved by at to
 * fixed offsets from base, so every duration is known exactly. The clock is reset before reading,
 * because the queries and their default range work from the real time. The expected counts and
 * durations in each test are traced from those offsets.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selvanix.engine.analytics.ActivityAnalytics;
import dev.selvanix.engine.analytics.DurationStatistics;
import dev.selvanix.engine.analytics.InstanceAnalytics;
import dev.selvanix.engine.analytics.PeriodAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalyticsQuery;
import dev.selvanix.engine.analytics.UserTaskAnalytics;
import dev.selvanix.engine.analytics.impl.AnalyticsStatementTimeout;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AnalyticsTest {

  @Autowired
  TestRestTemplate rest;

  @Autowired
  ProcessEngine engine;

  /** two days ago, so that everything run here lies in the default range of the last 30 days */
  final long base = (System.currentTimeMillis() / 1000 - 2 * 24 * 3600) * 1000;

  @AfterEach
  void resetClock() {
    // The engine clock is shared by the whole context, so a test that fails before its own reset
    // must not leave a fixed time for the next one.
    ClockUtil.reset();
  }

  @Test
  void restReadsTheActivitiesAndInstancesRun() throws Exception {
    deploy("restLoop");
    // Traced per instance: this one waits 1000 ms in review and ends. The next loops once, with
    // review taking 3000 ms and then 2000 ms, and ends at 5000. The third stays in review until it
    // is deleted at 9000. The fourth stays running from 100.
    instance("restLoop", 0, 1000);
    instance("restLoop", 0, 3000, 5000);
    String deleted = instance("restLoop", 0);
    instance("restLoop", 100);
    at(9000);
    engine.getRuntimeService().deleteProcessInstance(deleted, "test");
    ClockUtil.reset();

    JsonNode review = null;
    // Keeps the last entry whose activityId is review; if none came back, review stays null and
    // the first assertion fails with a NullPointerException.
    for (JsonNode activity : get("/engine-rest/analytics/restLoop/activities", 200)) {
      review = "review".equals(activity.get("activityId").asText()) ? activity : review;
    }
    assertThat(review.get("finished").asLong()).isEqualTo(3);
    // the canceled execution (9 s) stays out of the durations
    assertThat(review.get("canceled").asLong()).isEqualTo(1);
    assertThat(review.get("durations").get("count").asLong()).isEqualTo(3);
    assertThat(review.get("durations").get("maximum").asLong()).isEqualTo(3000);
    assertThat(review.get("running").asLong()).isEqualTo(1);
    // Only the second instance ran review more than once.
    assertThat(review.get("repeatedInstances").asLong()).isEqualTo(1);

    // The same resource is read under the path of the default engine: two completed instances, one
    // deleted and one still running.
    JsonNode instances = get("/engine-rest/engine/default/analytics/restLoop/instances", 200);
    assertThat(instances.get("completed").asLong()).isEqualTo(2);
    assertThat(instances.get("terminated").asLong()).isEqualTo(1);
    assertThat(instances.get("running").asLong()).isEqualTo(1);
    assertThat(instances.get("durations").get("total").asLong()).isEqualTo(1000 + 5000);

    // maxResults=1 keeps only the longest finished review, the 3000 ms one of the second instance,
    // whose business key comes from instance.
    JsonNode slowest = get("/engine-rest/analytics/restLoop/activities/review/instances?maxResults=1", 200);
    assertThat(slowest).hasSize(1);
    assertThat(slowest.get(0).get("duration").asLong()).isEqualTo(3000);
    assertThat(slowest.get(0).get("businessKey").asText()).isEqualTo("order");

    // The statement timeout must be registered as an interceptor on the MyBatis configuration of
    // the engine.
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration();
    assertThat(configuration.getSqlSessionFactory().getConfiguration().getInterceptors())
        .hasAtLeastOneElementOfType(AnalyticsStatementTimeout.class);
  }

  @Test
  void bucketsHoldTheirLowerBoundAndPercentilesFollowThem() {
    deploy("buckets");
    // With the target of 1000, the values 0, 999 and the three 1000s count as within it, so a
    // duration equal to the target is within. The total is 106242.
    List<Long> durations = Arrays.asList(0L, 999L, 1000L, 1000L, 1000L, 1121L, 1122L, 100000L);
    for (long duration : durations) {
      instance("buckets", 0, duration);
    }
    ClockUtil.reset();

    DurationStatistics statistics = review(query("buckets").targetDuration(1000L).activities()).getDurations();
    assertThat(statistics.getCount()).isEqualTo(8);
    assertThat(statistics.getTotal()).isEqualTo(durations.stream().mapToLong(Long::longValue).sum());
    assertThat(statistics.getMinimum()).isEqualTo(0);
    assertThat(statistics.getMaximum()).isEqualTo(100000);
    assertThat(statistics.getWithinTarget()).isEqualTo(5);
    // the database puts each duration into the bucket of the Java bounds: [lower, upper)
    long counted = 0;
    // For each bucket, counts in Java the durations in [lower, upper), where an upper of null
    // means open. The running sum reaches 8 only if the buckets leave no duration out and count
    // none twice.
    for (DurationStatistics.Bucket bucket : statistics.getBuckets()) {
      long inBucket = durations.stream().filter(duration -> duration >= bucket.getLower()
          && (bucket.getUpper() == null || duration < bucket.getUpper())).count();
      assertThat(bucket.getCount()).as("bucket from %d", bucket.getLower()).isEqualTo(inBucket);
      counted += inBucket;
    }
    assertThat(counted).isEqualTo(8);
    // Sorted, the fourth and fifth durations are 1000 and the next is 1121. The range allows a
    // median taken from the buckets, and the 99th percentile lands on the single largest duration,
    // 100000.
    assertThat(statistics.getP50()).isBetween(1000L, 1121L);
    assertThat(statistics.getP99()).isEqualTo(100000);
  }

  @Test
  void reworkCountsTheInstancesAndTheRepeats() {
    deploy("rework");
    // The first instance runs review and ok three times each, the second once each.
    // repeatedInstances counts the one instance with repeats, and repeatedExecutions counts its
    // two runs beyond the first.
    instance("rework", 0, 100, 200, 300);
    instance("rework", 0, 100);
    ClockUtil.reset();

    assertThat(query("rework").rework()).extracting("activityId", "repeatedInstances", "repeatedExecutions")
        .containsExactly(tuple("ok", 1L, 2L),
            tuple("review", 1L, 2L));
  }

  @Test
  void rangesAndPeriodsHoldTheirStartAndNotTheirEnd() {
    deploy("ranges");
    // These instances end at 600 (500 ms), 1000 (1000 ms) and 3500 (3000 ms).
    instance("ranges", 100, 600);
    instance("ranges", 0, 1000);
    instance("ranges", 500, 3500);
    ClockUtil.reset();

    // The window keeps the ends at 600 and 1000 and drops the one at exactly 3500, because after
    // is inclusive and before exclusive. The longest duration left is 1000.
    InstanceAnalytics window = query("ranges").finishedAfter(new Date(base + 600))
        .finishedBefore(new Date(base + 3500)).instances();
    assertThat(window.getCompleted()).isEqualTo(2);
    assertThat(window.getDurations().getMaximum()).isEqualTo(1000);

    // Four boundaries make three periods: [0, 1000), [1000, 5000) and [5000, 6000). All starts lie
    // in the first; the end at 600 falls in the first, and the ends at 1000 and 3500 in the
    // second.
    List<PeriodAnalytics> trend = query("ranges").trend(Arrays.asList(new Date(base), new Date(base + 1000),
        new Date(base + 5000), new Date(base + 6000)));
    // durations by the period of the end, started instances by the period of the start
    assertThat(trend).extracting(PeriodAnalytics::getStarted).containsExactly(3L, 0L, 0L);
    assertThat(trend).extracting(period -> period.getDurations().getCount()).containsExactly(1L, 2L, 0L);
    // The second period holds 1000 and 3000, so its minimum is the instance that ends on its lower
    // boundary.
    assertThat(trend.get(1).getDurations().getMinimum()).isEqualTo(1000);
  }

  @Test
  void userTasksWaitUntilTheFirstAssignment() {
    deploy("tasks");
    // This instance is claimed by anna at 400 and completed at 1000, giving 400 ms waiting and 600
    // ms working. The second is completed at 2000 without ever being assigned, so its waiting time
    // is unknown. The third is deleted and is left out of the two tasks.
    String assigned = instance("tasks", 0);
    at(400);
    engine.getTaskService().claim(task(assigned), "anna");
    at(1000);
    engine.getTaskService().complete(task(assigned), Map.of("again", false));
    instance("tasks", 0, 2000);
    String deleted = instance("tasks", 0);
    engine.getRuntimeService().deleteProcessInstance(deleted, "test");
    ClockUtil.reset();

    UserTaskAnalytics tasks = query("tasks").userTasks(10);
    assertThat(tasks.getTasks()).isEqualTo(2);
    UserTaskAnalytics.UserTaskTimes review = tasks.getByTask().get(0);
    assertThat(review.getUnknownWaiting()).isEqualTo(1);
    assertThat(review.getWaiting().getMaximum()).isEqualTo(400);
    assertThat(review.getWorking().getMaximum()).isEqualTo(600);
    // The task that was never assigned is grouped under a null key.
    assertThat(tasks.getByAssignee()).extracting("key").containsExactlyInAnyOrder("anna", null);
  }

  @Test
  void badRequestsAreRejected() throws Exception {
    // Each request below must fail validation: an unknown key, a maxResults of zero, a definition
    // id of another key, and trend boundaries in descending order. %2B encodes the plus sign of
    // the offset.
    deploy("bad");
    deploy("other");
    String otherId = engine.getRepositoryService().createProcessDefinitionQuery()
        .processDefinitionKey("other").singleResult().getId();
    get("/engine-rest/analytics/unknownKey/activities", 404);
    get("/engine-rest/analytics/bad/activities/review/instances?maxResults=0", 400);
    get("/engine-rest/analytics/bad/instances?processDefinitionIdIn=" + otherId, 400);
    get("/engine-rest/analytics/bad/trend?boundaries=2026-02-01T00:00:00.000%2B0000"
        + "&boundaries=2026-01-01T00:00:00.000%2B0000", 400);
  }

  JsonNode get(String path, int status) throws Exception {
    ResponseEntity<String> response = rest.getForEntity(path, String.class);
    // The body serves as the description of the assertion, so a wrong status shows the server's
    // error text.
    assertThat(response.getStatusCode().value()).as(response.getBody()).isEqualTo(status);
    return new ObjectMapper().readTree(response.getBody());
  }

  ProcessAnalyticsQuery query(String key) {
    return ProcessAnalytics.query(engine).processDefinitionKey(key);
  }

  static ActivityAnalytics review(List<ActivityAnalytics> activities) {
    // findFirst().get() throws when no review activity is present.
    return activities.stream().filter(activity -> "review".equals(activity.getActivityId())).findFirst().get();
  }

  /** a user task "review" and a gateway that loops back to it while "again" is true */
  void deploy(String key) {
    engine.getRepositoryService().createDeployment().addModelInstance(key + ".bpmn",
        Bpmn.createExecutableProcess(key).startEvent().userTask("review").exclusiveGateway("ok")
            .condition("again", "${again}").connectTo("review")
            .moveToNode("ok").condition("done", "${!again}").endEvent().done())
        .deploy();
  }

  /** starts an instance at the offset and completes its review at each further offset, the last one ending it */
  String instance(String key, long start, long... reviewEnds) {
    // The clock is set before each step, so the start and every completion carry base plus their
    // own offset.
    at(start);
    String id = engine.getRuntimeService().startProcessInstanceByKey(key, "order").getId();
    for (int i = 0; i < reviewEnds.length; i++) {
      at(reviewEnds[i]);
      // again is true for every completion but the last, so review loops until then. With no
      // offsets, the instance stays waiting in review.
      engine.getTaskService().complete(task(id), Map.of("again", i < reviewEnds.length - 1));
    }
    return id;
  }

  String task(String processInstanceId) {
    return engine.getTaskService().createTaskQuery().processInstanceId(processInstanceId).singleResult().getId();
  }

  void at(long offset) {
    ClockUtil.setCurrentTime(new Date(base + offset));
  }
}
