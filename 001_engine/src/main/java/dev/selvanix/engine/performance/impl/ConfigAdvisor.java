/*
 * Runs read-only checks over a built engine configuration and returns a new list with one warning
 * line per finding, in the order the checks run. The entry point first settles whether this engine
 * executes jobs, from the caller's flag or else from jobExecutorActivate, and runs the pool-size
 * and due-date-order checks only then; the history cleanup, job due-date probe and statement
 * timeout checks run either way. Thread and pool sizes are read through public no-argument getters
 * by reflection, so a getter that is absent, throws or returns a non-Integer value yields no
 * number and no finding. The job table probe runs in a transaction of its own.
 */
package dev.selvanix.engine.performance.impl;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.history.HistoryLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the deployed engine configuration against settings that harm large
 * installations, and returns one line per finding: a stable code, what happens and
 * what to do instead. It changes nothing.
 */
public class ConfigAdvisor {

    /**
     * Used only to log a failed job table probe at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigAdvisor.class);

    /** History tables grow without limit: cleanup is off or has no batch window. */
    public static final String HISTORY_GROWS = "SELVANIX-PERF-002";
    /** The endTimeBased strategy selects cleanup candidates by computing an expression per instance. */
    public static final String END_TIME_CLEANUP = "SELVANIX-PERF-003";
    /** Fewer pooled connections than job threads: acquisition and requests wait for a connection. */
    public static final String SMALL_POOL = "SELVANIX-PERF-004";
    /** ensureJobDueDateNotNull is on, but ACT_RU_JOB holds executable jobs without due date. */
    public static final String JOBS_WITHOUT_DUE_DATE = "SELVANIX-PERF-005";
    /** Acquiring by due date against a database that sorts NULL last walks the index behind the NULL block. */
    public static final String DUE_DATE_ORDER_WITH_NULLS = "SELVANIX-PERF-006";
    /** No jdbcStatementTimeout: a pathological statement holds its connection indefinitely. */
    public static final String NO_QUERY_LIMITS = "SELVANIX-PERF-007";

    /** Connections kept free for requests next to a fully busy job executor. */
    protected static final int POOL_MARGIN = 2;

    /**
     * @param configuration     the finished process engine configuration
     * @param jobExecutorActive whether a job executor drives the engine,
     *                          or {@code null} to read {@code jobExecutorActivate}
     * @return one line per finding, never {@code null}
     */
    public static List<String> check(ProcessEngineConfigurationImpl configuration,
                                     Boolean jobExecutorActive) {
        // Passes an unknown index state, so the PostgreSQL due-date hint is never suppressed
        // through this overload.
        return check(configuration, jobExecutorActive, null);
    }

    /**
     * @param jobExecutorActive {@code null} reads {@code jobExecutorActivate}
     * @param jobIndexPresent whether the due date index of the job table is present,
     *        or {@code null} when it was not checked
     */
    public static List<String> check(ProcessEngineConfigurationImpl configuration,
                                     Boolean jobExecutorActive,
                                     Boolean jobIndexPresent) {
        List<String> warnings = new ArrayList<>();
        historyCleanup(configuration, warnings);
        // An explicit flag wins over the engine setting: jobExecutorActive=FALSE skips the pool
        // and acquisition checks even when jobExecutorActivate is true.
        boolean executesJobs = jobExecutorActive != null
                ? jobExecutorActive
                : configuration.isJobExecutorActivate();
        if (executesJobs) {
            // the pool size only matters next to a job executor
            connectionPool(configuration, warnings);
        }
        // Runs whether or not this node executes jobs, since it depends only on
        // ensureJobDueDateNotNull and the rows in the job table.
        jobsWithoutDueDate(configuration, warnings);
        if (executesJobs) {
            acquisitionByDueDate(configuration, jobIndexPresent, warnings);
        }
        queryLimits(configuration, warnings);
        return warnings;
    }

