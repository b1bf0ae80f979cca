package org.camunda.bpm.webapp.impl.security.auth;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoEntity;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoManager;
import org.camunda.bpm.webapp.impl.security.WebappSecurityLogger;

/**
 * Keeps one JSON document per user in ACT_ID_INFO user info rows: the Base64 text cut into chunk
 * rows selvanix.prefs.0, selvanix.prefs.1 and so on, plus a count row and a checksum row. A separate
 * lock row per user serialises writers across nodes.
 */
public class UserPreferencesStore
{

  protected static final WebappSecurityLogger LOGGER = WebappSecurityLogger.INSTANCE;

  /** Our namespace inside the engine's own {@code ACT_ID_INFO} table. */
  public static final String KEY_PREFIX = "selvanix.prefs.";
  /**
   * Chunk keys end in a number, so they never collide with these three.
   */
  public static final String COUNT_KEY = KEY_PREFIX + "chunks";
  public static final String CHECKSUM_KEY = KEY_PREFIX + "sum";
  public static final String LOCK_KEY = KEY_PREFIX + "lock";

  /** Number of encoded characters stored per row. */
  static final int CHUNK_SIZE = 255;

  /** Upper bound on the chunk count, which bounds what resolving can cost. */
  static final int MAX_CHUNKS = 1024;

  /** Decoding is the expensive part, so a damaged table may ask for this many tries. */
  static final int MAX_CANDIDATES = 64;

  /**
   * Prefix of lock row ids; the rest of the 64-character id is the hex SHA-256 of
   * the user id.
   */
  static final String LOCK_ID_PREFIX = "selvanix-prefs-";

  /** Serialises writers within this JVM, striped by the hash of the user id. */
  private static final ReentrantLock[] LOCAL_LOCKS = new ReentrantLock[64];
  static
  {
    for (int i = 0; i < LOCAL_LOCKS.length; i++)
    {
      LOCAL_LOCKS[i] = new ReentrantLock();
    }
  }

  protected final ProcessEngine processEngine;

  public UserPreferencesStore(ProcessEngine processEngine)
  {
    this.processEngine = processEngine;
  }

  /**
   * @return the stored document, or {@code null} when nothing readable remains.
   *   Never returns something that is not a JSON object, so that a damaged row
   *   degrades to "no preferences".
   */
  public String load(String userId)
  {
    Snapshot snapshot = execute(commandContext -> new Snapshot(readRows(commandContext, userId)));

    // Only rows that exist but resolve to nothing get a second read; no rows at all simply mean no
    // preferences.
    if (snapshot.document == null && snapshot.hasRows)
    {
      // The rows may have been read while another write was in progress; one
      // re-read settles it. If it does not, the rows are damaged and no document
      // is returned.
      snapshot = execute(commandContext -> new Snapshot(readRows(commandContext, userId)));
    }

    // Duplicates trigger a repair even when a document was resolved; repair takes the write lock
    // and checks for duplicates again.
    if (snapshot.duplicated)
    {
      // A failed repair must not cost the preferences that were read.
      try
      {
        repair(userId);
      }
      catch (RuntimeException e)
      {
        LOGGER.warnUserPreferencesNotRepaired(userId, e);
      }
    }

    return snapshot.document;
  }

  /**
   * Replaces the whole document while holding the write lock.
   */
  public void save(String userId, String document)
  {
    withWriteLock(userId, (commandContext, rows) ->
        write(commandContext, userId, rows, document));
  }

  /**
   * As {@link #save(String, String)}, but only when the store still holds what the
   * caller read. The comparison happens while the write lock is held.
   *
   * @return the ETag of what the store holds when it does not match, or
   *   {@code null} once the write has gone ahead.
   */
  public String save(String userId, String document, String expectedEtag)
  {
    // A one-element array, so that the lambda can hand back the conflicting ETag.
    String[] conflict = { null };

    withWriteLock(userId, (commandContext, rows) -> {
      if (expectedEtag != null)
      {
        // Resolved again under the lock with a fresh budget. When nothing resolves, the ETag is
        // that of "{}", which matches what GET served for an empty store.
        String current = etag(resolve(rows));
        if (!current.equals(expectedEtag))
        {
          conflict[0] = current;
          return;
        }
      }
      write(commandContext, userId, rows, document);
    });

    return conflict[0];
  }

