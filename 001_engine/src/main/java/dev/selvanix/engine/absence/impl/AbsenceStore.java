package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.absence.Absence;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.camunda.bpm.engine.impl.db.ListQueryParameterObject;
import org.camunda.bpm.engine.impl.db.entitymanager.cache.DbEntityCache;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoEntity;

/**
 * Persistence and per-command cache of the absence periods, in our {@code IDENTITY_INFO} entries
 * (see {@link Absence}). Every mutation takes the engine's exclusive lock.
 */
public final class AbsenceStore {

  public static final String KEY_FROM = "selvanix.absence.from";
  public static final String KEY_UNTIL = "selvanix.absence.until";
  public static final String KEY_SUBSTITUTE = "selvanix.absence.substitute";
  public static final String KEY_NOTE = "selvanix.absence.note";

  static final Set<String> KEYS = Set.of(KEY_FROM, KEY_UNTIL, KEY_SUBSTITUTE, KEY_NOTE);

  private AbsenceStore() {
  }

  /**
   * @return the absence of the user, or {@code null}
   */
  public static Absence find(final CommandContext commandContext, final String userId) {
    if (userId == null) {
      return null;
    }
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    if (cache != null) {
      final Optional<Absence> known = cache.getAbsence(userId);
      // A null Optional means the user was not looked up yet. An empty one is a cached "no
      // absence", so no query is made for it.
      if (known != null) {
        return known.orElse(null);
      }
    }
    // From the second counted lookup on, one query for all users is used instead of another
    // single-user query.
    if (cache != null && cache.countLookup() > 1 && cache.isReadAllPreferred()) {
      // Repeated lookups within the command: read all absences at once instead of one by one.
      return findAll(commandContext).get(userId);
    }
    // Caches a null result too, so a user without an absence is read only once per command.
    final Absence absence = toAbsence(userId, rows(commandContext, userId));
    if (cache != null) {
      cache.putAbsence(userId, absence);
    }
    return absence;
  }

  /**
   * @return whether a lookup of several users should read all absences at once rather than one
   *         by one
   */
  public static boolean prefersReadingAll(final CommandContext commandContext) {
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    return cache != null && cache.isReadAllPreferred();
  }

  /** @return all absences in our entries, keyed by the user they belong to */
  public static Map<String, Absence> findAll(final CommandContext commandContext) {
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    if (cache != null) {
      final Map<String, Absence> known = cache.getAll();
      if (known != null) {
        return known;
      }
    }
    final Map<String, Absence> all = new LinkedHashMap<>();
    // With false, the rows are read straight through the SQL session, not the entity manager. Only
    // deleteEnded passes true, because it deletes the entities it reads.
    allRows(commandContext, false).forEach((userId, rows) -> {
      final Absence absence = toAbsence(userId, rows);
      if (absence != null) {
        all.put(userId, absence);
      }
    });
    if (cache != null) {
      cache.putAll(all);
    }
    return all;
  }

  /** Creates the absence of the user, replacing any existing one — entries of other users stay. */
  public static void save(final CommandContext commandContext, final Absence absence) {
    lock(commandContext);
    // Removes every one of our entries of the user first, so a save never leaves two rows with the
    // same key.
    delete(commandContext, absence.getUserId());
    // Stored in ISO-8601 instant form, which parse() reads back with Instant.parse.
    insert(commandContext,
           absence.getUserId(),
           KEY_FROM,
           absence.getFrom().toInstant().toString());
    insert(commandContext,
           absence.getUserId(),
           KEY_UNTIL,
           absence.getUntil().toInstant().toString());
    // A null substitute would be stored as a null value, and toAbsence then treats the set as
    // incomplete.
    insert(commandContext, absence.getUserId(), KEY_SUBSTITUTE, absence.getSubstituteId());
    // An empty note is not stored and reads back as null.
    if (absence.getNote() != null && !absence.getNote().isEmpty()) {
      insert(commandContext, absence.getUserId(), KEY_NOTE, absence.getNote());
    }
    // lock() cleared the cache, so this records the state just written for the rest of the
    // command.
    remember(commandContext, absence.getUserId(), absence);
  }

  /** @return whether the user had an absence */
  public static boolean delete(final CommandContext commandContext, final String userId) {
    lock(commandContext);
    final List<IdentityInfoEntity> rows = rows(commandContext, userId);
    for (final IdentityInfoEntity info : rows) {
      commandContext.getIdentityInfoManager().deleteIdentityInfo(info);
    }
    // Cached as "no absence", so a later find in this command returns null without a query.
    remember(commandContext, userId, null);
    // True for any of our entries, even an incomplete set.
    return !rows.isEmpty();
  }

  /** Removes all absences that have ended as of the given date; @return their number */
  public static int deleteEnded(final CommandContext commandContext, final Date now) {
    lock(commandContext);
    int removed = 0;
    for (final Map.Entry<String, List<IdentityInfoEntity>> entry : allRows(commandContext,
                                                                           true).entrySet()) {
      final Absence absence = toAbsence(entry.getKey(), entry.getValue());
      // Incomplete sets have no status and are left in place. Only absences that have ENDED
      // relative to now are removed.
      if (absence != null && absence.getStatus(now) == Absence.Status.ENDED) {
        for (final IdentityInfoEntity info : entry.getValue()) {
          commandContext.getIdentityInfoManager().deleteIdentityInfo(info);
        }
        remember(commandContext, entry.getKey(), null);
        removed++;
      }
    }
    return removed;
  }

