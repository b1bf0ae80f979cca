package dev.selvanix.engine.audit.impl;

import java.io.StringReader;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the records and the chain heads of the audit trail through the JDBC
 * connection of the running command.
 *
 * <p>
 * Every record is written inside the transaction of the running command, so it is rolled back
 * with it.
 */
public final class AuditStore {

    private static final Logger LOG = LoggerFactory.getLogger(AuditStore.class);

    /** The table of all records of all chains. */
    public static final String EVENT_TABLE = "SELVANIX_AUDIT_EVENT";

    /** The table of the current head of every chain. */
    public static final String HEAD_TABLE = "SELVANIX_AUDIT_HEAD";

    /** The columns of the record table, in the order the insert binds them. */
    static final String COLUMNS =
            "ID_, CHAIN_ID_, SEQ_, TIME_, TYPE_, ACTION_, ACTOR_, ENGINE_, TENANT_ID_, "
            + "PROC_DEF_KEY_, PROC_DEF_ID_, PROC_INST_ID_, BUSINESS_KEY_, ENTITY_TYPE_, ENTITY_ID_, "
            + "ENTITY_NAME_, DETAILS_, PREV_HASH_, HASH_";

    /** The rows a JDBC statement fetches at once while reading records. */
    static final int FETCH_SIZE = 500;

    private AuditStore() {
        // This class has only static methods.
    }

    /** The current head of a chain: the sequence and the hash of the last record written to it. */
    public static final class Head {

        public final String chainId;
        public final long sequence;
        public final String hash;
        /** The time of the last record written to the chain; 0 where it was not read. */
        public final long time;

        Head(final String chainId, final long sequence, final String hash) {
            this(chainId, sequence, hash, 0L);
        }

        Head(final String chainId, final long sequence, final String hash, final long time) {
            this.chainId = chainId;
            this.sequence = sequence;
            this.hash = hash;
            this.time = time;
        }
    }

    /**
     * The database connection of the running command. It lives as long as the command and is
     * closed with it, so it is not closed here.
     */
    static Connection connection(final CommandContext commandContext) {
        // Taken from the command's session; the session owns it and closes it.
        return commandContext.getDbSqlSession().getSqlSession().getConnection();
    }

    static String eventTable(final AuditSettings settings) {
        return settings.getTablePrefix() + EVENT_TABLE;
    }

    static String headTable(final AuditSettings settings) {
        return settings.getTablePrefix() + HEAD_TABLE;
    }

    /**
     * Logs a database error with its full cause and turns it into the engine's own exception,
     * whose message does not carry the cause's text.
     */
    static ProcessEngineException failure(final String what, final SQLException e) {
        return failure(what, null, e);
    }

    static ProcessEngineException failure(final String what, final String detail,
            final SQLException e) {
        // Five arguments for four placeholders: SLF4J takes the trailing exception as the
        // throwable and logs its stack trace.
        LOG.error("The audit trail could not {}{}: {} (SQL state {})",
                what, detail == null ? "" : " (" + detail + ")", e.getMessage(), e.getSQLState(), e);
        // The cause stays attached to the exception, but its text is kept out of the message.
        return new ProcessEngineException("The audit trail could not " + what
                + ". The cause is in the log of the server.", e);
    }

    /**
     * Tells whether a statement failed because it timed out or waited too long for a lock: a
     * {@link SQLTimeoutException}, SQL state 57014, HYT00 or HYT01, or error 3024, 1969 or 1205;
     * error 1205 only where its SQL state is not 40001 (a deadlock).
     */
    static boolean isTimeout(final SQLException e) {
        // Error 1205 with SQL state 40001 is a deadlock, not a lock wait. It is left out here, so
        // it is reported as an ordinary failure.
        final boolean mysqlLockWait = e.getErrorCode() == 1205 && !"40001".equals(e.getSQLState());
        return e instanceof SQLTimeoutException
                || "57014".equals(e.getSQLState())
                || "HYT00".equals(e.getSQLState())
                || "HYT01".equals(e.getSQLState())
                || mysqlLockWait
                || e.getErrorCode() == 3024
                || e.getErrorCode() == 1969;
    }

    /** Bounds a statement by the given timeout, if one is given. */
    static void timeout(final PreparedStatement statement, final int seconds) throws SQLException {
        // Zero or a negative value sets no timeout of its own. A running deadline still applies
        // through prepare().
        if (seconds > 0) {
            statement.setQueryTimeout(bounded(seconds));
        }
    }

    private static final ThreadLocal<Long> STATEMENT_DEADLINE = new ThreadLocal<>();

