package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.absence.Absence;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;

/**
 * A session of the command context that remembers the absences and users read during a command.
 * It is cleared when the session is closed.
 */
public class AbsenceCache implements Session {

  /** The cache session of the command, or {@code null} when no cache factory is registered. */
  public static AbsenceCache of(CommandContext commandContext) {
    // The session factories are checked first, so without the plugin's factory this returns null
    // instead of asking for a session.
    return commandContext.getSessionFactories().containsKey(AbsenceCache.class)
        ? commandContext.getSession(AbsenceCache.class) : null;
  }

  /** {@code userId -> absence}; an empty optional remembers that the user is not absent. */
  protected final Map<String, Optional<Absence>> absences = new HashMap<>();

  /** whether {@link #absences} holds all absences. */
  protected boolean complete;

  /** the number of single lookups in this command. */
  protected int lookups;

  /** Whether reading all absences at once is preferred over single lookups. */
  protected final boolean readAllPreferred;

  /** whether a user exists, by user id. */
  protected final Map<String, Boolean> users = new HashMap<>();

  /**
   * @param readAllPreferred whether reading all absences at once is preferred over single lookups
   */
  public AbsenceCache(boolean readAllPreferred) {
    this.readAllPreferred = readAllPreferred;
  }

  public AbsenceCache() {
    this(false);
  }

  /**
   * The remembered absence of the user: an empty optional when the user is known not to be absent,
   * {@code null} when nothing is known.
   */
  public Optional<Absence> getAbsence(String userId) {
    // Three outcomes: a present optional, an empty one (not absent), or null (unknown). After
    // putAll, a user missing from the map counts as not absent.
    Optional<Absence> absence = absences.get(userId);
    if (absence == null && complete) {
      return Optional.empty();
    }
    return absence;
  }

  /** Counts a single lookup and returns the new count. */
  public int countLookup() {
    // Starts at 0 for each session and is reset on close, so the first call returns 1.
    return ++lookups;
  }

  public boolean isReadAllPreferred() {
    return readAllPreferred;
  }

  /** Remembers the absence of a user; {@code null} remembers that the user is not absent. */
  public void putAbsence(String userId, Absence absence) {
    // ofNullable turns null into the empty "not absent" marker.
    absences.put(userId, Optional.ofNullable(absence));
  }

  /** Replaces the remembered absences with all absences. */
  public void putAll(Map<String, Absence> all) {
    // Cleared first so entries from single lookups do not outlive the full read. complete is set
    // only after all entries are in.
    absences.clear();
    all.forEach(this::putAbsence);
    complete = true;
  }

  /**
   * All remembered absences, or {@code null} when not all absences were read in this command.
   */
  public Map<String, Absence> getAll() {
    if (!complete) {
      return null;
    }
    Map<String, Absence> all = new HashMap<>();
    // Empty optionals are skipped, so the map holds only absent users. It is a new map, and
    // changing it leaves the cache untouched.
    absences.forEach((userId, absence) -> absence.ifPresent(value -> all.put(userId, value)));
    return all;
  }

  /** Forgets all read absences; the remembered users are kept. */
  public void forgetAbsences() {
    // Only the absences are dropped. The users map is kept.
    absences.clear();
    complete = false;
  }

  /** Whether the user exists, or {@code null} when that was not remembered yet. */
  public Boolean getUserExists(String userId) {
    return users.get(userId);
  }

  /** Remembers whether the user exists. */
  public void putUserExists(String userId, boolean exists) {
    users.put(userId, exists);
  }

  @Override
  public void flush() {
    // nothing to flush
  }

  @Override
  public void close() {
    // Closing resets all state, so a session object never carries data into another command.
    absences.clear();
    users.clear();
    complete = false;
    lookups = 0;
  }

  /** Registered on the engine with the plugin so that every command has a cache. */
  public static class Factory implements SessionFactory {

    /**
     * Whether the {@code USER_ID_} index exists, or {@code null} when unknown. Set when the engine
     * is built.
     */
    protected volatile Boolean userIndexPresent;

    @Override
    public Class<?> getSessionType() {
      return AbsenceCache.class;
    }

    @Override
    public Session openSession() {
      // Only FALSE prefers reading all absences. TRUE and null (unknown) give single lookups. The
      // field is volatile because it is set at engine build and read when commands open sessions.
      return new AbsenceCache(Boolean.FALSE.equals(userIndexPresent));
    }

    public Boolean getUserIndexPresent() {
      return userIndexPresent;
    }

    public void setUserIndexPresent(Boolean userIndexPresent) {
      this.userIndexPresent = userIndexPresent;
    }
  }
}