  /**
   * A strong ETag: the first 16 bytes of the SHA-256 of the document in hex, where
   * no document counts as {@code {}}.
   */
  public static String etag(String document)
  {
    // The result is a quote, 32 hex digits and a quote: 34 characters in all.
    String value = document == null ? "{}" : document;

    try
    {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder tag = new StringBuilder("\"");
      for (int i = 0; i < 16; i++)
      {
        tag.append(Character.forDigit((hash[i] >> 4) & 0xF, 16))
           .append(Character.forDigit(hash[i] & 0xF, 16));
      }
      return tag.append('"').toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Compacts duplicated rows: rewrites the document they resolve to, or deletes
   * them all when every candidate was tried without finding a valid document.
   */
  protected void repair(String userId)
  {
    withWriteLock(userId, (commandContext, rows) -> {
      if (!hasDuplicates(rows))
      {
        return;
      }

      // firstValid leaves the budget at -1 or below once it runs out, and at 0 or above when every
      // candidate was tried first. Example: budget 64 with 2 × 3 = 6 failing combinations leaves
      // 58, so the rows are deleted; 100 combinations end at -1, so the rows are kept.
      int[] budget = { MAX_CANDIDATES };
      String document = resolve(rows, budget);

      if (document != null)
      {
        write(commandContext, userId, rows, document);
      }
      else if (budget[0] >= 0) // never give up with candidates still untried
      {
        IdentityInfoManager identityInfoManager = commandContext.getIdentityInfoManager();
        for (IdentityInfoEntity row : rows)
        {
          // Only preference rows reach here; readRows leaves out the lock row, so it survives.
          identityInfoManager.deleteIdentityInfo(row);
        }
      }
    });
  }

  /**
   * Runs a section with the user's lock row locked, so that no two writers for the
   * same user overlap.
   */
  protected void withWriteLock(String userId, BiConsumer<CommandContext, List<IdentityInfoEntity>> body)
  {
    // The JVM lock is taken first and held across both transactions, so local writers for one user
    // queue here rather than in the database.
    ReentrantLock localLock = localLock(userId);
    localLock.lock();
    try
    {
      // The body runs in exactly one of the two transactions: here when the lock row already
      // exists, otherwise in the second one below.
      boolean done = execute(commandContext -> {
        if (!lockRow(commandContext, userId))
        {
          return Boolean.FALSE; // the lock row is created first below
        }

        body.accept(commandContext, readRows(commandContext, userId));
        return Boolean.TRUE;
      });

      if (!done)
      {
        // Created and committed in a transaction of its own, so that the next transaction can lock
        // it.
        createLockRow(userId);

        // A writer that lost the race to create the row also ends up here, and then waits on the
        // row's lock like any other writer.
        execute(commandContext -> {
          if (!lockRow(commandContext, userId))
          {
            // The write still proceeds without the lock; the warning flags the
            // risk of a lost update.
            LOGGER.warnUserPreferencesNotLocked(userId);
          }

          body.accept(commandContext, readRows(commandContext, userId));
          return null;
        });
      }
    }
    finally
    {
      localLock.unlock();
    }
  }

  protected ReentrantLock localLock(String userId)
  {
    // floorMod keeps a negative hashCode within 0 to 63. A null user id throws here.
    return LOCAL_LOCKS[Math.floorMod(userId.hashCode(), LOCAL_LOCKS.length)];
  }

  /**
   * Locks the user's lock row. Returns whether the row exists.
   */
  protected boolean lockRow(CommandContext commandContext, String userId)
  {
    String lockRowId = lockRowId(userId);
    Connection connection = connection(commandContext);

    try
    {
      // A no-op update takes the row's write lock when the row exists.
      try (PreparedStatement lock = connection.prepareStatement(
          "update " + tablePrefix() + "ACT_ID_INFO set VALUE_ = VALUE_ where ID_ = ?"))
      {
        lock.setString(1, lockRowId);
        if (lock.executeUpdate() > 0)
        {
          return true;
        }
      }

      // A zero update count is not taken to mean the row is missing; this select decides whether
      // it exists.
      try (PreparedStatement exists = connection.prepareStatement(
          "select ID_ from " + tablePrefix() + "ACT_ID_INFO where ID_ = ?"))
      {
        exists.setString(1, lockRowId);
        try (ResultSet rows = exists.executeQuery())
        {
          return rows.next();
        }
      }
    }
    catch (SQLException e)
    {
      throw new ProcessEngineException("Could not lock the preferences of user '" + userId + "'", e);
    }
  }

  protected Connection connection(CommandContext commandContext)
  {
    // The command context's own connection, so the row lock belongs to the surrounding transaction
    // and lasts until that transaction ends.
    return commandContext.getDbSqlSession().getSqlSession().getConnection();
  }

  /**
   * Creates the lock row in a transaction of its own, so that a failing insert does
   * not affect the caller's transaction. A duplicate key means another writer has
   * already created it.
   */
  protected void createLockRow(String userId)
  {
    try
    {
      // Requires-new suspends any transaction in progress, so the insert commits or fails on its
      // own.
      configuration().getCommandExecutorTxRequiresNew().execute(commandContext -> {
        insertLockRow(commandContext, userId);
        return null;
      });
    }
    catch (RuntimeException e)
    {
      // A duplicate key means another writer created the row first, which is the outcome wanted
      // anyway.
      if (!isDuplicateKey(e))
      {
        // Without a lock row the write proceeds unlocked. Say why.
        LOGGER.warnUserPreferencesLockRowNotCreated(userId, e);
      }
    }
  }

  protected void insertLockRow(CommandContext commandContext, String userId)
  {
    IdentityInfoEntity row = new IdentityInfoEntity();
    row.setId(lockRowId(userId));
    row.setUserId(userId);
    row.setType("userinfo");
    row.setKey(LOCK_KEY);
    row.setValue("1");
    commandContext.getDbEntityManager().insert(row);
  }

  static boolean isDuplicateKey(Throwable failure)
  {
    // Stops when a cause refers to itself, so a self-referencing chain cannot loop forever.
    for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause())
    {
      if (cause instanceof SQLException sql)
      {
        // Several SQLExceptions may be chained through getNextException, and any one of them may
        // carry the state.
        for (SQLException each = sql; each != null; each = each.getNextException())
        {
          // SQLSTATE class 23 is integrity constraint violation.
          if (each.getSQLState() != null && each.getSQLState().startsWith("23"))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /** Always 64 characters long, whatever the user id looks like. */
  static String lockRowId(String userId)
  {
    try
    {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
      StringBuilder id = new StringBuilder(LOCK_ID_PREFIX);
      // Each byte gives two hex digits, high nibble first: i / 2 selects the byte, and an even i
      // takes its upper four bits.
      for (int i = 0; id.length() < 64; i++)
      {
        id.append(Character.forDigit((hash[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xF, 16));
      }
      return id.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  protected void write(CommandContext commandContext, String userId,
      List<IdentityInfoEntity> rows, String document)
  {
    // Base64 keeps every chunk boundary a safe place to cut, whatever the content.
    String encoded = Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8));

    List<String> chunks = new ArrayList<>();
    // Cuts every 255 characters, and the last chunk may be shorter. A validated document is at
    // least "{}", so there is always at least one chunk.
    for (int offset = 0; offset < encoded.length(); offset += CHUNK_SIZE)
    {
      chunks.add(encoded.substring(offset, Math.min(encoded.length(), offset + CHUNK_SIZE)));
    }

    Map<String, String> wanted = new LinkedHashMap<>();
    for (int i = 0; i < chunks.size(); i++)
    {
      wanted.put(KEY_PREFIX + i, chunks.get(i));
    }
    // The count and checksum let a reader tell a complete document from a mixture of old and new
    // chunks.
    wanted.put(COUNT_KEY, Integer.toString(chunks.size()));
    wanted.put(CHECKSUM_KEY, checksum(encoded));

    // Several rows may hold one key. For each key only the first row survives, and
    // only if the new document still wants that key; all others are deleted.
    Map<String, List<IdentityInfoEntity>> rowsByKey = new LinkedHashMap<>();
    for (IdentityInfoEntity row : rows)
    {
      rowsByKey.computeIfAbsent(row.getKey(), key -> new ArrayList<>()).add(row);
    }

    IdentityInfoManager identityInfoManager = commandContext.getIdentityInfoManager();

    for (Map.Entry<String, List<IdentityInfoEntity>> entry : rowsByKey.entrySet())
    {
      List<IdentityInfoEntity> existing = entry.getValue();
      // Removing the key leaves in wanted only the keys that no existing row holds; those are
      // inserted below.
      String value = wanted.remove(entry.getKey());

      int updated = 0;
      if (value != null)
      {
        existing.get(0).setValue(value);
        updated = 1;
      }

      // A key the new document no longer wants loses all its rows. Example: shrinking from 5
      // chunks to 2 deletes every row of selvanix.prefs.2 to selvanix.prefs.4.
      for (int i = updated; i < existing.size(); i++)
      {
        identityInfoManager.deleteIdentityInfo(existing.get(i));
      }
    }

    // Inserts the keys that no existing row holds.
    for (Map.Entry<String, String> entry : wanted.entrySet())
    {
      IdentityInfoEntity row = new IdentityInfoEntity();
      row.setUserId(userId);
      row.setType("userinfo");
      row.setKey(entry.getKey());
      row.setValue(entry.getValue());
      commandContext.getDbEntityManager().insert(row);
    }
  }

  /** Every preferences row of the user, without the lock row. */
  protected List<IdentityInfoEntity> readRows(CommandContext commandContext, String userId)
  {
    List<IdentityInfoEntity> rows = new ArrayList<>();
    List<IdentityInfoEntity> all = commandContext.getDbEntityManager()
        .selectList("selectIdentityInfoByUserId", userId);

    for (IdentityInfoEntity row : all)
    {
      String key = row.getKey();
      // Keep only this store's own user info rows for the user.
      if (userId.equals(row.getUserId())
          && "userinfo".equals(row.getType())
          && key != null
          && key.startsWith(KEY_PREFIX)
          && !LOCK_KEY.equals(key))
      {
        rows.add(row);
      }
    }

    return rows;
  }

  static boolean hasDuplicates(List<IdentityInfoEntity> rows)
  {
    Set<String> keys = new HashSet<>();
    for (IdentityInfoEntity row : rows)
    {
      if (!keys.add(row.getKey()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Works out which document the rows hold as a whole.
   *
   * <p>Each stored chunk count is tried in turn; for it, the combinations of the
   * distinct values stored for each chunk are checked against the stored checksums
   * and validated, within a budget of candidates.
   */
  static String resolve(List<IdentityInfoEntity> rows)
  {
    return resolve(rows, new int[] { MAX_CANDIDATES });
  }

  static String resolve(List<IdentityInfoEntity> rows, int[] budget)
  {
    // Values are deduplicated per key and null values are dropped, so a key held only by null rows
    // counts as missing.
    Map<String, List<String>> values = new HashMap<>();
    for (IdentityInfoEntity row : rows)
    {
      List<String> known = values.computeIfAbsent(row.getKey(), key -> new ArrayList<>());
      if (row.getValue() != null && !known.contains(row.getValue()))
      {
        known.add(row.getValue());
      }
    }

    // Without checksum rows, no checksum is required of a candidate.
    List<String> checksums = values.getOrDefault(CHECKSUM_KEY, List.of());

    // Each distinct count is tried in the order its rows were read, and the first one that yields
    // a valid document wins.
    for (String countValue : values.getOrDefault(COUNT_KEY, List.of()))
    {
      int count;
      try
      {
        count = Integer.parseInt(countValue);
      }
      catch (NumberFormatException e)
      {
        continue;
      }

      if (count < 1 || count > MAX_CHUNKS)
      {
        continue;
      }

      List<List<String>> chunkValues = new ArrayList<>();
      boolean complete = true;
      for (int i = 0; i < count; i++)
      {
        List<String> candidates = values.get(KEY_PREFIX + i);
        if (candidates == null || candidates.isEmpty())
        {
          complete = false;
          break;
        }
        chunkValues.add(candidates);
      }
      if (!complete)
      {
        continue; // a chunk is missing for this count
      }

      String document = firstValid(chunkValues, checksums, budget);
      if (document != null)
      {
        return document;
      }
    }

    return null;
  }

  /** Mixed-radix counting over the chunk candidates, within the budget. */
  static String firstValid(List<List<String>> chunkValues, List<String> checksums, int[] budget)
  {
    // Starts with the first distinct value of every chunk.
    int[] choice = new int[chunkValues.size()];

    // Post-decrement: each attempt costs one unit, and a budget of 0 stops before any attempt.
    while (budget[0]-- > 0)
    {
      StringBuilder encoded = new StringBuilder();
      for (int i = 0; i < choice.length; i++)
      {
        encoded.append(chunkValues.get(i).get(choice[i]));
      }

      String document = decode(encoded.toString(), checksums);
      if (document != null)
      {
        return document;
      }

      // Advance like an odometer.
      int i = 0;
      // The first chunk turns fastest. Example with 2 and 3 values: (0,0), (1,0), (0,1), (1,1),
      // (0,2), (1,2), then every digit wraps and the search ends.
      while (i < choice.length && ++choice[i] == chunkValues.get(i).size())
      {
        choice[i++] = 0;
      }
      if (i == choice.length)
      {
        return null; // exhausted
      }
    }

    return null;
  }

  /** Checks, decodes and validates one candidate; {@code null} unless it matches a
   * stored checksum (if any) and is a valid document. */
  static String decode(String encoded, List<String> checksums)
  {
    // The checksum is compared before decoding, because it is the cheaper test.
    if (!checksums.isEmpty() && !checksums.contains(checksum(encoded)))
    {
      return null;
    }

    try
    {
      byte[] bytes = Base64.getDecoder().decode(encoded);
      // Unlike new String, a strict decoder rejects malformed UTF-8 instead of replacing it, so a
      // wrong combination of chunks is refused rather than patched up.
      String document = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
      UserPreferencesResource.validate(document);
      return document;
    }
    catch (IllegalArgumentException | CharacterCodingException e)
    {
      // Invalid Base64, UTF-8 or preferences only reject this candidate.
      return null;
    }
  }

  static String checksum(String encoded)
  {
    try
    {
      // Base64 text is pure ASCII, so this encoding loses nothing.
      return Base64.getEncoder().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(encoded.getBytes(StandardCharsets.US_ASCII)));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  protected static class Snapshot
  {
    protected final String document;
    protected final boolean hasRows;
    protected final boolean duplicated;

    protected Snapshot(List<IdentityInfoEntity> rows)
    {
      this.document = resolve(rows);
      this.hasRows = !rows.isEmpty();
      this.duplicated = hasDuplicates(rows);
    }
  }

  protected ProcessEngineConfigurationImpl configuration()
  {
    return (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
  }

  protected String tablePrefix()
  {
    String prefix = configuration().getDatabaseTablePrefix();
    return prefix == null ? "" : prefix;
  }

  protected <T> T execute(Function<CommandContext, T> body)
  {
    // Joins a transaction that is already running, or starts one.
    return configuration().getCommandExecutorTxRequired().execute(commandContext -> body.apply(commandContext));
  }
}