    /**
     * Runs an action with every statement this class prepares on the thread bounded by the given
     * deadline (in {@link System#nanoTime()}); the previous deadline is restored afterwards.
     */
    static <T> T withStatementDeadline(final long deadlineNanos, final Supplier<T> action) {
        // The previous deadline is saved so nested calls restore the outer deadline rather than
        // clearing it.
        final Long previous = STATEMENT_DEADLINE.get();
        STATEMENT_DEADLINE.set(deadlineNanos);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                STATEMENT_DEADLINE.remove();
            } else {
                STATEMENT_DEADLINE.set(previous);
            }
        }
    }

    /**
     * The timeout of a statement in seconds: the given one (none if not positive), cut to the
     * time left until the deadline of the running action, but at least one second.
     */
    static int bounded(final int seconds) {
        final Long deadline = STATEMENT_DEADLINE.get();
        if (deadline == null) {
            return seconds;
        }
        // The time left is cut down to whole seconds and never drops below one, so a deadline
        // already passed still gives a one second timeout rather than zero, which JDBC reads as no
        // limit. For example, 2.7 s left with 30 s asked gives 2; 0 asked with 2.7 s left also
        // gives 2.
        final long left = Math.max(1L, TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()));
        // A given timeout of zero or less counts as unlimited here, so only the deadline bounds
        // the statement.
        return (int) Math.min(seconds > 0 ? seconds : Integer.MAX_VALUE, left);
    }

    /**
     * Prepares a statement and, while a deadline is set, bounds it by the time left.
     */
    static PreparedStatement prepare(final Connection connection, final String sql)
            throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        // With a deadline set, every statement gets a timeout even when the caller sets none. A
        // later timeout() call narrows it again through bounded().
        if (STATEMENT_DEADLINE.get() != null) {
            statement.setQueryTimeout(bounded(0));
        }
        return statement;
    }

    private static final SecureRandom ID_RANDOM = new SecureRandom();
    private static final AtomicLong ID_CLOCK = new AtomicLong();

    /** Generates a UUID of version 7: time ordered and monotonic within this process. */
    public static String newId() {
        final long now = System.currentTimeMillis() & 0xFFFFFFFFFFFFL;

        // Packs the milliseconds into the upper bits and a 12-bit counter into the lower ones, and
        // never lets the value fall back. Within one millisecond the ids count up; once the
        // counter passes 4095 it carries into the millisecond bits, so the id runs ahead of the
        // clock rather than repeating. For example, after (1000 << 12) + 4095 the next value is
        // 1001 << 12, even if the clock still reads 1000.
        final long clock = ID_CLOCK.updateAndGet(previous -> Math.max(previous + 1, now << 12));
        final long millis = (clock >>> 12) & 0xFFFFFFFFFFFFL;
        final long counter = clock & 0xFFFL; // 12 bits of monotony within the millisecond
        // The 48 millisecond bits fill the top of the high word, the version nibble 7 sits in bits
        // 12 to 15, and the counter takes the low 12 bits.
        final long high = millis << 16 | 0x7000L | counter; // version 7
        // Clears the top two bits of the random word and sets them to binary 10, the variant of a
        // standard UUID. That leaves 62 random bits.
        final long low = ID_RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L; // variant
        return new UUID(high, low).toString(); // lower case
    }

    /**
     * Writes the given records to a chain inside the caller's transaction and returns the signed
     * checkpoints woven between them. The head of the chain is locked first, and created if the
     * chain has none yet.
     *
     * @throws ProcessEngineException if the chain stays locked by another transaction for longer
     *                                than the configured lock timeout, or the database fails.
     */
    public static List<AuditRecord> append(final CommandContext commandContext, final AuditSettings settings,
                                           final String chainId, final List<AuditRecord> records) {
        final List<AuditRecord> checkpoints = new ArrayList<>();
        // An empty list returns before the head is locked, so it neither creates a head nor takes
        // a lock.
        if (records.isEmpty()) {
            return checkpoints;
        }
        final Connection connection = connection(commandContext);
        try {
            final Head head = lockHead(commandContext, settings, chainId);
            long sequence = head.sequence;
            String previous = head.hash;

            final List<AuditRecord> written = new ArrayList<>();
            for (final AuditRecord record : records) {
                sequence++;

                if (record.getPurgedThroughHash() != null) {
                    attestPurge(settings, record, chainId, sequence);
                }

                // Sealing needs the previous hash, so records are sealed strictly in list order,
                // each one chained to the one before.
                seal(record, chainId, sequence, previous);
                previous = record.getHash();
                written.add(record);

                // Checkpoints take sequence numbers of their own, and the test runs only after a
                // record. With interval 100 and the head at 98, three records become 99, 100,
                // checkpoint 101, and 102.
                final int interval = settings.getCheckpointInterval();
                if (interval > 0 && sequence % interval == 0) {
                    sequence++;
                    final AuditRecord checkpoint = checkpoint(
                            settings, chainId, sequence, previous, record.getTime());
                    previous = checkpoint.getHash();
                    written.add(checkpoint);
                    checkpoints.add(checkpoint);
                }
            }

            // Nothing is written until every record is sealed. The head moves only after the
            // insert, while its row is still locked from lockHead, so another writer never sees a
            // sequence whose records are missing.
            insert(connection, settings, written);
            moveHead(connection, settings, chainId, sequence, previous,
                    written.get(written.size() - 1).getTime());
        } catch (final SQLException e) {
            // Only a timeout or lock wait gets the retry message. A deadlock and every other error
            // go through failure(), which logs the cause.
            if (isTimeout(e)) {
                LOG.error("The audit trail could not lock chain {} within {} seconds: {}",
                        chainId, settings.getLockTimeoutSeconds(), e.getMessage());
                throw new ProcessEngineException("The audit trail could not write its records: "
                        + "the chain is held by another transaction for longer than "
                        + settings.getLockTimeoutSeconds()
                        + " seconds (selvanix.audit.lock-timeout-seconds). Nothing was changed; try again.");
            }
            throw failure("write its records", "chain " + chainId, e);
        }
        return checkpoints;
    }

    static void moveHead(final Connection connection, final AuditSettings settings,
            final String chainId, final long sequence, final String hash, final long time)
            throws SQLException {
        try (PreparedStatement update = prepare(connection, "update " + headTable(settings)
                + " set SEQ_ = ?, HASH_ = ?, TIME_ = ? where CHAIN_ID_ = ?")) {
            update.setLong(1, sequence);
            update.setString(2, hash);
            update.setLong(3, time);
            update.setString(4, chainId);
            update.executeUpdate();
        }
    }

    /**
     * Signs the end of a signed chain with a checkpoint if records were appended after its last
     * checkpoint.
     *
     * @return the checkpoint written, or <code>null</code> if none was written.
     */
    public static AuditRecord checkpointTail(final CommandContext commandContext, final AuditSettings settings,
                                             final String chainId, final int lockTimeoutSeconds) {
        if (!settings.isSigned() || settings.getCheckpointInterval() <= 0) {
            return null;
        }
        final Connection connection = connection(commandContext);
        try {
            // create is false: a chain without a head is left as it is and gets no checkpoint.
            final Head head = lockHead(commandContext, settings, chainId, false, lockTimeoutSeconds);
            if (head == null || head.sequence <= 0) {
                return null;
            }
            final AuditRecord last = find(commandContext, settings, chainId, head.sequence);
            // A chain that already ends in a checkpoint is not signed again. Calling this
            // repeatedly on an idle chain therefore writes nothing.
            if (last != null && isCheckpoint(last)) {
                return null;
            }
            // A head or last record that does not match is not signed.
            if (last == null || !AuditChain.same(head.hash, last.getHash())
                    || !AuditChain.same(AuditChain.hash(last), last.getHash())) {
                LOG.warn("The last record of audit trail chain {} does not match its head; the chain is not signed. Verify the audit trail.", chainId);
                return null;
            }

            final AuditRecord checkpoint = checkpoint(settings, chainId, head.sequence + 1,
                    head.hash, Math.max(last.getTime(), ClockUtil.getCurrentTime().getTime()));
            insert(connection, settings, List.of(checkpoint));
            // The head moves to the checkpoint, so it becomes the last record of the chain.
            moveHead(connection, settings, chainId, checkpoint.getSequence(), checkpoint.getHash(), checkpoint.getTime());
            return checkpoint;
        } catch (final SQLException e) {
            if (isTimeout(e)) {
                throw new ProcessEngineException("The audit trail could not sign chain " + chainId + ": it is held by another transaction for longer than "
                        + lockTimeoutSeconds + " seconds.");
            }
            throw failure("sign the end of a chain", "chain " + chainId, e);
        }
    }

    static boolean isCheckpoint(final AuditRecord record) {
        return "audit".equals(record.getType()) && "checkpoint".equals(record.getAction());
    }

    /**
     * Writes the purged range into the details of a purge record and, if the trail is signed,
     * signs it with the signing key.
     */
    static void attestPurge(final AuditSettings settings, final AuditRecord purge,
                            final String chainId, final long sequence) {
        // The id is set here, before the HMAC, because the id is part of the signed purge text.
        // seal() keeps an id that is already set, so the signed id is the one stored.
        purge.setId(newId());
        final AuditJson details = purge.getPurgeDetails()
                .put("purgedThroughSeq", purge.getPurgedThroughSequence())
                .put("purgedThroughHash", purge.getPurgedThroughHash());
        if (settings.isSigned()) {
            details.put("keyId", settings.getKeyId())
                    .put("hmac", AuditChain.hmacHex(settings.getHmacKey(),
                            AuditChain.purgeText(chainId, purge.getPurgedThroughSequence(),
                                    purge.getPurgedThroughHash(), purge.getId(), sequence)));
        }
        purge.setDetails(details.toJson());
    }

    /** Seals a record: its identifier, chain position and hashes. */
    static void seal(final AuditRecord record, final String chainId, final long sequence, final String previous) {
        if (record.getId() == null) {
            record.setId(newId());
        }
        record.setChainId(chainId);
        record.setSequence(sequence);
        record.setPreviousHash(previous);
        record.setHash(AuditChain.hash(record));
    }

    /** Creates the checkpoint covering the given chain up to the record before it. */
    static AuditRecord checkpoint(final AuditSettings settings, final String chainId,
                                  final long sequence, final String previous, final long time) {
        final AuditRecord checkpoint = new AuditRecord("audit", "checkpoint");
        checkpoint.setTime(time);
        checkpoint.setEngineName(settings.getEngineName());
        checkpoint.setEntityType("chain");
        checkpoint.setEntityId(null);
        checkpoint.setEntityName(chainId);
        // The details are complete before seal() computes the hash. The checkpoint signs the
        // record before it (sequence - 1), not itself.
        final AuditJson details = AuditJson.object()
                .put("signedSequence", sequence - 1)
                .put("signedHash", previous)
                .put("interval", settings.getCheckpointInterval());
        if (settings.isSigned()) {
            details.put("keyId", settings.getKeyId())
                    .put("hmac", AuditChain.hmacHex(settings.getHmacKey(),
                            AuditChain.checkpointText(chainId, sequence - 1, previous,
                                    settings.getCheckpointInterval())));
        }
        checkpoint.setDetails(details.toJson());
        // The checkpoint is chained like any record, so it becomes the previous hash of whatever
        // follows.
        seal(checkpoint, chainId, sequence, previous);
        return checkpoint;
    }

    /**
     * Locks the head row of a chain and returns it; if the chain has no head row yet, it is
     * created when <code>create</code> is set, otherwise <code>null</code> is returned.
     */
    static Head lockHead(final CommandContext commandContext, final AuditSettings settings, final String chainId)
            throws SQLException {
        return lockHead(commandContext, settings, chainId, true);
    }

    static Head lockHead(final CommandContext commandContext, final AuditSettings settings,
            final String chainId, final boolean create) throws SQLException {
        return lockHead(commandContext, settings, chainId, create, settings.getLockTimeoutSeconds());
    }

    static Head lockHead(final CommandContext commandContext, final AuditSettings settings,
            final String chainId, final boolean create, final int lockTimeoutSeconds) throws SQLException {
        final Connection connection = connection(commandContext);
        // The head is locked before it is read. Two writers of one chain therefore take turns, and
        // each sees the sequence and hash the other committed.
        Head head = lockAndReadHead(connection, settings, chainId, lockTimeoutSeconds);
        if (head == null) {
            if (!create) {
                return null;
            }
            // Below REPEATABLE READ the head is created in a transaction of its own and then locked.
            if (connection.getTransactionIsolation() < Connection.TRANSACTION_REPEATABLE_READ
                    && createHead(commandContext, settings, chainId)) {
                // This runs even when the nested transaction failed (for example, another writer
                // created the row first), since createHead then still returns true.
                head = lockAndReadHead(connection, settings, chainId, lockTimeoutSeconds);
            }
        }
        if (head == null) {
            if (!create) {
                return null;
            }
            // Otherwise the head is created in the caller's transaction, from the last record.
            head = lastRecord(connection, settings, chainId);
            insertHead(connection, settings, head);
        }
        return head;
    }

    /**
     * The database types that lock the head with <code>select ... for update</code>; the others
     * lock it with an <code>update</code> that changes nothing.
     */
    static final Set<String> SELECT_FOR_UPDATE =
            Set.of("h2", "postgres", "mysql", "mariadb", "oracle");

    static Head lockAndReadHead(final Connection connection, final AuditSettings settings,
                                final String chainId, final int lockTimeoutSeconds)
            throws SQLException {
        // On H2 the session's lock timeout is set to the given one for the lock and restored after.
        Integer sessionLockTimeout = null;
        if (lockTimeoutSeconds > 0 && "h2".equals(settings.getDatabaseType())) {
            sessionLockTimeout = h2LockTimeout(connection, null);
            // H2 takes the lock timeout in milliseconds, so the seconds are multiplied by 1000.
            h2LockTimeout(connection, lockTimeoutSeconds * 1000);
        }
        try {
            if (settings.getDatabaseType() != null && SELECT_FOR_UPDATE.contains(settings.getDatabaseType())) {
                try (PreparedStatement select = prepare(connection, "select SEQ_, HASH_ from " + headTable(settings)
                        + " where CHAIN_ID_ = ? for update")) {
                    select.setString(1, chainId);
                    timeout(select, lockTimeoutSeconds);
                    try (ResultSet result = select.executeQuery()) {
                        return result.next() ? new Head(chainId, result.getLong(1), result.getString(2)) : null;
                    }
                }
            }
            // Updating SEQ_ to itself changes nothing but takes the row lock. If no row exists it
            // updates zero rows, and readHead then returns null.
            try (PreparedStatement lock = prepare(connection,
                    "update " + headTable(settings) + " set SEQ_ = SEQ_ where CHAIN_ID_ = ?")) {
                lock.setString(1, chainId);
                timeout(lock, lockTimeoutSeconds);
                lock.executeUpdate();
            }
            return readHead(connection, settings, chainId);
        } finally {
            if (sessionLockTimeout != null) {
                h2LockTimeout(connection, sessionLockTimeout);
            }
        }
    }

    /**
     * Creates the missing head row of a chain in a transaction of its own.
     *
     * @return <code>true</code>, also when that transaction failed, so the caller reads the head
     *         again
     */
    static boolean createHead(final CommandContext commandContext, final AuditSettings settings, final String chainId) {
        final CommandExecutor requiresNew =
                commandContext.getProcessEngineConfiguration().getCommandExecutorTxRequiresNew();
        try {
            // Runs in its own transaction. It checks for the head again because another writer may
            // have created it since the caller's read.
            return requiresNew.execute(nested -> {
                final Connection nestedConnection = connection(nested);
                try {
                    if (readHead(nestedConnection, settings, chainId) == null) {
                        insertHead(nestedConnection, settings, lastRecord(nestedConnection, settings, chainId));
                    }
                    return true;
                } catch (final SQLException e) {
                    throw new ProcessEngineException("The audit trail could not create the head of chain " + chainId, e);
                }
            });
        } catch (final RuntimeException e) {
            LOG.debug("The head of audit trail chain {} was not created in a transaction of its own", chainId, e);
            // A failure is only logged at debug level: the caller reads the head again, and
            // creates it in its own transaction if it is still missing.
            return true;
        }
    }

    /** Reads H2's lock timeout in milliseconds when given <code>null</code>, sets it otherwise. */
    static Integer h2LockTimeout(final Connection connection, final Integer milliseconds) throws SQLException {
        // Read and set share one method: null reads the current value, any other value sets it and
        // is returned.
        if (milliseconds == null) {
            try (PreparedStatement select = prepare(connection, "call LOCK_TIMEOUT()");
                 ResultSet result = select.executeQuery()) {
                return result.next() ? result.getInt(1) : null;
            }
        }
        try (PreparedStatement set = prepare(connection, "set LOCK_TIMEOUT " + milliseconds)) {
            set.execute();
        }
        return milliseconds;
    }

    /**
     * The last record of a chain as a head, or a genesis head if the chain is empty.
     */
    static Head lastRecord(final Connection connection, final AuditSettings settings, final String chainId)
            throws SQLException {
        try (PreparedStatement select = prepare(connection, "select SEQ_, HASH_ from " + eventTable(settings)
                + " where CHAIN_ID_ = ? and SEQ_ = (select max(SEQ_) from " + eventTable(settings)
                + " where CHAIN_ID_ = ?)")) {
            select.setString(1, chainId);
            select.setString(2, chainId);
            try (ResultSet result = select.executeQuery()) {
                if (result.next()) {
                    return new Head(chainId, result.getLong(1), result.getString(2));
                }
            }
        }
        // A chain with no records starts at sequence 0 with the genesis hash, so its first record
        // gets sequence 1.
        return new Head(chainId, 0L, AuditChain.GENESIS);
    }

    /**
     * Reads the current head of a chain, or <code>null</code> if the chain has no head row.
     */
    static Head readHead(final Connection connection, final AuditSettings settings, final String chainId)
            throws SQLException {
        try (PreparedStatement select = prepare(connection,
                "select SEQ_, HASH_ from " + headTable(settings) + " where CHAIN_ID_ = ?")) {
            select.setString(1, chainId);
            try (ResultSet result = select.executeQuery()) {
                return result.next() ? new Head(chainId, result.getLong(1), result.getString(2)) : null;
            }
        }
    }

    static void insertHead(final Connection connection, final AuditSettings settings, final Head head)
            throws SQLException {
        // A positive sequence means records exist without a head row, so the head is rebuilt from
        // the last record.
        if (head.sequence > 0) {
            LOG.warn("The head of audit trail chain {} was missing; it is recreated from record {}", head.chainId, head.sequence);
        }
        try (PreparedStatement insert = prepare(connection,
                "insert into " + headTable(settings) + " (CHAIN_ID_, SEQ_, HASH_, TIME_) values (?, ?, ?, 0)")) {
            insert.setString(1, head.chainId);
            insert.setLong(2, head.sequence);
            insert.setString(3, head.hash);
            insert.executeUpdate();
        }
    }

    /**
     * Creates a genesis head row for a chain if it has none yet and reports whether a row was
     * created.
     */
    public static boolean ensureHead(final CommandContext commandContext, final AuditSettings settings,
                                     final String chainId) {
        final Connection connection = connection(commandContext);
        try {
            // Neither the read nor the insert takes a lock; this writes a genesis head, not one
            // rebuilt from existing records.
            if (readHead(connection, settings, chainId) != null) {
                return false;
            }
            insertHead(connection, settings, new Head(chainId, 0L, AuditChain.GENESIS));
            return true;
        } catch (final SQLException e) {
            throw failure("create the head of a chain", "chain " + chainId, e);
        }
    }

    static void insert(final Connection connection, final AuditSettings settings,
            final List<AuditRecord> records) throws SQLException {
        final boolean national = settings.isNationalCharacterColumns();
        try (PreparedStatement insert = prepare(connection,
                "insert into " + eventTable(settings) + " (" + COLUMNS + ") values "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (final AuditRecord record : records) {
                // The binding order must follow COLUMNS exactly: 19 placeholders, with the hash
                // last.
                int i = 1;
                insert.setString(i++, record.getId());
                insert.setString(i++, record.getChainId());
                insert.setLong(i++, record.getSequence());
                insert.setLong(i++, record.getTime());
                insert.setString(i++, record.getType());
                text(insert, i++, record.getAction(), national);
                text(insert, i++, record.getActor(), national);
                text(insert, i++, record.getEngineName(), national);
                text(insert, i++, record.getTenantId(), national);
                text(insert, i++, record.getProcessDefinitionKey(), national);
                text(insert, i++, record.getProcessDefinitionId(), national);
                text(insert, i++, record.getProcessInstanceId(), national);
                text(insert, i++, record.getBusinessKey(), national);
                text(insert, i++, record.getEntityType(), national);
                text(insert, i++, record.getEntityId(), national);
                text(insert, i++, record.getEntityName(), national);
                if (record.getDetails() == null) {
                    insert.setNull(i++, national ? Types.NCLOB : Types.CLOB);
                } else if (national) {
                    // The stream length is the number of chars in the string, as
                    // setNCharacterStream expects.
                    insert.setNCharacterStream(i++, new StringReader(record.getDetails()), record.getDetails().length());
                } else {
                    insert.setString(i++, record.getDetails());
                }
                insert.setString(i++, record.getPreviousHash());
                insert.setString(i, record.getHash());
                // A single record is executed directly; several are sent as one batch after the
                // loop.
                if (records.size() == 1) {
                    insert.executeUpdate();
                } else {
                    insert.addBatch();
                }
            }
            if (records.size() > 1) {
                insert.executeBatch();
            }
        }
    }

    /** Binds a text: as a national character string where the columns are national. */
    static void text(final PreparedStatement statement, final int index, final String value, final boolean national)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, national ? Types.NVARCHAR : Types.VARCHAR);
        } else if (national) {
            statement.setNString(index, value);
        } else {
            statement.setString(index, value);
        }
    }

    static AuditRecord read(final ResultSet result) throws SQLException {
        final AuditRecord record = new AuditRecord();
        record.id = result.getString("ID_");
        record.chainId = result.getString("CHAIN_ID_");
        record.sequence = result.getLong("SEQ_");
        record.time = result.getLong("TIME_");
        record.type = result.getString("TYPE_");
        record.action = result.getString("ACTION_");
        record.actor = result.getString("ACTOR_");
        record.engineName = result.getString("ENGINE_");
        record.tenantId = result.getString("TENANT_ID_");
        record.processDefinitionKey = result.getString("PROC_DEF_KEY_");
        record.processDefinitionId = result.getString("PROC_DEF_ID_");
        record.processInstanceId = result.getString("PROC_INST_ID_");
        record.businessKey = result.getString("BUSINESS_KEY_");
        record.entityType = result.getString("ENTITY_TYPE_");
        record.entityId = result.getString("ENTITY_ID_");
        record.entityName = result.getString("ENTITY_NAME_");
        record.details = result.getString("DETAILS_");
        record.previousHash = result.getString("PREV_HASH_");
        record.hash = result.getString("HASH_");
        return record;
    }

    static String selectSql(final AuditSettings settings, final AuditEventQueryImpl query,
            final List<String> tenants, final long firstResult, final long maxResults,
            final List<Object> parameters) {
        final String where = where(query, tenants, parameters);
        // the tie-break (the chain, the sequence) keeps the order total and stable across pages
        final String order = query.isOldestFirst()
                ? "TIME_ asc, CHAIN_ID_ asc, SEQ_ asc"
                : "TIME_ desc, CHAIN_ID_ desc, SEQ_ desc";
        final String sql = "select " + COLUMNS + " from " + eventTable(settings) + where + " order by " + order;

        // an unbounded read needs no paging clause
        if (firstResult <= 0 && maxResults >= Integer.MAX_VALUE) {
            return sql;
        }
        if (isOffsetFetch(settings.getDatabaseType())) {
            // The paging values follow the where parameters. They are bound in the order their
            // placeholders appear: offset then count here, count then offset for limit.
            parameters.add(firstResult);
            parameters.add(maxResults);
            return sql + " offset ? rows fetch next ? rows only";
        }
        parameters.add(maxResults);
        parameters.add(firstResult);
        return sql + " limit ? offset ?";
    }

    /**
     * Restricts an already ordered statement to its first rows, in the dialect of the database.
     */
    static String firstRows(final AuditSettings settings, final String orderedSql, final long rows) {
        return isOffsetFetch(settings.getDatabaseType())
                ? orderedSql + " offset 0 rows fetch next " + rows + " rows only"
                : orderedSql + " limit " + rows;
    }

    static boolean isOffsetFetch(final String databaseType) {
        if (databaseType == null) {
            return false;
        }
        final String type = databaseType.toLowerCase(Locale.ROOT);
        // The database type is compared case-insensitively; unknown and null types use
        // limit/offset.
        return type.equals("oracle") || type.equals("mssql") || type.equals("db2");
    }

    /** Reads one page of the matching records, bounded by the configured query timeout. */
    public static List<AuditRecord> select(final CommandContext commandContext, final AuditSettings settings,
                                           final AuditEventQueryImpl query, final List<String> tenants,
                                           final int firstResult, final int maxResults) {
        final List<AuditRecord> records = new ArrayList<>();
        // A page size of zero or less returns an empty list without querying.
        if (maxResults <= 0) {
            return records;
        }
        final List<Object> parameters = new ArrayList<>();
        final String sql = selectSql(settings, query, tenants, firstResult, maxResults, parameters);
        try (PreparedStatement select = prepare(connection(commandContext), sql)) {
            bind(select, parameters);
            timeout(select, settings.getQueryTimeoutSeconds());
            // The fetch size never exceeds the page, so a small page is read in one round trip.
            select.setFetchSize(Math.min(maxResults, FETCH_SIZE));
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    records.add(read(result));
                }
            }
        } catch (final SQLException e) {
            throw failure("read records", e);
        }
        return records;
    }

    /**
     * Streams all matching records to a consumer without loading them all at once, fetching
     * <code>pageSize</code> rows at a time. Returns the count of the delivered records.
     */
    public static long forEach(final CommandContext commandContext, final AuditSettings settings,
                               final AuditEventQueryImpl query, final List<String> tenants, final int pageSize,
                               final Consumer<AuditRecord> consumer) {
        if (pageSize <= 0) {
            return 0L;
        }
        final List<Object> parameters = new ArrayList<>();
        final String sql = selectSql(settings, query, tenants, 0L, Integer.MAX_VALUE, parameters);
        final Connection connection = connection(commandContext);
        long count = 0L;
        // Streaming relies on a forward-only, read-only result, so rows come one batch at a time
        // rather than all at once. prepare() gives that result, JDBC's default, and keeps to a
        // running deadline.
        try (PreparedStatement select = prepare(connection, sql)) {
            bind(select, parameters);
            timeout(select, settings.getQueryTimeoutSeconds());
            select.setFetchSize(streamingFetchSize(connection, pageSize));
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    consumer.accept(read(result));
                    count++;
                }
            }
        } catch (final SQLException e) {
            throw failure("read records", e);
        }
        return count;
    }

    /**
     * The fetch size for streaming a result: {@link Integer#MIN_VALUE} for the MySQL driver,
     * which streams a forward-only, read-only result only with that size; the page size
     * otherwise.
     */
    static int streamingFetchSize(final Connection connection, final int pageSize) {
        try {
            final String driver = connection.getMetaData().getDriverName();
            if (driver == null || !driver.toLowerCase(Locale.ROOT).contains("mysql connector")) {
                return pageSize;
            }
            // Integer.MIN_VALUE is the MySQL driver's signal to stream row by row. Any other
            // driver, or a failure while reading the metadata, gets the page size.
            return Integer.MIN_VALUE;
        } catch (SQLException | RuntimeException e) {
            return pageSize;
        }
    }

    /**
     * The statement counting the matching records.
     *
     * @param limit if positive, caps the counting: the rows are counted from a subselect limited
     *              to that many rows.
     */
    static String countSql(final AuditSettings settings, final AuditEventQueryImpl query,
            final List<String> tenants, final long limit, final List<Object> parameters) {
        final String where = where(query, tenants, parameters);
        // A limit of zero or less counts every matching row. A positive limit counts at most that
        // many, so with a limit of 1000 the result is min(matches, 1000).
        if (limit <= 0) {
            return "select count(*) from " + eventTable(settings) + where;
        }
        final String type = settings.getDatabaseType() == null ? "" : settings.getDatabaseType().toLowerCase(Locale.ROOT);
        final String rows;
        if (type.equals("mssql")) {
            rows = "select top " + limit + " 1 as X_ from " + eventTable(settings) + where;
        } else if (type.equals("oracle") || type.equals("db2")) {
            rows = "select 1 as X_ from " + eventTable(settings) + where + " fetch first " + limit + " rows only";
        } else {
            rows = "select 1 as X_ from " + eventTable(settings) + where + " limit " + limit;
        }
        // The derived table carries an alias, which some databases require for a subselect in
        // from.
        return "select count(*) from (" + rows + ") T_";
    }

    /** Counts the matching records, bounded by the configured query timeout. */
    public static long count(final CommandContext commandContext, final AuditSettings settings,
                             final AuditEventQueryImpl query, final List<String> tenants) {
        return count(commandContext, settings, query, tenants, 0L);
    }

    /** @see #countSql(AuditSettings, AuditEventQueryImpl, List, long, List) */
    public static long count(final CommandContext commandContext, final AuditSettings settings,
                             final AuditEventQueryImpl query, final List<String> tenants, final long limit) {
        final List<Object> parameters = new ArrayList<>();
        final String sql = countSql(settings, query, tenants, limit, parameters);
        try (PreparedStatement select = prepare(connection(commandContext), sql)) {
            bind(select, parameters);
            timeout(select, settings.getQueryTimeoutSeconds());
            try (ResultSet result = select.executeQuery()) {
                // count(*) always returns exactly one row, so the result of next() is not checked.
                result.next();
                return result.getLong(1);
            }
        } catch (final SQLException e) {
            throw failure("count records", e);
        }
    }

    /**
     * The where clause of a query, with its values added to the parameters. With a tenant list,
     * records without a tenant are always visible; an empty list shows only those.
     */
    static String where(final AuditEventQueryImpl query, final List<String> tenants, final List<Object> parameters) {
        final List<String> conditions = new ArrayList<>();
        // A null tenant list adds no tenant condition at all. An empty list, unlike null, still
        // shows records without a tenant.
        if (tenants != null) {
            if (tenants.isEmpty()) {
                conditions.add("TENANT_ID_ is null");
            } else {
                final StringBuilder in = new StringBuilder("(TENANT_ID_ is null or TENANT_ID_ in (");
                // Each tenant adds one placeholder and one parameter, in the same order, so the
                // placeholders and values stay aligned.
                for (int i = 0; i < tenants.size(); i++) {
                    in.append(i == 0 ? "?" : ", ?");
                    parameters.add(tenants.get(i));
                }
                conditions.add(in.append("))").toString());
            }
        }
        condition(conditions, parameters, "PROC_INST_ID_", query.processInstanceId);
        condition(conditions, parameters, "BUSINESS_KEY_", query.businessKey);
        condition(conditions, parameters, "ACTOR_", query.actor);
        if (query.systemActor) {
            conditions.add("ACTOR_ is null");
        }
        if (query.types != null && !query.types.isEmpty()) {
            final StringBuilder in = new StringBuilder("TYPE_ in (");
            for (int i = 0; i < query.types.size(); i++) {
                in.append(i == 0 ? "?" : ", ?");
                parameters.add(query.types.get(i));
            }
            conditions.add(in.append(')').toString());
        }
        condition(conditions, parameters, "ACTION_", query.action);
        condition(conditions, parameters, "TENANT_ID_", query.tenantId);
        condition(conditions, parameters, "PROC_DEF_KEY_", query.processDefinitionKey);
        condition(conditions, parameters, "ENTITY_ID_", query.entityId);
        condition(conditions, parameters, "CHAIN_ID_", query.chainId);
        if (query.from != null) {
            conditions.add("TIME_ >= ?");
            parameters.add(query.from.getTime());
        }
        if (query.to != null) {
            // The range is half-open: from is inclusive, to is exclusive.
            conditions.add("TIME_ < ?");
            parameters.add(query.to.getTime());
        }
        // The parameters are added in the same order as their conditions appear, which bind()
        // depends on.
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    static void condition(final List<String> conditions, final List<Object> parameters,
                          final String column, final String value) {
        if (value != null) {
            conditions.add(column + " = ?");
            parameters.add(value);
        }
    }

    /**
     * Binds the parameters of a statement in their order: longs, integers and strings.
     */
    static void bind(final PreparedStatement statement, final List<Object> parameters) throws SQLException {
        // Parameters are bound by position. Any value that is neither Long nor Integer is cast to
        // String.
        for (int i = 0; i < parameters.size(); i++) {
            final Object value = parameters.get(i);
            if (value instanceof Long) {
                statement.setLong(i + 1, (Long) value);
            } else if (value instanceof Integer) {
                statement.setInt(i + 1, (Integer) value);
            } else {
                statement.setString(i + 1, (String) value);
            }
        }
    }

    public static String historicAssignee(final CommandContext commandContext, final AuditSettings settings,
                                          final String taskId) {
        // A null task id returns null without querying.
        if (taskId == null) {
            return null;
        }
        // Reads the engine's task history table under the same table prefix.
        try (PreparedStatement select = prepare(connection(commandContext), "select ASSIGNEE_ from " + settings.getTablePrefix()
                + "ACT_HI_TASKINST where ID_ = ?")) {
            select.setString(1, taskId);
            try (ResultSet result = select.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (final SQLException e) {
            throw failure("read the assignee of a task", "task " + taskId, e);
        }
    }

    /**
     * The identifiers of all chains with a head or a record, sorted.
     */
    public static List<String> chainIds(final CommandContext commandContext, final AuditSettings settings) {
        final TreeSet<String> ids = new TreeSet<>();
        final Connection connection = connection(commandContext);
        try {
            // Head ids are taken first, so chains with a head but no records are listed too. The
            // TreeSet drops duplicates and sorts.
            for (final Head head : heads(connection, settings)) {
                ids.add(head.chainId);
            }
            // The distinct chain ids of the records, one after the other
            try (PreparedStatement first = prepare(connection, "select min(CHAIN_ID_) from " + eventTable(settings));
                    PreparedStatement next = prepare(connection, "select min(CHAIN_ID_) from " + eventTable(settings)
                            + " where CHAIN_ID_ > ?")) {
                timeout(first, settings.getQueryTimeoutSeconds());
                timeout(next, settings.getQueryTimeoutSeconds());
                for (String chainId = firstText(first); chainId != null; chainId = firstText(next)) {
                    ids.add(chainId);
                    // The next query starts after the id just found, which is what moves the loop
                    // forward.
                    next.setString(1, chainId);
                }
            }
        } catch (final SQLException e) {
            throw failure("list chains", e);
        }
        return new ArrayList<>(ids);
    }

    static String firstText(final PreparedStatement select) throws SQLException {
        try (ResultSet result = select.executeQuery()) {
            return result.next() ? result.getString(1) : null;
        }
    }

    public static List<Head> heads(final CommandContext commandContext, final AuditSettings settings) {
        try {
            return heads(connection(commandContext), settings);
        } catch (final SQLException e) {
            throw failure("list chains", e);
        }
    }

    static List<Head> heads(final Connection connection, final AuditSettings settings) throws SQLException {
        final List<Head> heads = new ArrayList<>();
        try (PreparedStatement select = prepare(connection,
                "select CHAIN_ID_, SEQ_, HASH_, TIME_ from " + headTable(settings));
                ResultSet result = select.executeQuery()) {
            while (result.next()) {
                heads.add(new Head(result.getString(1), result.getLong(2), result.getString(3), result.getLong(4)));
            }
        }
        return heads;
    }

    public static Head head(final CommandContext commandContext, final AuditSettings settings, final String chainId) {
        try {
            return readHead(connection(commandContext), settings, chainId);
        } catch (final SQLException e) {
            throw failure("read the head of a chain", "chain " + chainId, e);
        }
    }

    /**
     * Reads at most <code>limit</code> records of a chain with a sequence greater than
     * <code>afterSequence</code>, ordered by the sequence.
     */
    public static List<AuditRecord> readChain(final CommandContext commandContext, final AuditSettings settings,
                                              final String chainId, final long afterSequence, final int limit) {
        final List<AuditRecord> records = new ArrayList<>();
        try (PreparedStatement select = prepare(connection(commandContext), "select " + COLUMNS + " from "
                + eventTable(settings) + " where CHAIN_ID_ = ? and SEQ_ > ? order by SEQ_ asc")) {
            select.setString(1, chainId);
            select.setLong(2, afterSequence);
            // A limit of zero means no row limit in JDBC. The fetch size then becomes zero too,
            // leaving it to the driver.
            select.setMaxRows(limit);
            select.setFetchSize(Math.min(limit, FETCH_SIZE));
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    records.add(read(result));
                }
            }
        } catch (final SQLException e) {
            throw failure("read a chain", "chain " + chainId, e);
        }
        return records;
    }

    /**
     * The purge records of a chain (type <code>audit</code>, action <code>purge</code>), the
     * newest first.
     */
    public static List<AuditRecord> purges(final CommandContext commandContext, final AuditSettings settings,
                                           final String chainId) {
        final List<AuditRecord> records = new ArrayList<>();
        try (PreparedStatement select = prepare(connection(commandContext), "select " + COLUMNS + " from "
                + eventTable(settings) + " where CHAIN_ID_ = ? and TYPE_ = ? and ACTION_ = ? order by SEQ_ desc")) {
            select.setString(1, chainId);
            select.setString(2, "audit");
            select.setString(3, "purge");
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    records.add(read(result));
                }
            }
        } catch (final SQLException e) {
            throw failure("read the purges of a chain", "chain " + chainId, e);
        }
        return records;
    }

    /**
     * A range of the first records of a chain that may be purged: from the first record through
     * <code>through</code>, whose hash is <code>throughHash</code>.
     */
    public static final class PurgeRange {

        public final long from;
        public final long through;
        public final String throughHash;
        /** Whether the range ends at the first record that is not older than the given time. */
        public final boolean complete;

        PurgeRange(final long from, final long through, final String throughHash,
                   final boolean complete) {
            this.from = from;
            this.through = through;
            this.throughHash = throughHash;
            this.complete = complete;
        }
    }

    /**
     * The first records of a chain, at most <code>limit</code> of them, whose time is before
     * <code>beforeMillis</code>; <code>null</code> if there are none or the sequences have a gap.
     */
    public static PurgeRange purgeRange(final CommandContext commandContext, final AuditSettings settings,
                                        final String chainId, final long beforeMillis, final int limit) {
        // One row beyond the limit is read, to tell whether the range ended at a record not old
        // enough or was cut by the limit.
        final String sql = firstRows(settings, "select SEQ_, TIME_, HASH_ from " + eventTable(settings)
                + " where CHAIN_ID_ = ? order by SEQ_ asc", limit + 1L);
        try (PreparedStatement select = prepare(connection(commandContext), sql)) {
            select.setString(1, chainId);
            select.setMaxRows(limit + 1);
            select.setFetchSize(Math.min(limit + 1, FETCH_SIZE));
            long from = 0;
            long through = 0;
            String throughHash = null;
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    final long sequence = result.getLong(1);
                    // 0 means no record seen yet; sequences start at 1, since append counts up
                    // from the head's 0.
                    if (from == 0) {
                        from = sequence;
                    } else if (sequence != through + 1) {
                        LOG.warn("Audit trail chain {} has no record {}; it is not purged. Verify the audit trail.",
                                chainId, through + 1);
                        return null;
                    }
                    if (result.getLong(2) >= beforeMillis) {
                        // complete is true: the range stops right before the first record that is
                        // not older than beforeMillis. If even the first record is too new,
                        // nothing is purged.
                        return through == 0 ? null : new PurgeRange(from, through, throughHash, true);
                    }
                    // With limit 3 and records 5 to 9 all old enough, the check breaks at 8 and
                    // the range is 5 through 7, not complete.
                    if (sequence - from >= limit) {
                        break;
                    }
                    through = sequence;
                    throughHash = result.getString(3);
                }
            }
            // Reached when the limit cut the range or the chain ran out of records; complete is
            // then false.
            return through == 0 ? null : new PurgeRange(from, through, throughHash, false);
        } catch (final SQLException e) {
            throw failure("find what to purge", "chain " + chainId, e);
        }
    }

    /** Reads the record of a chain by its sequence, or <code>null</code> if there is none. */
    public static AuditRecord find(final CommandContext commandContext, final AuditSettings settings,
                                   final String chainId, final long sequence) {
        try (PreparedStatement select = prepare(connection(commandContext), "select " + COLUMNS
                + " from " + eventTable(settings) + " where CHAIN_ID_ = ? and SEQ_ = ?")) {
            select.setString(1, chainId);
            select.setLong(2, sequence);
            try (ResultSet result = select.executeQuery()) {
                return result.next() ? read(result) : null;
            }
        } catch (final SQLException e) {
            throw failure("read a chain", "chain " + chainId, e);
        }
    }

    /**
     * Deletes all records of a chain up to and including the given sequence.
     *
     * @return how many records were deleted.
     */
    public static long deleteThrough(final CommandContext commandContext, final AuditSettings settings,
                                     final String chainId, final long sequence) {
        try (PreparedStatement delete = prepare(connection(commandContext),
                "delete from " + eventTable(settings) + " where CHAIN_ID_ = ? and SEQ_ <= ?")) {
            delete.setString(1, chainId);
            delete.setLong(2, sequence);
            // Deletes by sequence only, within the chain; the head row is left untouched.
            return delete.executeUpdate();
        } catch (final SQLException e) {
            throw failure("purge a chain", "chain " + chainId, e);
        }
    }

    /**
     * Reports whether both audit trail tables are present.
     */
    public static boolean isTablePresent(final CommandContext commandContext) {
        return commandContext.getDbSqlSession().isTablePresent(EVENT_TABLE)
                && commandContext.getDbSqlSession().isTablePresent(HEAD_TABLE);
    }

    /**
     * The resource creating the tables of the audit trail for the given database type.
     */
    public static String createResource(final String databaseType) {
        return "dev/selvanix/engine/audit/db/create/selvanix." + databaseType + ".create.audit.sql";
    }

    /**
     * The resource dropping the tables of the audit trail for the given database type.
     */
    public static String dropResource(final String databaseType) {
        return "dev/selvanix/engine/audit/db/drop/selvanix." + databaseType + ".drop.audit.sql";
    }

    /**
     * Creates the two audit trail tables for the database type of the running engine.
     */
    public static void createTables(final CommandContext commandContext) {
        final String type = commandContext.getProcessEngineConfiguration().getDatabaseType();
        LOG.info("Creating the tables of the audit trail ({})", createResource(type));
        commandContext.getDbSqlSession().executeSchemaResource("create", "audit", createResource(type), false);
    }

    /**
     * Drops the two audit trail tables.
     */
    public static void dropTables(final CommandContext commandContext) {
        final String type = commandContext.getProcessEngineConfiguration().getDatabaseType();
        commandContext.getDbSqlSession().executeSchemaResource("drop", "audit", dropResource(type), false);
    }
}
