package dev.selvanix.engine.audit;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The result of a chain verification of {@link AuditService#verify()}.
 */
public class AuditVerification {

  protected final Date verifiedAt;
  protected final List<Chain> chains;

  public AuditVerification(Date verifiedAt, List<Chain> chains) {
    this.verifiedAt = verifiedAt;
    // A read-only view over the caller's list; later changes to that list show through this
    // result.
    this.chains = Collections.unmodifiableList(chains);
  }

  public Date getVerifiedAt() {
    return verifiedAt;
  }

  /** The per-chain results. */
  public List<Chain> getChains() {
    return chains;
  }

  /** Whether no chain has a break. */
  public boolean isIntact() {
    for (Chain chain : chains) {
      if (!chain.isIntact()) {
        return false;
      }
    }
    // With no chains, the result counts as intact, unlike isAuthenticated, which needs at least
    // one chain.
    return true;
  }

  /** Whether there are chains and every one of them is authenticated. */
  public boolean isAuthenticated() {
    for (Chain chain : chains) {
      if (!chain.isAuthenticated()) {
        return false;
      }
    }
    return !chains.isEmpty();
  }

  /** The number of verified records of all chains. */
  public long getRecords() {
    long records = 0;
    // Summed as long over all chains.
    for (Chain chain : chains) {
      records += chain.getRecords();
    }
    return records;
  }

  /** The first detected break of the first broken chain, or {@code null} if all chains are intact. */
  public Break getFirstBreak() {
    // The order of the chain list decides which break counts as first.
    for (Chain chain : chains) {
      if (chain.getFirstBreak() != null) {
        return chain.getFirstBreak();
      }
    }
    return null;
  }

  /**
   * The result of one chain; it is intact exactly when no break was found.
   */
  public static class Chain {

    protected final String chainId;
    protected final long records;
    protected final long firstSequence;
    protected final long lastSequence;
    protected final String lastHash;
    protected final long checkpoints;
    protected final long checkpointsVerified;
    /**
     * The last sequence removed by a purge; the first verified sequence is expected after it.
     */
    protected final long purgedThrough;
    protected final boolean purgeAttested;
    protected final boolean authenticated;
    protected final long authenticatedThrough;
    protected final Break firstBreak;

    public Chain(String chainId, long records, long firstSequence, long lastSequence, String lastHash,
        long checkpoints, long checkpointsVerified, long purgedThrough, Break firstBreak) {
      // Purge not attested, not authenticated, and authenticatedThrough 0.
      this(chainId, records, firstSequence, lastSequence, lastHash, checkpoints, checkpointsVerified,
          purgedThrough, false, false, 0, firstBreak);
    }

    public Chain(String chainId, long records, long firstSequence, long lastSequence, String lastHash,
        long checkpoints, long checkpointsVerified, long purgedThrough, boolean purgeAttested,
        boolean authenticated, long authenticatedThrough, Break firstBreak) {
      this.chainId = chainId;
      this.records = records;
      this.firstSequence = firstSequence;
      this.lastSequence = lastSequence;
      this.lastHash = lastHash;
      this.checkpoints = checkpoints;
      this.checkpointsVerified = checkpointsVerified;
      this.purgedThrough = purgedThrough;
      this.purgeAttested = purgeAttested;
      this.authenticated = authenticated;
      this.authenticatedThrough = authenticatedThrough;
      this.firstBreak = firstBreak;
    }

    public String getChainId() {
      return chainId;
    }

    /** The number of verified records. */
    public long getRecords() {
      return records;
    }

    /** The oldest verified record sequence. */
    public long getFirstSequence() {
      return firstSequence;
    }

    public long getLastSequence() {
      return lastSequence;
    }

    public String getLastHash() {
      return lastHash;
    }

    /** The number of checkpoints of the chain. */
    public long getCheckpoints() {
      return checkpoints;
    }

    /** The number of successfully verified checkpoints. */
    public long getCheckpointsVerified() {
      return checkpointsVerified;
    }

    /** The last record sequence deleted by a purge run. */
    public long getPurgedThrough() {
      return purgedThrough;
    }

    /** Whether the purge is attested. */
    public boolean isPurgeAttested() {
      return purgeAttested;
    }

    /** Whether the chain is authenticated. */
    public boolean isAuthenticated() {
      return authenticated;
    }

    /** The last authenticated sequence of the chain. */
    public long getAuthenticatedThrough() {
      return authenticatedThrough;
    }

    /** The first detected break, or {@code null} if the chain is intact. */
    public Break getFirstBreak() {
      return firstBreak;
    }

    public boolean isIntact() {
      return firstBreak == null;
    }

  }

  /**
   * A detected inconsistency in a chain; the reason is one of the constants below.
   */
  public static class Break {

    public static final String HASH_MISMATCH = "hash-mismatch";
    public static final String PREVIOUS_HASH_MISMATCH = "previous-hash-mismatch";
    public static final String SEQUENCE_GAP = "sequence-gap";
    public static final String MISSING_START = "missing-start";
    public static final String HEAD_MISMATCH = "head-mismatch";
    public static final String HEAD_MISSING = "head-missing";
    public static final String CHECKPOINT_MISMATCH = "checkpoint-mismatch";
    public static final String CHECKPOINT_UNSIGNED = "checkpoint-unsigned";
    public static final String CHECKPOINT_UNKNOWN_KEY = "checkpoint-unknown-key";
    public static final String CHECKPOINT_MISSING = "checkpoint-missing";
    public static final String PURGE_UNATTESTED = "purge-unattested";

    protected final String chainId;
    protected final long sequence;
    protected final String recordId;
    protected final String reason;
    protected final String message;

    /**
     * Sequence and record id locate the broken record within its chain.
     */
    public Break(String chainId, long sequence, String recordId, String reason, String message) {
      this.chainId = chainId;
      this.sequence = sequence;
      this.recordId = recordId;
      this.reason = reason;
      this.message = message;
    }

    public String getChainId() {
      return chainId;
    }

    public long getSequence() {
      return sequence;
    }

    /** The id of the broken record. */
    public String getRecordId() {
      return recordId;
    }

    public String getReason() {
      return reason;
    }

    public String getMessage() {
      return message;
    }

  }

}
