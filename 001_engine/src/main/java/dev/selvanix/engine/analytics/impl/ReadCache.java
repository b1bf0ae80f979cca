package dev.selvanix.engine.analytics.impl;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Short-time cache and read-once gate for read results: an entry is kept for
 * {@link #getTimeToLive() the time-to-live}; beyond the maximum number of
 * entries the expired ones and then the oldest are discarded.
 * <p>
 * Equal reads share the work: under a common key ({@link Object#equals}) the
 * first reader does it, all other readers wait for its result (for up to the
 * longest wait time) and receive the very same instance.
 */
public final class ReadCache {

  private final int maxEntries;

  private final Duration maxTimeToLive;

  private final Supplier<Duration> longestWait;

  private final String subject;

  private final Function<String, ? extends RuntimeException> busy;

  private volatile Duration timeToLive;

  /**
   * @param initialTimeToLive    the initial time-to-live; {@link Duration#ZERO ZERO}
   *                             disables the cache
   * @param maxTimeToLive        the largest accepted time-to-live, larger values
   *                             are clamped
   * @param maxEntries           the maximum number of cached entries (must be
   *                             positive)
   * @param longestWait          the longest time to wait for a concurrent read of
   *                             the same key
   * @param subject              the read with its verb, as in
   *                             {@code The same <subject> being read}
   * @param busy                 the exception for no result within the longest wait
   */
  public ReadCache(Duration initialTimeToLive, Duration maxTimeToLive, int maxEntries,
      Supplier<Duration> longestWait, String subject,
      Function<String, ? extends RuntimeException> busy) {
    // A limit of zero would leave put no room for any entry.
    if (maxEntries < 1) {
      throw new IllegalArgumentException("maxEntries must be positive");
    }
    this.maxEntries = maxEntries;
    this.maxTimeToLive = maxTimeToLive;
    this.longestWait = longestWait;
    this.subject = subject;
    this.busy = busy;
    // The initial value goes through the same clamping.
    setTimeToLive(initialTimeToLive);
  }

  /**
   * Times come from System.nanoTime; stored orders eviction, and expires is fixed at insertion.
   */
  private static final class Entry {

    final long stored;

    final long expires;

    final Object value;

    Entry(long stored, long expires, Object value) {
      this.stored = stored;
      this.expires = expires;
      this.value = value;
    }

    boolean expired(long now) {
      // Compared by difference, as nanoTime values may overflow.
      return expires - now <= 0;
    }

  }

  /**
   * the cached entries per key
   */
  private final Map<Object, Entry> entries = new ConcurrentHashMap<>();

  /**
   * the read in progress per key
   */
  private final Map<Object, CompletableFuture<Object>> reading = new ConcurrentHashMap<>();

  private final Object writeLock = new Object();

  /**
   * the current time-to-live; {@link Duration#ZERO ZERO} when caching is off
   */
  public Duration getTimeToLive() {
    return timeToLive;
  }

  /**
   * sets the time-to-live; {@link Duration#ZERO ZERO} switches caching off and
   * drops all entries. Larger values are clamped; entries cached before the
   * change keep their own.
   */
  public void setTimeToLive(Duration ttl) {
    timeToLive = ttl == null || ttl.isNegative() ? Duration.ZERO
        : ttl.compareTo(maxTimeToLive) > 0 ? maxTimeToLive : ttl;
    if (timeToLive.isZero()) {
      entries.clear();
    }
  }

  /**
   * drops all cached results of this cache
   */
  public void clear() {
    entries.clear();
  }

  public int size() {
    return entries.size();
  }

  /**
   * the value of the key; concurrent calls with the same (equal) key share the
   * single computation and a failure propagates to all waiters. Only if
   * {@code cacheable} the value is read from and stored in the cache.
   */
  @SuppressWarnings("unchecked")
  public <T> T get(Object key, boolean cacheable, Supplier<T> compute) {
    // Null doubles as a miss, so null results are never cached and are computed again each time.
    T cached = cacheable ? cached(key) : null;
    if (cached != null) {
      return cached;
    }

    CompletableFuture<Object> mine = new CompletableFuture<>();
    // Exactly one caller per key wins and computes. Non-cacheable calls share this gate with
    // cacheable ones on the same key.
    CompletableFuture<Object> other = reading.putIfAbsent(key, mine);
    if (other != null) {
      return (T) await(other);
    }
    try {
      // The previous winner may have stored its value and left between our miss and putIfAbsent.
      T value = cacheable ? cached(key) : null; // another reader may have stored it meanwhile
      if (value == null) {
        value = compute.get();
        if (cacheable) {
          put(key, value);
        }
      }
      // Completed after the put, so waiters and later readers see the same instance.
      mine.complete(value);
      return value;
    } catch (RuntimeException | Error e) {
      // Waiters receive the same failure; nothing is stored.
      mine.completeExceptionally(e);
      throw e;
    } finally {
      // Removes only our own future, and always, so a failure never blocks the key.
      reading.remove(key, mine);
    }
  }

  /**
   * the plain cache protocol without read-once waiting: the cached value if
   * still valid, otherwise the computation, stored if cacheable and non-null.
   * Concurrent equal keys may compute twice.
   */
  @SuppressWarnings("unchecked")
  public <T> T getWithoutWaiting(Object key, boolean cacheable, Supplier<T> compute) {
    T cached = cacheable ? cached(key) : null;
    if (cached != null) {
      return cached;
    }
    T value = compute.get();
    if (cacheable) {
      put(key, value);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private <T> T cached(Object key) {
    if (timeToLive.isZero()) {
      return null;
    }
    Entry entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    if (entry.expired(System.nanoTime())) {
      // Removed only if unchanged, so a fresh entry stored meanwhile survives.
      entries.remove(key, entry);
      return null;
    }
    return (T) entry.value;
  }

  private Object await(CompletableFuture<Object> other) {
    Duration wait = longestWait.get();
    try {
      return other.get(wait.toMillis(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      throw busy
          .apply("The same " + subject + " being read for longer than " + wait.getSeconds() + " s. Ask again later.");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw busy.apply("Interrupted while waiting for the same read");
    } catch (ExecutionException | CompletionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      } else {
        // Wraps causes that are neither runtime exceptions nor errors.
        throw new IllegalStateException(cause);
      }
    }
  }

  private void put(Object key, Object value) {
    Duration ttl = timeToLive;
    // The time-to-live is read once, so the check and the expiry below agree.
    if (ttl.isZero() || value == null) { // disabled meanwhile, or no result
      return;
    }

    // Serialises eviction with insertion so the entry limit holds between puts; reads stay
    // lock-free.
    synchronized (writeLock) {
      long now = System.nanoTime();
      // Overwriting an existing key needs no room.
      if (!entries.containsKey(key) && entries.size() >= maxEntries) {
        entries.values().removeIf(entry -> entry.expired(now));
        while (entries.size() >= maxEntries && removeOldest()) {
          // drop the oldest until there is room
        }
      }
      // With 60 s, expires is now + 60,000,000,000 ns, unaffected by later changes of the
      // time-to-live.
      entries.put(key, new Entry(now, now + ttl.toNanos(), value));
    }
  }

  /**
   * discards the oldest entry, true if there was one
   */
  private boolean removeOldest() {
    Object oldestKey = null;
    Entry oldest = null;
    for (Map.Entry<Object, Entry> candidate : entries.entrySet()) {
      // Compared by difference for nanoTime overflow. Each removal is a full scan of the entries.
      if (oldest == null || candidate.getValue().stored - oldest.stored < 0) {
        oldestKey = candidate.getKey();
        oldest = candidate.getValue();
      }
    }
    if (oldestKey == null) {
      return false;
    }
    entries.remove(oldestKey, oldest);
    return true;
  }

}
