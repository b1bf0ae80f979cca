package dev.selvanix.engine.audit.impl;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.camunda.bpm.engine.impl.cfg.TransactionState;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.db.entitymanager.DbEntityManager;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the audit records of one transaction and appends them to their hash chain when the
 * session is flushed.
 *
 * <p>Several chains let concurrent transactions append in parallel, each on its own head.</p>
 *
 * <p>A transaction must not spill into two chains: on one connection, a thread reuses its
 * chain for the whole transaction. Held chains are tracked per thread and given back when
 * their transaction ends.</p>
 */
public class AuditSession implements Session {

  private static final Logger LOG = LoggerFactory.getLogger(AuditSession.class);

  /**
   * The chains the transactions of this thread hold, given back when their transaction ends.
   */
  static final ThreadLocal<List<Held>> HELD = ThreadLocal.withInitial(CopyOnWriteArrayList::new);

  static final class Held {
    final AuditSettings settings;
    /** The physical connection the chain is held on. */
    final Object connection;
    final String chainId;
    /** 0 for the thread's first chain; one more for each further chain held at the same time. */
    final int depth;
    /** Whether the holding session was opened before the engine's entity manager. */
    final boolean last;
    /**
     * Identifies the transaction the chain is held for. A connection can outlive it, which is
     * why the transaction listeners are not the only cleanup: the next chain lookup detects
     * the change here.
     */
    final WeakReference<Object> transaction;
    /** The list the entry lives in. */
    final List<Held> owner;

    Held(AuditSettings settings, Object connection, String chainId, int depth, boolean last,
         Object transaction, List<Held> owner) {
      this.settings = settings;
      this.connection = connection;
      this.chainId = chainId;
      this.depth = depth;
      this.last = last;
      this.transaction = new WeakReference<>(transaction);
      this.owner = owner;
    }
  }

  protected final AuditSettings settings;

  protected final List<AuditRecord> records = new ArrayList<>();
  protected Map<String, String> businessKeys;
  /** Keys of the deployments recorded in this session. */
  protected final Set<String> deployments = new HashSet<>();
  protected final Map<String, String> assignees = new HashMap<>();
  /**
   * Whether the session was opened before the engine's entity manager; such sessions append
   * to the end chains.
   */
  protected boolean last;

  public AuditSession(AuditSettings settings) {
    this.settings = settings;
  }

  /**
   * Opens the session of the command context, marking it as {@link #isLast() last} when the
   * engine's entity manager is not open yet.
   */
  public static AuditSession openFirst(CommandContext commandContext) {
    // A session that already exists is reused as it is.
    Map<Class<?>, Session> sessions = commandContext.getSessions();
    if (sessions.containsKey(AuditSession.class)) {
      return commandContext.getSession(AuditSession.class);
    }
    // Must be read before getSession below, which opens the session.
    boolean beforeEngine = !sessions.containsKey(DbEntityManager.class);
    AuditSession session = commandContext.getSession(AuditSession.class);
    session.last = beforeEngine;
    return session;
  }

  /**
   * The session of a command that is about to append records. When it does not exist yet, the
   * engine's entity manager and SQL session are opened before it.
   */
  public static AuditSession of(CommandContext commandContext) {
    // Opened here so that a session created by this path is opened after the engine's, and is not
    // marked last.
    if (!commandContext.getSessions().containsKey(AuditSession.class)) {
      commandContext.getDbEntityManager();
      commandContext.getDbSqlSession();
    }
    return commandContext.getSession(AuditSession.class);
  }

  public boolean isLast() {
    return last;
  }

  public void add(AuditRecord record, boolean stampActor) {
    // Time 0 means unset; a time set by the caller is kept.
    if (record.getTime() == 0) {
      record.setTime(ClockUtil.getCurrentTime().getTime());
    }
    record.setEngineName(settings.getEngineName());
    // Records that ask for it carry the authenticated user of the current command.
    if (stampActor && record.getActor() == null) {
      CommandContext commandContext = Context.getCommandContext();
      if (commandContext != null) {
        record.setActor(commandContext.getAuthenticatedUserId());
      }
    }
    records.add(record);
  }

  /**
   * Whether the deployment with this key was already recorded in this session; marks it as
   * recorded otherwise.
   */
  public boolean isDeploymentRecorded(String key) {
    // Set.add returns false for a key already present, so the first call answers false and marks
    // it.
    return !deployments.add(key);
  }

  public List<AuditRecord> getRecords() {
    return records;
  }

  @Override
  public void flush() {
    if (records.isEmpty()) {
      return;
    }
    CommandContext commandContext = Context.getCommandContext();
    // The session is emptied before appending, so a second flush does not append the same records
    // again.
    List<AuditRecord> pending = new ArrayList<>(records);
    records.clear();
    List<AuditRecord> checkpoints = AuditStore.append(commandContext, settings, chainFor(commandContext), pending);
    // Checkpoints written along with the records are logged with the record hash they cover.
    for (AuditRecord checkpoint : checkpoints) {
      LOG.info("Audit trail checkpoint {}#{}: record hash {}, checkpoint hash {}",
        checkpoint.getChainId(), checkpoint.getSequence() - 1, checkpoint.getPreviousHash(), checkpoint.getHash());
    }
  }

