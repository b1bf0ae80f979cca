package dev.selvanix.engine.audit.impl;

import dev.selvanix.engine.audit.AuditEventQuery;
import dev.selvanix.engine.audit.AuditPurgeResult;
import dev.selvanix.engine.audit.AuditService;
import dev.selvanix.engine.audit.AuditStatus;
import dev.selvanix.engine.audit.AuditVerification;
import dev.selvanix.engine.audit.AuditVerificationRunningException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.camunda.bpm.engine.AuthorizationException;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine API side of the audit trail: purging and verification. The reading side lives in
 * the {@code AuditEventQueryImpl}.
 *
 * <p>Purging is the one path that removes audit rows. Within one chain, every purged range
 * leaves one {@code audit}/{@code purge} record behind that carries the last purged record's
 * sequence and hash and the number of records removed. The {@code audit}/{@code verify}
 * record carries the outcome of a verification.</p>
 */
public class AuditServiceImpl implements AuditService {

  private static final Logger LOG = LoggerFactory.getLogger(AuditServiceImpl.class);

  protected final AuditSettings settings;
  protected final CommandExecutor commandExecutor;
  /** Runs every purge batch in a transaction of its own: the marker and the deletions commit as one. */
  protected final CommandExecutor requiresNew;

  public AuditServiceImpl(ProcessEngineConfigurationImpl configuration) {
    this.settings = settingsOf(configuration);
    this.commandExecutor = configuration.getCommandExecutorTxRequired();
    this.requiresNew = configuration.getCommandExecutorTxRequiresNew();
  }

  /**
   * The settings the configured {@link AuditSession} factory carries, {@code null} when the
   * trail is disabled. The session factory is the switch on the write path, so the service
   * reads it back rather than carry its own flag.
   */
  public static AuditSettings settingsOf(ProcessEngineConfigurationImpl configuration) {
    Map<Class<?>, SessionFactory> factories = configuration.getSessionFactories();
    SessionFactory factory = factories == null ? null : factories.get(AuditSession.class);
    // instanceof also covers a missing factory, which yields null and so a disabled trail.
    return factory instanceof AuditSession.Factory ? ((AuditSession.Factory) factory).getSettings() : null;
  }

  @Override
  public boolean isEnabled() {
    return settings != null;
  }

  @Override
  public AuditStatus getStatus() {
    return settings;
  }

  @Override
  public boolean isReadAuthorized() {
    if (settings == null) {
      return false;
    }
    // Reads the permission without failing: a missing grant answers false instead of throwing.
    return commandExecutor.execute(commandContext -> {
      try {
        AuditAuthorization.checkRead(commandContext);
        return true;
      } catch (AuthorizationException e) {
        return false;
      }
    });
  }

  protected AuditSettings requireEnabled() {
    if (settings == null) {
      throw new BadUserRequestException(
        "The audit trail is not enabled on this process engine (selvanix.audit.enabled).");
    }
    return settings;
  }

  @Override
  public AuditEventQuery createQuery() {
    return new AuditEventQueryImpl(commandExecutor, requireEnabled());
  }

  // verify -------------------------------------------------------------------------

  @Override
  public AuditVerification verify() {
    return verify(null);
  }

  @Override
  public AuditVerification verify(String chainId) {
    AuditSettings settings = requireEnabled();
    List<String> chains = commandExecutor.execute(commandContext -> {
      AuditAuthorization.checkRead(commandContext);
      return AuditStore.chainIds(commandContext, settings);
    });
    // A null or blank id verifies every chain; the raw argument is still recorded as chainId.
    if (chainId != null && !chainId.isBlank()) {
      if (!chains.contains(chainId)) {
        throw new BadUserRequestException("The audit trail has no chain '" + chainId + "'.");
      }
      chains = List.of(chainId);
    }
    // Claimed only after the chain check, so an unknown chain never has to give the claim back.
    if (!settings.startVerifying()) {
      // Only one verification runs at a time.
      throw new AuditVerificationRunningException();
    }
    AuditVerification verification;
    try {
      AuditVerifier verifier = new AuditVerifier(commandExecutor, settings);
      List<AuditVerification.Chain> results = new ArrayList<>();
      for (String chain : chains) {
        results.add(verifier.verifyChain(chain));
      }
      verification = new AuditVerification(ClockUtil.getCurrentTime(), results);
      // The outcome itself becomes evidence. Best effort: an unwritable record does not
      // invalidate the verification result.
      try {
        record("verify", verifyDetails(verification, chainId));
      } catch (RuntimeException e) {
        LOG.warn("The verification of the audit trail could not be recorded: {}", e.getMessage());
      }
    } finally {
      // Released however verification ends, so a failing chain does not block later verifications.
      settings.endVerifying();
    }
    // Reached only when the try completed, so the verification is always assigned here.
    if (verification.isIntact()) {
      LOG.info("Audit trail verified: {} records in {} chains are intact{}",
        verification.getRecords(), verification.getChains().size(),
        verification.isAuthenticated() ? " and authenticated"
          : (settings.isSigned() ? ", but not every signature could be checked" : " (not signed)"));
    } else {
      LOG.warn("Audit trail verification found a break: {}",
        verification.getFirstBreak().getMessage());
    }
    return verification;
  }

