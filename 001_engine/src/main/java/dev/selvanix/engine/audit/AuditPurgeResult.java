package dev.selvanix.engine.audit;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The result of a purge run of {@link AuditService#purge(Date)}. */
public class AuditPurgeResult {

  protected final Date before;
  protected final Map<String, Long> purgedThrough;
  protected final long removed;
  protected final List<String> failedChains;

  public AuditPurgeResult(Date before, Map<String, Long> purgedThrough, long removed) {
    // With no failed chains, the run counts as complete.
    this(before, purgedThrough, removed, List.of());
  }

  public AuditPurgeResult(Date before, Map<String, Long> purgedThrough, long removed,
      List<String> failedChains) {
    this.before = before;
    // A read-only view over the caller's map, so later changes to that map show through this
    // result.
    this.purgedThrough = Collections.unmodifiableMap(purgedThrough);
    this.removed = removed;
    // A copy, so later changes to the caller's list don't affect this result; a null list or null
    // chain id throws.
    this.failedChains = List.copyOf(failedChains);
  }

  /** The cutoff of the run. */
  public Date getBefore() {
    return before;
  }

  /** Per purged chain the last deleted record sequence. */
  public Map<String, Long> getPurgedThrough() {
    return purgedThrough;
  }

  /** The number of removed records. */
  public long getRemoved() {
    return removed;
  }

  /** The chains whose purge failed; empty for a complete run. */
  public List<String> getFailedChains() {
    return failedChains;
  }

  /** Whether no chain failed. */
  public boolean isComplete() {
    return failedChains.isEmpty();
  }

}
