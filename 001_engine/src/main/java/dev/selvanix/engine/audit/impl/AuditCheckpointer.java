package dev.selvanix.engine.audit.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the ends of the audit chains of this node with checkpoint records,
 * periodically and once more on close. A chain end is signed only if it
 * moved since it was last signed.
 */
public class AuditCheckpointer {

    private static final Logger LOG = LoggerFactory.getLogger(AuditCheckpointer.class);

    /**
     * The longest lock wait, in seconds, of a single checkpoint append.
     */
    static final int LOCK_TIMEOUT_SECONDS = 5;
    /**
     * The whole budget of close() in seconds, shared by the scheduler shutdown and the final
     * round.
     */
    static final int CLOSE_SECONDS = 10;

    protected final AuditSettings settings;
    protected final CommandExecutor commandExecutor;
    protected final Pattern ownChains;
    // the last signed sequence per chain
    protected final Map<String, Long> signedAt = new ConcurrentHashMap<>();

    protected ScheduledExecutorService scheduler;
    // Read outside the monitor, so a scheduled round stops early once
    // closing has begun.
    protected volatile boolean closing;

    public AuditCheckpointer(final AuditSettings settings, final CommandExecutor commandExecutor) {
        this.settings = settings;
        this.commandExecutor = commandExecutor;
        // Matches "<node>/<digits>" and "<node>/end-<digits>" only. The node id is quoted, so
        // regex characters in it are literal. For node "n1", "n1/3" and "n1/end-3" match, but
        // "n2/3" and "n1/x" do not.
        this.ownChains = Pattern.compile(Pattern.quote(settings.getNodeId()) + "/("
                + Pattern.quote("end-") + ")?\\d+");
    }

    /**
     * @return whether there are checkpoints at all to write
     */
    public boolean isActive() {
        // Checkpoints need signing to be on and a positive interval.
        return settings.isSigned() && settings.getCheckpointInterval() > 0;
    }

    /**
     * Schedules the signing rounds with the given delay in seconds.
     */
    public synchronized void start(final int seconds) {
        // A second start, or a start while inactive or with a non-positive delay, is ignored.
        if (!isActive() || seconds <= 0 || scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "selvanix-audit-checkpoints-" + settings.getEngineName());
            // A daemon thread, so a pending round does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next round starts only after the previous one ends, so rounds
        // never overlap. Long.MAX_VALUE means no deadline, and timer true lets closing stop the
        // round.
        scheduler.scheduleWithFixedDelay(() -> signQuietly(Long.MAX_VALUE, true), seconds, seconds,
                TimeUnit.SECONDS);
    }

    /**
     * Stops the scheduled rounds and signs the end of every chain once more,
     * within a deadline.
     */
    public void close() {
        // The deadline is taken before waiting for the scheduler. The shutdown wait of up to 6 s
        // therefore counts against the 10 s, leaving at least 4 s for the final round.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(CLOSE_SECONDS);
        // makes a running scheduled round stop before its next chain
        closing = true;
        synchronized (this) {
            if (scheduler != null) {
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(6L, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (final InterruptedException e) {
                    scheduler.shutdownNow();
                    // Restores the interrupt flag for the caller after forcing the shutdown.
                    Thread.currentThread().interrupt();
                }
                scheduler = null;
            }
        }
        // The final round passes timer false, so the closing flag does not stop it; only the
        // deadline does.
        AuditStore.withStatementDeadline(deadline, () -> {
            signQuietly(deadline, false);
            return null;
        });
    }

    // Signs if the audit table exists; failures are only logged.
    protected void signQuietly(final long deadline, final boolean timer) {
        try {
            if (isActive()
                    && commandExecutor.execute(AuditStore::isTablePresent)) {
                sign(deadline, timer);
            }
        } catch (final RuntimeException e) {
            LOG.warn("The audit trail could not sign the ends of chains of node {}: {}",
                    settings.getNodeId(), e.getMessage());
        }
    }

    /**
     * Signs every changed end of chain of the node once.
     *
     * @return the number of the written checkpoint records
     */
    public int sign() {
        // No deadline, and not a timer round, so closing does not cut it short.
        return sign(Long.MAX_VALUE, false);
    }

    protected int sign(final long deadline, final boolean timer) {
        if (!isActive()) {
            return 0;
        }
        final List<AuditStore.Head> heads = commandExecutor
                .execute(commandContext -> AuditStore.heads(commandContext, settings));
        int written = 0;
        for (final AuditStore.Head head : heads) {
            // Long.valueOf(...).equals handles a chain missing from the map without unboxing null.
            if (head.sequence <= 0
                    || !ownChains.matcher(head.chainId).matches()
                    || Long.valueOf(head.sequence).equals(signedAt.get(head.chainId))) {
                // empty, foreign or already signed at this sequence
                continue;
            }
            // the lock wait is bounded by the remaining time to the deadline
            int timeout = LOCK_TIMEOUT_SECONDS;
            if (deadline != Long.MAX_VALUE) {
                // The remaining time is rounded down to whole seconds. With 3.7 s left the wait is
                // 3 s, and below 1 s it is 0, which stops the round.
                timeout = (int) Math.min(LOCK_TIMEOUT_SECONDS,
                        TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()));
            }
            if ((timer && closing) || timeout < 1) {
                LOG.info("The audit trail stopped signing the ends of chains before chain {}; they are signed later",
                        head.chainId);
                // break rather than continue, because later chains would have no more time either.
                break;
            }
            final int timeoutSeconds = timeout;
            try {
                final AuditRecord checkpoint = commandExecutor.execute(commandContext ->
                        AuditStore.checkpointTail(commandContext, settings, head.chainId,
                                timeoutSeconds));
                if (checkpoint == null) {
                    // nothing to sign at this end
                    signedAt.put(head.chainId, head.sequence);
                } else {
                    // The checkpoint's own sequence is stored because it is now the end of the
                    // chain. For example, head 41 is signed by checkpoint 42, and a later head of
                    // 42 is skipped. The log shows 41, the signed record.
                    signedAt.put(head.chainId, checkpoint.getSequence());
                    written++;
                    LOG.info("Audit trail checkpoint {}#{}: record hash {}, checkpoint hash {}",
                            checkpoint.getChainId(), checkpoint.getSequence() - 1,
                            checkpoint.getPreviousHash(), checkpoint.getHash());
                }
            } catch (final RuntimeException e) {
                // signedAt is left unchanged here, so the next round tries this chain again.
                LOG.warn("The audit trail could not sign the end of chain {}; it is signed later: {}",
                        head.chainId, e.getMessage());
            }
        }
        return written;
    }

}
