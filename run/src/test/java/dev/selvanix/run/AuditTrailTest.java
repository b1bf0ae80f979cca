/*
 * Checks the audit trail of the running engine: the events of a process are recorded, queried,
 * verified as a chain and purged, and verification fails when a stored row is changed. The test
 * properties set the current HMAC key, a retired key and a checkpoint interval of 4. One test
 * builds a second engine on the same database that signs with the retired key. All tests share one
 * database, so the purge count is compared with at least, and the changed row is restored before
 * its test ends.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import dev.selvanix.engine.audit.AuditEvent;
import dev.selvanix.engine.audit.AuditService;
import dev.selvanix.engine.audit.AuditTrail;
import dev.selvanix.engine.audit.AuditTrailPlugin;
import dev.selvanix.engine.audit.AuditVerification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(properties = {
    "selvanix.audit.hmac-key=" + AuditTrailTest.KEY,
    "selvanix.audit.retired-hmac-keys=" + AuditTrailTest.RETIRED_KEY,
    "selvanix.audit.checkpoint-interval=4"})
class AuditTrailTest {

  static final String KEY = "the current signing key of the audit trail";
  static final String RETIRED_KEY = "the retired signing key of the audit trail";

  @Autowired
  ProcessEngine engine;

  @Autowired
  DataSource dataSource;

  @Autowired
  JdbcTemplate jdbc;

  @AfterEach
  void resetClock() {
    ClockUtil.reset();
  }

  @Test
  void recordsAProcessThatIsQueriedVerifiedAndPurged() {
    String id = runProcess(engine);
    AuditService audit = AuditTrail.of(engine);

    // oldestFirst puts the events in recording order, so index 0 is the first event this instance
    // wrote to its chain.
    List<AuditEvent> events = audit.createQuery().processInstanceId(id).oldestFirst().list();
    assertThat(events).extracting(AuditEvent::getType).contains("process", "task", "variable");
    assertThat(events).extracting(AuditEvent::getBusinessKey).containsOnly("order-1");
    List<AuditEvent> paged = new ArrayList<>();
    // Visits every matching event through the callback and returns how many it visited, which must
    // equal the size of the list.
    assertThat(audit.createQuery().processInstanceId(id).forEach(2, paged::add)).isEqualTo(events.size());
    assertThat(paged).hasSameSizeAs(events);

    AuditVerification verification = audit.verify();
    assertThat(verification.isIntact()).isTrue();
    assertThat(verification.isAuthenticated()).isTrue();

    // a year and a day later, everything before the retention is purged and the rest still
    // verifies, its start attested by the signed purge record
    ClockUtil.setCurrentTime(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(366)));
    Date cutoff = new Date(ClockUtil.getCurrentTime().getTime() - TimeUnit.DAYS.toMillis(365));
    // The database also holds events of other tests, so at least this run's events are removed.
    assertThat(audit.purge(cutoff).getRemoved()).isGreaterThanOrEqualTo(events.size());
    assertThat(audit.createQuery().processInstanceId(id).count()).isZero();
    verification = audit.verify(events.get(0).getChainId());
    assertThat(verification.isIntact()).isTrue();
    assertThat(verification.getChains().get(0).isPurgeAttested()).isTrue();
  }

  @Test
  void aChangedRecordBreaksTheChain() {
    String id = runProcess(engine);
    AuditService audit = AuditTrail.of(engine);
    AuditEvent event = audit.createQuery().processInstanceId(id).oldestFirst().list().get(0);

    // Changes one column of the first event directly in the table, past the engine.
    jdbc.update("update SELVANIX_AUDIT_EVENT set ACTOR_ = ? where ID_ = ?", "mallory", event.getId());
    try {
      // Verification reports the first break as a hash mismatch at the changed event's own
      // sequence.
      AuditVerification.Break found = audit.verify(event.getChainId()).getFirstBreak();
      assertThat(found.getReason()).isEqualTo(AuditVerification.Break.HASH_MISMATCH);
      assertThat(found.getSequence()).isEqualTo(event.getSequence());
    } finally {
      // Puts back the actor read before the change, so the chain is intact again for the other
      // tests; the last assertion checks that.
      jdbc.update("update SELVANIX_AUDIT_EVENT set ACTOR_ = ? where ID_ = ?", event.getActor(), event.getId());
    }
    assertThat(audit.verify(event.getChainId()).isIntact()).isTrue();
  }

  @Test
  void checkpointsVerifyWithTheirKeyAndWithTheRetiredKey() {
    // an engine on the same database that still signs with the retired key
    AuditService audit = AuditTrail.of(engine);
    // The chain of an event written by the main engine, signed with the current key.
    String signedChainId = audit.createQuery().processInstanceId(runProcess(engine)).list().get(0).getChainId();
    // A standalone engine with full history, its own name and node id, and only the retired key.
    AuditTrailPlugin plugin = new AuditTrailPlugin();
    plugin.setNodeId("retired");
    plugin.setHmacKey(RETIRED_KEY);
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
        .createStandaloneProcessEngineConfiguration()
        .setDataSource(dataSource)
        .setProcessEngineName("retired")
        .setHistory(ProcessEngineConfiguration.HISTORY_FULL);
    configuration.setProcessEnginePlugins(List.of(plugin));
    ProcessEngine retired = configuration.buildProcessEngine();
    String chainId;
    try {
      String id = runProcess(retired);
      chainId = AuditTrail.of(retired).createQuery().processInstanceId(id).list().get(0).getChainId();
      // the engine's own key is unknown to it
      assertThat(AuditTrail.of(retired).verify(signedChainId).getFirstBreak().getReason())
          .isIn("checkpoint-unknown-key", "purge-unattested");
    } finally {
      // Closing the engine writes the checkpoint checked below, so the close must happen in
      // finally and before that check.
      retired.close();
    }

    // the engine signed the end of its chain when it closed
    assertThat(audit.createQuery().chainId(chainId).list().get(0).getAction()).isEqualTo("checkpoint");
    // The main engine knows the retired key from selvanix.audit.retired-hmac-keys, so the chain
    // signed with it still authenticates.
    AuditVerification verification = audit.verify(chainId);
    assertThat(verification.isIntact()).isTrue();
    assertThat(verification.isAuthenticated()).isTrue();
  }

  @Test
  void purgeKeepsTheRecordsOfTheRetention() {
    // A cutoff 364 days back is refused with a message naming the retention property, while the
    // first test purges at 365 days.
    assertThatThrownBy(() -> AuditTrail.of(engine).purge(new Date(System.currentTimeMillis()
        - TimeUnit.DAYS.toMillis(364))))
        .isInstanceOf(BadUserRequestException.class)
        .hasMessageContaining("selvanix.audit.retention-days");
  }

  static String runProcess(ProcessEngine engine) {
    // Each call deploys the process again, starts one instance with business key order-1 and the
    // variable amount, and completes its only task, which ends the instance.
    engine.getRepositoryService().createDeployment()
        .addModelInstance("audited.bpmn", Bpmn.createExecutableProcess("audited")
            .startEvent().userTask("review").endEvent().done())
        .deploy();
    String id = engine.getRuntimeService()
        .startProcessInstanceByKey("audited", "order-1", Map.of("amount", 42))
        .getId();
    engine.getTaskService().complete(engine.getTaskService().createTaskQuery()
        .processInstanceId(id).singleResult().getId());
    return id;
  }
}