  static AuditJson verifyDetails(AuditVerification verification, String chainId) {
    AuditJson details = AuditJson.object()
      .put("intact", verification.isIntact())
      .put("authenticated", verification.isAuthenticated())
      .put("chains", verification.getChains().size())
      .put("records", verification.getRecords())
      .put("chainId", chainId);
    if (verification.getFirstBreak() != null) {
      details.put("breakChainId", verification.getFirstBreak().getChainId())
        .put("breakSequence", verification.getFirstBreak().getSequence())
        .put("breakReason", verification.getFirstBreak().getReason());
    }
    return details;
  }

  // export ---------------------------------------------------------------------------

  @Override
  public void recordExport(String format, String filter, long count) {
    requireEnabled();
    record("export", AuditJson.object()
      .put("format", format)
      .put("filter", filter)
      .put("count", count));
  }

  /** Writes one record about the audit trail itself. */
  protected void record(String action, AuditJson details) {
    requireEnabled();
    commandExecutor.execute(commandContext -> {
      // Recording requires read access to the audit trail.
      AuditAuthorization.checkRead(commandContext);
      AuditRecord record = new AuditRecord("audit", action);
      record.setEntityType("audit-trail");
      record.setDetails(details.toJson());
      // true stamps the authenticated user of this command as actor when the record has none.
      AuditHistoryEventHandler.session(commandContext).add(record, true);
      return null;
    });
  }

  // purge ----------------------------------------------------------------------------

  @Override
  public AuditPurgeResult purge(Date before) {
    AuditSettings settings = requireEnabled();
    if (before == null) {
      throw new BadUserRequestException("A date is required: records before it are purged.");
    }
    long now = ClockUtil.getCurrentTime().getTime();
    // With 90 retention days the cutoff lies 7,776,000,000 ms before now; a date after it is
    // refused, the cutoff itself is allowed.
    long cutoff = now - TimeUnit.DAYS.toMillis(settings.getRetentionDays());
    if (before.getTime() > cutoff) {
      throw new BadUserRequestException(
        "Records younger than " + settings.getRetentionDays() + " days are kept (selvanix.audit.retention-days); "
          + "choose a date before " + new Date(cutoff).toInstant() + ".");
    }
    // Checked before any chain is locked, so the caller gets a clear error instead of waiting on
    // its own lock.
    if (AuditSession.holdsChain(settings)) {
      // The purge locks chain heads in new transactions; a chain this thread already holds
      // would block them.
      throw new BadUserRequestException(
        "Purge the audit trail in a transaction of its own, not inside one that has written audit records.");
    }
    // Chains are listed in a transaction of their own after the purge permission is checked;
    // chains created later are not visited by this call.
    List<String> chainIds = requiresNew.execute(commandContext -> {
      AuditAuthorization.checkPurge(commandContext);
      return AuditStore.chainIds(commandContext, settings);
    });
    // Every chain carries its own markers: one chain failing must not undo the purge already
    // done on the others.
    Map<String, Long> purgedThrough = new LinkedHashMap<>();
    List<String> failed = new ArrayList<>();
    long removed = 0;
    for (String chainId : chainIds) {
      // Kept outside the try so that batches committed before a failure still appear in the
      // result: index 0 is the last purged sequence, index 1 the total removed so far.
      long[] progress = new long[]{0, 0};
      try {
        long[] batch;
        do {
          // Each batch is its own transaction: a large deletion does not hold its locks until
          // the very end.
          batch = requiresNew.execute(commandContext -> purgeBatch(commandContext, settings, before, chainId));
          if (batch == null) {
            break;
          }
          progress[0] = batch[0];
          progress[1] += batch[1];
        } while (batch[2] == 0);
      } catch (AuthorizationException e) {
        // A missing privilege is not a failing chain: the caller must learn about it.
        throw e;
      } catch (RuntimeException e) {
        // Batches commit one by one: earlier batches stay purged.
        LOG.error("The audit trail could not purge chain {}; the other chains are purged. "
          + "Purge again to complete it.", chainId, e);
        failed.add(chainId);
      }
      if (progress[0] > 0) { // nothing purged is nothing to report
        purgedThrough.put(chainId, progress[0]);
        removed += progress[1];
      }
    }
    return new AuditPurgeResult(before, purgedThrough, removed, failed);
  }