    /**
     * Adds at most one HISTORY_GROWS line, because the two cases are exclusive branches, plus at
     * most one END_TIME_CLEANUP line.
     */
    protected static void historyCleanup(ProcessEngineConfigurationImpl configuration, List<String> warnings) {
        HistoryLevel level = configuration.getHistoryLevel();
        // Compares ids rather than instances, so any level carrying the NONE id is skipped; with
        // no history written, cleanup has nothing to remove.
        if (level == null || level.getId() == HistoryLevel.HISTORY_LEVEL_NONE.getId()) {
            return;
        }
        String strategy = configuration.getHistoryCleanupStrategy();
        Map<?, ?> batchWindows = configuration.getHistoryCleanupBatchWindows();
        if (!configuration.isHistoryCleanupEnabled()) {
            warnings.add(HISTORY_GROWS + " The history level is '" + level.getName()
                    + "' and this node does not run history cleanup (historyCleanupEnabled=false)."
                    + " Unless another node of the cluster runs it (a dedicated cleanup node is a"
                    + " common setup, and then this is fine), the history tables grow without limit,"
                    + " and with them every history query and the backup"
                    + " (Spring Boot, Run and the container image:"
                    + " camunda.bpm.generic-properties.properties.history-cleanup-enabled).");
        } else if (configuration.getHistoryCleanupBatchWindowStartTime() == null
                && (batchWindows == null || batchWindows.isEmpty())) {
            // Reached only when cleanup is enabled but there is neither a batch window start time
            // nor any entry in the batch window map.
            warnings.add(HISTORY_GROWS + " The history level is '" + level.getName()
                    + "' and no history cleanup batch window is configured"
                    + " (historyCleanupBatchWindowStartTime/EndTime), so cleanup only runs when"
                    + " someone starts it: the history tables grow without limit, and with them"
                    + " every history query and the backup. Configure a batch window and a history"
                    + " time to live (Spring Boot, Run and the container image:"
                    + " camunda.bpm.generic-properties.properties.history-cleanup-batch-window-start-time"
                    + " and ...-end-time, for example in a mounted YAML file or SPRING_APPLICATION_JSON),"
                    + " or lower the history level if the history is not needed. Cleanup then removes"
                    + " the history whose time to live has passed.");
        }
        // Independent of the branches above: enabled cleanup with no window and the endTimeBased
        // strategy gives two lines, SELVANIX-PERF-002 then SELVANIX-PERF-003.
        if (configuration.isHistoryCleanupEnabled()
                && "endTimeBased".equals(strategy)) {
            warnings.add(END_TIME_CLEANUP + " historyCleanupStrategy is 'endTimeBased': cleanup then"
                    + " selects what to remove by computing end time plus time to live for each"
                    + " finished instance, which no index supports. The default 'removalTimeBased'"
                    + " reads the indexed REMOVAL_TIME_ columns instead.");
        }
    }

    /**
     * Compares the largest number of job threads with the largest number of pooled connections;
     * either value unreadable means no finding.
     */
    protected static void connectionPool(ProcessEngineConfigurationImpl configuration, List<String> warnings) {
        if (configuration.getJobExecutor() == null) {
            // no job executor to compare the pool with
            return;
        }
        Integer jobThreads = jobExecutorThreads(configuration.getJobExecutor());
        Integer poolSize = poolSize(configuration);
        // A missing, zero or negative size ends the check, so no comparison is made against a
        // limit that could not be read as a positive count.
        if (jobThreads == null || poolSize == null || poolSize <= 0 || jobThreads <= 0) {
            return;
        }
        // With POOL_MARGIN 2, ten job threads need twelve connections: a pool of 11 adds the
        // warning, a pool of 12 does not.
        if (poolSize < jobThreads + POOL_MARGIN) {
            warnings.add(SMALL_POOL + " The connection pool allows " + poolSize + " connections and"
                    + " the job executor up to " + jobThreads + " threads: when every job thread is"
                    + " busy, job acquisition and requests wait for a connection. Allow at least "
                    + (jobThreads + POOL_MARGIN) + " connections (job threads + " + POOL_MARGIN
                    + ", plus the requests served at the same time), or use fewer job threads.");
        }
    }

