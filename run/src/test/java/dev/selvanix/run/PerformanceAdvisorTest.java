/*
 * Starts the whole application on a random port and checks the warnings of the performance advisor
 * plugin: missing indexes are reported until the optional H2 index script has run, the H2 catalog
 * gives no nulls order, a small connection pool is reported at the default settings, and the
 * configuration check still runs when the index check is off. The advisor's warnings only change
 * when postProcessEngineBuild runs again. Each test that changes the schema or a switch therefore
 * calls it, and restores the start state in a finally block so that later tests see the advisor as
 * it was at start.
 */
package dev.selvanix.run;

import static dev.selvanix.engine.performance.PerformanceAdvisorPlugin.MISSING_INDEXES;
import static org.assertj.core.api.Assertions.assertThat;

import dev.selvanix.engine.performance.PerformanceAdvisorPlugin;
import dev.selvanix.engine.performance.impl.ConfigAdvisor;
import dev.selvanix.engine.performance.impl.ExistingIndex;
import dev.selvanix.engine.performance.impl.IndexCatalog;
import java.util.List;
import java.util.Map;
import org.camunda.bpm.engine.ProcessEngine;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PerformanceAdvisorTest {

  static final String SCRIPTS = "configuration/sql/optional/";

  @Autowired
  PerformanceAdvisorPlugin advisor;

  @Autowired
  ProcessEngine engine;

  @Autowired
  JdbcTemplate jdbc;

  @Test
  void reportsTheMissingIndexesUntilTheH2ScriptHasRun() {
    // The warnings here are the ones computed at engine start. Exactly one of them starts with
    // MISSING_INDEXES, and that one names all four indexes and the path of the create script.
    assertThat(advisor.getWarnings()).filteredOn(warning -> warning.startsWith(MISSING_INDEXES))
        .singleElement().asString()
        .contains("SELVANIX_IDX_JOB_DUEDATE", "SELVANIX_IDX_TASK_DUE", "SELVANIX_IDX_TASK_ASSIGNEE_DUE",
            "SELVANIX_IDX_ID_INFO_USER", SCRIPTS + "h2_selvanix_perf_indexes_create.sql");

    // H2's RUNSCRIPT command runs the SQL file against the test database and creates the indexes
    // that the warning asked for.
    jdbc.execute("runscript from '" + SCRIPTS + "h2_selvanix_perf_indexes_create.sql'");
    try {
      advisor.postProcessEngineBuild(engine);
      assertThat(advisor.getWarnings()).noneMatch(warning -> warning.startsWith(MISSING_INDEXES));
    } finally {
      // The drop runs even when the assertion above fails, so the schema returns to its start
      // state.
      jdbc.execute("runscript from '" + SCRIPTS + "h2_selvanix_perf_indexes_drop.sql'");
    }
    // Recomputing after the drop brings the missing-index warning back, which the other tests of
    // this class expect.
    advisor.postProcessEngineBuild(engine);
    assertThat(advisor.getWarnings()).anyMatch(warning -> warning.startsWith(MISSING_INDEXES));
  }

  @Test
  void theH2CatalogLeavesTheNullsOrderUnknown() {
    // Reads the catalog of the single table ACT_RU_JOB over the template's connection, with the H2
    // variant of IndexCatalog; the result is keyed by table name.
    Map<String, List<ExistingIndex>> indexes = jdbc.execute((ConnectionCallback<Map<String, List<ExistingIndex>>>)
        connection -> new IndexCatalog(IndexCatalog.H2, null, "").readFromCatalog(connection, List.of("ACT_RU_JOB")));
    // The table must have at least one index, and every entry of every index's getNullsFirst must
    // be null, so the reading leaves the order unknown rather than guessing it.
    assertThat(indexes.get("ACT_RU_JOB")).isNotEmpty().flatExtracting(ExistingIndex::getNullsFirst).containsOnlyNulls();
  }

  @Test
  void theStartTellsTheAdvisorThatTheJobExecutorRuns() {
    // default settings: 10 pooled connections for up to 10 job threads, without job-executor-active
    assertThat(advisor.getWarnings()).anyMatch(warning -> warning.startsWith(ConfigAdvisor.SMALL_POOL));
  }

  @Test
  void indexCheckOffLeavesTheConfigurationCheck() {
    // The switch only takes effect once postProcessEngineBuild runs again on the next line.
    advisor.setIndexCheck("off");
    try {
      advisor.postProcessEngineBuild(engine);
      // With the index check off, no missing-index warning remains, while the configuration check
      // still reports NO_QUERY_LIMITS.
      assertThat(advisor.getWarnings())
          .noneMatch(warning -> warning.startsWith(MISSING_INDEXES))
          .anyMatch(warning -> warning.startsWith(ConfigAdvisor.NO_QUERY_LIMITS));
    } finally {
      // Setting "warn" back and recomputing restores the missing-index warning for the tests that
      // run after this one.
      advisor.setIndexCheck("warn");
      advisor.postProcessEngineBuild(engine);
    }
  }
}
