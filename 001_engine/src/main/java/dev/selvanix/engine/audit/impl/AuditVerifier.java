package dev.selvanix.engine.audit.impl;

import dev.selvanix.engine.audit.AuditVerification;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

/**
 * Walks a chain from the oldest surviving record to the newest and reports the first break: a
 * record that was changed, records removed in the middle, at the start or at the end, checkpoints
 * that were removed or whose signature does not match, and whether the chain is authenticated by
 * signed checkpoints.
 */
public class AuditVerifier {

  /** Rows read per round trip; a long chain is walked page by page. */
  static final int PAGE = 1000;

  /** The bound on the number of readings of a chain that changed while it was verified. */
  static final int MAX_READINGS = 10000;

  /**
   * Tests may lower this. A page exactly this long makes the loop read once more, and that read
   * may come back empty.
   */
  protected int pageSize = PAGE;

  protected final CommandExecutor commandExecutor;
  protected final AuditSettings settings;

  public AuditVerifier(CommandExecutor commandExecutor, AuditSettings settings) {
    this.commandExecutor = commandExecutor;
    this.settings = settings;
  }

  public AuditVerification.Chain verifyChain(String chain) {
    AuditVerification.Chain result = null;
    // The reading that reaches MAX_READINGS passes false, so it cannot return null. The loop
    // always ends after at most MAX_READINGS readings.
    int readings = 1;
    while (result == null) {
      // the last reading may not ask for another one
      result = verifyChain(chain, readings < MAX_READINGS);
      readings++;
    }
    return result;
  }

