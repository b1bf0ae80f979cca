package dev.selvanix.engine.audit.impl;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.authorization.Permission;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.authorization.SystemPermissions;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.AuthorizationManager;

/**
 * Authorization for querying and purging the audit trail. The permissions are
 * the built-in system ones: reading the audit trail is read access to the
 * system resource, purging it is delete access.
 */
public final class AuditAuthorization {

    private AuditAuthorization() {
        // utility class
    }

    /**
     * Denies the read access missing on the present authentication.
     */
    public static void checkRead(final CommandContext commandContext) {
        check(commandContext, SystemPermissions.READ);
    }

    /**
     * Denies the delete access a purge requires.
     */
    public static void checkPurge(final CommandContext commandContext) {
        check(commandContext, SystemPermissions.DELETE);
    }

    /**
     * Restricts an audit trail query to the tenants the authenticated user is
     * authorized for. {@code null} when no tenant check is active.
     */
    public static List<String> readableTenants(final CommandContext commandContext) {
        // With the tenant check off, null is returned and the query has no tenant restriction.
        if (!commandContext.getTenantManager().isTenantCheckEnabled()) {
            return null;
        }
        final List<String> tenants = commandContext.getAuthentication().getTenantIds();
        // A copy is returned, never the authentication's own list. An authentication without
        // tenant ids gets an empty list rather than null, so it sees no tenant's records instead
        // of all of them.
        return tenants == null ? new ArrayList<>() : new ArrayList<>(tenants);
    }

    // Engines without authorization, or with the check disabled for this
    // command, skip this check.
    static void check(final CommandContext commandContext, final Permission permission) {
        if (!commandContext.getProcessEngineConfiguration().isAuthorizationEnabled()
                || !commandContext.isAuthorizationCheckEnabled()) {
            return;
        }
        final AuthorizationManager authorizationManager = commandContext.getAuthorizationManager();
        final Authentication authentication = commandContext.getAuthentication();
        if (authentication == null || authorizationManager.isCamundaAdmin(authentication)) {
            // no actor or the superuser - not enforced
            return;
        }
        // Reached only for an authenticated non-admin user on an engine with authorization on. It
        // denies unless the user has the permission on the system resource.
        authorizationManager.checkAuthorization(permission, Resources.SYSTEM);
    }
}