  /**
   * Takes the engine's exclusive lock and forgets the own cached absences, which the change the
   * caller makes invalidates.
   */
  static void lock(final CommandContext commandContext) {
    // The exclusive lock serialises absence changes of concurrent commands.
    commandContext.getPropertyManager().acquireExclusiveLock();
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    if (cache != null) {
      cache.forgetAbsences();
    }
  }

  /**
   * Records the state the command put into effect — {@code null} if the user has no absence
   * anymore.
   */
  static void remember(final CommandContext commandContext,
                       final String userId,
                       final Absence absence) {
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    if (cache != null) {
      cache.putAbsence(userId, absence);
    }
  }

  /** @return the absence in the entry set, or {@code null} if incomplete */
  static Absence toAbsence(final String userId, final List<IdentityInfoEntity> rows) {
    final Map<String, String> values = new HashMap<>();
    for (final IdentityInfoEntity info : rows) {
      // If a key occurs more than once, the first row wins: selected rows come before this
      // command's transient inserts.
      values.putIfAbsent(info.getKey(), info.getValue());
    }
    final String substitute = values.get(KEY_SUBSTITUTE);
    final Date from = parse(values.get(KEY_FROM));
    final Date until = parse(values.get(KEY_UNTIL));
    // The note is optional; the other three values are required.
    if (substitute == null || from == null || until == null) {
      // An incomplete entry set counts as no absence.
      return null;
    }
    return new Absence(userId, from, until, substitute, values.get(KEY_NOTE));
  }

  /** @return our entries of the user, as far as known to the command context */
  static List<IdentityInfoEntity> rows(final CommandContext commandContext, final String userId) {
    final List<IdentityInfoEntity> selected = commandContext.getDbEntityManager()
                                                            .selectList("selectIdentityInfoByUserId",
                                                                        userId);
    final List<IdentityInfoEntity> result = new ArrayList<>();
    for (final IdentityInfoEntity info : visible(commandContext, selected)) {
      // Needed because visible() adds this command's transient entries of every user, not only of
      // this one.
      if (userId.equals(info.getUserId())) {
        result.add(info);
      }
    }
    return result;
  }

  /** @return all our entries, keyed by the user they belong to */
  static Map<String, List<IdentityInfoEntity>> allRows(final CommandContext commandContext,
                                                       final boolean cached) {
    final List<IdentityInfoEntity> selected;
    if (cached) {
      selected = commandContext.getDbEntityManager()
                               .selectList("selectSelvanixIdentityInfosByKeys", new ArrayList<>(KEYS));
    } else {
      // Fetched without paging: offset 0, up to Integer.MAX_VALUE rows.
      selected = (List<IdentityInfoEntity>) commandContext.getDbSqlSession()
                               .selectList("selectSelvanixIdentityInfosByKeys",
                                           new ListQueryParameterObject(new ArrayList<>(KEYS), 0, Integer.MAX_VALUE));
    }
    final Map<String, List<IdentityInfoEntity>> byUser = new LinkedHashMap<>();
    for (final IdentityInfoEntity info : visible(commandContext, selected)) {
      byUser.computeIfAbsent(info.getUserId(), userId -> new ArrayList<>()).add(info);
    }
    return byUser;
  }

  /**
   * Applies the command context's own, not yet flushed changes to a selection: transient
   * inserts are added, deletions are dropped.
   */
  static List<IdentityInfoEntity> visible(final CommandContext commandContext,
                                          final List<IdentityInfoEntity> selected) {
    final DbEntityCache cache = commandContext.getDbEntityManager().getDbEntityCache();
    final List<IdentityInfoEntity> all = new ArrayList<>(selected);
    for (final IdentityInfoEntity info : cache.getEntitiesByType(IdentityInfoEntity.class)) {
      if (cache.isTransient(info) && !all.contains(info)) {
        all.add(info);
      }
    }
    final List<IdentityInfoEntity> result = new ArrayList<>();
    for (final IdentityInfoEntity info : all) {
      // Only top-level "userinfo" entries with one of our keys count. Entries deleted earlier in
      // this command are dropped, so reads match what will be flushed.
      if (info.getUserId() != null && info.getParentId() == null
          && "userinfo".equals(info.getType()) && KEYS.contains(info.getKey())
          && !cache.isDeleted(info)) {
        result.add(info);
      }
    }
    return result;
  }

  static void insert(final CommandContext commandContext,
                     final String userId,
                     final String key,
                     final String value) {
    final IdentityInfoEntity info = new IdentityInfoEntity();
    info.setUserId(userId);
    info.setType("userinfo");
    info.setKey(key);
    info.setValue(value);
    commandContext.getDbEntityManager().insert(info);
  }

  static Date parse(final String value) {
    if (value == null) {
      return null;
    }
    try {
      return Date.from(Instant.parse(value));
    } catch (final DateTimeParseException cannotRead) {
      // An unparseable value counts as missing.
      return null;
    }
  }
}
