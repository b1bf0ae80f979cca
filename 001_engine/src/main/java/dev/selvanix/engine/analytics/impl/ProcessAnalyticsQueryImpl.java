/*
 * Answers analytics questions about one process definition key: per activity durations, counts,
 * running tokens, rework and incidents, instance totals, a period trend, the slowest or oldest
 * runs of one activity, and user task waiting and working times. Fluent setters collect the
 * filter, and each public read goes through executeCached, which validates, authorizes and
 * resolves the filter into an AnalyticsParameter and then runs the named MyBatis statements in a
 * required command. The parameter object is shared by every statement of one read and is changed
 * between them (maxResults, activitySince, period fields), so later statements see what earlier
 * steps set. On PostgreSQL the read also sets transaction local planner options, each attempted
 * inside a savepoint so that a rejected option leaves the transaction usable.
 */
package dev.selvanix.engine.analytics.impl;

import dev.selvanix.engine.analytics.ActivityAnalytics;
import dev.selvanix.engine.analytics.ActivityRework;
import dev.selvanix.engine.analytics.AnalyticsBusyException;
import dev.selvanix.engine.analytics.AnalyticsNotAvailableException;
import dev.selvanix.engine.analytics.AnalyticsTimeoutException;
import dev.selvanix.engine.analytics.DurationStatistics;
import dev.selvanix.engine.analytics.InstanceAnalytics;
import dev.selvanix.engine.analytics.PeriodAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalyticsQuery;
import dev.selvanix.engine.analytics.SlowInstance;
import dev.selvanix.engine.analytics.UserTaskAnalytics;
import dev.selvanix.engine.analytics.impl.AnalyticsParameter.ActivitySince;
import dev.selvanix.engine.analytics.impl.AnalyticsRows.ActivityCountRow;
import dev.selvanix.engine.analytics.impl.AnalyticsRows.BucketRow;
import dev.selvanix.engine.analytics.impl.AnalyticsRows.InstanceCountRow;
import dev.selvanix.engine.analytics.impl.AnalyticsRows.KeyCountRow;
import dev.selvanix.engine.analytics.impl.AnalyticsRows.UserTaskRow;
import dev.selvanix.engine.analytics.impl.DurationBuckets.Histogram;
import dev.selvanix.engine.performance.impl.IndexCatalog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.ibatis.session.Configuration;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.exception.NotFoundException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.pvm.PvmActivity;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.repository.ProcessDefinition;

/**
 * Holds the filter state across calls, so one instance describes one query; the reads do not reset
 * any setter values.
 */
public class ProcessAnalyticsQueryImpl implements ProcessAnalyticsQuery {

  /**
   * Statement names passed to the engine's entity manager; they are also listed in STATEMENTS so
   * that a missing mapping is reported before any of them runs.
   */
  static final String ACTIVITY_BUCKETS =
      "selectSelvanixAnalyticsActivityBuckets";
  static final String ACTIVITY_RUNNING =
      "selectSelvanixAnalyticsActivityRunning";
  static final String RUNNING_SINCE =
      "selectSelvanixAnalyticsRunningSince";
  static final String REPEATS = "selectSelvanixAnalyticsRepeats";
  static final String INCIDENTS = "selectSelvanixAnalyticsIncidents";
  static final String INSTANCE_BUCKETS =
      "selectSelvanixAnalyticsInstanceBuckets";
  static final String INSTANCE_COUNTS =
      "selectSelvanixAnalyticsInstanceCounts";
  static final String INSTANCE_RUNNING =
      "selectSelvanixAnalyticsInstanceRunning";
  static final String KEY_HISTORY =
      "selectSelvanixAnalyticsKeyHistory";
  static final String TREND_BUCKETS =
      "selectSelvanixAnalyticsTrendBuckets";
  static final String TREND_STARTED =
      "selectSelvanixAnalyticsTrendStarted";
  static final String SLOWEST = "selectSelvanixAnalyticsSlowest";
  static final String OLDEST_RUNNING =
      "selectSelvanixAnalyticsOldestRunning";
  static final String USER_TASKS =
      "selectSelvanixAnalyticsUserTasks";

  /**
   * Every statement name above, checked by ensureStatementsMapped on each prepare.
   */
  static final String[] STATEMENTS = {ACTIVITY_BUCKETS,
      ACTIVITY_RUNNING, RUNNING_SINCE, REPEATS, INCIDENTS, INSTANCE_BUCKETS,
      INSTANCE_COUNTS, INSTANCE_RUNNING, KEY_HISTORY, TREND_BUCKETS,
      TREND_STARTED, SLOWEST, OLDEST_RUNNING, USER_TASKS};

  /**
   * Upper bound for the key, every version id, every tenant id and the activity id of runs.
   */
  static final int MAX_ID_LENGTH = 255;
  /**
   * Thirty days in milliseconds (30 × 24 × 3600 × 1000 = 2,592,000,000), used when finishedAfter
   * is not set.
   */
  static final long DEFAULT_RANGE = 30L * 24 * 3600 * 1000;
  /**
   * The batch size of the p90 checks: at most this many activities are checked in one statement.
   */
  static final int RUNNING_CHECKS_PER_STATEMENT = 200;
  /**
   * Cap on the p90 checks per activities read; with 200 per statement this is at most 10
   * RUNNING_SINCE statements.
   */
  static final int MAX_RUNNING_CHECKS = 2000;
  /**
   * Above this many deployed versions prepare passes no version ids, and multiInstanceActivities
   * inspects only the first this many.
   */
  static final int MAX_RESOLVED_DEFINITIONS = 500;
  /**
   * Suffix of the scope activity that wraps a multi instance activity; stripping it yields the id
   * of the wrapped activity.
   */
  static final String MULTI_INSTANCE_SUFFIX = "#multiInstanceBody";
  /**
   * Bucket number that ACTIVITY_BUCKETS uses for canceled activity instances; these rows are
   * counted but kept out of the duration histogram.
   */
  static final int CANCELED_BUCKET = -1;