  /**
   * One reading of the whole chain. Returns {@code null} if the chain changed while it was read in a
   * way that may explain a break, and {@code mayReadAgain} allows another reading.
   */
  protected AuditVerification.Chain verifyChain(String chain, boolean mayReadAgain) {
    long records = 0;
    long checkpoints = 0;
    long signed = 0;
    long purgedThrough = 0;
    boolean purgeSigned = false;
    long period = 0;
    long periodInterval = 0;
    long authenticatedThrough = 0;
    // Only a signed deployment that rejects unchecked signatures demands checkpoints from the
    // start. Otherwise missing checkpoints break the chain only after the first valid signed
    // checkpoint. Before that they are only noted in gapped.
    boolean attested = settings.isSigned() && !settings.acceptsUncheckedSignatures();
    boolean currentKeySeen = false;
    boolean gapped = false;
    long firstSequence = 0;
    long expected = 0;
    String previousHash = null;
    long lastSequence = 0;
    String lastHash = null;
    AuditVerification.Break firstBreak = null;
    // The first read passes 0. Each later page starts from the last sequence already checked.
    List<AuditRecord> page = read(chain, 0);
    if (!page.isEmpty()) {
      // the chain starts at GENESIS, or a purge record names the records before its first one
      AuditRecord first = page.get(0);
      firstSequence = first.getSequence();
      if (first.getSequence() == 1) {
        previousHash = AuditChain.GENESIS;
      } else {
        Purge purge = purgeBefore(chain, first);
        if (purge == Purge.SIGNED || purge == Purge.UNATTESTED) {
          purgedThrough = first.getSequence() - 1;
          purgeSigned = purge == Purge.SIGNED;
          // The purge record's hash matched this link in purgeBefore, so the first kept record is
          // taken as it stands.
          previousHash = first.getPreviousHash(); // the kept records carry on from here
        } else if (purge == Purge.REJECTED) {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  1,
                  null,
                  "purge-unattested",
                  "The chain starts at record "
                      + first.getSequence()
                      + " and the purge record that names the records before it carries no valid signature of a key of this engine: records at the start were removed, or the purge was signed with a key that is not configured.");
        } else {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  1,
                  null,
                  "missing-start",
                  "The chain starts at record "
                      + first.getSequence()
                      + " and no purge record names the records before it: records at the start were removed.");
        }
      }
      // Checkpoint distances count from the record before the first one kept. A chain starting at
      // 1 counts from 0.
      period = first.getSequence() - 1;
      expected = first.getSequence();
    }
    loop:
    while (firstBreak == null) {
      for (AuditRecord record : page) {
        // Continuity is checked before the hashes, so a removed record shows as a gap, not as a
        // hash mismatch.
        if (record.getSequence() != expected) {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  expected,
                  null,
                  "sequence-gap",
                  "Record "
                      + expected
                      + " is missing (the next one is "
                      + record.getSequence()
                      + "): records were removed.");
          break loop;
        }
        if (!AuditChain.same(previousHash, record.getPreviousHash())) {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  record.getSequence(),
                  record.getId(),
                  "previous-hash-mismatch",
                  "Record " + record.getSequence() + " does not name the hash of record " + (record.getSequence() - 1)
                      + ": one of the two was changed, or a record was removed or inserted between them.");
          break loop;
        }
        if (!AuditChain.same(AuditChain.hash(record), record.getHash())) {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  record.getSequence(),
                  record.getId(),
                  "hash-mismatch",
                  "Record " + record.getSequence() + " was changed after it was written: its hash does not match its content.");
          break loop;
        }
        if ("audit".equals(record.getType()) && "checkpoint".equals(record.getAction())) {
          checkpoints++;
          String signature = text(record.getDetails(), "hmac");
          String keyId = text(record.getDetails(), "keyId");
          Long interval = number(record.getDetails(), "interval");
          byte[] key = settings.keyOf(keyId);
          if (key == null) {
            // In an unsigned deployment a checkpoint without a configured key is passed but not
            // counted as signed. A retired key is accepted only until a checkpoint of the current
            // key has been seen.
            if (settings.isSigned() && (!settings.isRetiredKeyId(keyId) || currentKeySeen)) {
              // in a signed chain a checkpoint without a configured key breaks the chain, unless its
              // key is retired and no checkpoint of the current key came before it
              firstBreak =
                  keyId == null
                      ? new AuditVerification.Break(
                          chain,
                          record.getSequence(),
                          record.getId(),
                          "checkpoint-unsigned",
                          "Checkpoint " + record.getSequence() + " carries no signature, although a key is configured: its signature was removed, or it was written before the key was set (see selvanix.audit.retired-key-ids).")
                      : new AuditVerification.Break(
                          chain,
                          record.getSequence(),
                          record.getId(),
                          "checkpoint-unknown-key",
                          "Checkpoint "
                              + record.getSequence()
                              + " names key "
                              + keyId
                              + ", which is neither the configured key nor a retired one: its signature was replaced, or the key was changed (see selvanix.audit.retired-key-ids).");
              break loop;
            }
          } else {
            // The signature covers the chain, the sequence and hash of the record before the
            // checkpoint, and the interval. A missing interval signs as 0.
            String base = AuditChain.checkpointText(chain, record.getSequence() - 1, record.getPreviousHash(), interval == null ? 0 : interval);
            if (signature == null || !AuditChain.same(AuditChain.hmacHex(key, base), signature)) {
              firstBreak =
                  new AuditVerification.Break(
                      chain,
                      record.getSequence(),
                      record.getId(),
                      "checkpoint-mismatch",
                      "The signature of checkpoint " + record.getSequence() + " does not match: the chain before it was rewritten.");
              break loop;
            }
            // the distance to the previous checkpoint may not exceed the interval; where the interval
            // changed, old and new interval together; without an interval there is no limit
            long span =
                interval == null || interval <= 0
                    ? Long.MAX_VALUE
                    : periodInterval == 0 || periodInterval == interval ? interval + 1 : periodInterval + interval;
            // A gap is noted even before the chain is attested, which denies the signed verdict
            // later.
            boolean gap = record.getSequence() - period > span;
            gapped |= gap;
            if (attested && gap) {
              // Reported where the checkpoint was due: a period of 0 with span 101 gives record
              // 101.
              firstBreak =
                  new AuditVerification.Break(
                      chain,
                      period + span,
                      null,
                      "checkpoint-missing",
                      "No checkpoint between record "
                          + period
                          + " and checkpoint "
                          + record.getSequence()
                          + ", which was written with one every "
                          + interval
                          + " records: checkpoints were removed.");
              break loop;
            }
            signed++;
            attested = true;
            currentKeySeen |= settings.getKeyId().equals(keyId);
            periodInterval = interval == null ? 0 : interval;
            // authenticatedThrough is the last record covered by the newest valid checkpoint. It is
            // reported only with a signed verdict.
            authenticatedThrough = record.getSequence() - 1;
          }
          // Every checkpoint restarts the distance, including one passed without a key. Its
          // interval then no longer widens the next span.
          period = record.getSequence();
          if (key == null) {
            periodInterval = 0;
          }
        }
        records++;
        previousHash = record.getHash();
        lastSequence = record.getSequence();
        lastHash = record.getHash();

        expected++;
      }

      // a full page: there may be more records behind it
      if (page.size() == pageSize) {
        page = read(chain, lastSequence);
        continue loop;
      }

      // the head row has to name the last record and its hash
      AuditStore.Head head = commandExecutor.execute(commandContext -> AuditStore.head(commandContext, settings, chain));
      // An empty chain without a head passes without a break.
      if (head == null) {
        if (records > 0) {
          firstBreak =
              new AuditVerification.Break(
                  chain,
                  lastSequence,
                  null,
                  "head-missing",
                  "The chain has records but no head: the head row was removed, or the records were inserted from outside.");
        }
        break;
      }
      if (head.sequence > lastSequence) {
        // records were written while the chain was read: verify them as well
        List<AuditRecord> late = read(chain, lastSequence);
        if (!late.isEmpty()) {
          // When the first read was empty, the start was never checked: previousHash is null and
          // expected is 0. Late records must therefore be read from the start again.
          if (records == 0 && firstSequence == 0 && mayReadAgain) {
            // nothing was visible at the first read: read the chain again
            return null;
          }
          page = late;
          continue loop;
        }
      }
      // Example: head 40 and last record 45 reports 41. A head at 50 with no late records after 45
      // reports 46.
      if (head.sequence != lastSequence || (records > 0 && !AuditChain.same(head.hash, lastHash))) {
        firstBreak =
            new AuditVerification.Break(
                chain,
                Math.min(head.sequence, lastSequence) + 1,
                null,
                "head-mismatch",
                "The head of the chain names record "
                    + head.sequence
                    + " as the last one, but the last record is "
                    + lastSequence
                    + ": records at the end were removed, or the head was changed.");
      }
      break;
    }
    // The larger of the newest checkpoint's interval and the configured one.
    long overdue = Math.max(periodInterval, settings.getCheckpointInterval());
    // the records after the last checkpoint may not exceed the interval either
    boolean gappedTail = settings.isSigned() && settings.getCheckpointInterval() > 0 && lastSequence - period >= overdue;
    gapped |= gappedTail;
    if (firstBreak == null && attested && gappedTail) {
      firstBreak =
          new AuditVerification.Break(
              chain,
              period + overdue + 1,
              null,
              "checkpoint-missing",
              "No checkpoint after record "
                  + period
                  + ", although the chain goes on to record "
                  + lastSequence
                  + " and one is written every "
                  + overdue
                  + " records: checkpoints were removed.");
    }

    // Only breaks that a purge can explain lead to another reading, and only if a purge now
    // reaches beyond the one already known.
    if (firstBreak != null
        && mayReadAgain
        && ("sequence-gap".equals(firstBreak.getReason()) || "missing-start".equals(firstBreak.getReason()) || "purge-unattested".equals(firstBreak.getReason()))) {
      // a purge written while the chain was read may explain the break: read the chain again
      if (purgedSince(chain, purgedThrough)) {
        return null;
      }
    }

    // A signed verdict needs all of these: every checkpoint signed, no gap even before
    // attestation, any purge signed, and at least one signed checkpoint when records exist. An
    // empty chain in a signed deployment counts as signed.
    boolean authenticated = firstBreak == null && settings.isSigned() && signed == checkpoints && !gapped && (purgedThrough == 0 || purgeSigned) && (records == 0 || signed > 0);
    return new AuditVerification.Chain(
        chain,
        records,
        firstSequence,
        lastSequence,
        lastHash,
        checkpoints,
        signed,
        purgedThrough,
        purgeSigned,
        authenticated,
        authenticated ? authenticatedThrough : 0,
        firstBreak);
  }

  /** Does a purge record of the chain name records beyond the given boundary? */
  protected boolean purgedSince(String chain, long purgedThrough) {
    List<AuditRecord> purges = commandExecutor.execute(commandContext -> AuditStore.purges(commandContext, settings, chain));
    for (AuditRecord purge : purges) {
      Long through = number(purge.getDetails(), "purgedThroughSeq");
      // With purgedThrough 0, any purge record with a boundary counts.
      if (through != null && through > purgedThrough) {
        return true;
      }
    }
    return false;
  }

  protected List<AuditRecord> read(String chain, long from) {
    return commandExecutor.execute(commandContext -> AuditStore.readChain(commandContext, settings, chain, from, pageSize));
  }

  /**
   * The verdict on the purge record that names the records before the first one of a chain:
   * 'NONE' if there is none, 'SIGNED' if a configured key signed it, 'UNATTESTED' if it cannot be
   * checked (unsigned deployment or retired key), 'REJECTED' otherwise.
   */
  enum Purge {
    NONE,
    SIGNED,
    UNATTESTED,
    REJECTED
  }

  /**
   * Only purge records whose boundary sequence and hash match the first kept record are judged. A
   * valid signature wins at once, and a retired key's UNATTESTED outranks REJECTED whatever the
   * order.
   */
  protected Purge purgeBefore(String chain, AuditRecord first) {
    List<AuditRecord> purges = commandExecutor.execute(commandContext -> AuditStore.purges(commandContext, settings, chain));
    Purge verdict = Purge.NONE;
    for (AuditRecord purge : purges) {
      Long through = number(purge.getDetails(), "purgedThroughSeq");
      String throughHash = text(purge.getDetails(), "purgedThroughHash");
      if (through == null || through != first.getSequence() - 1 || !AuditChain.same(throughHash, first.getPreviousHash())) {
        continue;
      }
      if (!settings.isSigned()) {
        // a purge record asserts the loss, but does not prove it
        return Purge.UNATTESTED;
      }
      String keyId = text(purge.getDetails(), "keyId");
      String signature = text(purge.getDetails(), "hmac");
      byte[] key = settings.keyOf(keyId);
      // The purge signature also covers the purge record's own id and sequence.
      if (key != null
          && signature != null
          && AuditChain.same(signature, AuditChain.hmacHex(key, AuditChain.purgeText(chain, through, throughHash, purge.getId(), purge.getSequence())))) {
        return Purge.SIGNED;
      }
      if (key == null && settings.isRetiredKeyId(keyId)) {
        // signed with a retired key: the signature cannot be checked any more
        verdict = Purge.UNATTESTED;
        continue;
      }
      // an unknown key or a wrong signature rejects it, unless another purge record vouches for it
      if (verdict == Purge.NONE) {
        verdict = Purge.REJECTED;
      }
    }
    return verdict;
  }

  // simple searches in the JSON details, without a JSON library
  static String text(String details, String key) {
    if (details == null) {
      return null;
    }
    // Finds the first match anywhere in the text, nested keys included. A value containing a quote
    // or backslash, or a space after the colon, yields null.
    Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\"([^\"\\\\]*)\"").matcher(details);
    return m.find() ? m.group(1) : null;
  }

  static Long number(String details, String key) {
    if (details == null) {
      return null;
    }
    // A number beyond the long range makes Long.valueOf throw NumberFormatException.
    Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":(-?\\d+)").matcher(details);
    return m.find() ? Long.valueOf(m.group(1)) : null;
  }
}
