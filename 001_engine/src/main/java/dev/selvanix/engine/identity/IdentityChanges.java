/*
 * Keeps one change counter per identity service and raises it whenever a command from the listed
 * identity commands passes through the interceptor. A cache such as CanonicalUserIds stores the
 * counter value with each answer and uses the answer only while the value is unchanged. A service
 * with no recorded change reads as 0, as does a null service or engine.
 */
package dev.selvanix.engine.identity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.TransactionState;
import org.camunda.bpm.engine.impl.cmd.CreateMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.CreateTenantGroupMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.CreateTenantUserMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteGroupCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteTenantCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteTenantGroupMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteTenantUserMembershipCmd;
import org.camunda.bpm.engine.impl.cmd.DeleteUserCmd;
import org.camunda.bpm.engine.impl.cmd.SaveGroupCmd;
import org.camunda.bpm.engine.impl.cmd.SaveTenantCmd;
import org.camunda.bpm.engine.impl.cmd.SaveUserCmd;
import org.camunda.bpm.engine.impl.cmd.UnlockUserCmd;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandInterceptor;

/**
 * Per-identity-service generation counter for identity mutations.
 *
 * <p>Executing one of the {@link #COMMANDS} raises the generation, so answers
 * cached before the change are no longer used.</p>
 */
public final class IdentityChanges {

    /** Concrete command classes whose execution mutates identity data. */
    static final Set<Class<?>> COMMANDS = Set.of(
        // User commands.
        SaveUserCmd.class,
        DeleteUserCmd.class,
        UnlockUserCmd.class,
        // Group commands.
        SaveGroupCmd.class,
        DeleteGroupCmd.class,
        // User<->group membership.
        CreateMembershipCmd.class,
        DeleteMembershipCmd.class,
        // Tenant commands.
        SaveTenantCmd.class,
        DeleteTenantCmd.class,
        // Tenant<->user and tenant<->group membership.
        CreateTenantUserMembershipCmd.class,
        DeleteTenantUserMembershipCmd.class,
        CreateTenantGroupMembershipCmd.class,
        DeleteTenantGroupMembershipCmd.class);

    /**
     * Weak keys let an identity service that is no longer referenced drop its counter; the
     * synchronized wrapper serializes access from interceptor threads and cache readers.
     */
    private static final Map<IdentityService, AtomicLong> GENERATIONS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private IdentityChanges() {}

    public static long generation(ProcessEngine engine) {
        return engine == null ? 0L : generation(engine.getIdentityService());
    }

    public static long generation(IdentityService identityService) {
        if (identityService == null) {
            return 0L;
        }
        AtomicLong generation = GENERATIONS.get(identityService);
        // No counter yet means no change has been seen, so an answer cached with generation 0
        // stays usable until the first change.
        return generation == null ? 0L : generation.get();
    }

    public static void changed(IdentityService identityService) {
        if (identityService != null) {
            // The counter is created on the first change, so the generation goes from 0 to 1 and
            // every answer stored with 0 stops matching.
            GENERATIONS.computeIfAbsent(identityService, service -> new AtomicLong())
                .incrementAndGet();
        }
    }

    public static boolean isIdentityChange(Command<?> command) {
        // Matches the exact runtime class, so a subclass of a listed command does not count as an
        // identity change.
        return command != null && COMMANDS.contains(command.getClass());
    }

    /**
     * Raises the generation after an identity command has executed, and again
     * when its transaction commits or rolls back.
     */
    public static class Interceptor extends CommandInterceptor {

        @Override
        public <T> T execute(Command<T> command) {
            // The counter is raised only after the command returns; if it throws, the exception
            // propagates and nothing below runs.
            T result = next.execute(command);
            if (isIdentityChange(command)) {
                CommandContext commandContext = Context.getCommandContext();
                // Without a command context there is no configuration or transaction to reach, so
                // no raise happens.
                if (commandContext != null) {
                    IdentityService identityService =
                        commandContext.getProcessEngineConfiguration().getIdentityService();
                    // Raising right away discards earlier answers even while the transaction is
                    // still open.
                    changed(identityService);
                    // Raise it again once the transaction has ended, so answers
                    // produced in between are discarded as well.
                    commandContext.getTransactionContext()
                        .addTransactionListener(
                            TransactionState.COMMITTED,
                            ignored -> changed(identityService));
                    // The rollback listener covers the other outcome, so whichever way the
                    // transaction ends, an answer cached between execution and that end is not
                    // reused.
                    commandContext.getTransactionContext()
                        .addTransactionListener(
                            TransactionState.ROLLED_BACK,
                            ignored -> changed(identityService));
                }
            }
            return result;
        }
    }
}
