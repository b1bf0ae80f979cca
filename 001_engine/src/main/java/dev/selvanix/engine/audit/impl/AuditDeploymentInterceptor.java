/*
 * Runs the wrapped command, then looks at the entity cache and pending bulk operations of the
 * command's entity manager to find deployments the command created or deleted, and adds one audit
 * record per deployment and action to the audit session. When the transaction scope matches this
 * command context, the session is opened before the command runs. Records are made only when the
 * settings record the "deployment" type. A deployment already marked in the session under
 * "id:create" or "id:delete" is skipped, so a repeated pass adds no duplicates.
 */
package dev.selvanix.engine.audit.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.db.entitymanager.DbEntityManager;
import org.camunda.bpm.engine.impl.db.entitymanager.cache.DbEntityCache;
import org.camunda.bpm.engine.impl.db.entitymanager.operation.DbBulkOperation;
import org.camunda.bpm.engine.impl.db.entitymanager.operation.DbOperationManager;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandInterceptor;
import org.camunda.bpm.engine.impl.persistence.entity.DeploymentEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ResourceEntity;

/**
 * A {@link CommandInterceptor} that records created and deleted deployments
 * of a command into the audit session, using {@link AuditTransactionScope} to
 * open the session for the outermost transaction.
 */
public class AuditDeploymentInterceptor extends CommandInterceptor {

    protected final AuditSettings settings;
    protected final AuditTransactionScope transactionScope;
    protected final boolean requiresNew;

    /**
     * Uses a scope built from null, with requiresNew false.
     */
    public AuditDeploymentInterceptor(final AuditSettings settings) {
        this(settings, new AuditTransactionScope(null), false);
    }

    public AuditDeploymentInterceptor(final AuditSettings settings,
            final AuditTransactionScope transactionScope, final boolean requiresNew) {
        this.settings = settings;
        this.transactionScope = transactionScope;
        this.requiresNew = requiresNew;
    }

    @Override
    public <T> T execute(final Command<T> command) {
        final CommandContext commandContext = Context.getCommandContext();
        // A null command context, meaning no command is active, skips both the session opening and
        // the recording.
        if (commandContext != null && transactionScope.endsWith(commandContext, requiresNew)) {
            // opened before the command runs
            AuditSession.openFirst(commandContext);
        }
        final T result = next.execute(command);
        // Recording runs after next.execute returns, so the cache holds the command's final state;
        // if the command throws, nothing is recorded.
        if (commandContext != null && settings.isRecorded("deployment")) {
            record(commandContext);
        }
        return result;
    }

    protected void record(final CommandContext commandContext) {
        // a command without persistent operations never opened the entity manager
        if (!commandContext.getSessions().containsKey(DbEntityManager.class)) {
            return;
        }
        final DbEntityManager entityManager = commandContext.getDbEntityManager();
        final DbEntityCache cache = entityManager.getDbEntityCache();
        final DbOperationManager operationManager = entityManager.getDbOperationManager();
        // This test is coarse: any bulk operation at all, not only a deployment one, gets past it;
        // the loops below do the exact filtering.
        if (cache.getEntitiesByType(DeploymentEntity.class).isEmpty()
                && operationManager.bulkOperationsInsertionOrder.isEmpty()
                && !operationManager.bulkOperations.containsKey(DeploymentEntity.class)) {
            // nothing touched deployments
            return;
        }
        final Map<String, DeploymentEntity> created = new LinkedHashMap<>();
        final Map<String, DeploymentEntity> deleted = new LinkedHashMap<>();
        // Transient entities were inserted by this command and count as created, while entities
        // flagged deleted count as deleted; loaded, unchanged deployments fall into neither map.
        for (final DeploymentEntity entity : cache.getEntitiesByType(DeploymentEntity.class)) {
            if (cache.isTransient(entity)) {
                created.put(entity.getId(), entity);
            } else if (cache.isDeleted(entity)) {
                deleted.put(entity.getId(), entity);
            }
        }
        // deployments deleted by bulk statement, identified by the statement name
        final List<DbBulkOperation> bulkOperations = new ArrayList<>(operationManager.bulkOperationsInsertionOrder);
        // Bulk operations are also kept per entity class, so both collections are merged before
        // filtering.
        final SortedSet<DbBulkOperation> typedOperations = operationManager.bulkOperations.get(DeploymentEntity.class);
        if (typedOperations != null) {
            bulkOperations.addAll(typedOperations);
        }
        for (final DbBulkOperation bulkOperation : bulkOperations) {
            // Only the "deleteDeployment" statement with a String parameter counts, and that
            // parameter is taken as the deployment id.
            if (DeploymentEntity.class.equals(bulkOperation.getEntityType())
                    && "deleteDeployment".equals(bulkOperation.getStatement())
                    && bulkOperation.getParameter() instanceof String) {
                final String deploymentId = (String) bulkOperation.getParameter();
                // putIfAbsent keeps the entity already found through the cache; the cached lookup
                // can give null, and then the record and its details have no tenant, name or
                // source.
                deleted.putIfAbsent(deploymentId, entityManager.getCachedEntity(DeploymentEntity.class, deploymentId));
            }
        }
        if (created.isEmpty() && deleted.isEmpty()) {
            return;
        }
        final AuditSession session = AuditHistoryEventHandler.session(commandContext);
        for (final DeploymentEntity entity : created.values()) {
            // skips deployments already recorded in this session
            if (session.isDeploymentRecorded(entity.getId() + ":create")) {
                continue;
            }
            final AuditRecord record = record("create", entity.getId(), entity);
            // resources are recorded by the SHA-256 hash of their bytes
            final Map<String, String> resources = new TreeMap<>();
            if (entity.getResources() != null) {
                for (final ResourceEntity resource : entity.getResources().values()) {
                    resources.put(resource.getName(),
                            resource.getBytes() == null ? null : AuditChain.sha256Hex(resource.getBytes()));
                }
            }
            record.setDetails(AuditJson.object()
                    .put("source", entity.getSource()).put("resources", resources).toJson());
            session.add(record, true);
        }
        for (final Map.Entry<String, DeploymentEntity> entry : deleted.entrySet()) {
            if (session.isDeploymentRecorded(entry.getKey() + ":delete")) {
                continue;
            }
            final AuditRecord record = record("delete", entry.getKey(), entry.getValue());
            record.setDetails(AuditJson.object()
                    .put("source", entry.getValue() == null ? null : entry.getValue().getSource()).toJson());
            session.add(record, true);
        }
    }

    /**
     * Builds the common part of a deployment record, with type and entity type both "deployment";
     * tenant and name are set only when the entity is known.
     */
    static AuditRecord record(final String action, final String deploymentId, final DeploymentEntity entity) {
        final AuditRecord record = new AuditRecord("deployment", action);
        record.setEntityType("deployment");
        record.setEntityId(deploymentId);
        if (entity != null) {
            record.setTenantId(entity.getTenantId());
            record.setEntityName(entity.getName());
        }
        return record;
    }

}
