package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.foureyes.impl.FourEyesGuard;

import java.util.List;

import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.ProcessDefinitionPermissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.db.entitymanager.cache.DbEntityCache;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.AuthorizationEntity;
import org.camunda.bpm.engine.impl.persistence.entity.AuthorizationManager;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a substitute may take over a task: four-eyes control, tenant membership and
 * read authorization.
 *
 * <p>The four-eyes control is checked first, so it applies to administrators as well.
 */
public final class SubstituteAccess {

  private static final Logger LOG = LoggerFactory.getLogger(SubstituteAccess.class);

  /** Why the substitute may not take over the task. */
  public enum Refusal {

    FOUR_EYES("the four-eyes control of the task excludes them"),

    TENANT("they are not a member of the tenant of the task"),

    AUTHORIZATION("they may not read the task");

    private final String reason;

    Refusal(final String reason) {
      this.reason = reason;
    }

    public String getReason() {
      return reason;
    }
  }

  private SubstituteAccess() {
  }

  /** @return the reason why the substitute may not take over the task, or {@code null} */
  public static Refusal check(final CommandContext commandContext,
                              final TaskEntity task,
                              final String substituteId) {
    // Checked before the admin shortcut, so admins are excluded by four-eyes too.
    if (FourEyesGuard.excludes(commandContext, task, substituteId)) {
      return Refusal.FOUR_EYES;
    }
    final ProcessEngineConfigurationImpl configuration = commandContext.getProcessEngineConfiguration();
    // The tenant check applies only to tasks that have a tenant.
    final boolean tenantCheck = task.getTenantId() != null && configuration.isTenantCheckEnabled();
    final boolean authorization = configuration.isAuthorizationEnabled();
    // With neither check active, the substitute is accepted and no group query is made.
    if (!tenantCheck && !authorization) {
      return null;
    }
    final List<String> groups;
    try {
      groups = groupsOf(commandContext, substituteId);
      // Admins by user id or group skip the tenant and authorization checks.
      if (isAdmin(configuration, substituteId, groups)) {
        return null;
      }
      if (tenantCheck && !isTenantMember(commandContext, substituteId, task.getTenantId())) {
        return Refusal.TENANT;
      }
    } catch (final RuntimeException cannotCheck) {
      // Keep the task where it is if the substitute cannot be verified.
      LOG.warn("Task {}: cannot read the groups or tenants of substitute {}, the task stays where it is: {}",
               task.getId(),
               substituteId,
               cannotCheck.getMessage());
      // Any failure reading groups or tenants refuses. TENANT is reported if the tenant check is
      // active, else AUTHORIZATION.
      return tenantCheck ? Refusal.TENANT : Refusal.AUTHORIZATION;
    }
    // Outside the try, so exceptions from the authorization check propagate.
    if (authorization && !mayRead(commandContext, task, substituteId, groups)) {
      return Refusal.AUTHORIZATION;
    }
    return null;
  }

  /** @return the ids of the groups the user is a member of */
  static List<String> groupsOf(final CommandContext commandContext, final String userId) {
    // Runs without authorization, so the current user's permissions do not limit which groups are
    // found.
    return commandContext.runWithoutAuthorization(() -> commandContext.getReadOnlyIdentityProvider()
                                                                      .createGroupQuery()
                                                                      .groupMember(userId)
                                                                      .list()
                                                                      .stream()
                                                                      .map(Group::getId)
                                                                      .toList());
  }

  /** @return whether the user bypasses the authorizations as administrator */
  static boolean isAdmin(final ProcessEngineConfigurationImpl configuration,
                         final String userId,
                         final List<String> groups) {
    final List<String> adminUsers = configuration.getAdminUsers();
    if (adminUsers != null && adminUsers.contains(userId)) {
      return true;
    }
    final List<String> adminGroups = configuration.getAdminGroups();
    return adminGroups != null && groups.stream().anyMatch(adminGroups::contains);
  }

  /**
   * @return whether the user is a member of the tenant, directly or through one of their groups
   */
  static boolean isTenantMember(final CommandContext commandContext,
                                final String userId,
                                final String tenantId) {
    // includingGroupsOfUser makes membership through a group count as well.
    final Long count = commandContext.runWithoutAuthorization(() -> commandContext.getReadOnlyIdentityProvider()
                                                                                  .createTenantQuery()
                                                                                  .userMember(userId)
                                                                                  .includingGroupsOfUser(true)
                                                                                  .tenantId(tenantId)
                                                                                  .count());
    // A null count counts as not a member.
    return count != null && count > 0;
  }

  /**
   * @return whether an authorization of this command, not yet flushed, grants the user or one of
   *         their groups the read permission on the task
   */
  static boolean pendingReadGrant(final CommandContext commandContext,
                                  final TaskEntity task,
                                  final String userId,
                                  final List<String> groups) {
    final DbEntityCache cache = commandContext.getDbEntityManager().getDbEntityCache();
    // Grants created in this command are not yet flushed, so the stored-authorization check cannot
    // see them. Only transient GRANT entries naming exactly this task id count.
    return commandContext.getDbEntityManager()
                         .getCachedEntitiesByType(AuthorizationEntity.class)
                         .stream()
                         .filter(cache::isTransient)
                         .anyMatch(grant -> grant.getAuthorizationType() == Authorization.AUTH_TYPE_GRANT
                                            && grant.getResourceType() == Resources.TASK.resourceType()
                                            && task.getId().equals(grant.getResourceId())
                                            && (userId.equals(grant.getUserId())
                                                || grant.getGroupId() != null
                                                   && groups.contains(grant.getGroupId()))
                                            && grant.isPermissionGranted(Permissions.READ));
  }

  /**
   * @return whether the user may read the task — through a grant on the task itself or through
   *         {@code READ_TASK} on its process definition
   */
  static boolean mayRead(final CommandContext commandContext,
                         final TaskEntity task,
                         final String substituteId,
                         final List<String> groups) {
    final AuthorizationManager authorizations = new AuthorizationManager();
    // Checked in this order: a pending grant, a stored READ grant on the task, then READ_TASK on
    // the process definition key.
    if (!pendingReadGrant(commandContext, task, substituteId, groups)
        && !authorizations.isAuthorized(substituteId,
                                        groups,
                                        Permissions.READ,
                                        Resources.TASK,
                                        task.getId())) {
      // A task without a process definition can only be read through a grant on the task itself.
      final String key = task.getProcessDefinition() == null ? null
          : task.getProcessDefinition().getKey();
      return key != null && authorizations.isAuthorized(substituteId,
                                                        groups,
                                                        ProcessDefinitionPermissions.READ_TASK,
                                                        Resources.PROCESS_DEFINITION,
                                                        key);
    }
    return true;
  }
}