    protected static Integer jobExecutorThreads(Object jobExecutor) {
        // the job executor's own maximum pool size, else that of its task executor,
        // else that of its thread pool executor
        Integer threads = intProperty(jobExecutor, "getMaxPoolSize");
        if (threads == null) {
            Object taskExecutor = property(jobExecutor, "getTaskExecutor");
            threads = taskExecutor == null ? null : intProperty(taskExecutor, "getMaxPoolSize");
        }
        if (threads == null) {
            Object threadPool = property(jobExecutor, "getThreadPoolExecutor");
            // getMaximumPoolSize is the getter name used by
            // java.util.concurrent.ThreadPoolExecutor, unlike the getMaxPoolSize tried on the two
            // objects before.
            threads = threadPool == null ? null : intProperty(threadPool, "getMaximumPoolSize");
        }
        return threads;
    }

    /**
     * Returns the maximum pool size of the data source after unwrapping, or null when none of the
     * known getters yields an Integer.
     */
    protected static Integer poolSize(ProcessEngineConfigurationImpl configuration) {
        Object dataSource = configuration.getDataSource();
        // follow wrapping data sources to the pool, at most five levels deep
        for (int i = 0; i < 5 && dataSource != null; i++) {
            // Each hop follows getTargetDataSource; the walk stops when the getter is absent,
            // returns null or returns the same object, so a self-referencing wrapper cannot loop,
            // and after five hops the last object reached is used.
            Object target = property(dataSource, "getTargetDataSource");
            if (target == null || target == dataSource) {
                break;
            }
            dataSource = target;
        }
        if (dataSource == null) {
            return null;
        }
        // The first getter in this order that exists and returns an Integer decides the size;
        // later names are not consulted.
        for (String getter : new String[]{"getMaximumPoolSize",
                "getPoolMaximumActiveConnections",
                "getMaxActive", "getMaxTotal"}) {
            Integer size = intProperty(dataSource, getter);
            if (size != null) {
                return size;
            }
        }
        return null;
    }

    protected static Object property(Object target, String getter) {
        try {
            // getMethod finds only public methods, inherited ones included; invoking one declared
            // on a non-public class may throw IllegalAccessException, which the catch turns into
            // null.
            Method method = target.getClass().getMethod(getter);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Every failure, including an exception thrown inside the getter and wrapped as
            // InvocationTargetException, reads as an absent value.
            return null;
        }
    }

    protected static Integer intProperty(Object target, String getter) {
        Object value = property(target, getter);
        // Only a boxed Integer counts; a Long, a String or null gives null, which the callers
        // treat as unknown.
        return value instanceof Integer ? (Integer) value : null;
    }

    protected static void queryLimits(ProcessEngineConfigurationImpl configuration, List<String> warnings) {
        Integer timeout = configuration.getJdbcStatementTimeout();
        // A null, zero or negative timeout counts as unset and produces the warning; any positive
        // value silences it.
        if (timeout != null && timeout > 0) {
            return;
        }
        warnings.add(NO_QUERY_LIMITS + " jdbcStatementTimeout is not set. Without it a pathological"
                + " query (a filter no index serves, a lock wait) runs and holds its connection for"
                + " as long as it takes. Set it above the slowest legitimate statement, for example"
                + " to 300 (seconds) (Spring Boot, Run and the container image:"
                + " camunda.bpm.generic-properties.properties.jdbc-statement-timeout; production.yml"
                + " of Run sets 300). queryMaxResultsLimit (...query-max-results-limit) limits how"
                + " many rows one query of a signed-in user may list, once every client pages. The"
                + " process analytics have a statement timeout of their own"
                + " (selvanix.analytics.statementTimeoutSeconds, 120 s).");
    }