  /**
   * Purges up to one batch from one chain, under its head lock.
   *
   * @return {@code {throughSequence, removed, completed ? 1 : 0}}, or {@code null} when there
   * was nothing to purge. {@code completed} says whether the batch reached the end of the
   * chain's purgeable records.
   */
  protected long[] purgeBatch(CommandContext commandContext, AuditSettings settings, Date before, String chainId) {
    // The permission is checked per batch: a revoked grant stops the purge between two batches.
    AuditAuthorization.checkPurge(commandContext);
    AuditStore.Head head;
    try {
      head = AuditStore.lockHead(commandContext, settings, chainId, false);
    } catch (SQLException e) {
      throw AuditStore.failure("lock chain " + chainId + " for a purge", e);
    }
    // A chain listed with records but without a head is reported as a failure of this chain only;
    // the purge goes on with the others.
    if (head == null) {
      LOG.warn("Audit trail chain {} has records but no head; it is not purged. Verify the audit trail.", chainId);
      throw new ProcessEngineException("The audit trail chain " + chainId + " has no head; verify the audit trail.");
    }
    AuditStore.PurgeRange range = AuditStore.purgeRange(commandContext, settings, chainId, before.getTime(),
      settings.getPurgeBatchSize());
    if (range == null) {
      return null;
    }
    long from = range.from;
    long through = range.through;
    // Both ends are inclusive: from 101 through 600 gives 500.
    long count = through - from + 1;
    // The marker records the sequence and hash of the last record it removes, and the range
    // it removed.
    AuditRecord purge = new AuditRecord("audit", "purge");
    purge.setTime(ClockUtil.getCurrentTime().getTime());
    purge.setEngineName(settings.getEngineName());
    purge.setActor(commandContext.getAuthenticatedUserId());
    purge.setEntityType("chain");
    purge.setEntityName(chainId);
    purge.setPurge(through, range.throughHash,
      AuditJson.object()
        .put("before", before.toInstant().toString())
        .put("purgedFromSeq", from)
        .put("removed", count));
    // The marker is appended before the deletion in the same transaction, so a committed deletion
    // always has its marker.
    AuditStore.append(commandContext, settings, chainId, List.of(purge));
    // The reported count is what the delete returned, which may differ from the range size
    // computed above.
    long deleted = AuditStore.deleteThrough(commandContext, settings, chainId, through);
    // A batch that reached the end of the purgeable records checkpoints the tail, as long as
    // only purge markers and checkpoints follow the purged range.
    if (range.complete && onlyPurgeRecordsAfter(commandContext, settings, chainId, through, purge.getSequence())) {
      AuditStore.checkpointTail(commandContext, settings, chainId, AuditCheckpointer.LOCK_TIMEOUT_SECONDS);
    }
    LOG.info("Audit trail chain {}: purged records {} to {} (last hash {})",
      chainId, from, through, range.throughHash);
    // The third element is 1 only for the batch that completed the range; the caller loops while
    // it is 0.
    return new long[]{through, deleted, range.complete ? 1 : 0};
  }

  /**
   * Whether every record after {@code through} up to {@code last} is an audit purge marker or
   * checkpoint. Reads at most {@link #PURGE_RECORDS_READ} records; a longer window answers
   * {@code false}.
   */
  protected boolean onlyPurgeRecordsAfter(CommandContext commandContext, AuditSettings settings, String chainId,
                                          long through, long last) {
    // A gap of more than 1000 is not read at all: through 100 and last 1200 answer false straight
    // away.
    if (last - through > PURGE_RECORDS_READ) {
      return false;
    }
    for (long sequence = through + 1; sequence <= last; sequence++) {
      // A missing sequence inside the window counts as a non-purge record.
      AuditRecord record = AuditStore.find(commandContext, settings, chainId, sequence);
      if (record == null || !"audit".equals(record.getType())
        || (!"purge".equals(record.getAction())
            && !"checkpoint".equals(record.getAction()))) {
        return false;
      }
    }
    return true;
  }

  static final int PURGE_RECORDS_READ = 1000;

}
