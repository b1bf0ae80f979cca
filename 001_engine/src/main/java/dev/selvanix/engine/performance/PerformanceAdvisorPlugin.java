package dev.selvanix.engine.performance;

import dev.selvanix.engine.performance.impl.ConfigAdvisor;
import dev.selvanix.engine.performance.impl.ExistingIndex;
import dev.selvanix.engine.performance.impl.IndexAdvisor;
import dev.selvanix.engine.performance.impl.IndexCatalog;
import dev.selvanix.engine.performance.impl.RecommendedIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the database for missing optional performance indexes and the process
 * engine for settings that hurt on large installations, once the engine is built.
 *
 * <p>Each finding is logged at {@code WARN} (at {@code INFO} on H2) and kept in
 * {@link #getWarnings()}. A check that fails is logged at {@code DEBUG} and never
 * keeps the engine from starting.</p>
 *
 * @see IndexAdvisor
 * @see ConfigAdvisor
 */
public class PerformanceAdvisorPlugin implements ProcessEnginePlugin {

    /**
     * Findings are logged through this logger only after both checks have run. Failures of either
     * check go to DEBUG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PerformanceAdvisorPlugin.class);

    public static final String WARN = "warn";
    public static final String OFF = "off";

    /** Stable code of the missing-index warning. */
    public static final String MISSING_INDEXES = "SELVANIX-PERF-001";

    public static final String DOCS_URL =
            "https://docs.example/performance.md";

    /**
     * Defaults to warn. The setters store only WARN or OFF, so the checks below need to compare
     * with WARN only.
     */
    protected String indexCheck = WARN;
    protected String configCheck = WARN;
    /**
     * A null value lets ConfigAdvisor read jobExecutorActivate from the engine configuration.
     */
    protected Boolean jobExecutorActive;

    /**
     * Starts as an empty list, so getWarnings is not null even before the engine is built.
     */
    protected List<String> warnings = Collections.emptyList();

    @Override
    public void preInit(ProcessEngineConfigurationImpl configuration) {
    }

    @Override
    public void postInit(ProcessEngineConfigurationImpl configuration) {
    }

    @Override
    public void postProcessEngineBuild(ProcessEngine processEngine) {
        // The cast gives access to database type, schema and prefix, which the public
        // configuration type does not offer.
        ProcessEngineConfigurationImpl configuration =
                (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
        List<String> found = new ArrayList<>();
        // set again by the index check; stays null when that check does not run
        jobIndexPresent = null;

        // The index check must run before the configuration check, because it sets
        // jobIndexPresent, which the configuration check reads.
        if (WARN.equals(indexCheck)) {
            try {
                String missing = checkIndexes(configuration, processEngine.getName());
                if (missing != null) {
                    found.add(missing);
                }
            } catch (RuntimeException | LinkageError e) {
                // a diagnostic never keeps the engine from starting
                LOG.debug("The index check of process engine '{}' could not be completed",
                        processEngine.getName(), e);
            }
        }
        if (WARN.equals(configCheck)) {
            try {
                found.addAll(ConfigAdvisor.check(configuration, jobExecutorActive, jobIndexPresent));
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("The configuration check of process engine '{}' could not be completed",
                        processEngine.getName(), e);
            }
        }
        // Replaced on every build. When both checks are off, this is an empty unmodifiable list.
        warnings = Collections.unmodifiableList(found);

        // Only the exact type "h2" lowers the level. Every other database type gets WARN.
        boolean development = "h2".equals(configuration.getDatabaseType());
        for (String warning : found) {
            if (development) {
                // on H2 the findings are only informational
                LOG.info("{} (process engine '{}'; see {})",
                        warning, processEngine.getName(), DOCS_URL);
            } else {
                LOG.warn("{} (process engine '{}'; see {})",
                        warning, processEngine.getName(), DOCS_URL);
            }
        }
    }

    /** @return the warning, or {@code null} when nothing is missing or nothing could be read */
    protected String checkIndexes(ProcessEngineConfigurationImpl configuration, String engineName) {
        // Returning null from here means no warning line. Reasons are logged here instead.
        List<RecommendedIndex> recommended = IndexAdvisor.recommendedIndexes(configuration);
        Set<String> tables = IndexAdvisor.tables(recommended);
        Map<String, List<ExistingIndex>> indexes = IndexAdvisor.readIndexes(configuration, tables);
        if (indexes == null) {
            // the catalog could not be read; say nothing rather than invent a lack
            return null;
        }
        for (RecommendedIndex candidate : recommended) {
            // remembered for the job acquisition hint of the configuration check
            if ("SELVANIX_IDX_JOB_DUEDATE".equals(candidate.getName())) {
                // Set before the empty-catalog return. The configuration check therefore gets a
                // value whenever the catalog could be read, even if none of the tables were found.
                jobIndexPresent = IndexAdvisor.isPresent(candidate, indexes);
            }
        }
        if (indexes.isEmpty()) {
            // None of the engine tables is in this catalog, typically because they
            // live in another schema than the default schema of the connection.
            // Report no missing indexes; only say where the check looked.
            IndexCatalog catalog = new IndexCatalog(configuration.getDatabaseType(),
                    configuration.getDatabaseSchema(), configuration.getDatabaseTablePrefix());
            LOG.info("The index check of process engine '{}' found none of the tables {} in the"
                    + " catalog (schema: {}, table name prefix: '{}'), so it says nothing about"
                    + " indexes. If the engine tables are in another schema than the default schema"
                    + " of the connection, set databaseSchema or databaseTablePrefix to it.",
                    engineName, tables, catalog.getSchema() != null ? catalog.getSchema()
                    : "the default of the connection", catalog.getNamePrefix());
            return null;
        }
        List<RecommendedIndex> missing = IndexAdvisor.missing(recommended, indexes);
        // An info line confirms the check ran, so silence is never mistaken for a skipped check.
        if (missing.isEmpty()) {
            LOG.info("The optional performance indexes are present in the database of process engine '{}'",
                    engineName);
            return null;
        }
        return missingIndexesMessage(configuration.getDatabaseType(), missing);
    }

    protected String missingIndexesMessage(String databaseType, List<RecommendedIndex> missing) {
        StringBuilder message = new StringBuilder(MISSING_INDEXES)
                .append(" Optional performance indexes are missing: ");
        for (int i = 0; i < missing.size(); i++) {
            // Entries are joined with "; " and no separator comes before the first. Each entry
            // uses the RecommendedIndex string form.
            message.append(i == 0 ? "" : "; ").append(missing.get(i));
        }
        // The script name comes from the database type. For example, "postgres" gives
        // postgres_selvanix_perf_indexes_create.sql, under sql/optional/.
        String file = databaseType + "_selvanix_perf_indexes_create.sql";
        String script = "sql/optional/" + file;
        message.append(". The engine works without them; they speed up job acquisition and task"
                + " lists on large tables. To add them, let a database administrator run ")
                .append(file).append(": configuration/").append(script)
                .append(" in Selvanix BPM Run, /selvanix/configuration/").append(script)
                .append(" in the container image, ").append(script)
                .append(" in the Tomcat and WildFly distributions, folder sql/optional of the Maven"
                        + " artifact dev.selvanix.platform.distro:selvanix-sql-scripts for an application"
                        + " with the Spring Boot starter. The indexes are additive and safe next to"
                        + " Camunda 7.24 nodes; the matching drop script removes them. Set"
                        + " selvanix.performance.index-check=off (plugin property indexCheck) to"
                        + " silence this message.");
        return message.toString();
    }

    /** @return the warnings from {@link #postProcessEngineBuild}, never {@code null} */
    public List<String> getWarnings() {
        return warnings;
    }

    /** @return {@code warn} (default) or {@code off} */
    public String getIndexCheck() {
        return indexCheck;
    }

    /** @param indexCheck {@code warn} or {@code off}; anything else counts as {@code warn} */
    public void setIndexCheck(String indexCheck) {
        // The value is normalized once here, so the rest of the class never sees variants like
        // "ON" or " false ".
        this.indexCheck = mode("indexCheck", indexCheck);
    }

    /** @return {@code warn} (default) or {@code off} */
    public String getConfigCheck() {
        return configCheck;
    }

    /** @param configCheck {@code warn} or {@code off}; anything else counts as {@code warn} */
    public void setConfigCheck(String configCheck) {
        this.configCheck = mode("configCheck", configCheck);
    }

    /**
     * Whether a job executor drives the engine, for the configuration check;
     * {@code null} lets the check read {@code jobExecutorActivate} of the engine
     * configuration.
     */
    public Boolean getJobExecutorActive() {
        return jobExecutorActive;
    }

    public void setJobExecutorActive(boolean jobExecutorActive) {
        this.jobExecutorActive = jobExecutorActive;
    }

    /** Whether SELVANIX_IDX_JOB_DUEDATE is present; {@code null} when the index check did not tell. */
    protected Boolean jobIndexPresent;

    /**
     * Maps a user-supplied switch to WARN or OFF. "on" and "true" mean warn, "false" means off.
     * Null, blank or unknown values log a warning and fall back to warn, so a typo never turns a
     * check off.
     */
    protected static String mode(String property, String value) {
        // Locale.ROOT keeps lower-casing independent of the JVM default locale. With the Turkish
        // locale, for example, "ON" would not lower-case to "on".
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (mode) {
            case WARN:
            case "on":
            case "true":
                return WARN;
            case OFF:
            case "false":
                return OFF;
            default:
                LOG.warn("The performance hint switch {} must be '{}' or '{}', not '{}'; using '{}'",
                        property, WARN, OFF, value, WARN);
                return WARN;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
