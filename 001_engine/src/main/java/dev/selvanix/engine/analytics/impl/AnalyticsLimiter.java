package dev.selvanix.engine.analytics.impl;

import dev.selvanix.engine.analytics.AnalyticsBusyException;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Limit on concurrently running analytics reads on this node.
 * <p>
 * A <b>fair</b> semaphore over the scans (2 by default) and a second one for a
 * single other read at a time — waiting readers queue up in FCFS order; the
 * excess waits for up to {@link #getMaxWait() the maximum wait time} and is then
 * rejected with an {@link AnalyticsBusyException}.
 */
public final class AnalyticsLimiter {

  private AnalyticsLimiter() {
  }

  /**
   * the system property for the maximum number of concurrently running scans
   * (0 or less lets every read run ungated)
   */
  public static final String MAX_CONCURRENT_PROPERTY = "selvanix.analytics.maxConcurrent";

  /**
   * the system property for the maximum wait time in seconds (0 rejects without
   * waiting)
   */
  public static final String MAX_WAIT_PROPERTY = "selvanix.analytics.maxWaitSeconds";

  static final int DEFAULT_MAX_CONCURRENT = 2;

  static final Duration DEFAULT_MAX_WAIT = Duration.ofSeconds(60);

  private static volatile int maxConcurrent = initial(MAX_CONCURRENT_PROPERTY, DEFAULT_MAX_CONCURRENT);

  private static volatile Semaphore scans = semaphore(maxConcurrent);

  /**
   * A single permit for non-scan reads, but only while scans are limited. With a limit of 0 both
   * are null and every read runs ungated.
   */
  private static volatile Semaphore others = semaphore(maxConcurrent > 0 ? 1 : 0);

  /**
   * A negative property value becomes zero, which rejects without waiting.
   */
  private static volatile Duration maxWait = Duration
      .ofSeconds(Math.max(0, initial(MAX_WAIT_PROPERTY, (int) DEFAULT_MAX_WAIT.getSeconds())));

  private static int initial(String property, int fallback) {
    String value = System.getProperty(property);
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static Semaphore semaphore(int max) {
    return max > 0 ? new Semaphore(max, true) : null;
  }

  /**
   * the current limit; 0 lets every read run ungated
   */
  public static int getMaxConcurrent() {
    return maxConcurrent;
  }

  /**
   * sets the limit (clamped to zero or above); running reads release the
   * permits of the semaphores they started with
   */
  public static synchronized void setMaxConcurrent(int max) {
    int value = Math.max(0, max);
    // Nothing is replaced if the limit is unchanged, because new semaphores would reset the
    // permits in use.
    if (value == maxConcurrent && (scans != null) == (value > 0)) {
      return;
    }
    maxConcurrent = value;
    // Reads already holding a permit release it on the old instance, so it never leaks into the
    // new one.
    scans = semaphore(value);
    others = semaphore(value > 0 ? 1 : 0);
  }

  /**
   * the current maximum wait time; zero rejects without waiting
   */
  public static Duration getMaxWait() {
    return maxWait;
  }

  /**
   * sets the maximum wait time; values larger than one day are clamped
   */
  public static void setMaxWait(Duration wait) {
    // Null or negative means zero.
    maxWait = wait == null || wait.isNegative() ? Duration.ZERO : wait.compareTo(MAX) > 0 ? MAX : wait;
  }

  /**
   * One-day cap shared by the cache time-to-live and the statement timeout.
   */
  static final Duration MAX = Duration.ofDays(1);

  /**
   * runs the read under the limiter: scans and other reads draw from separate
   * pools; an exhausted pool waits — FCFS-ordered — for up to the maximum wait
   * time, then the busy signal is thrown. With the limit at 0, the read runs
   * ungated.
   */
  static <T> T run(boolean scan, Supplier<T> read) {
    // The field is read once, so acquire and release hit the same instance even if
    // setMaxConcurrent swaps it meanwhile.
    Semaphore semaphore = scan ? scans : others;
    if (semaphore == null) {
      return read.get();
    }
    // Read once, so the message reports the wait actually used.
    Duration wait = maxWait;
    boolean acquired;
    try {
      // A wait of 0 ms returns at once. Timed acquisition on the fair semaphore keeps FCFS order.
      acquired = semaphore.tryAcquire(wait.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before the busy signal replaces the InterruptedException.
      Thread.currentThread().interrupt();
      throw new AnalyticsBusyException("Interrupted while waiting for a turn to read the analytics");
    }
    if (!acquired) {
      throw new AnalyticsBusyException("The analytics of this node are busy: no turn within "
          + wait.getSeconds() + " s (" + (scan ? maxConcurrent + " scans" : "1 quick read")
          + " at a time). Ask again later.");
    }
    try {
      return read.get();
    } finally {
      // Released in finally so a failing read still returns its permit.
      semaphore.release();
    }
  }

}