  /**
   * Source of the command executor, database type, engine name, MyBatis configuration and
   * deployment cache.
   */
  protected final ProcessEngineConfigurationImpl configuration;

  /**
   * Required by execute; without it every read fails with a BadUserRequestException.
   */
  protected String processDefinitionKey;
  /**
   * Empty means the versions are resolved from the key in prepare.
   */
  protected List<String> processDefinitionIds = new ArrayList<>();
  protected List<String> tenantIds = new ArrayList<>();
  protected Date finishedAfter;
  protected Date finishedBefore;
  /**
   * Null means no target; it is copied into parameter.target and the cache key.
   */
  protected Long targetDuration;

  /**
   * On by default; withoutRework switches off the rework statements inside activities and changes
   * the activities cache key.
   */
  protected boolean withRework = true;

  /**
   * Only stores the configuration; no validation or database access happens until a read is
   * called.
   */
  public ProcessAnalyticsQueryImpl(ProcessEngineConfigurationImpl configuration) {
    this.configuration = configuration;
  }

  /**
   * Rejects null, empty and over-long keys here, so execute only has to check that a key was set
   * at all.
   */
  @Override
  public ProcessAnalyticsQuery processDefinitionKey(String processDefinitionKey) {
    if (processDefinitionKey == null || processDefinitionKey.isEmpty()) {
      throw new BadUserRequestException("processDefinitionKey is empty");
    }
    if (processDefinitionKey.length() > MAX_ID_LENGTH) {
      throw new BadUserRequestException("processDefinitionKey is longer than " + MAX_ID_LENGTH + " characters");
    }
    this.processDefinitionKey = processDefinitionKey;
    return this;
  }

  /**
   * Replaces any earlier list; null clears it, which makes prepare resolve the versions from the
   * key.
   */
  @Override
  public ProcessAnalyticsQuery processDefinitionIdIn(Collection<String> processDefinitionIds) {
    this.processDefinitionIds = distinct("processDefinitionIdIn", processDefinitionIds);
    return this;
  }

  /**
   * Replaces any earlier list; null clears it, and the ids are copied into every parameter.
   */
  @Override
  public ProcessAnalyticsQuery tenantIdIn(Collection<String> tenantIds) {
    this.tenantIds = distinct("tenantIdIn", tenantIds);
    return this;
  }

  /**
   * Null leaves the lower bound to be derived in prepare as 30 days before the upper bound.
   */
  @Override
  public ProcessAnalyticsQuery finishedAfter(Date finishedAfter) {
    this.finishedAfter = finishedAfter;
    return this;
  }

  /**
   * Null makes the upper bound one millisecond after the current time, and the range is then
   * treated as open in caching.
   */
  @Override
  public ProcessAnalyticsQuery finishedBefore(Date finishedBefore) {
    this.finishedBefore = finishedBefore;
    return this;
  }

  /**
   * There is no way to switch rework back on for this instance.
   */
  @Override
  public ProcessAnalyticsQuery withoutRework() {
    this.withRework = false;
    return this;
  }

  /**
   * Null clears the target; zero is accepted, only negative values are rejected.
   */
  @Override
  public ProcessAnalyticsQuery targetDuration(Long targetMillis) {
    if (targetMillis != null && targetMillis < 0) {
      throw new BadUserRequestException("targetDuration is negative");
    }
    this.targetDuration = targetMillis;
    return this;
  }

  /**
   * Validates and deduplicates ids while keeping their first order, so ["a", "b", "a"] becomes
   * ["a", "b"].
   */
  protected static List<String> distinct(String property, Collection<String> ids) {
    // A null collection clears the filter instead of failing.
    if (ids == null) {
      return new ArrayList<>();
    }
    LinkedHashSet<String> distinct = new LinkedHashSet<>();
    for (String id : ids) {
      if (id == null || id.isEmpty()) {
        throw new BadUserRequestException(property + " contains an empty id");
      }
      if (id.length() > MAX_ID_LENGTH) {
        throw new BadUserRequestException(property + " contains an id longer than " + MAX_ID_LENGTH + " characters");
      }
      distinct.add(id);
    }
    // The cap is checked after deduplication, so repeated ids count once.
    if (distinct.size() > MAX_IDS) {
      throw new BadUserRequestException(property + " has more than " + MAX_IDS + " entries");
    }
    return new ArrayList<>(distinct);
  }

  /**
   * Runs one dataset read with caching, choosing between two paths depending on whether a command
   * is already active.
   */
  protected <T> T executeCached(String dataset, Object extra, BiFunction<CommandContext, AnalyticsParameter, T> work) {
    // A fixed upper bound marks the result as complete for the cache; an open range ends at the
    // current time.
    boolean complete = finishedBefore != null;
    // Inside a caller's command the parameter and the work share that command, and the limiter is
    // not used.
    if (Context.getCommandContext() != null) {
      // inside a command: run the dataset in the current command, using a cached
      // result without waiting for another computation
      return execute(commandContext -> {
        AnalyticsParameter parameter = prepare(commandContext);
        return AnalyticsCache.getWithoutWaiting(cacheKey(dataset, parameter, extra), complete,
            () -> work.apply(commandContext, parameter));
      }, true);
    }
    // Outside a command the parameter is prepared first in its own command without the PostgreSQL
    // plan option, so validation and authorization run even when the cache answers.
    AnalyticsParameter probe = execute(this::prepare, false);
    // Only these three datasets are passed to the limiter as heavy; instances, trend and runs are
    // not.
    boolean heavy = "activities".equals(dataset) || "rework".equals(dataset) || "userTasks".equals(dataset);
    // the parameters and the computation are read in separate commands,
    // so a cache hit skips the computation
    return AnalyticsCache.get(cacheKey(dataset, probe, extra), complete,
        () -> AnalyticsLimiter.run(heavy,
            () -> execute(commandContext -> work.apply(commandContext, probe), true)));
  }

