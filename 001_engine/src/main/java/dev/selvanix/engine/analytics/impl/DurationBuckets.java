package dev.selvanix.engine.analytics.impl;

import dev.selvanix.engine.analytics.DurationStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Histogram buckets with logarithmic widths of about 12 % (20 buckets per
 * decade), bounded by an integer series starting at one.
 * <p>
 * The mapping into the bucket integer is plain comparison arithmetic (a balanced
 * binary split, see {@link #sql(String)}) — no {@code LN()}, no {@code POWER()},
 * no dialect syntax.
 */
public final class DurationBuckets {

  private DurationBuckets() {
  }

  /**
   * the boundaries of the buckets; bucket i holds [BOUNDS[i-1], BOUNDS[i]),
   * the last one everything from BOUNDS[last]. The boundaries are
   * {@code round(10^(j/20))} for j up to 220, duplicates skipped
   */
  static final long[] BOUNDS = bounds();

  /**
   * One more than the bounds, because bucket 0 holds everything below 1.
   */
  static final int SIZE = BOUNDS.length + 1;

  private static long[] bounds() {
    List<Long> bounds = new ArrayList<>();
    bounds.add(1L);
    for (int step = 1; step <= 220; step++) {
      // Small steps round to the same integer; 10^(1/20) ≈ 1.12 rounds to 1 and is skipped.
      // Skipping keeps BOUNDS strictly ascending, which binarySearch and the SQL split rely on.
      // Step 220 gives 10^11, the lower bound of the open last bucket.
      long bound = Math.round(Math.pow(10, step / 20.0));
      if (bound > bounds.get(bounds.size() - 1)) {
        bounds.add(bound);
      }
    }
    return bounds.stream().mapToLong(Long::longValue).toArray();
  }

  /**
   * a {@code case} expression mapping the duration column into the bucket
   * integers — nested by binary search. Zero and negative values fall into the
   * first bucket.
   */
  public static String sql(String column) {
    StringBuilder sql = new StringBuilder();
    append(sql, column, 0, SIZE - 1);
    return sql.toString();
  }

  private static void append(StringBuilder sql, String column, int first, int last) {
    if (first == last) {
      sql.append(first);
      return;
    }
    // Values below BOUNDS[middle] belong to buckets first..middle, since bucket middle ends there.
    // The nesting depth is only about log2(SIZE).
    int middle = (first + last) / 2;
    sql.append("case when ").append(column).append(" < ").append(BOUNDS[middle]).append(" then ");
    append(sql, column, first, middle);
    sql.append(" else ");
    append(sql, column, middle + 1, last);
    sql.append(" end");
  }

  /**
   * the bucket of a duration, zero and negative values in the first bucket
   */
  static int bucketOf(long duration) {
    int index = Arrays.binarySearch(BOUNDS, duration);
    // An exact hit on a bound starts the next bucket, so lower bounds are inclusive; 1 maps to
    // bucket 1 and 0 to bucket 0. A miss yields the insertion point. This must match the SQL
    // split.
    return index >= 0 ? index + 1 : -index - 1;
  }

  static long lower(int bucket) {
    return bucket == 0 ? 0 : BOUNDS[bucket - 1];
  }

  /**
   * the exclusive upper boundary, <code>null</code> for the last bucket
   */
  static Long upper(int bucket) {
    return bucket < BOUNDS.length ? BOUNDS[bucket] : null;
  }

  /**
   * builds the statistics of the exact sample set. The target is checked on
   * every raw sample.
   */
  public static DurationStatistics exact(long[] durations, Long target) {
    if (durations.length == 0) {
      return DurationStatistics.empty(target);
    }
    // Copied so the caller's array is not reordered.
    long[] sorted = durations.clone();
    Arrays.sort(sorted);
    Histogram histogram = new Histogram();
    long within = 0;
    for (long duration : sorted) {
      histogram.add(duration);
      // Compared on raw values, so the within-target count is exact rather than bucket-based.
      if (target != null && duration <= target) {
        within++;
      }
    }
    // Only the bucket list is taken; exact ranks replace the histogram's estimated percentiles.
    DurationStatistics buckets = histogram.toStatistics(null, false);
    return new DurationStatistics(sorted.length, histogram.total, sorted[0], sorted[sorted.length - 1],
        rank(sorted, .5), rank(sorted, .75), rank(sorted, .9), rank(sorted, .95), rank(sorted, .99), false,
        target == null ? null : within, buckets.getBuckets());
  }

  private static long rank(long[] sorted, double share) {
    // Nearest rank: with 10 samples, 0.9 gives index ceil(9) - 1 = 8, the ninth smallest.
    int index = (int) Math.ceil(share * sorted.length) - 1;
    return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
  }

  /**
   * the accumulated form of the histogram for statistics: bucket counts, minimum
   * and maximum travel together, merging needs no second pass over the samples,
   * and the target statistics counted per row add up (the target is attached
   * late, see {@link #toStatistics(Long, boolean)}). Suitable for a basic
   * aggregation rewrite:
   * {@code SUM(...), MIN(...), MAX(...), SUM(CASE WHEN duration <= :target THEN
   * 1 ELSE 0 END)}.
   */
  public static final class Histogram {

    final long[] counts = new long[SIZE];

    long count;

    long total;

    Long minimum;

    Long maximum;

    long withinTarget;

    /**
     * merges one row of a {@code group by bucket} aggregation
     */
    public void add(int bucket, long count, long total, Long minimum, Long maximum, Long withinTarget) {
      // Rows with no samples or an unknown bucket are ignored.
      if (bucket < 0 || bucket >= SIZE || count <= 0) {
        return;
      }
      counts[bucket] += count;
      this.count += count;
      this.total += total;
      if (minimum != null) {
        this.minimum = this.minimum == null ? minimum : Math.min(this.minimum, minimum);
      }
      if (maximum != null) {
        this.maximum = this.maximum == null ? maximum : Math.max(this.maximum, maximum);
      }
      if (withinTarget != null) {
        this.withinTarget += withinTarget;
      }
    }

    public void add(long duration) {
      add(bucketOf(duration), 1, duration, duration, duration, null);
    }

    public long getCount() {
      return count;
    }

    /**
     * the percentile with logarithmic interpolation across the bucket, values
     * only as far as minimum and maximum prove them
     */
    public Long percentile(double share) {
      if (count == 0) {
        return null;
      }
      double rank = share * count;
      long seen = 0;
      for (int bucket = 0; bucket < SIZE; bucket++) {
        long inBucket = counts[bucket];
        if (inBucket == 0) {
          continue;
        }
        if (seen + inBucket >= rank) {
          double low = Math.max(lower(bucket), minimum);
          Long upper = upper(bucket);
          // Durations are integers and the upper bound is exclusive, so the largest possible value
          // is upper - 1.
          double high = Math.min(upper == null ? maximum : upper - 1, maximum);
          if (high <= low) {
            return Math.round(low);
          }
          double within = (rank - seen) / inBucket;
          // Geometric interpolation inside the bucket; a low of 100, high of 125 and halfway rank
          // give 100·√1.25 ≈ 112. At a low of 0 or below the logarithm is undefined, so it falls
          // back to linear.
          double value = low <= 0 ? low + (high - low) * within : low * Math.pow(high / low, within);
          return Math.max(minimum, Math.min(maximum, Math.round(value)));
        }
        seen += inBucket;
      }
      // Reached only when the rank exceeds the count, that is a share above 1.
      return maximum;
    }

    /**
     * the estimated summed excess over the given duration, each bucket taken at
     * its geometric middle
     */
    public Long timeAbove(Long median) {
      if (count == 0 || median == null) {
        return null;
      }
      double above = 0;
      for (int bucket = 0; bucket < SIZE; bucket++) {
        long inBucket = counts[bucket];
        if (inBucket == 0) {
          continue;
        }
        double low = Math.max(lower(bucket), minimum);
        Long upper = upper(bucket);
        // Here the exclusive bound itself is used, as an estimate rather than a provable value.
        double high = Math.min(upper == null ? maximum : upper, maximum);
        double middle = low <= 0 || high <= low ? (low + high) / 2 : Math.sqrt(low * high);
        if (middle > median) {
          above += inBucket * (middle - median);
        }
      }
      return Math.round(above);
    }

    /**
     * the statistics of everything added, with the percentiles above and with
     * the within-target count if a target is given
     */
    public DurationStatistics toStatistics(Long target, boolean approximate) {
      if (count == 0) {
        return DurationStatistics.empty(target);
      }
      List<DurationStatistics.Bucket> buckets = new ArrayList<>();
      for (int bucket = 0; bucket < SIZE; bucket++) {
        if (counts[bucket] > 0) {
          buckets.add(new DurationStatistics.Bucket(lower(bucket), upper(bucket), counts[bucket]));
        }
      }
      return new DurationStatistics(count, total, minimum, maximum, percentile(.5), percentile(.75), percentile(.9),
          percentile(.95), percentile(.99), approximate, target == null ? null : withinTarget, buckets);
    }

  }

}
