/*
 * Collects audit trail selections through fluent setters and runs the query as engine commands
 * that hand this object, with its selections, to AuditStore. Blank strings are turned into null,
 * so they select nothing. Each of count, listPage and forEach runs as its own command: it first
 * checks read permission, then passes the readable tenants, or null when no tenant check is
 * active. describe renders the active selections in a fixed order.
 */
package dev.selvanix.engine.audit.impl;

import dev.selvanix.engine.audit.AuditEvent;
import dev.selvanix.engine.audit.AuditEventQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

/**
 * The audit trail query. The authorization and tenant checks are applied
 * when the query is executed.
 */
public class AuditEventQueryImpl implements AuditEventQuery {

    /**
     * Transient, so a serialized query carries only its selections.
     */
    protected final transient CommandExecutor commandExecutor;
    protected final transient AuditSettings settings;

    protected String processInstanceId;
    protected String businessKey;
    protected String actor;
    /**
     * Independent of actor; both can be set, and describe lists both.
     */
    protected boolean systemActor;
    /**
     * Either null or non-empty, never an empty list.
     */
    protected List<String> types;
    protected String action;
    protected String tenantId;
    protected String processDefinitionKey;
    protected String entityId;
    protected String chainId;

    protected Date from;
    protected Date to;

    /**
     * Read by the store through isOldestFirst; describe leaves it out.
     */
    protected boolean oldestFirst;

    public AuditEventQueryImpl(final CommandExecutor commandExecutor, final AuditSettings settings) {
        this.commandExecutor = commandExecutor;
        this.settings = settings;
    }

    // Strings of pure whitespace are no selections.
    static String blankToNull(final String value) {
        // Example: "  " and "" become null, while " a " stays " a "; only types trims its values.
        return value == null || value.isBlank() ? null : value;
    }

    @Override
    public AuditEventQuery processInstanceId(final String processInstanceId) {
        this.processInstanceId = blankToNull(processInstanceId);
        return this;
    }

    @Override
    public AuditEventQuery businessKey(final String businessKey) {
        this.businessKey = blankToNull(businessKey);
        return this;
    }

    @Override
    public AuditEventQuery actor(final String actor) {
        this.actor = blankToNull(actor);
        return this;
    }

    @Override
    public AuditEventQuery systemActor() {
        this.systemActor = true;
        return this;
    }

    @Override
    public AuditEventQuery types(final String... types) {
        // Each call replaces the earlier types. Example: types(" task ", "", null) gives ["task"],
        // and types() with no arguments gives null.
        final List<String> values = new ArrayList<>();
        if (types != null) {
            for (final String type : Arrays.asList(types)) {
                if (blankToNull(type) != null) {
                    values.add(type.trim());
                }
            }
        }
        this.types = values.isEmpty() ? null : values;
        return this;
    }

    @Override
    public AuditEventQuery action(final String action) {
        this.action = blankToNull(action);
        return this;
    }

    @Override
    public AuditEventQuery tenantId(final String tenantId) {
        this.tenantId = blankToNull(tenantId);
        return this;
    }

    @Override
    public AuditEventQuery processDefinitionKey(final String processDefinitionKey) {
        this.processDefinitionKey = blankToNull(processDefinitionKey);
        return this;
    }

    @Override
    public AuditEventQuery entityId(final String entityId) {
        this.entityId = blankToNull(entityId);
        return this;
    }

    @Override
    public AuditEventQuery chainId(final String chainId) {
        this.chainId = blankToNull(chainId);
        return this;
    }

    @Override
    public AuditEventQuery from(final Date from) {
        // Stored as given; passing null clears the bound.
        this.from = from;
        return this;
    }

    @Override
    public AuditEventQuery to(final Date to) {
        this.to = to;
        return this;
    }

    @Override
    public AuditEventQuery oldestFirst() {
        this.oldestFirst = true;
        return this;
    }

    public boolean isOldestFirst() {
        return oldestFirst;
    }

    @Override
    public long count() {
        // Delegates to count with a limit of 0.
        return count(0);
    }

    @Override
    public long count(final long limit) {
        // checkRead throws before the store is reached when the permission is missing; a null
        // tenant list means no tenant restriction, and an empty one means no readable tenant.
        return commandExecutor.execute(commandContext -> {
                    AuditAuthorization.checkRead(commandContext);
                    return AuditStore.count(commandContext, settings, this,
                            AuditAuthorization.readableTenants(commandContext), limit);
                });
    }

    @Override
    public List<AuditEvent> list() {
        // An unbounded page starting at the first result.
        return listPage(0, Integer.MAX_VALUE);
    }

    @Override
    public List<AuditEvent> listPage(final int firstResult, final int maxResults) {
        // Example: listPage(-5, -1) becomes offset 0 with limit Integer.MAX_VALUE; a maxResults of
        // 0 is passed through unchanged.
        final int offset = Math.max(firstResult, 0);
        final int limit = maxResults < 0 ? Integer.MAX_VALUE : maxResults;
        return commandExecutor.execute(commandContext -> {
                    AuditAuthorization.checkRead(commandContext);
                    return new ArrayList<AuditEvent>(AuditStore.select(commandContext, settings, this,
                            AuditAuthorization.readableTenants(commandContext), offset, limit));
                });
    }

    @Override
    public long forEach(final int pageSize, final Consumer<? super AuditEvent> consumer) {
        // The whole iteration, including every consumer call, runs inside one command, and the
        // returned count comes from the store; pageSize is passed through unchecked.
        return commandExecutor.execute(commandContext -> {
                    AuditAuthorization.checkRead(commandContext);
                    return AuditStore.forEach(commandContext,
                            settings, this, AuditAuthorization.readableTenants(commandContext), pageSize,
                            consumer::accept);
                });
    }

    /**
     * The active selections in a fixed order.
     */
    public String describe() {
        // Example: actor("ops") with types("a", "b") gives "actor=ops, types=a|b"; with nothing
        // set the result is "all"; dates are shown as UTC instants.
        final List<String> parts = new ArrayList<>();
        describe(parts, "processInstanceId", processInstanceId);
        describe(parts, "businessKey", businessKey);
        describe(parts, "actor", actor);
        if (systemActor) {
            parts.add("actor=system");
        }
        if (types != null) {
            parts.add("types=" + String.join("|", types));
        }
        describe(parts, "action", action);
        describe(parts, "tenantId", tenantId);
        describe(parts, "processDefinitionKey", processDefinitionKey);
        describe(parts, "entityId", entityId);
        describe(parts, "chainId", chainId);
        if (from != null) {
            parts.add("from=" + from.toInstant());
        }
        if (to != null) {
            parts.add("to=" + to.toInstant());
        }
        return parts.isEmpty() ? "all" : String.join(", ", parts);
    }

    /**
     * Null selections add nothing.
     */
    static void describe(final List<String> parts, final String name, final String value) {
        if (value != null) {
            parts.add(name + "=" + value);
        }
    }

}