  /**
   * Builds the cache key as a list whose equality covers dataset, engine, key, versions, tenants,
   * tenant check, authenticated tenants, bounds, target and the dataset specific extra.
   */
  protected Object cacheKey(String dataset, AnalyticsParameter parameter, Object extra) {
    // bounds derived from the current time are left out of the key
    Long after = (finishedBefore == null && finishedAfter == null)
        ? null : parameter.after.getTime();
    // With only finishedAfter set the lower bound is kept but the upper bound, derived from the
    // current time, is not.
    Long before = finishedBefore == null ? null : parameter.before.getTime();
    // The lists are copied so that later changes to the parameter lists cannot alter a stored key.
    return Arrays.asList(dataset, configuration.getProcessEngineName(),
        parameter.processDefinitionKey,
        new ArrayList<>(parameter.definitionIds), new ArrayList<>(parameter.tenantIds),
        parameter.tenantCheck,
        parameter.authenticatedTenantIds == null ? null : new ArrayList<>(parameter.authenticatedTenantIds),
        after, before, parameter.target, extra);
  }

  /** Runs work in a required command; a timeout becomes an actionable message. */
  protected <T> T execute(Function<CommandContext, T> work, boolean adaptivePlans) {
    // Checked before any command starts, so no transaction is opened for a query without a key.
    if (processDefinitionKey == null) {
      throw new BadUserRequestException("processDefinitionKey is required");
    }
    // Every statement of the work runs in one transaction, which the SET LOCAL options of
    // customPlans and hashAggregate rely on.
    try {
      return configuration.getCommandExecutorTxRequired().execute(commandContext -> {
        if (adaptivePlans) {
          customPlans(commandContext);
        }
        return work.apply(commandContext);
      });
    } catch (AnalyticsBusyException e) {
      // rethrown as is, not treated as a statement timeout
      throw e;
    } catch (RuntimeException e) {
      // Any other runtime exception that IndexCatalog recognizes as a statement timeout is turned
      // into an AnalyticsTimeoutException naming the limit; all others pass through unchanged.
      if (IndexCatalog.isTimeout(e)) {
        throw timedOut(e);
      }
      throw e;
    }
  }

  /**
   * Builds the message from the current analytics timeout; for example, with 20 seconds it names
   * "20 s" and the property, and with zero or less it names only the engine's
   * jdbcStatementTimeout.
   */
  protected AnalyticsTimeoutException timedOut(RuntimeException cause) {
    int seconds = AnalyticsStatementTimeout.seconds();
    String limit = seconds > 0
        ? seconds + " s (selvanix.analytics.statementTimeoutSeconds or a lower jdbcStatementTimeout of the engine)"
        : "the jdbcStatementTimeout of the engine";
    return new AnalyticsTimeoutException("The analytics of process "
        + processDefinitionKey + " were not read: a statement ran longer than "
        + limit + ", or the database cancelled it."
        + " Ask for a shorter range or fewer versions.", cause);
  }

  /** Forces custom plans on PostgreSQL for the current transaction. A rejected
   * local option must not fail the query. */
  protected void customPlans(CommandContext commandContext) {
    // Other databases get no plan option at all.
    if (!"postgres".equals(configuration.getDatabaseType())) {
      return;
    }
    // The option lasts until the end of the current transaction; its result is ignored, so a
    // rejection leaves the read running with default plans.
    setLocal(commandContext.getDbSqlSession().getSqlSession().getConnection(), "set local plan_cache_mode = force_custom_plan");
  }

  /** Attempts a statement that may be rejected by the database; on failure the
   * transaction remains usable because the attempt ran inside a savepoint.
   * Returns whether the statement was applied. */
  protected static boolean setLocal(Connection connection, String statement) {
    // Stays null if setting the savepoint itself fails, in which case there is nothing to roll
    // back.
    Savepoint savepoint = null;
    try {
      // On PostgreSQL an error aborts the whole transaction unless it is rolled back to a
      // savepoint, which is why every attempt runs inside one.
      savepoint = connection.setSavepoint();
      try (Statement ddl = connection.createStatement()) {
        ddl.execute(statement);
      }
      // Released only after the statement succeeds, so a success leaves no savepoint behind.
      connection.releaseSavepoint(savepoint);
    } catch (SQLException ignored) {
      // Rolling back to the savepoint discards only the failed statement; a failure of the
      // rollback is ignored and false is still returned.
      if (savepoint != null) {
        try {
          connection.rollback(savepoint);
        } catch (SQLException ignoredToo) {
          // nothing further to release
        }
      }
      return false;
    }
    return true;
  }

