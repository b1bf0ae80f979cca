package dev.selvanix.engine.absence;

import dev.selvanix.engine.absence.impl.AbsenceBpmnParseListener;
import dev.selvanix.engine.absence.impl.AbsenceCache;
import dev.selvanix.engine.absence.impl.AbsenceCmmnTransformListener;
import dev.selvanix.engine.absence.impl.AbsenceSettings;
import dev.selvanix.engine.impl.MyBatisMappings;
import dev.selvanix.engine.performance.impl.ExistingIndex;
import dev.selvanix.engine.performance.impl.IndexAdvisor;
import dev.selvanix.engine.performance.impl.RecommendedIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A process engine plugin that keeps user tasks and case tasks away from users who are absent.
 *
 * <p>Every user task of a process and every human task of a case gets a built-in task listener
 * for the {@code create} and {@code assignment} events. The session cache of the absences is
 * registered with the engine as well.</p>
 *
 * <p>The plugin needs to be added when the engine is built:</p>
 * <pre><code>
 * processEngineConfiguration.getProcessEnginePlugins()
 *     .add(new AbsenceSubstitutionPlugin());
 * </code></pre>
 *
 * <p>If the identity tables of the engine database are missing, absence substitution is marked
 * unavailable and a warning is logged.</p>
 *
 * @see AbsenceService
 */
public class AbsenceSubstitutionPlugin implements ProcessEnginePlugin {

  /** The logger of the absence substitution. */
  private static final Logger LOG = LoggerFactory.getLogger(AbsenceSubstitutionPlugin.class);

  protected int maxHops = AbsenceSettings.DEFAULT_MAX_HOPS;

  protected boolean substituteCandidates = true;

  protected AbsenceSettings settings;
  protected AbsenceCache.Factory cacheFactory;

  // init and post init //////////////////////////////////////////////////////

  @Override
  public void preInit(ProcessEngineConfigurationImpl configuration) {
    // The settings are built from maxHops and substituteCandidates here, once. Setter calls after
    // preInit do not reach the listeners. The same instance is shared by both listeners and by
    // postProcessEngineBuild.
    settings = new AbsenceSettings(maxHops, substituteCandidates);

    // The configuration may hold null lists. A list is created and then added to, never replaced,
    // so listeners of other plugins are kept.
    if (configuration.getCustomPreBPMNParseListeners() == null) {
      configuration.setCustomPreBPMNParseListeners(new ArrayList<>());
    }
    configuration.getCustomPreBPMNParseListeners().add(new AbsenceBpmnParseListener(settings));

    if (configuration.getCustomPreCmmnTransformListeners() == null) {
      configuration.setCustomPreCmmnTransformListeners(new ArrayList<>());
    }
    configuration.getCustomPreCmmnTransformListeners().add(new AbsenceCmmnTransformListener(settings));

    if (configuration.getCustomSessionFactories() == null) {
      configuration.setCustomSessionFactories(new ArrayList<>());
    }
    // Kept in a field so postProcessEngineBuild can pass the index state to it after the engine is
    // built.
    cacheFactory = new AbsenceCache.Factory();
    configuration.getCustomSessionFactories().add(cacheFactory);
  }

  @Override
  public void postInit(ProcessEngineConfigurationImpl configuration) {
    MyBatisMappings.load(configuration, "dev/selvanix/engine/absence/Absence.xml");
  }

  @Override
  public void postProcessEngineBuild(ProcessEngine processEngine) {
    ProcessEngineConfigurationImpl configuration =
        (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();

    // When the engine uses its database identity, the tables are taken as present. Only otherwise
    // is the database asked, inside a transaction.
    if (!configuration.isDbIdentityUsed()) {
      // absences are stored in the identity tables, so check that they exist
      boolean present = configuration.getCommandExecutorTxRequired()
          .execute(commandContext -> commandContext.getDbSqlSession().isIdentityTablePresent());
      // Marking unavailable sends startup to the warning branch below. The cache factory then
      // keeps userIndexPresent at null.
      if (!present) {
        settings.markUnavailable("The identity tables (ACT_ID_INFO) of the engine database are missing, "
            + "so absences cannot be stored.");
      }
    }

    if (settings.isAvailable()) {
      // Null means unknown. openSession treats only FALSE as "read all at once", so unknown
      // behaves like an existing index: single lookups.
      Boolean userIndex = userIndexPresent(configuration);
      cacheFactory.setUserIndexPresent(userIndex);
      LOG.info("Absence substitution is enabled on process engine '{}' ({})", processEngine.getName(),
          Boolean.FALSE.equals(userIndex)
              ? "ACT_ID_INFO has no index on USER_ID_: a command that looks up several users reads "
              + "all absences at once"
              : Boolean.TRUE.equals(userIndex)
                  ? "absences are read user by user through the index on ACT_ID_INFO (USER_ID_)"
                  : "absences are read user by user");
    } else {
      LOG.warn("Absence substitution is not available on process engine '{}': {}", processEngine.getName(),
          settings.getUnavailableReason());
    }
  }

  /**
   * Whether {@code ACT_ID_INFO} has an index on {@code USER_ID_}, read from the database.
   * {@code null} when that cannot be determined.
   */
  protected Boolean userIndexPresent(ProcessEngineConfigurationImpl configuration) {
    // LinkageError is caught as well as RuntimeException, so a class that cannot be loaded also
    // ends in null instead of an error.
    try {
      RecommendedIndex userIndex = new RecommendedIndex("SELVANIX_IDX_ID_INFO_USER", "ACT_ID_INFO", "USER_ID_");
      Map<String, List<ExistingIndex>> indexes =
          IndexAdvisor.readIndexes(configuration, Collections.singleton("ACT_ID_INFO"));
      return IndexAdvisor.isPresent(userIndex, indexes);
    } catch (RuntimeException | LinkageError e) {
      // never block the startup over the index check
      LOG.debug("Could not read the indexes of ACT_ID_INFO", e);
      return null;
    }
  }

  // the plugin ////////////////////////////////////////////////////////////

  /**
   * The maximum length of a substitution chain that is followed for an absent user.
   *
   * @return the maximum number of hops (default {@code 5})
   */
  public int getMaxHops() {
    return maxHops;
  }

  /**
   * Sets the maximum length of a substitution chain that is followed for an absent user.
   *
   * @param maxHops the maximum number of hops, at least {@code 1}
   */
  public void setMaxHops(int maxHops) {
    // Rejects 0 and negative values. A chain of at least one hop is always followed.
    if (maxHops < 1) {
      throw new IllegalArgumentException("maxHops must be at least 1");
    }
    this.maxHops = maxHops;
  }

  /**
   * Whether the substitution applies to the candidate users of tasks ({@code true}, the default).
   *
   * @return {@code true} when the candidates are substituted along
   */
  public boolean isSubstituteCandidates() {
    return substituteCandidates;
  }

  /**
   * Sets whether the substitution applies to the candidate users of tasks. Needs to be set before
   * the engine is built, it has no effect otherwise.
   *
   * @param substituteCandidates whether candidates are substituted
   */
  public void setSubstituteCandidates(boolean substituteCandidates) {
    this.substituteCandidates = substituteCandidates;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