  /** Whether this thread already holds a chain of the given configuration. */
  public static boolean holdsChain(AuditSettings settings) {
    List<Held> held = HELD.get();
    if (held.isEmpty()) {
      // An empty list is dropped so that pooled threads do not keep a registry they no longer use.
      HELD.remove();
      return false;
    }
    for (Held entry : held) {
      if (entry.settings == settings) {
        return true;
      }
    }
    return false;
  }

  /**
   * The chain the transaction appends to. On the same connection a thread reuses its chain;
   * on another connection it takes a chain of its own.
   */
  protected String chainFor(CommandContext commandContext) {
    // The connection may be a wrapper: compare the physical connections.
    Object connection = physical(AuditStore.connection(commandContext));
    List<Held> held = HELD.get();
    int depth = 0;
    for (Held entry : held) {
      if (entry.settings == settings) {
        // Identity comparison of the physical connections.
        if (entry.connection == connection) {
          // An entry of another transaction on the same connection is left over from a
          // transaction that has ended; where an end chain is involved, it is given back.
          if (entry.transaction.get() != commandContext.getTransactionContext() && (last || entry.last)) {
            held.remove(entry);
            LOG.debug("Audit trail chain {} was still marked as held by an ended transaction; it is given back",
              entry.chainId);
            continue;
          }
          return entry.chainId;
        }
        // Another connection of this thread already holds a chain: take a slot one level deeper.
        depth = Math.max(depth, entry.depth + 1);
      }
    }
    // With 4 chains and thread id 10 the slot is 2 at depth 0 and 6 at depth 1.
    int slot = slot(Thread.currentThread().getId(), settings.getChains(), depth);
    String chainId = last ? settings.endChainId(slot) : settings.chainId(slot);
    Held entry = new Held(settings, connection, chainId, depth, last,
      commandContext.getTransactionContext(), held);
    // The chain is given back when the transaction ends, however it ends.
    commandContext.getTransactionContext().addTransactionListener(TransactionState.COMMITTED,
      context -> release(entry));
    commandContext.getTransactionContext().addTransactionListener(TransactionState.ROLLED_BACK,
      context -> release(entry));
    // An optional extra completion hook, for transactions whose end the listeners above may not
    // see.
    Consumer<Runnable> completion = settings.getTransactionCompletion();
    if (completion != null) {
      completion.accept(() -> release(entry));
    }
    held.add(entry);
    return chainId;
  }

  /**
   * The chain slot of a thread at this depth: spread over the chains by thread id, each depth
   * in a range of its own.
   */
  static int slot(long threadId, int chains, int depth) {
    // floorMod keeps the slot within 0 to chains - 1 even for a negative hash code.
    return depth * chains + Math.floorMod(Long.hashCode(threadId), chains);
  }

  /** A copy of the chains this thread holds now. */
  static List<Held> heldSnapshot() {
    List<Held> held = HELD.get();
    if (held.isEmpty()) {
      HELD.remove();
      return List.of();
    }
    return new ArrayList<>(held);
  }

  /**
   * Gives back the chains taken after the snapshot, of the given configuration or of any
   * when it is {@code null}.
   */
  static void dropHeldSince(List<Held> snapshot, AuditSettings settings) {
    List<Held> held = HELD.get();
    for (Held entry : held) {
      // Held has no equals of its own, so contains compares entries by identity.
      if ((settings == null || entry.settings == settings) && !snapshot.contains(entry)) {
        held.remove(entry);
        LOG.debug("Audit trail chain {} was not given back when its transaction ended; it is given back now",
          entry.chainId);
      }
    }
    if (held.isEmpty()) {
      HELD.remove();
    }
  }

  /** Gives back one held chain, pruning the registry of its thread. */
  static void release(Held entry) {
    // Removes from the list the entry was added to, which need not be the registry of the thread
    // running the listener.
    entry.owner.remove(entry);
    if (HELD.get().isEmpty()) {
      HELD.remove();
    }
  }

  /**
   * The physical connection behind a wrapper, or the connection itself when it cannot be
   * told.
   */
  static Object physical(Connection connection) {
    try {
      // JDBC's metadata returns the connection that produced it, which sees through most pool
      // wrappers.
      Connection inner = connection.getMetaData().getConnection();
      return inner == null ? connection : inner;
    } catch (SQLException | RuntimeException e) {
      // Any failure falls back to the wrapper, which then only matches itself.
      return connection;
    }
  }

  @Override
  public void close() {
    records.clear();
    businessKeys = null;
    deployments.clear();
    assignees.clear();
  }

  public static class Factory implements SessionFactory {

    protected final AuditSettings settings;

    public Factory(AuditSettings settings) {
      this.settings = settings;
    }

    public AuditSettings getSettings() {
      return settings;
    }

    @Override
    public Class<?> getSessionType() {
      return AuditSession.class;
    }

    @Override
    public Session openSession() {
      return new AuditSession(settings);
    }
  }

}