  /** On PostgreSQL, switches sorting off for the duration of the read and
   * switches it on again afterwards if it was changed. */
  protected <T> T hashAggregate(CommandContext commandContext, Supplier<T> read) {
    // Other databases read without any option changes.
    if (!"postgres".equals(configuration.getDatabaseType())) {
      return read.get();
    }
    Connection connection = commandContext.getDbSqlSession().getSqlSession().getConnection();
    // Sorting is switched off only if it is on now and the change was accepted; a session where it
    // is already off, or where the check fails, is left as it is.
    boolean applied = sortEnabled(connection) && setLocal(connection, "set local enable_sort = off");
    try {
      return read.get();
    } finally {
      // Only a change made here is undone, so the setting seen before the read is kept for the
      // rest of the transaction.
      if (applied) {
        setLocal(connection, "set local enable_sort = on");
      }
    }
  }

  /**
   * Reads the session setting; any SQL error counts as not enabled, which makes hashAggregate skip
   * the change.
   */
  protected static boolean sortEnabled(Connection connection) {
    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery("show enable_sort")) {
      // An empty result or any value other than "on" also returns false.
      return rs.next() && "on".equals(rs.getString(1));
    } catch (SQLException e) {
      return false;
    }
  }

  /** Validates, authorizes and resolves a query into the shared parameter object. */
  protected AnalyticsParameter prepare(CommandContext commandContext) {
    // Fails before the authorization check if any analytics statement is unmapped.
    ensureStatementsMapped();
    // Requires READ_HISTORY on the process definition resource named by the key, independent of
    // the version ids.
    commandContext.getAuthorizationManager()
        .checkAuthorization(Permissions.READ_HISTORY, Resources.PROCESS_DEFINITION, processDefinitionKey);

    AnalyticsParameter parameter = new AnalyticsParameter();
    parameter.processDefinitionKey = processDefinitionKey;
    parameter.databaseType = configuration.getDatabaseType();
    parameter.statementTimeoutSeconds = AnalyticsStatementTimeout.seconds();
    // Copied so that a later tenantIdIn call does not change a parameter already in use.
    parameter.tenantIds = new ArrayList<>(tenantIds);

    // The authenticated tenant ids are recorded only when the tenant check is on; otherwise they
    // stay null and the flag false.
    if (commandContext.getTenantManager().isTenantCheckEnabled()) {
      parameter.tenantCheck = true;
      Authentication authentication = commandContext.getAuthentication();
      if (authentication != null && authentication.getTenantIds() != null) {
        parameter.authenticatedTenantIds = new ArrayList<>(authentication.getTenantIds());
      }
    }

    // Each given id must name a version of this key; the first unknown or foreign id fails the
    // whole query.
    for (String id : processDefinitionIds) {
      ProcessDefinitionEntity definition = commandContext.getProcessDefinitionManager()
          .findLatestProcessDefinitionById(id);
      if (definition == null || !processDefinitionKey.equals(definition.getKey())) {
        throw new BadUserRequestException("processDefinitionIdIn contains "
            + id + ", which is not a version of process " + processDefinitionKey);
      }
      parameter.definitionIds.add(id);
    }
    // Without explicit ids the versions are read by key with authorization disabled.
    if (processDefinitionIds.isEmpty()) {
      List<String> byKey = definitionIdsOfKey(commandContext);
      if (byKey.isEmpty()) {
        // no deployed version: the key must still appear in the history
        parameter.maxResults = 1;
        // Uses KEY_HISTORY with a limit of one row, so a key that was undeployed but has history
        // still gives results, while a key with no trace at all gives NotFoundException.
        if (select(commandContext, KEY_HISTORY, parameter).isEmpty()) {
          throw new NotFoundException("No process with key " + processDefinitionKey);
        }
      } else if (byKey.size() <= MAX_RESOLVED_DEFINITIONS) {
        // Up to 500 versions are passed as ids; beyond that the list stays empty, as in the
        // history-only case.
        parameter.definitionIds.addAll(byKey);
      }
      // beyond the cap no version ids are passed
    }

    // For example, with no bounds set and the clock at T, before is T + 1 ms and after is T + 1 ms
    // − 2,592,000,000 ms.
    Date now = ClockUtil.getCurrentTime();
    // The extra millisecond keeps instances ending exactly now inside an exclusive upper bound.
    Date before = finishedBefore != null ? finishedBefore : new Date(now.getTime() + 1);
    // The default lower bound is measured from the chosen upper bound, so finishedBefore alone
    // still yields a 30 day window.
    Date after = finishedAfter != null ? finishedAfter : new Date(before.getTime() - DEFAULT_RANGE);
    // Equal bounds are rejected as well as reversed ones.
    if (!after.before(before)) {
      throw new BadUserRequestException("finishedAfter must be before finishedBefore");
    }
    parameter.after = after;
    parameter.before = before;
    parameter.target = targetDuration;
    return parameter;
  }

  /** Reads all version ids of the key with the authorization check disabled. */
  protected List<String> definitionIdsOfKey(CommandContext commandContext) {
    // Authorization is disabled so that every version is found, whatever the user may see; the
    // finally block switches it on again even if the lookup fails.
    commandContext.disableAuthorizationCheck();
    try {
      List<String> ids = new ArrayList<>();
      for (ProcessDefinition definition : commandContext.getProcessDefinitionManager()
          .findProcessDefinitionsByKey(processDefinitionKey)) {
        ids.add(definition.getId());
      }
      return ids;
    } finally {
      commandContext.enableAuthorizationCheck();
    }
  }

  /**
   * Checks every name in STATEMENTS against the MyBatis configuration, using the engine's own
   * statement name mapping, and stops at the first missing one.
   */
  protected void ensureStatementsMapped() {
    Configuration mybatis = configuration.getSqlSessionFactory().getConfiguration();
    for (String statement : STATEMENTS) {
      if (!mybatis.hasStatement(configuration.getDbSqlSessionFactory().mapStatement(statement))) {
        throw new AnalyticsNotAvailableException("The analytics statements are not mapped:"
            + " the MyBatis mappings of the engine lack"
            + " dev/selvanix/engine/analytics/ProcessAnalytics.xml."
            + " Register the ProcessAnalyticsPlugin with the engine; it loads them.");
      }
    }
  }

  /**
   * Passes no row bounds of its own; any limit comes from parameter.maxResults, which stays set
   * from earlier calls.
   */
  protected <T> List<T> select(CommandContext commandContext, String statement,
      AnalyticsParameter parameter) {
    return commandContext.getDbEntityManager()
        .selectListWithRawParameter(statement, parameter, 0, Integer.MAX_VALUE);
  }

  /**
   * Writes the limit into the shared parameter, so it remains in place for any later statement of
   * the same read.
   */
  protected <T> List<T> select(CommandContext commandContext, String statement,
      AnalyticsParameter parameter, int maxResults) {
    parameter.maxResults = maxResults;
    return select(commandContext, statement, parameter);
  }

  /**
   * Groups bucket rows into one histogram per key, merging rows that share a key.
   */
  protected static Map<String, Histogram> histograms(List<BucketRow> bucketRows) {
    Map<String, Histogram> histograms = new HashMap<>();
    for (BucketRow row : bucketRows) {
      // A null key is stored under "", which is how instances finds its single histogram.
      String key = row.key == null ? "" : row.key;
      histograms.computeIfAbsent(key, k -> new Histogram())
          .add(row.bucket, row.count, row.total, row.minimum,
          row.maximum, row.withinTarget);
    }
    return histograms;
  }

  /**
   * The rework flag is the cache extra, so reads with and without rework are cached apart.
   */
  @Override
  public List<ActivityAnalytics> activities() {
    return executeCached("activities", withRework, this::activities);
  }

  /**
   * Builds one entry per activity id from several statements, then derives durations, p90 checks,
   * rework and incidents in that order, since the p90 checks need the durations first.
   */
  protected List<ActivityAnalytics> activities(CommandContext commandContext,
      AnalyticsParameter parameter) {
    Date now = ClockUtil.getCurrentTime();
    // A TreeMap keeps the result ordered by activity id.
    Map<String, ActivityAnalytics> activities = new TreeMap<>();
    Map<String, Histogram> histograms = new HashMap<>();

    // finished and canceled activity instances per duration bucket
    for (BucketRow row : hashAggregate(commandContext, () -> this.<BucketRow>select(commandContext, ACTIVITY_BUCKETS, parameter))) {
      // Rows without an activity id are dropped; the bucket rows are read with sorting switched
      // off on PostgreSQL.
      if (row.key == null) {
        continue;
      }
      ActivityAnalytics activity = activities.computeIfAbsent(row.key, ProcessAnalyticsQueryImpl::newActivity);
      describe(activity, row.type, row.name);
      // A canceled row adds only to the canceled count; finished rows add to the finished count
      // and to the histogram.
      if (row.bucket == CANCELED_BUCKET) {
        activity.setCanceled(activity.getCanceled() + row.count);
        continue;
      }
      activity.setFinished(activity.getFinished() + row.count);
      histograms.computeIfAbsent(row.key, k -> new Histogram())
          .add(row.bucket, row.count, row.total, row.minimum, row.maximum, row.withinTarget);
    }
    // Running counts add up across rows of the same activity, and the earliest start of any row
    // becomes the oldest running start.
    for (ActivityCountRow row : this.<ActivityCountRow>select(commandContext, ACTIVITY_RUNNING, parameter)) {
      if (row.activityId == null) {
        continue;
      }
      ActivityAnalytics activity = activities.computeIfAbsent(row.activityId, ProcessAnalyticsQueryImpl::newActivity);
      // describe keeps the first type seen and the last non-null name, so the running rows may
      // replace a name read from the bucket rows.
      describe(activity, row.activityType, row.activityName);
      activity.setRunning(activity.getRunning() + row.running);
      if (row.oldestRunning != null && (activity.getOldestRunningStart() == null
          || row.oldestRunning.before(activity.getOldestRunningStart()))) {
        activity.setOldestRunningStart(row.oldestRunning);
      }
    }
    // Activities seen only as running get empty statistics that still carry the target.
    for (ActivityAnalytics activity : activities.values()) {
      Histogram histogram = histograms.get(activity.getActivityId());
      if (histogram == null || histogram.getCount() == 0) {
        activity.setDurations(DurationStatistics.empty(parameter.target));
        continue;
      }
      // The time above the median is read from the same histogram whose p50 it uses.
      DurationStatistics statistics = histogram.toStatistics(parameter.target, true);
      activity.setDurations(statistics);
      activity.setTimeAboveMedian(histogram.timeAbove(statistics.getP50()));
    }

    // ask the database how many running tokens exceed the p90 of their activity, in
    // bounded batches; checks with an unknown p90 or beyond the cap are left out
    List<ActivitySince> checks = new ArrayList<>();
    // Only activities with running tokens and a known p90 are checked; once 2000 checks are
    // collected the rest are skipped.
    for (ActivityAnalytics activity : activities.values()) {
      Long p90 = activity.getDurations().getP90();
      if (activity.getRunning() > 0 && p90 != null && checks.size() < MAX_RUNNING_CHECKS) {
        // A token is over the p90 if it started before now − p90; for example, with p90 = 60,000
        // ms and now = T, the bound is T − 60,000 ms.
        checks.add(new ActivitySince(activity.getActivityId(), new Date(now.getTime() - p90)));
      }
    }
    // For example, 450 checks give offsets 0, 200 and 400, that is three statements with 200, 200
    // and 50 activities.
    for (int offset = 0; offset < checks.size(); offset += RUNNING_CHECKS_PER_STATEMENT) {
      parameter.activitySince = new ArrayList<>(checks.subList(offset,
          Math.min(checks.size(), offset + RUNNING_CHECKS_PER_STATEMENT)));
      // A row for an activity not in the map is ignored; the batches are disjoint, so each
      // activity is set at most once.
      for (KeyCountRow row : this.<KeyCountRow>select(commandContext, RUNNING_SINCE, parameter)) {
        ActivityAnalytics activity = activities.get(row.key);
        if (activity != null) {
          activity.setRunningOverP90(row.count);
        }
      }
    }
    // Cleared so that the rework and incident statements, which share the parameter, do not see
    // the last batch.
    parameter.activitySince = new ArrayList<>();

    // All counts start at zero, so activities without a rework row report zero instead of null.
    if (withRework) {
      for (ActivityAnalytics activity : activities.values()) {
        activity.setRepeatedInstances(0L);
        activity.setRepeatedExecutions(0L);
      }
      // Calls the uncached rework directly within this command and the same parameter.
      for (ActivityRework row : rework(commandContext, parameter)) {
        ActivityAnalytics activity = activities.get(row.getActivityId());
        if (activity != null) {
          activity.setRepeatedInstances(row.getRepeatedInstances());
          activity.setRepeatedExecutions(row.getRepeatedExecutions());
        }
      }
    }

    // Incidents may name an activity not seen in any other row; it is created with empty durations
    // and, if rework is on, zero rework counts so that it matches the other entries.
    for (KeyCountRow row : this.<KeyCountRow>select(commandContext, INCIDENTS, parameter)) {
      if (row.key == null) {
        continue;
      }
      ActivityAnalytics activity = activities.computeIfAbsent(row.key, id -> {
        ActivityAnalytics created = newActivity(id);
        created.setDurations(DurationStatistics.empty(parameter.target));
        if (withRework) {
          created.setRepeatedInstances(0L);
          created.setRepeatedExecutions(0L);
        }
        return created;
      });
      activity.setOpenIncidents(row.count);
      activity.setIncidents(row.extra);
    }
    // The list is a copy, wrapped so callers cannot modify it.
    return Collections.unmodifiableList(new ArrayList<>(activities.values()));
  }

  /**
   * The type is set only once, from the first row of an activity; a null name never clears an
   * existing one.
   */
  protected static void describe(ActivityAnalytics activity, String type, String name) {
    if (activity.getActivityType() == null) {
      activity.setActivityType(type);
    }
    if (name != null) {
      activity.setActivityName(name);
    }
  }

  /**
   * Cached apart from activities, with no extra in the key.
   */
  @Override
  public List<ActivityRework> rework() {
    return executeCached("rework", null, this::rework);
  }

  /**
   * Lists activities whose repeats the REPEATS statement reports, leaving out multi instance
   * activities and rows without an id, sorted by activity id.
   */
  protected List<ActivityRework> rework(CommandContext commandContext,
      AnalyticsParameter parameter) {
    // Read first, so every REPEATS row can be filtered against it.
    Set<String> multiInstance = multiInstanceActivities(commandContext, parameter);
    List<ActivityRework> rework = new ArrayList<>();
    for (KeyCountRow row : this.<KeyCountRow>select(commandContext, REPEATS, parameter)) {
      // Repeats of a multi instance activity are its instances, so they are skipped.
      if (row.key == null || multiInstance.contains(row.key)) {
        continue;
      }
      rework.add(new ActivityRework(row.key, row.count, row.extra));
    }
    rework.sort(Comparator.comparing(ActivityRework::getActivityId));
    return Collections.unmodifiableList(rework);
  }

  /** The ids of the activities that have a multi instance body in the resolved
   * versions; their repeats are not reported as rework. */
  protected Set<String> multiInstanceActivities(CommandContext commandContext,
      AnalyticsParameter parameter) {
    // Collects the ids of activities wrapped in a multi instance body, across the resolved
    // versions.
    Set<String> ids = new HashSet<>();
    // An empty id list, as for more than 500 versions or a history-only key, is read again from
    // the key, and the subList below limits it to 500.
    List<String> resolved = parameter.definitionIds.isEmpty()
        ? definitionIdsOfKey(commandContext) : parameter.definitionIds;
    for (String id : resolved.subList(0, Math.min(resolved.size(), MAX_RESOLVED_DEFINITIONS))) {
      ProcessDefinitionEntity definition;
      // A version that the deployment cache cannot load is skipped instead of failing the read.
      try {
        definition = configuration.getDeploymentCache().findDeployedProcessDefinitionById(id);
      } catch (RuntimeException e) {
        continue;
      }
      if (definition != null) {
        collectMultiInstance(definition.getActivities(), ids);
      }
    }
    return ids;
  }

  /**
   * Walks the activity tree depth first, since a multi instance body can sit inside a subprocess.
   */
  protected static void collectMultiInstance(List<? extends PvmActivity> activities, Set<String> ids) {
    for (PvmActivity activity : activities) {
      String id = activity.getId();
      if (id != null && id.endsWith(MULTI_INSTANCE_SUFFIX)) {
        // For example, "review#multiInstanceBody" adds "review".
        ids.add(id.substring(0, id.length() - MULTI_INSTANCE_SUFFIX.length()));
      }
      // Every activity is descended into, including the multi instance bodies themselves.
      collectMultiInstance(activity.getActivities(), ids);
    }
  }

  /**
   * Only the id is set; counts, durations and rework fields are filled in by the callers.
   */
  protected static ActivityAnalytics newActivity(String activityId) {
    ActivityAnalytics activity = new ActivityAnalytics();
    activity.setActivityId(activityId);
    return activity;
  }

  /**
   * Totals come from two statements and durations from a single histogram.
   */
  @Override
  public InstanceAnalytics instances() {
    return executeCached("instances", null, (commandContext, parameter) -> {
      InstanceCountRow counts = new InstanceCountRow();
      // Completed and terminated counts and the running count are summed over the rows of both
      // statements.
      List<InstanceCountRow> rows = new ArrayList<>(select(commandContext, INSTANCE_COUNTS, parameter));
      rows.addAll(select(commandContext, INSTANCE_RUNNING, parameter));
      for (InstanceCountRow row : rows) {
        // Null rows are skipped, so a statement that returns no values adds nothing.
        if (row != null) {
          counts.completed += row.completed;
          counts.terminated += row.terminated;
          counts.running += row.running;
        }
      }
      // The histogram rows carry no key, which histograms stores under "".
      Histogram histogram = histograms(select(commandContext, INSTANCE_BUCKETS, parameter)).get("");
      DurationStatistics durations = histogram == null
          ? DurationStatistics.empty(parameter.target) : histogram.toStatistics(parameter.target, true);
      return new InstanceAnalytics(counts.completed, counts.terminated,
          counts.running, durations);
    });
  }

  /**
   * Validates the boundaries before any command so that bad input never reaches the database.
   */
  @Override
  public List<PeriodAnalytics> trend(List<Date> boundaries) {
    // n boundaries describe n − 1 adjacent periods, so at least two are needed.
    if (boundaries == null || boundaries.size() < 2) {
      throw new BadUserRequestException("a trend needs at least two period boundaries");
    }
    if (boundaries.size() > MAX_PERIODS + 1) {
      throw new BadUserRequestException("a trend has at most 62 periods");
    }
    // Every boundary must be non-null and strictly later than the one before; equal neighbours are
    // rejected.
    for (int i = 1; i < boundaries.size(); i++) {
      if (boundaries.get(i - 1) == null || boundaries.get(i) == null
          || !boundaries.get(i - 1).before(boundaries.get(i))) {
        throw new BadUserRequestException("period boundaries must be ascending");
      }
    }
    // The copy is the cache extra and is used by the work, so later changes to the caller's list
    // affect neither.
    List<Date> bounds = new ArrayList<>(boundaries);
    return executeCached("trend", bounds, (commandContext, parameter) -> {
      // For boundaries t0, t1, t2: periods is 2, periodStart t0, periodEnd t2 and periodEnds [t1,
      // t2].
      int periods = bounds.size() - 1;
      parameter.periodStart = bounds.get(0);
      parameter.periodEnd = bounds.get(periods);
      parameter.periodEnds = new ArrayList<>(bounds.subList(1, bounds.size()));
      // The period expressions are built for end times and start times, with the same number of
      // periods.
      parameter.periodOfEndSql = AnalyticsParameter.periodSql("P.END_TIME_", periods);
      parameter.periodOfStartSql = AnalyticsParameter.periodSql("P.START_TIME_", periods);

      // The bucket rows are keyed by period number, which period turns into an index.
      Map<String, Histogram> buckets = histograms(select(commandContext, TREND_BUCKETS, parameter));
      Map<Integer, Histogram> byPeriod = new HashMap<>();
      // Started counts use the same index; an index with no row gets zero.
      buckets.forEach((key, histogram) -> byPeriod.put(period(key), histogram));
      Map<Integer, Long> started = new HashMap<>();
      for (KeyCountRow row : this.<KeyCountRow>select(commandContext, TREND_STARTED, parameter)) {
        started.put(period(row.key), row.count);
      }
      List<PeriodAnalytics> trend = new ArrayList<>();
      // Every period is listed in order, with empty statistics where no instance ended in it.
      for (int index = 0; index < periods; index++) {
        Histogram histogram = byPeriod.get(index);
        DurationStatistics durations = histogram == null
            ? DurationStatistics.empty(parameter.target) : histogram.toStatistics(parameter.target, true);
        trend.add(new PeriodAnalytics(bounds.get(index), bounds.get(index + 1),
            started.getOrDefault(index, 0L), durations));
      }
      return trend;
    });
  }

  /**
   * A null or empty key maps to −1, which no period index matches; "3.0" and " 3 " both map to 3.
   */
  protected static int period(String key) {
    // the period key may arrive as a decimal number
    return key == null || key.isEmpty() ? -1 : (int) Double.parseDouble(key.trim());
  }

  /**
   * Lists the slowest runs of one activity through the shared runs path.
   */
  @Override
  public List<SlowInstance> slowest(String activityId, int maxResults) {
    return runs(activityId, maxResults, SLOWEST);
  }

  /**
   * Lists the runs of one activity that have been running longest, through the shared runs path.
   */
  @Override
  public List<SlowInstance> oldestRunning(String activityId, int maxResults) {
    return runs(activityId, maxResults, OLDEST_RUNNING);
  }

  /**
   * Validates the activity id and limit, then caches per statement, activity and limit.
   */
  protected List<SlowInstance> runs(String activityId, int maxResults, String statement) {
    if (activityId == null || activityId.isEmpty() || activityId.length() > MAX_ID_LENGTH) {
      throw new BadUserRequestException("activityId is empty or longer than " + MAX_ID_LENGTH + " characters");
    }
    if (maxResults < 1 || maxResults > MAX_RESULTS) {
      throw new BadUserRequestException("maxResults must be between 1 and " + MAX_RESULTS);
    }
    // For example, SLOWEST for "review" with 10 results keys on the statement name, "review" and
    // 10, joined by '|'.
    String key = statement + '|' + activityId + '|' + maxResults;
    return executeCached("runs", key, (commandContext, parameter) -> {
      // Set on the shared parameter that the statement reads.
      parameter.activityId = activityId;
      List<SlowInstance> runs = select(commandContext, statement, parameter, maxResults);
      long now = ClockUtil.getCurrentTime().getTime();
      for (SlowInstance run : runs) {
        // A run without an end time gets its duration up to now, never below zero even if the
        // start lies in the future.
        if (run.getEndTime() == null && run.getStartTime() != null) {
          run.setDuration(Math.max(0, now - run.getStartTime().getTime()));
        }
      }
      // Returned as a new mutable list.
      return new ArrayList<>(runs);
    });
  }

  /**
   * Caps the number of user task rows read and groups them by task definition key and by assignee.
   */
  @Override
  public UserTaskAnalytics userTasks(int maxTasks) {
    if (maxTasks < 1 || maxTasks > MAX_USER_TASKS) {
      throw new BadUserRequestException("maxTasks must be between 1 and 200000");
    }
    return executeCached("userTasks", maxTasks, (commandContext, parameter) -> {
      // one row more than the cap shows whether the tasks were sampled
      List<UserTaskRow> rows = select(commandContext, USER_TASKS, parameter, maxTasks + 1);
      // For example, maxTasks 1000 reads up to 1001 rows; if 1001 arrive, truncated is true and
      // only the first 1000 are used.
      boolean truncated = rows.size() > maxTasks;
      if (truncated) {
        rows = rows.subList(0, maxTasks);
      }
      // Insertion order keeps the first-seen order among groups of equal size after the stable
      // sort in times.
      Map<String, TaskTimes> byTask = new LinkedHashMap<>();
      Map<String, TaskTimes> byAssignee = new LinkedHashMap<>();
      for (UserTaskRow row : rows) {
        TaskTimes forTask = byTask.computeIfAbsent(row.taskDefinitionKey, TaskTimes::new);
        // The first non-null name of a task key is kept.
        if (forTask.name == null) {
          forTask.name = row.name;
        }
        // Null assignees form a group of their own with a null key.
        TaskTimes forAssignee = byAssignee.computeIfAbsent(row.assignee, TaskTimes::new);
        forTask.add(row);
        forAssignee.add(row);
      }
      // The same target is applied to the waiting and working times of every group.
      Long target = parameter.target;
      return new UserTaskAnalytics(rows.size(), truncated,
          times(byTask.values(), target, true), times(byAssignee.values(), target, false));
    });
  }

  /**
   * Sorts groups by row count, largest first, keeps at most MAX_RESULTS of them, and gives names
   * only to task groups.
   */
  protected static List<UserTaskAnalytics.UserTaskTimes> times(Collection<TaskTimes> groups,
      Long target, boolean named) {
    List<TaskTimes> ordered = new ArrayList<>(groups);
    // The sort is stable, so groups with equal counts keep their first-seen order.
    ordered.sort(Comparator.comparingLong((TaskTimes group) -> group.count).reversed());
    List<UserTaskAnalytics.UserTaskTimes> result = new ArrayList<>();
    for (TaskTimes group : ordered.subList(0, Math.min(ordered.size(), MAX_RESULTS))) {
      result.add(new UserTaskAnalytics.UserTaskTimes(group.key, named ? group.name : null,
          group.count, group.unknownWaiting,
          DurationBuckets.exact(group.waiting.toArray(), target),
          DurationBuckets.exact(group.working.toArray(), target)));
    }
    return result;
  }

  /** Collects the waiting and working times of one task or assignee. */
  protected static class TaskTimes {
    /**
     * The task definition key or assignee; null for a null assignee.
     */
    final String key;
    String name;
    long count;
    long unknownWaiting;
    final Longs waiting = new Longs();
    final Longs working = new Longs();

    TaskTimes(String key) {
      this.key = key;
    }

    /**
     * Every row counts, but only rows with a start and an end contribute times, and only those
     * with a first assignment contribute waiting and working times.
     */
    void add(UserTaskRow row) {
      count++;
      if (row.startTime == null || row.endTime == null) {
        return;
      }
      long start = row.startTime.getTime();
      long end = row.endTime.getTime();
      // Ended tasks without an assignment count as unknown waiting and add no times.
      if (row.firstAssignment == null) {
        // no assignment recorded: the waiting time is unknown
        unknownWaiting++;
        return;
      }
      // The assignment is clamped into start..end; for example, start 1000, end 5000 and
      // assignment 500 give waiting 0 and working 4000, while an assignment of 7000 gives waiting
      // 4000 and working 0.
      long assigned = Math.min(Math.max(row.firstAssignment.getTime(), start), end);
      waiting.add(assigned - start);
      working.add(end - assigned);
    }
  }

  /** A growable array of primitive longs. */
  protected static class Longs {
    /**
     * Starts at 16 slots and doubles when full: 16, then 32, then 64.
     */
    long[] values = new long[16];
    int size;

    /**
     * Appends a value, growing the array first if it is full.
     */
    void add(long value) {
      if (size == values.length) {
        values = Arrays.copyOf(values, size * 2);
      }
      values[size++] = value;
    }

    /**
     * Returns a copy trimmed to the values added, so later additions do not change it.
     */
    long[] toArray() {
      return Arrays.copyOf(values, size);
    }
  }
}
