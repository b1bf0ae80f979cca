package dev.selvanix.engine.analytics;

import java.util.Collections;
import java.util.List;

/**
 * Durations (in milliseconds) of a set of activity executions or process
 * instances, together with percentiles. When {@link #isApproximate()} is
 * {@code true} the percentiles are estimates.
 * <p>
 * When a target duration was requested, {@link #withinTarget} counts the
 * executions within that target and {@link #buckets} lists how the
 * durations are distributed.
 */
public class DurationStatistics {

  protected final long count;
  protected final long total;
  protected final Long minimum;
  protected final Long maximum;
  protected final Long p50;
  protected final Long p75;
  protected final Long p90;
  protected final Long p95;
  protected final Long p99;
  protected final boolean approximate;
  protected final Long withinTarget;
  protected final List<Bucket> buckets;

  /**
   * A single bucket of the duration distribution, from {@code lower} to
   * {@code upper}; {@code upper} may be {@code null}.
   */
  public static class Bucket {

    protected final long lower;
    protected final Long upper;
    protected final long count;

    public Bucket(long lower, Long upper, long count) {
      this.lower = lower;
      this.upper = upper;
      this.count = count;
    }

    public long getLower() {
      return lower;
    }

    public Long getUpper() {
      return upper;
    }

    public long getCount() {
      return count;
    }
  }

  /**
   * Stored as given, with no checks on percentile order or on count against the bucket counts.
   */
  public DurationStatistics(long count, long total, Long minimum, Long maximum, Long p50, Long p75, Long p90, Long p95,
      Long p99, boolean approximate, Long withinTarget, List<Bucket> buckets) {
    this.count = count;
    this.total = total;
    this.minimum = minimum;
    this.maximum = maximum;
    this.p50 = p50;
    this.p75 = p75;
    this.p90 = p90;
    this.p95 = p95;
    this.p99 = p99;
    this.approximate = approximate;
    this.withinTarget = withinTarget;
    // Null becomes an empty list; otherwise the field is a read-only view, so later changes to the
    // caller's list still show through.
    this.buckets = buckets == null ? Collections.emptyList() : Collections.unmodifiableList(buckets);
  }

  /**
   * Zero count and total, with null extremes and percentiles; withinTarget is 0 when a target was
   * given and null otherwise, so null there means no target.
   */
  public static DurationStatistics empty(Long target) {
    return new DurationStatistics(0, 0L, null, null, null, null, null, null, null, false, target == null ? null : 0L,
        null);
  }

  public long getCount() {
    return count;
  }

  public long getTotal() {
    return total;
  }

  public Long getMinimum() {
    return minimum;
  }

  public Long getMaximum() {
    return maximum;
  }

  public Long getAverage() {
    // Null when there are no durations; otherwise rounds half up, e.g. total 10 over count 4 is
    // 2.5, returned as 3.
    return count == 0 ? null : Math.round((double) total / count);
  }

  public Long getP50() {
    return p50;
  }

  public Long getP75() {
    return p75;
  }

  public Long getP90() {
    return p90;
  }

  public Long getP95() {
    return p95;
  }

  public Long getP99() {
    return p99;
  }

  public boolean isApproximate() {
    return approximate;
  }

  public Long getWithinTarget() {
    return withinTarget;
  }

  public List<Bucket> getBuckets() {
    return buckets;
  }
}
