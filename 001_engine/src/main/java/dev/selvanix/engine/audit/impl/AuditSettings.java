package dev.selvanix.engine.audit.impl;

import dev.selvanix.engine.audit.AuditStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The settings of the audit trail.
 */
public class AuditSettings implements AuditStatus {

  /** Variable values are recorded as a hash (the default). */
  public static final String VALUES_HASH = "hash";
  /** Variable values are recorded as they are. */
  public static final String VALUES_VALUE = "value";
  /** Variable events are recorded without any value. */
  public static final String VALUES_NONE = "none";

  /** The audit event types. */
  public static final Set<String> ALL_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(
      List.of("process", "task", "variable", "deployment", "operation", "incident", "decision", "activity")));

  /** Every audit event type except activity. */
  public static final String DEFAULT_TYPES = "process,task,variable,deployment,operation,incident,decision";

  /**
   * Name masks are matched case-insensitively against the whole variable name, so "*token*" masks
   * "accessToken" but "token" alone would mask only "token".
   */
  public static final String DEFAULT_MASKED =
      "*password*,*secret*,*token*,*credential*,*apikey*,*api_key*,*privatekey*,*private_key*";
  public static final int DEFAULT_CHAINS = 4;
  public static final int DEFAULT_CHECKPOINT_INTERVAL = 1000;
  public static final int DEFAULT_CHECKPOINT_INTERVAL_SECONDS = 5 * 60;
  public static final int DEFAULT_RETENTION_DAYS = 365;
  /**
   * Applies to the own key and to every retired key. A null own key is allowed and means the trail
   * is unsigned.
   */
  public static final int MIN_KEY_BYTES = 32;

  /** How long a writer waits for a lock, in seconds. */
  public static final int DEFAULT_LOCK_TIMEOUT_SECONDS = 60;
  /** How long a read query may run, in seconds. */
  public static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 120;
  /** The key id that stands for unsigned records. */
  public static final String UNSIGNED_KEY_ID = "unsigned";
  /** Marks an end chain in a chain id (see endChainId). */
  public static final String END_CHAIN_PREFIX = "end-";
  /** How many records a purge handles per batch. */
  public static final int DEFAULT_PURGE_BATCH_SIZE = 10000;

  /**
   * The fields set after construction are volatile so other threads see the new value. The final
   * fields are fixed once the constructor returns.
   */
  protected volatile String nodeId;
  protected final int chains;
  protected final Set<String> types;
  protected final String variableValues;
  protected final List<String> maskedVariables;
  protected final List<Pattern> maskPatterns;
  protected final byte[] hmacKey;
  protected final String keyId;
  protected final int checkpointInterval;
  protected final int retentionDays;
  protected volatile String engineName;
  /** The history level of the engine. */
  protected volatile String historyLevel;
  /** The table prefix of the engine. */
  protected volatile String tablePrefix = "";
  /** Whether the schema uses national-character columns. */
  protected volatile boolean nationalCharacterColumns;
  /** The database type of the engine. */
  protected volatile String databaseType;
  /** The retired HMAC keys by key id, for records signed with them. */
  protected volatile Map<String, byte[]> retiredKeys = Collections.emptyMap();
  /** The key ids of retired signing schemes without a key: unsigned and retired-scheme records. */
  protected volatile Set<String> retiredKeyIds = Collections.emptySet();
  protected volatile int lockTimeoutSeconds = DEFAULT_LOCK_TIMEOUT_SECONDS;
  protected volatile int queryTimeoutSeconds = DEFAULT_QUERY_TIMEOUT_SECONDS;
  protected volatile boolean separateChains;
  protected volatile int purgeBatchSize = DEFAULT_PURGE_BATCH_SIZE;
  protected volatile int checkpointIntervalSeconds = DEFAULT_CHECKPOINT_INTERVAL_SECONDS;
  /** Schedules a task for when the current transaction completes. */
  protected volatile Consumer<Runnable> transactionCompletion;
  /** Set while a verification runs. */
  protected final AtomicBoolean verifying = new AtomicBoolean();

  /**
   * Every argument is checked here and an IllegalArgumentException is thrown on a bad one. A null
   * types string records the defaults, while an empty one records no type at all. A null
   * variableValues means hash, and null maskedVariables masks nothing.
   */
  public AuditSettings(final String nodeId, final int chains, final String types, final String variableValues,
      final String maskedVariables, final byte[] hmacKey, final int checkpointInterval, final int retentionDays) {
    this.nodeId = nodeId;
    if (chains < 1 || chains > 64) {
      throw new IllegalArgumentException("chains must be between 1 and 64");
    }
    this.chains = chains;
    this.types = parseTypes(types);
    // Trimmed and lower-cased before the check, so " Value " is accepted and stored as "value".
    final var values = variableValues == null ? VALUES_HASH : variableValues.trim().toLowerCase(Locale.ROOT);
    if (!(values.equals(VALUES_HASH) || values.equals(VALUES_VALUE) || values.equals(VALUES_NONE))) {
      throw new IllegalArgumentException(
          "variableValues must be hash, value or none, not '" + variableValues + "'");
    }
    this.variableValues = values;
    this.maskedVariables = split(maskedVariables);
    final var compiled = new ArrayList<Pattern>();
    for (final var mask : this.maskedVariables) {
      compiled.add(glob(mask));
    }
    this.maskPatterns = compiled;
    // Only a present key is checked. Null skips signing, and keyId stays null.
    if (hmacKey != null && hmacKey.length < MIN_KEY_BYTES) {
      throw new IllegalArgumentException("The HMAC key of the audit trail must have at least "
          + MIN_KEY_BYTES + " bytes");
    }
    this.hmacKey = hmacKey;
    this.keyId = hmacKey == null ? null : keyId(hmacKey);
    // Zero passes the check; only negative values are rejected.
    if (checkpointInterval < 0) {
      throw new IllegalArgumentException("checkpointInterval must not be negative");
    }
    this.checkpointInterval = checkpointInterval;
    if (retentionDays < 0) {
      throw new IllegalArgumentException("retentionDays must not be negative");
    }
    this.retentionDays = retentionDays;
  }

  /** A fingerprint of the key: the first 12 hex characters of its SHA-256 hash. */
  public static String keyId(final byte[] key) {
    // 12 hex characters keep 48 bits of the hash. setRetiredKeyIds accepts ids of exactly this
    // form.
    return AuditChain.sha256Hex(key).substring(0, 12);
  }

  /**
   * Unknown names throw. "all" expands to every type, including activity, which the defaults leave
   * out. Duplicates collapse and the first occurrence keeps its place, so "Task, all" yields task
   * first and then the rest.
   */
  static Set<String> parseTypes(final String value) {
    final var result = new LinkedHashSet<String>();
    for (final var type : split(value == null ? DEFAULT_TYPES : value)) {
      final var normalized = type.toLowerCase(Locale.ROOT);
      if (normalized.equals("all")) {
        result.addAll(ALL_TYPES);
      } else if (ALL_TYPES.contains(normalized)) {
        result.add(normalized);
      } else {
        throw new IllegalArgumentException("Unknown audit event type '" + type + "'; known: " + ALL_TYPES);
      }
    }
    return Collections.unmodifiableSet(result);
  }

  /**
   * Null gives an empty list. Blank parts are dropped, so ",a,,b ," yields [a, b].
   */
  static List<String> split(final String value) {
    final var result = new ArrayList<String>();
    if (value != null) {
      for (final var part : value.split(",")) {
        final var trimmed = part.trim();
        if (!trimmed.isEmpty()) {
          result.add(trimmed);
        }
      }
    }
    return Collections.unmodifiableList(result);
  }

  /** Translates a name mask (* and ?) into a regular expression - the rest is quoted literally. */
  static Pattern glob(final String mask) {
    final var regex = new StringBuilder();
    for (final var c : mask.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  public boolean isRecorded(final String type) {
    return types.contains(type);
  }

  /**
   * A null name is never masked. The first matching pattern decides.
   */
  public boolean isMasked(final String variableName) {
    if (variableName == null) {
      return false;
    }
    for (final var pattern : maskPatterns) {
      if (pattern.matcher(variableName).matches()) {
        return true;
      }
    }
    return false;
  }

  /** The id of the chain in the given slot of this node. */
  public String chainId(final int slot) {
    // The slot is not range-checked. Because nodeId can be changed, ids built before and after
    // setNodeId differ. For node "n1" and slot 2 this gives "n1/2"; endChainId gives "n1/end-2".
    return nodeId + "/" + slot;
  }

  /** The id of the end chain in the given slot of this node. */
  public String endChainId(final int slot) {
    return nodeId + "/" + END_CHAIN_PREFIX + slot;
  }

  public boolean isSeparateChains() {
    return separateChains;
  }

  public void setSeparateChains(final boolean separateChains) {
    this.separateChains = separateChains;
  }

  /** The signing key, null if the trail is unsigned. */
  public byte[] getHmacKey() {
    return hmacKey;
  }

  @Override
  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  @Override
  public int getChains() {
    return chains;
  }

  @Override
  public Set<String> getTypes() {
    return types;
  }

  @Override
  public String getVariableValues() {
    return variableValues;
  }

  @Override
  public List<String> getMaskedVariables() {
    return maskedVariables;
  }

  @Override
  public boolean isSigned() {
    return hmacKey != null;
  }

  @Override
  public String getKeyId() {
    return keyId;
  }

  @Override
  public int getCheckpointInterval() {
    return checkpointInterval;
  }

  @Override
  public int getRetentionDays() {
    return retentionDays;
  }

  @Override
  public String getHistoryLevel() {
    return historyLevel;
  }

  public void setHistoryLevel(final String historyLevel) {
    this.historyLevel = historyLevel;
  }

  /** The key a record with this key id was signed with - the own key or a retired one; null if unsigned or unknown. */
  public byte[] keyOf(final String id) {
    // Without an own key, retired keys are never looked up. A record with the current key id gets
    // the own key.
    if (id == null || hmacKey == null) {
      return null;
    }
    return id.equals(keyId) ? hmacKey : retiredKeys.get(id);
  }

  /** Whether the id (null for unsigned records) is one of the retired key ids. */
  public boolean isRetiredKeyId(final String id) {
    // A null id is looked up as "unsigned", so listing "unsigned" covers records that carry no key
    // id.
    return retiredKeyIds.contains(id == null ? UNSIGNED_KEY_ID : id);
  }

  /** Whether retired key ids are configured, whose records cannot be checked. */
  public boolean acceptsUncheckedSignatures() {
    return !retiredKeyIds.isEmpty();
  }

  @Override
  public List<String> getRetiredKeyIds() {
    // Ids of retired keys come first, in setRetiredKeys order. Keyless ids follow, and each id is
    // listed once.
    final var ids = new java.util.ArrayList<String>(retiredKeys.keySet());
    for (final var id : retiredKeyIds) {
      if (!ids.contains(id)) {
        ids.add(id);
      }
    }
    return Collections.unmodifiableList(ids);
  }

  /** The retired signing keys - records signed with them verify again. */
  public void setRetiredKeys(final List<byte[]> keys) {
    // The map is replaced as a whole, and null clears it. Two keys with the same id keep the later
    // one. A short key throws before the assignment, so the previous keys stay in force.
    final var byId = new LinkedHashMap<String, byte[]>();
    if (keys != null) {
      for (final var key : keys) {
        if (key.length < MIN_KEY_BYTES) {
          throw new IllegalArgumentException(
              "A retired HMAC key of the audit trail must have at least " + MIN_KEY_BYTES + " bytes");
        }
        byId.put(keyId(key), key);
      }
    }
    retiredKeys = Collections.unmodifiableMap(byId);
  }

  /** The retired signing schemes without a key: a 12-character hex id, or unsigned. */
  public void setRetiredKeyIds(final String ids) {
    // The ids are lower-cased before the check, so upper-case hex is accepted. A bad id throws
    // before the assignment and leaves the previous set. Null or blank clears it.
    final var result = new LinkedHashSet<String>();
    for (final var id : split(ids)) {
      final var normalized = id.toLowerCase(Locale.ROOT);
      if (!(normalized.equals(UNSIGNED_KEY_ID) || normalized.matches("[0-9a-f]{12}"))) {
        throw new IllegalArgumentException("A retired key id of the audit trail is 12 hex characters (as verification and the settings show it) or '"
            + UNSIGNED_KEY_ID + "', not '" + id + "'");
      }
      result.add(normalized);
    }
    retiredKeyIds = Collections.unmodifiableSet(result);
  }

  public int getLockTimeoutSeconds() {
    return lockTimeoutSeconds;
  }

  /** How long a writer waits for a lock, in seconds. */
  public void setLockTimeoutSeconds(final int lockTimeoutSeconds) {
    // Zero is accepted; only negative values are rejected.
    if (lockTimeoutSeconds < 0) {
      throw new IllegalArgumentException("lockTimeoutSeconds must not be negative");
    }
    this.lockTimeoutSeconds = lockTimeoutSeconds;
  }

  public int getQueryTimeoutSeconds() {
    return queryTimeoutSeconds;
  }

  /** How long a read query may run, in seconds. */
  public void setQueryTimeoutSeconds(final int queryTimeoutSeconds) {
    if (queryTimeoutSeconds < 0) {
      throw new IllegalArgumentException("queryTimeoutSeconds must not be negative");
    }
    this.queryTimeoutSeconds = queryTimeoutSeconds;
  }

  public int getPurgeBatchSize() {
    return purgeBatchSize;
  }

  /** How many records a purge handles per batch. */
  public void setPurgeBatchSize(final int purgeBatchSize) {
    // A batch must hold at least one record.
    if (purgeBatchSize < 1) {
      throw new IllegalArgumentException("purgeBatchSize must be at least 1");
    }
    this.purgeBatchSize = purgeBatchSize;
  }

  public int getCheckpointIntervalSeconds() {
    return checkpointIntervalSeconds;
  }

  /** The time between checkpoints, in seconds. */
  public void setCheckpointIntervalSeconds(final int checkpointIntervalSeconds) {
    if (checkpointIntervalSeconds < 0) {
      throw new IllegalArgumentException("checkpointIntervalSeconds must not be negative");
    }
    this.checkpointIntervalSeconds = checkpointIntervalSeconds;
  }

  public Consumer<Runnable> getTransactionCompletion() {
    return transactionCompletion;
  }

  public void setTransactionCompletion(final Consumer<Runnable> transactionCompletion) {
    this.transactionCompletion = transactionCompletion;
  }

  public String getDatabaseType() {
    return databaseType;
  }

  public void setDatabaseType(final String databaseType) {
    this.databaseType = databaseType;
  }

  /** Marks a verification as running; false if one runs already. */
  public boolean startVerifying() {
    // Only one caller gets true until endVerifying runs. That caller must call endVerifying, or
    // every later start returns false.
    return verifying.compareAndSet(false, true);
  }

  public void endVerifying() {
    // Resets unconditionally, even if no verification was started.
    verifying.set(false);
  }

  public String getEngineName() {
    return engineName;
  }

  public void setEngineName(final String engineName) {
    this.engineName = engineName;
  }

  public String getTablePrefix() {
    return tablePrefix;
  }

  public boolean isNationalCharacterColumns() {
    return nationalCharacterColumns;
  }

  public void setNationalCharacterColumns(final boolean nationalCharacterColumns) {
    this.nationalCharacterColumns = nationalCharacterColumns;
  }

  public void setTablePrefix(final String tablePrefix) {
    // Null is stored as "" so the prefix can always be concatenated.
    this.tablePrefix = tablePrefix == null ? "" : tablePrefix;
  }
}
