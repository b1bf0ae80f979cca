package dev.selvanix.engine.audit.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandInterceptor;

/**
 * Tracks the transaction boundaries of commands for the audit trail: the
 * probe interceptor records per thread whether a transaction was already
 * active when a command started, and held chain heads are dropped after
 * commands that end their own transaction.
 */
public class AuditTransactionScope {

  /**
   * Null means there is no probe. Boundaries are then known only when the engine manages its own
   * transactions.
   */
  protected final BooleanSupplier transactionActive;
  protected final AuditSettings settings;
  /**
   * A stack per thread holds one flag per nested command, innermost on top. Each flag records
   * whether a transaction was active when that command started.
   */
  protected final ThreadLocal<Deque<Boolean>> joined = ThreadLocal.withInitial(ArrayDeque::new);

  public AuditTransactionScope(final BooleanSupplier transactionActive) {
    this(transactionActive, null);
  }

  /** The settings are passed on when held chain heads are dropped (AuditSession.dropHeldSince). */
  public AuditTransactionScope(final BooleanSupplier transactionActive, final AuditSettings settings) {
    this.transactionActive = transactionActive;
    this.settings = settings;
  }

  /** Whether a probe for an active transaction is set. */
  public boolean hasProbe() {
    return transactionActive != null;
  }

  /**
   * Whether the command boundaries are known: a probe is set, or the engine
   * manages its transactions itself.
   */
  public boolean knowsBoundaries(final ProcessEngineConfigurationImpl configuration) {
    // && binds tighter than ||. The configuration is consulted only when there is no probe.
    return transactionActive != null
        || configuration != null && !configuration.isTransactionsExternallyManaged();
  }

  /**
   * Whether the transaction ends with the current command: always for
   * requiresNew or without a probe, otherwise if no transaction was active
   * when the command started. False if the boundaries are unknown or no
   * command is tracked on this thread.
   */
  public boolean endsWith(final CommandContext commandContext, final boolean requiresNew) {
    if (!knowsBoundaries(commandContext.getProcessEngineConfiguration())) {
      return false;
    }
    if (requiresNew || transactionActive == null) {
      return true;
    }
    // Only the innermost command on this thread decides.
    final var wasActive = joined.get().peek();
    if (wasActive == null) {
      // get() may have just created an empty deque, so it is removed again.
      joined.remove();
      return false;
    }
    return !wasActive;
  }

  /**
   * Needs a probe, because transactionActive is called for every command.
   */
  public CommandInterceptor probeInterceptor() {
    return new CommandInterceptor() {
      @Override
      public <T> T execute(final Command<T> command) {
        final var stack = joined.get();
        // The probe is read before the command runs, so it reflects the state the command started
        // in.
        final boolean active = transactionActive.getAsBoolean();
        // A command that starts without an active transaction ends its own;
        // the chain heads held since its start are dropped afterwards.
        final var before = active ? null : AuditSession.heldSnapshot();
        stack.push(active);
        try {
          return next.execute(command);
        } finally {
          // The pop runs in finally so the stack stays balanced even when the command throws.
          stack.pop();
          if (stack.isEmpty()) {
            // A reused pool thread must not carry the memory of an old command.
            joined.remove();
          }
          // This runs after the stack is cleaned up and also when the command throws.
          if (before != null) {
            AuditSession.dropHeldSince(before, settings);
          }
        }
      }
    };
  }

  /**
   * Drops the chain heads held since the command started once the command
   * has finished.
   */
  public CommandInterceptor requiresNewInterceptor() {
    return new CommandInterceptor() {
      @Override
      public <T> T execute(final Command<T> command) {
        // Unlike the probe interceptor, this one always drops, whatever the transaction state.
        final var before = AuditSession.heldSnapshot();
        try {
          return next.execute(command);
        } finally {
          AuditSession.dropHeldSince(before, settings);
        }
      }
    };
  }
}
