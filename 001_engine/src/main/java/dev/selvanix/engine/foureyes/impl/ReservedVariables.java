package dev.selvanix.engine.foureyes.impl;

import dev.selvanix.engine.foureyes.ReservedVariableException;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.core.variable.CoreVariableInstance;
import org.camunda.bpm.engine.impl.core.variable.scope.AbstractVariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.variable.value.TypedValue;

/**
 * Write protection for the {@code selvanix_completedBy_} variables.
 *
 * <p>
 * Those variables record who completed a step. When the four-eyes control is
 * registered, they cannot be set or removed on an execution except inside
 * {@link #asControl}.
 */
public final class ReservedVariables {

    /** Set while engine-internal writes run on the current thread. */
    private static final ThreadLocal<Boolean> CONTROL_WRITES = new ThreadLocal<>();

    private ReservedVariables() {}

    public static boolean isRecord(String variableName) {
        return variableName != null && variableName.startsWith("selvanix_completedBy_");
    }

    /**
     * Permits or rejects a variable write onto {@code scope}.
     *
     * @return {@code true} to let the write through, {@code false} to drop a
     *         non-transient write that equals the string value already stored
     * @throws ReservedVariableException when a caller outside
     *         {@link #asControl} tries to set or change a protected
     *         {@code selvanix_completedBy_} variable
     */
    public static boolean beforeSet(AbstractVariableScope scope,
                                    String variableName,
                                    TypedValue value) {
        // Other names pass. So do writes to non-execution scopes, writes inside asControl and
        // writes while the control is not registered.
        if (!isRecord(variableName) || !isProtected(scope)) {
            return true;
        }

        CoreVariableInstance existing = scope.getVariableInstanceLocal(variableName);
        // A transient or null value never matches the stored one, so such a write to a protected
        // name always throws.
        if (existing != null && value != null && !value.isTransient()) {
            TypedValue current = existing.getTypedValue(false);
            // Only stored String values compare. With "alice" stored, writing "alice" is dropped
            // (false) and writing "bob" throws. A stored non-String value makes every write throw.
            if (current != null
                && current.getValue() instanceof String
                && Objects.equals(current.getValue(), value.getValue())) {
                // Writing back the value already stored is dropped silently;
                // a different value is refused.
                return false;
            }
        }
        throw refusal(variableName);
    }

    /**
     * Rejects removing a protected variable.
     *
     * @throws ReservedVariableException when a caller outside
     *         {@link #asControl} tries to remove a protected
     *         {@code selvanix_completedBy_} variable
     */
    public static void beforeRemove(AbstractVariableScope scope, String variableName) {
        if (isRecord(variableName) && isProtected(scope)) {
            throw refusal(variableName);
        }
    }

    /** Whether this name is protected on this scope. */
    public static boolean isKept(AbstractVariableScope scope, String variableName) {
        return isRecord(variableName) && isProtected(scope);
    }

    /**
     * Removes the {@code selvanix_completedBy_} entries from {@code variables}
     * when the four-eyes control is registered.
     */
    public static <T extends Map<String, ?>> T withoutRecords(T variables) {
        // Returning early avoids the Context lookup when no reserved key is present. Otherwise the
        // map is changed in place and the same instance is returned, so it must be modifiable.
        if (variables == null
            || variables.keySet().stream().noneMatch(ReservedVariables::isRecord)) {
            return variables;
        }
        if (!isEnabled()) {
            return variables;
        }
        variables.keySet().removeIf(ReservedVariables::isRecord);
        return variables;
    }

    /** Runs {@code action} unprotected; nesting-safe, always restored. */
    public static <T> T asControl(Supplier<T> action) {
        Boolean before = CONTROL_WRITES.get();
        // A nested call finds TRUE already set and leaves it TRUE in its finally, because the
        // outer action is still running.
        CONTROL_WRITES.set(Boolean.TRUE);
        try {
            return action.get();
        } finally {
            // Only the outermost call clears the flag. remove() leaves nothing behind on a pooled
            // thread.
            if (before == null) {
                CONTROL_WRITES.remove();
            }
        }
    }

    static boolean isProtected(AbstractVariableScope scope) {
        // Protection applies only to ExecutionEntity scopes. Task-local and other scopes are never
        // protected.
        return scope instanceof ExecutionEntity
            && CONTROL_WRITES.get() == null
            && isEnabled();
    }

    static boolean isEnabled() {
        // Outside an engine command there is no configuration, so names are not protected there.
        ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
        return configuration != null && FourEyesServiceImpl.isRegistered(configuration);
    }

    static ReservedVariableException refusal(String variableName) {
        return new ReservedVariableException(variableName, "Four-eyes control: variable '"
            + variableName + "' records who completed a step and is written by the engine only;"
            + " it cannot be set or removed.");
    }
}
