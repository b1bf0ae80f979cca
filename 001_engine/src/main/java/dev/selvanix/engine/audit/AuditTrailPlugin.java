/*
 * Wires the audit trail into three phases of the engine's life. preInit turns the bean-style
 * properties into one shared AuditSettings and registers the audit session factory and the command
 * interceptors. postInit completes the settings with engine data and puts the audit history
 * handler behind the existing one. postProcessEngineBuild checks or creates the audit tables,
 * seeds the chain heads, starts the checkpointer and registers a close listener. The later phases
 * dereference the settings made in preInit, so preInit must run first; close listeners run from an
 * interceptor that spots the engine's close command.
 */
package dev.selvanix.engine.audit;

import dev.selvanix.engine.audit.impl.AuditCheckpointer;
import dev.selvanix.engine.audit.impl.AuditDeploymentInterceptor;
import dev.selvanix.engine.audit.impl.AuditHistoryEventHandler;
import dev.selvanix.engine.audit.impl.AuditSession;
import dev.selvanix.engine.audit.impl.AuditSettings;
import dev.selvanix.engine.audit.impl.AuditStore;
import dev.selvanix.engine.audit.impl.AuditTransactionScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.history.HistoryLevel;
import org.camunda.bpm.engine.impl.history.handler.CompositeHistoryEventHandler;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.camunda.bpm.engine.impl.interceptor.CommandInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process engine plugin of the audit trail: registers the audit session factory, the command
 * interceptors and the {@link AuditHistoryEventHandler}, prepares the tables of the audit trail
 * after the engine build and starts the periodic checkpointing.
 */
public class AuditTrailPlugin implements ProcessEnginePlugin {

  private static final Logger LOG = LoggerFactory.getLogger(AuditTrailPlugin.class);

  /** Schema update values that go on to create the missing tables of the audit trail. */
  static final Set<String> CREATING_SCHEMA_UPDATES = Set.of("true", "create", "create-drop", "drop-create");

  /**
   * Null means postInit derives the id from the engine name and hostname; the setter stores blank
   * values as null.
   */
  protected String nodeId;
  protected int chains = AuditSettings.DEFAULT_CHAINS;
  /**
   * Comma separated; the default list leaves out the activity type.
   */
  protected String types = "process,task,variable,deployment,operation,incident,decision";
  protected String variableValues = "hash";
  protected String maskedVariables =
      "*password*,*secret*,*token*,*credential*,*apikey*,*api_key*,*privatekey*,*private_key*";
  /**
   * Takes precedence over hmacKeyFile in resolveKey; with neither set the settings get a null key.
   */
  protected String hmacKey;
  protected String hmacKeyFile;
  protected int checkpointInterval = AuditSettings.DEFAULT_CHECKPOINT_INTERVAL;
  protected int checkpointIntervalSeconds = AuditSettings.DEFAULT_CHECKPOINT_INTERVAL_SECONDS;
  protected int retentionDays = AuditSettings.DEFAULT_RETENTION_DAYS;
  /**
   * Comma separated; preInit drops blank entries and trims and UTF-8 encodes the rest.
   */
  protected String retiredHmacKeys;
  protected String retiredKeyIds;
  protected int lockTimeoutSeconds = AuditSettings.DEFAULT_LOCK_TIMEOUT_SECONDS;
  protected int queryTimeoutSeconds = AuditSettings.DEFAULT_QUERY_TIMEOUT_SECONDS;
  protected int purgeBatchSize = AuditSettings.DEFAULT_PURGE_BATCH_SIZE;

  /**
   * When set, it goes to AuditTransactionScope and makes prepareTables seed the write chains even
   * when chains are separated.
   */
  protected BooleanSupplier transactionActive;
  protected Consumer<Runnable> transactionCompletion;

  /**
   * Built in preInit from the plugin's current values, so setter calls after preInit do not reach
   * it.
   */
  protected AuditSettings settings;

  /**
   * Matched by fully qualified class name in the close interceptor, not by type.
   */
  static final String ENGINE_CLOSE_COMMAND = "org.camunda.bpm.engine.impl.SchemaOperationProcessEngineClose";
  /**
   * Listeners remove themselves while being run; the copy-on-write list keeps that from disturbing
   * iteration.
   */
  protected final List<Consumer<ProcessEngine>> closeListeners = new CopyOnWriteArrayList<>();