    /**
     * Looks for at least one executable job without due date when this engine is set never to
     * acquire such jobs.
     */
    protected static void jobsWithoutDueDate(ProcessEngineConfigurationImpl configuration, List<String> warnings) {
        if (!configuration.isEnsureJobDueDateNotNull()) {
            // without the setting this engine acquires jobs without due date itself
            return;
        }
        // one probe, capped at one row and ten seconds
        String table = (configuration.getDatabaseTablePrefix() == null ? "" : configuration.getDatabaseTablePrefix())
                + "ACT_RU_JOB";
        // The command runs in a new transaction, so the probe neither joins nor rolls back a
        // surrounding one; only the statement is closed here, the connection stays with the
        // command context.
        Boolean found = configuration.getCommandExecutorTxRequiresNew().execute(commandContext -> {
            Connection connection = commandContext.getDbSqlSession().getSqlSession().getConnection();
            try (Statement statement = connection.createStatement()) {
                // Together with rows.next() this makes the query an existence test: true as soon
                // as one matching row comes back.
                statement.setMaxRows(1);
                statement.setQueryTimeout(10);
                // The table name carries the configured prefix, or none when the prefix is null,
                // and the query matches rows with no due date, RETRIES_ above zero and
                // SUSPENSION_STATE_ equal to 1.
                try (ResultSet rows = statement.executeQuery("select ID_ from " + table
                        + " where DUEDATE_ is null and RETRIES_ > 0 and SUSPENSION_STATE_ = 1")) {
                    return rows.next();
                }
            } catch (Exception e) {
                // a failed probe is no finding
                LOG.debug("Could not look for jobs without due date", e);
                // null, unlike false, marks an unknown result; neither produces a warning below.
                return null;
            }
        });
        // Boolean.TRUE.equals also copes with the null returned after a failed probe.
        if (Boolean.TRUE.equals(found)) {
            warnings.add(JOBS_WITHOUT_DUE_DATE + " ensureJobDueDateNotNull is true, but " + table
                    + " holds executable jobs without due date. This engine never acquires them."
                    + " They come from a node that runs without the setting (Camunda 7.24 and Selvanix"
                    + " nodes with the default). To get them executed, keep at least one node"
                    + " without the setting until none are left, or give them a due date"
                    + " (ManagementService#setJobDuedate, or a database administrator runs:"
                    + " update " + table + " set DUEDATE_ = <now> where DUEDATE_ is null)."
                    + " Turn the setting on only when every node of the cluster sets it.");
        }
    }

    protected static void acquisitionByDueDate(ProcessEngineConfigurationImpl configuration,
                                               Boolean jobDueDateIndexPresent, List<String> warnings) {
        // Ends with no finding whenever IndexAdvisor reports that this configuration does not
        // acquire by due date with NULLs in the order.
        if (!IndexAdvisor.dueDateOrderWithNulls(configuration)) {
            return;
        }
        String databaseType = configuration.getDatabaseType();
        String advice;
        // Only postgres, oracle and db2 get a hint; any other database type returns without a
        // finding even when the order check above holds.
        if ("postgres".equals(databaseType)) {
            // the NULLS FIRST index already avoids the walk
            if (Boolean.TRUE.equals(jobDueDateIndexPresent)) {
                // Only a confirmed present index suppresses the hint; false, and null when the
                // index was not checked, still lead to the warning.
                return;
            }
            advice = "With an ascending index on DUEDATE_, PostgreSQL then walks the whole index"
                    + " whenever nothing is due; the optional script creates SELVANIX_IDX_JOB_DUEDATE"
                    + " NULLS FIRST, which avoids that (SELVANIX-PERF-001 lists it while it is missing"
                    + " or ascending).";
        } else if ("oracle".equals(databaseType) || "db2".equals(databaseType)) {
            advice = "The database sorts NULL last, as PostgreSQL does, where an index in due date"
                    + " order made the planner walk the whole index whenever nothing was due: check"
                    + " the plan of the acquisition statement on a large ACT_RU_JOB.";
        } else {
            return;
        }
        // One line joins the shared explanation with the database-specific advice chosen above.
        warnings.add(DUE_DATE_ORDER_WITH_NULLS + " jobExecutorAcquireByDueDate is true and"
                + " ensureJobDueDateNotNull is false: each acquisition asks for the jobs that are"
                + " due or have no due date, ordered by due date. " + advice
                + " ensureJobDueDateNotNull=true would make it one range, but a node with that"
                + " setting never acquires the jobs without due date that Camunda 7.24 nodes and"
                + " Selvanix nodes with the default write (SELVANIX-PERF-005), so set it only on every"
                + " node of the cluster at once.");
    }

}
