package dev.selvanix.engine.analytics.impl;

import dev.selvanix.engine.analytics.AnalyticsBusyException;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Short-time cache and read-once gate for analytics results, packaged as
 * {@link ReadCache} with selvanix's time-to-live property and busy-signal.
 */
public final class AnalyticsCache {

  private AnalyticsCache() {
  }

  public static final String TTL_PROPERTY = "selvanix.analytics.cacheTtlSeconds";

  static final Duration DEFAULT_TTL = Duration.ofSeconds(60);
  static final int MAX_ENTRIES = 256;

  /**
   * Margin for the read itself, added on top of the limiter's queueing time.
   */
  static final Duration READ_TIME = Duration.ofMinutes(5);

  /**
   * The cache accepts a time-to-live of at most one day, the limiter's cap. A waiter for the same
   * key waits up to the limiter's maximum wait plus READ_TIME. The supplier runs at every wait, so
   * a later setMaxWait applies at once.
   */
  private static final ReadCache CACHE = new ReadCache(
      initialTimeToLive(),
      AnalyticsLimiter.MAX,
      MAX_ENTRIES,
      () -> AnalyticsLimiter.getMaxWait().plus(READ_TIME),
      "analytics are",
      AnalyticsBusyException::new);

  private static Duration initialTimeToLive() {
    String value = System.getProperty(TTL_PROPERTY);
    if (value == null || value.trim().isEmpty()) {
      return DEFAULT_TTL;
    }
    try {
      long seconds = Long.parseLong(value.trim());
      // Zero or a negative number switches caching off. The constructor clamps large values to one
      // day.
      return seconds <= 0 ? Duration.ZERO : Duration.ofSeconds(seconds);
    } catch (NumberFormatException e) {
      // An unparsable value falls back to 60 s rather than failing class initialisation.
      return DEFAULT_TTL;
    }
  }

  /**
   * the current time-to-live; {@link Duration#ZERO ZERO} when caching is off
   */
  public static Duration getTimeToLive() {
    return CACHE.getTimeToLive();
  }

  /**
   * sets the time-to-live; {@link Duration#ZERO ZERO} switches the caching off.
   * Larger values are clamped; entries cached before the change keep their own.
   */
  public static void setTimeToLive(Duration ttl) {
    CACHE.setTimeToLive(ttl);
  }

  /**
   * drops all cached analytics results
   */
  public static void clear() {
    CACHE.clear();
  }

  static int size() {
    return CACHE.size();
  }

  /**
   * the cached value of the key, computing and caching it - and only it - on a
   * miss. Concurrent calls with the same key share the single mapper execution:
   * the others wait for the result and receive the very same instance. A failed
   * computation propagates to all current waiters and nothing is cached.
   */
  static <T> T get(Object key, Supplier<T> compute) {
    // Always cacheable; the read-once gate applies as well.
    return CACHE.get(key, true, compute);
  }

  /**
   * the cache protocol with the size-dependent decision passed in: only if
   * {@code cacheable} the result is read from and stored in the cache.
   */
  static <T> T get(Object key, boolean cacheable, Supplier<T> compute) {
    return CACHE.get(key, cacheable, compute);
  }

  /**
   * like {@link #get(Object, Supplier)}, but never waits for a concurrent
   * computation of the same key: only the plain cache protocol applies.
   */
  static <T> T getWithoutWaiting(Object key, Supplier<T> compute) {
    return CACHE.getWithoutWaiting(key, true, compute);
  }

  static <T> T getWithoutWaiting(Object key, boolean cacheable, Supplier<T> compute) {
    // Concurrent equal keys may compute twice here.
    return CACHE.getWithoutWaiting(key, cacheable, compute);
  }

}