  @Override
  public void preInit(ProcessEngineConfigurationImpl config) {
    // resolveKey runs here, so an empty or unreadable key file fails the engine configuration.
    settings = new AuditSettings(
        nodeId,
        chains,
        types,
        variableValues,
        maskedVariables,
        resolveKey(),
        checkpointInterval,
        retentionDays);
    // For example "k1, ,k2 " yields the bytes of "k1" and "k2"; the middle entry is blank and
    // skipped.
    List<byte[]> retired = new ArrayList<>();
    if (retiredHmacKeys != null) {
      for (String key : retiredHmacKeys.split(",")) {
        if (!key.isBlank()) {
          retired.add(key.trim().getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    settings.setRetiredKeys(retired);
    settings.setRetiredKeyIds(retiredKeyIds);
    settings.setLockTimeoutSeconds(lockTimeoutSeconds);
    settings.setQueryTimeoutSeconds(queryTimeoutSeconds);
    settings.setPurgeBatchSize(purgeBatchSize);
    settings.setCheckpointIntervalSeconds(checkpointIntervalSeconds);
    settings.setTransactionCompletion(transactionCompletion);

    // A null list is replaced before adding; factories already configured are kept.
    if (config.getCustomSessionFactories() == null) {
      config.setCustomSessionFactories(new ArrayList<>());
    }
    config.getCustomSessionFactories().add(new AuditSession.Factory(settings));

    AuditTransactionScope scope = new AuditTransactionScope(transactionActive, settings);
    // Whether the scope knows transaction boundaries decides whether separate end chains exist,
    // which prepareTables relies on when seeding heads.
    settings.setSeparateChains(scope.knowsBoundaries(config));
    // The probe is only registered when the scope has one, ahead of commands of the REQUIRED
    // executor.
    if (scope.hasProbe()) {
      if (config.getCustomPreCommandInterceptorsTxRequired() == null) {
        config.setCustomPreCommandInterceptorsTxRequired(new ArrayList<>());
      }
      config.getCustomPreCommandInterceptorsTxRequired().add(scope.probeInterceptor());
    }
    // deployment records for commands of both the REQUIRED and the REQUIRES_NEW executor
    if (config.getCustomPostCommandInterceptorsTxRequired() == null) {
      config.setCustomPostCommandInterceptorsTxRequired(new ArrayList<>());
    }
    // The boolean tells the interceptor it serves the REQUIRED executor; the REQUIRES_NEW one
    // below gets true.
    config.getCustomPostCommandInterceptorsTxRequired().add(
        new AuditDeploymentInterceptor(settings, scope, false));
    if (config.getCustomPreCommandInterceptorsTxRequiresNew() == null) {
      config.setCustomPreCommandInterceptorsTxRequiresNew(new ArrayList<>());
    }
    // Runs before each command of the REQUIRES_NEW executor, paired with the post interceptor
    // added below.
    config.getCustomPreCommandInterceptorsTxRequiresNew().add(scope.requiresNewInterceptor());
    if (config.getCustomPostCommandInterceptorsTxRequiresNew() == null) {
      config.setCustomPostCommandInterceptorsTxRequiresNew(new ArrayList<>());
    }
    config.getCustomPostCommandInterceptorsTxRequiresNew().add(
        new AuditDeploymentInterceptor(settings, scope, true));
    // The engine runs its close command on the REQUIRED executor before it closes anything else:
    // the listeners registered in postProcessEngineBuild run then, while the database is open.
    config.getCustomPostCommandInterceptorsTxRequired().add(new CommandInterceptor() {
      @Override
      public <T> T execute(Command<T> command) {
        // Other commands pass straight through; for the close command the listeners are called
        // with null instead of an engine.
        if (ENGINE_CLOSE_COMMAND.equals(command.getClass().getName())) {
          // Iterates over a snapshot, since each listener removes itself from closeListeners.
          List.copyOf(closeListeners).forEach(listener -> listener.accept(null));
          // the tables of the audit trail are dropped with the engine's
          if ("create-drop".equals(config.getDatabaseSchemaUpdate())) {
            // Uses the close command's own context, before the close command itself runs further
            // down the chain.
            AuditStore.dropTables(Context.getCommandContext());
          }
        }
        return next.execute(command);
      }
    });
  }

  /**
   * A direct key wins over the file; the file content is trimmed, so a file holding only
   * whitespace is rejected as empty, and read failures are wrapped in a ProcessEngineException.
   */
  protected byte[] resolveKey() {
    if (hmacKey != null && !hmacKey.isBlank()) {
      return hmacKey.trim().getBytes(StandardCharsets.UTF_8);
    }
    if (hmacKeyFile != null && !hmacKeyFile.isBlank()) {
      try {
        String key = Files.readString(Path.of(hmacKeyFile.trim()), StandardCharsets.UTF_8).trim();
        if (key.isEmpty()) {
          throw new ProcessEngineException("The HMAC key file of the audit trail is empty: " + hmacKeyFile);
        }
        return key.getBytes(StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new ProcessEngineException("The HMAC key file of the audit trail cannot be read: " + hmacKeyFile, e);
      }
    }
    return null;
  }

  @Override
  public void postInit(ProcessEngineConfigurationImpl config) {
    // Engine name and table prefix are only settled after init, so they are copied here rather
    // than in preInit.
    settings.setEngineName(config.getProcessEngineName());
    settings.setTablePrefix(config.getDatabaseTablePrefix());
    // For example engine "default" with no hostname gives node id "default@localhost".
    if (settings.getNodeId() == null) {
      String hostname = config.getHostname();
      settings.setNodeId(config.getProcessEngineName() + "@" + (hostname == null ? "localhost" : hostname));
    }
    // the audit handler runs after the engine's own history event handler
    config.setHistoryEventHandler(
        new CompositeHistoryEventHandler(config.getHistoryEventHandler(), new AuditHistoryEventHandler(settings)));
  }

  @Override
  public void postProcessEngineBuild(ProcessEngine processEngine) {
    ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
    // Oracle uses national character columns
    settings.setNationalCharacterColumns("oracle".equals(config.getDatabaseType()));
    settings.setDatabaseType(config.getDatabaseType());
    // On failure the engine is closed and the original exception rethrown, so the build fails with
    // the real cause.
    try {
      prepareTables(config);
    } catch (RuntimeException e) {
      // the engine is closed when the tables of the audit trail cannot be prepared
      processEngine.close();
      throw e;
    }
    HistoryLevel historyLevel = config.getHistoryLevel();
    // Stored by name, or null when the engine has no history level.
    settings.setHistoryLevel(historyLevel == null ? null : historyLevel.getName());
    // Checkpoints run through the REQUIRES_NEW executor, each in its own transaction, at the
    // interval in seconds from the settings.
    AuditCheckpointer checkpointer = new AuditCheckpointer(settings, config.getCommandExecutorTxRequiresNew());
    checkpointer.start(settings.getCheckpointIntervalSeconds());
    // the checkpointing stops when the process engine closes
    AtomicReference<Consumer<ProcessEngine>> listener = new AtomicReference<>();
    listener.set(closed -> {
      closeListeners.remove(listener.get());
      checkpointer.close();
    });
    closeListeners.add(listener.get());
    LOG.info("Audit trail is enabled on process engine '{}': node {} with {} chains, "
        + "recording {}, variable values as {}, checkpoints {}",
        processEngine.getName(), settings.getNodeId(), settings.getChains(), settings.getTypes(),
        settings.getVariableValues(),
        settings.isSigned() ? "signed (key " + settings.getKeyId() + ")" : "not signed");
    // Compares level ids; a lower or missing level only logs a warning and the audit trail stays
    // enabled.
    if (historyLevel == null || historyLevel.getId() < HistoryLevel.HISTORY_LEVEL_FULL.getId()) {
      LOG.warn("The history level of process engine '{}' is '{}': the engine produces fewer "
          + "events, and user operations (who changed what, identities, authorizations) are "
          + "only recorded at history level 'full'.",
          processEngine.getName(), historyLevel == null ? null : historyLevel.getName());
    }
  }

  /**
   * Presence is checked in its own command; tables are created only for schema update values in
   * CREATING_SCHEMA_UPDATES, otherwise the message names the script to run.
   */
  protected void prepareTables(ProcessEngineConfigurationImpl config) {
    CommandExecutor executor = config.getCommandExecutorTxRequired();
    boolean present = executor.execute(AuditStore::isTablePresent);
    if (!present) {
      String schemaUpdate = config.getDatabaseSchemaUpdate();
      if (!CREATING_SCHEMA_UPDATES.contains(schemaUpdate)) {
        throw new ProcessEngineException("The tables of the audit trail ("
            + "SELVANIX_AUDIT_EVENT, SELVANIX_AUDIT_HEAD) are missing and "
            + "the engine may not create its schema (databaseSchemaUpdate=" + schemaUpdate + "). "
            + "Run " + AuditStore.createResource(config.getDatabaseType())
            + " (sql/create/" + config.getDatabaseType() + "_selvanix_audit.sql of the distribution, "
            + "below configuration/ in Run and the container image) or turn the audit trail off.");
      }
      try {
        executor.execute(commandContext -> {
          AuditStore.createTables(commandContext);
          return null;
        });
      } catch (RuntimeException e) {
        // Creation can fail because another node created the tables meanwhile; the error is
        // rethrown only if the tables are still absent.
        if (!executor.execute(AuditStore::isTablePresent)) {
          throw e;
        }
      }
    }
    // seeds the heads of the chains of this node; a head created concurrently by another node
    // is accepted
    boolean writesFirst = transactionActive != null || !settings.isSeparateChains();
    List<String> chainIds = new ArrayList<>();
    for (int slot = 0; slot < settings.getChains(); slot++) {
      if (writesFirst) {
        chainIds.add(settings.chainId(slot));
      }
      if (settings.isSeparateChains()) {
        chainIds.add(settings.endChainId(slot));
      }
    }
    for (String chainId : chainIds) {
      try {
        // Each head gets its own command so one failure does not roll back the others; a failure
        // is tolerated when the head exists afterwards.
        executor.execute(commandContext -> AuditStore.ensureHead(commandContext, settings, chainId));
      } catch (RuntimeException e) {
        if (executor.execute(commandContext -> AuditStore.head(commandContext, settings, chainId)) == null) {
          throw e;
        }
      }
    }
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    // Trims the value; null or blank leaves the id to be derived in postInit.
    this.nodeId = nodeId == null || nodeId.isBlank() ? null : nodeId.trim();
  }

  public int getChains() {
    return chains;
  }

  public void setChains(int chains) {
    this.chains = chains;
  }

  public String getTypes() {
    return types;
  }

  public void setTypes(String types) {
    this.types = types;
  }

  public String getVariableValues() {
    return variableValues;
  }

  public void setVariableValues(String variableValues) {
    this.variableValues = variableValues;
  }

  public String getMaskedVariables() {
    return maskedVariables;
  }

  public void setMaskedVariables(String maskedVariables) {
    this.maskedVariables = maskedVariables;
  }

  public void setHmacKey(String hmacKey) {
    this.hmacKey = hmacKey;
  }

  /** The path of a file with the HMAC key material. */
  public String getHmacKeyFile() {
    return hmacKeyFile;
  }

  /**
   * Reads the HMAC key material from the given file; used when no HMAC key is set directly.
   */
  public void setHmacKeyFile(String hmacKeyFile) {
    this.hmacKeyFile = hmacKeyFile;
  }

  public int getCheckpointInterval() {
    return checkpointInterval;
  }

  public void setCheckpointInterval(int checkpointInterval) {
    this.checkpointInterval = checkpointInterval;
  }

  /** The interval in seconds of the periodic checkpointing. */
  public int getCheckpointIntervalSeconds() {
    return checkpointIntervalSeconds;
  }

  public void setCheckpointIntervalSeconds(int checkpointIntervalSeconds) {
    this.checkpointIntervalSeconds = checkpointIntervalSeconds;
  }

  public int getRetentionDays() {
    return retentionDays;
  }

  public void setRetentionDays(int retentionDays) {
    this.retentionDays = retentionDays;
  }

  /** Comma separated keys that are no longer used for signing. */
  public void setRetiredHmacKeys(String retiredHmacKeys) {
    this.retiredHmacKeys = retiredHmacKeys;
  }

  public int getLockTimeoutSeconds() {
    return lockTimeoutSeconds;
  }

  public void setLockTimeoutSeconds(int lockTimeoutSeconds) {
    this.lockTimeoutSeconds = lockTimeoutSeconds;
  }

  public int getQueryTimeoutSeconds() {
    return queryTimeoutSeconds;
  }

  public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
    this.queryTimeoutSeconds = queryTimeoutSeconds;
  }

  /** The rows a single purge batch may delete. */
  public int getPurgeBatchSize() {
    return purgeBatchSize;
  }

  public void setPurgeBatchSize(int purgeBatchSize) {
    this.purgeBatchSize = purgeBatchSize;
  }

  /** The key identifiers of the retired keys. */
  public String getRetiredKeyIds() {
    return retiredKeyIds;
  }

  public void setRetiredKeyIds(String retiredKeyIds) {
    this.retiredKeyIds = retiredKeyIds;
  }

  /** Tells whether a managed transaction is active. */
  public BooleanSupplier getTransactionActive() {
    return transactionActive;
  }

  public void setTransactionActive(BooleanSupplier transactionActive) {
    this.transactionActive = transactionActive;
  }

  /** Registers an action to the completion of the current managed transaction. */
  public Consumer<Runnable> getTransactionCompletion() {
    return transactionCompletion;
  }

  public void setTransactionCompletion(Consumer<Runnable> transactionCompletion) {
    this.transactionCompletion = transactionCompletion;
  }

  @Override
  public String toString() {
    // Only the class name, so the key settings never reach logs through toString.
    return getClass().getSimpleName();
  }

}
