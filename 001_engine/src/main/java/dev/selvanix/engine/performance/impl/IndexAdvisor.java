package dev.selvanix.engine.performance.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the indexes missing in the database the engine runs on.
 *
 * It cannot patch the database, it only reports the recommended indexes
 * the catalog does not show.
 */
public class IndexAdvisor {

  private static final Logger LOG = LoggerFactory.getLogger(IndexAdvisor.class);

  /**
   * Must match the name given to the due date recommendation, which recommendedIndex looks up.
   */
  public static final String JOB_DUE_DATE = "SELVANIX_IDX_JOB_DUEDATE";
  public static final String ID_INFO_USER = "SELVANIX_IDX_ID_INFO_USER";

  protected static final String JOB_PREDICATE = "RETRIES_ > 0 and SUSPENSION_STATE_ = 1";

  /**
   * The recommended indexes, without the nulls first order of the due date
   * index.
   */
  public static List<RecommendedIndex> recommendedIndexes(String databaseType) {
    return recommendedIndexes(databaseType, false);
  }

  /**
   * The recommended indexes for the actual Camunda configuration: when the job
   * executor acquires jobs by due date and due dates may be null, the due date
   * index is recommended with nulls first.
   */
  public static List<RecommendedIndex> recommendedIndexes(ProcessEngineConfigurationImpl config) {
    return recommendedIndexes(config.getDatabaseType(), dueDateOrderWithNulls(config));
  }

  public static List<RecommendedIndex> recommendedIndexes(String databaseType, boolean dueDateOrderWithNulls) {

    // PostgreSQL can create a partial index over the queryable set
    RecommendedIndex jobDueDate;
    // Elsewhere no partial index exists, so the filter columns join the key instead.
    if ("postgres".equals(databaseType)) {
      jobDueDate = new RecommendedIndex(JOB_DUE_DATE, "ACT_RU_JOB", "DUEDATE_")
          .withPartialPredicate(JOB_PREDICATE);
      if (dueDateOrderWithNulls) {
        jobDueDate = jobDueDate.withNullsFirst();
      }
    } else {
      jobDueDate = new RecommendedIndex(JOB_DUE_DATE,
          "ACT_RU_JOB", "SUSPENSION_STATE_", "DUEDATE_", "RETRIES_");
    }

    return Collections.unmodifiableList(Arrays.asList(

        jobDueDate,

        new RecommendedIndex("SELVANIX_IDX_TASK_DUE",
            "ACT_RU_TASK", "DUE_DATE_"),
        new RecommendedIndex("SELVANIX_IDX_TASK_ASSIGNEE_DUE",
            "ACT_RU_TASK", "ASSIGNEE_", "DUE_DATE_"),

        new RecommendedIndex(ID_INFO_USER,
            "ACT_ID_INFO", "USER_ID_", "KEY_")
    ));
  }

  /**
   * Whether the configuration acquires jobs by due date with nulls first.
   */
  public static boolean dueDateOrderWithNulls(ProcessEngineConfigurationImpl config) {
    // Only then can null due dates be acquired, and their position in the order matters.
    return config.isJobExecutorAcquireByDueDate() && !config.isEnsureJobDueDateNotNull();
  }

  public static RecommendedIndex recommendedIndex(ProcessEngineConfigurationImpl config, String name) {
    for (RecommendedIndex recommended : recommendedIndexes(config)) {
      if (recommended.getName().equals(name)) {
        return recommended;
      }
    }
    // An unknown name is a caller error, not a missing index.
    throw new IllegalArgumentException(name);
  }

  /**
   * The recommendations the catalog shows missing. A catalog that could not be
   * read usably ({@code null} lists) never marks anything missing.
   */
  public static List<RecommendedIndex> missing(List<RecommendedIndex> recommended,
      Map<String, List<ExistingIndex>> existing) {
    List<RecommendedIndex> missing = new ArrayList<>();
    for (RecommendedIndex recommendedIndex : recommended) {
      // Only a definite false counts. Null, meaning the table was unreadable, never reports an
      // index missing.
      if (Boolean.FALSE.equals(isPresent(recommendedIndex, existing))) {
        missing.add(recommendedIndex);
      }
    }
    return missing;
  }

  /**
   * Whether the catalog shows the recommended index present: true (present),
   * false (missing), null (the catalog cannot be read for the table - the
   * check is skipped, never a false missing report).
   */
  public static Boolean isPresent(RecommendedIndex recommended, Map<String, List<ExistingIndex>> existing) {
    List<ExistingIndex> ofTable = existing == null ? null : existing.get(recommended.getTable());
    // An empty list also skips the check, so a table listed without any index reads as unknown
    // rather than missing.
    if (ofTable == null || ofTable.isEmpty()) {
      return null;
    }
    for (ExistingIndex candidate : ofTable) {
      if (recommended.isSatisfiedBy(candidate)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the index catalog of the configured database in its own
   * transaction. Null when the catalog cannot be read.
   */
  public static Map<String, List<ExistingIndex>> readIndexes(ProcessEngineConfigurationImpl config,
      Set<String> tables) {
    IndexCatalog catalog = new IndexCatalog(config.getDatabaseType(), config.getDatabaseSchema(),
        config.getDatabaseTablePrefix());
    return readIndexes(config, catalog, tables);
  }

  public static Map<String, List<ExistingIndex>> readIndexes(ProcessEngineConfigurationImpl config,
      IndexCatalog catalog, Set<String> tables) {
    // A separate transaction keeps a failing or timed-out catalog query from affecting the
    // caller's transaction.
    return config.getCommandExecutorTxRequiresNew().execute((CommandContext ctx) -> {
      try {
        return catalog.readFromCatalog(connection(ctx), tables);
      } catch (SQLException | RuntimeException e) {
        if (IndexCatalog.isTimeout(e)) {
          LOG.info("The index catalog of the {} database did not answer within {} seconds (waiting for a lock?); the index check is skipped",
              config.getDatabaseType(), IndexCatalog.QUERY_TIMEOUT_SECONDS);
          LOG.debug("Timeout of the catalog query", e);
        } else {
          LOG.debug("The index catalog of the {} database could not be read; the index check is skipped",
              config.getDatabaseType(), e);
        }
        // Any failure gives null, and missing() then reports nothing.
        return null;
      }
    });
  }

  public static Set<String> tables(List<RecommendedIndex> recommended) {
    // One entry per table and in first-seen order, since the catalog builds one placeholder per
    // table.
    Set<String> tables = new LinkedHashSet<>();
    for (RecommendedIndex recommendedIndex : recommended) {
      tables.add(recommendedIndex.getTable());
    }
    return tables;
  }

  protected static Connection connection(CommandContext ctx) {

    // the connection of the sql session of the command
    return ctx.getDbSqlSession().getSqlSession().getConnection();
  }
}
