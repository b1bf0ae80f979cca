/*
 * Answers identity queries about the currently authenticated user from the engine's Authentication
 * when the database alone would not, and otherwise defers to the inherited database-backed
 * provider. User lookups by the authenticated user's id alone yield a transient user if none is
 * stored. Group and tenant queries filtered by that user's id are built from the group and tenant
 * ids carried in the authentication, using stored entities where present and id-named stubs
 * otherwise. In each query both count and list call the same helper, and a null from it means the
 * inherited database query runs instead. Results are built in sorted id order, filtered in memory
 * and then cut to the requested page.
 */
package org.camunda.bpm.identity.impl.oidc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.GroupQuery;
import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.identity.TenantQuery;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.identity.UserQuery;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.UserQueryImpl;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.impl.identity.db.DbGroupQueryImpl;
import org.camunda.bpm.engine.impl.identity.db.DbIdentityServiceProvider;
import org.camunda.bpm.engine.impl.identity.db.DbTenantQueryImpl;
import org.camunda.bpm.engine.impl.identity.db.DbUserQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.camunda.bpm.engine.impl.persistence.entity.GroupEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TenantEntity;
import org.camunda.bpm.engine.impl.persistence.entity.UserEntity;

public class OidcIdentityProvider extends DbIdentityServiceProvider {

    /**
     * Prefers the given command context and falls back to the one bound to the current thread;
     * returns null when neither exists, which makes every query below fall back to the database.
     */
    protected static Authentication current(CommandContext commandContext) {
        var context = commandContext != null ? commandContext : Context.getCommandContext();
        return context == null ? null : context.getAuthentication();
    }

    /**
     * Used only by the no-argument factory methods, whose queries run later through the
     * transactional command executor; the variants taking a command context create queries with no
     * executor.
     */
    protected static CommandExecutor executor() {
        return Context.getProcessEngineConfiguration().getCommandExecutorTxRequired();
    }

    @Override public UserQuery createUserQuery() { return new OidcUserQuery(executor()); }
    @Override public UserQueryImpl createUserQuery(CommandContext commandContext) { return new OidcUserQuery(); }
    @Override public GroupQuery createGroupQuery() { return new OidcGroupQuery(executor()); }
    @Override public GroupQuery createGroupQuery(CommandContext commandContext) { return new OidcGroupQuery(); }
    @Override public TenantQuery createTenantQuery() { return new OidcTenantQuery(executor()); }
    @Override public TenantQuery createTenantQuery(CommandContext commandContext) { return new OidcTenantQuery(); }

    // Case-insensitive SQL LIKE match where '%' is the only wildcard.
    protected static boolean matchesLike(String like, String value) {
        // A null pattern means no filter, so everything matches; a null value never matches a set
        // pattern.
        if (like == null) return true;
        if (value == null) return false;
        // Limit -1 keeps empty pieces at both ends, so a leading or trailing '%' still becomes
        // ".*", and quoting makes every other character literal. Because matches() needs the whole
        // string, "%adm%" matches "Admins" but "adm" matches only "adm" in any case.
        var pattern = Arrays.stream(like.toLowerCase(Locale.ROOT).split("%", -1))
            .map(Pattern::quote)
            .reduce((s1, s2) -> s1+".*"+s2)
            .orElse("");
        return value.toLowerCase(Locale.ROOT).matches(pattern);
    }

    /**
     * Negative first or max results count as zero, and the long sum keeps from+max from
     * overflowing when max is Integer.MAX_VALUE. Example: 5 items, first 3, max 10 gives from 3
     * and to 5, so items 3 and 4. A null page returns the list itself, not a copy.
     */
    protected static <T> List<T> page(List<T> all, Page page) {
        if (page == null) return all;
        var from = Math.min(all.size(), Math.max(0, page.getFirstResult()));
        var to = (int) Math.min(all.size(), (long) from+Math.max(0, page.getMaxResults()));
        return new ArrayList<>(all.subList(from, to));
    }

    public static class OidcUserQuery extends DbUserQueryImpl {
        private static final long serialVersionUID = 1L;

        public OidcUserQuery() {}
        public OidcUserQuery(CommandExecutor commandExecutor) { super(commandExecutor); }

        @Override public long executeCount(CommandContext commandContext) {
            // Counts exactly one when a transient user is produced, so count and list stay
            // consistent.
            return synthesized(commandContext) != null ? 1 : super.executeCount(commandContext);
        }

        @Override public List<User> executeList(CommandContext commandContext, Page page) {
            User u = synthesized(commandContext);
            return u != null ? page(List.of(u), page) : super.executeList(commandContext, page);
        }

        // A plain lookup of the authenticated user by id yields a transient user when none is stored.
        protected User synthesized(CommandContext commandContext) {
            var auth = current(commandContext);
            // Any filter besides the id leaves the query to the database.
            var trivial = firstName == null && firstNameLike == null
                && lastName == null && lastNameLike == null
                && email == null && emailLike == null
                && groupId == null && procDefId == null && tenantId == null && ids == null;
            if (auth != null && id != null && trivial && id.equals(auth.getUserId())) {
                // A stored user always wins, so the transient user only covers an authenticated id
                // absent from the user table.
                if (super.executeCount(commandContext) > 0) return null;
                // Only the id is set; names and email stay null.
                var u = new UserEntity();
                u.setId(id);
                return u;
            }
            return null;
        }
    }

    public static class OidcGroupQuery extends DbGroupQueryImpl {
        private static final long serialVersionUID = 1L;

        public OidcGroupQuery() {}
        public OidcGroupQuery(CommandExecutor commandExecutor) { super(commandExecutor); }

        @Override public long executeCount(CommandContext commandContext) {
            var list = ofAuthentication(commandContext);
            return list != null ? list.size() : super.executeCount(commandContext);
        }

        @Override public List<Group> executeList(CommandContext commandContext, Page page) {
            var list = ofAuthentication(commandContext);
            return list != null ? page(list, page) : super.executeList(commandContext, page);
        }

        // Groups of the authenticated user come from the authentication; unknown ones are stubbed.
        protected List<Group> ofAuthentication(CommandContext commandContext) {
            var auth = current(commandContext);
            // Only a query for the authenticated user's own groups qualifies; another user, no
            // group ids in the authentication, or a process definition or tenant filter fall back
            // to the database.
            if (auth == null || userId == null || !userId.equals(auth.getUserId())) return null;
            if (auth.getGroupIds() == null) return null;
            if (procDefId != null || tenantId != null) return null;
            Function<String, Group> provider = id -> {
                // Runs without authorization checks so a group the user cannot read still shows
                // its stored name and type; an unknown id becomes a stub whose name is the id and
                // whose type is null.
                var group = commandContext.runWithoutAuthorization(() -> commandContext.getReadOnlyIdentityProvider().findGroupById(id));
                if (group != null) {
                    return group;
                } else {
                    var stub = new GroupEntity();
                    stub.setId(id);
                    stub.setName(id);
                    return stub;
                }
            };
            var groups = new ArrayList<Group>();
            // Sorting fixes the order before paging. Each group is loaded before filtering because
            // the name, nameLike and type checks need its fields; a stub never passes a type
            // filter since its type is null.
            for (var gid : auth.getGroupIds().stream().sorted().toList()) {
                var group = provider.apply(gid);
                if (id != null && !id.equals(gid)) continue;
                if (ids != null && !Arrays.asList(ids).contains(gid)) continue;
                if (name != null && !name.equals(group.getName())) continue;
                if (!matchesLike(nameLike, group.getName())) continue;
                if (type != null && !type.equals(group.getType())) continue;
                groups.add(group);
            }
            return groups;
        }
    }

    public static class OidcTenantQuery extends DbTenantQueryImpl {
        private static final long serialVersionUID = 1L;

        public OidcTenantQuery() {}
        public OidcTenantQuery(CommandExecutor commandExecutor) { super(commandExecutor); }

        @Override public long executeCount(CommandContext commandContext) {
            var list = ofAuthentication(commandContext);
            return list != null ? list.size() : super.executeCount(commandContext);
        }

        @Override public List<Tenant> executeList(CommandContext commandContext, Page page) {
            var list = ofAuthentication(commandContext);
            return list != null ? page(list, page) : super.executeList(commandContext, page);
        }

        // Tenants of the authenticated user come from the authentication; unknown ones are stubbed.
        protected List<Tenant> ofAuthentication(CommandContext commandContext) {
            var auth = current(commandContext);
            // Same qualification as for groups, except that a group id filter is what sends the
            // query back to the database here.
            if (auth == null || userId == null || !userId.equals(auth.getUserId())) return null;
            if (auth.getTenantIds() == null) return null;
            if (groupId != null) return null;
            var tenants = new ArrayList<Tenant>();
            for (var tid : auth.getTenantIds().stream().sorted().toList()) {
                // Looked up without authorization checks like groups; there is no type filter, so
                // only id, ids, name and nameLike are applied.
                var tenant = commandContext.runWithoutAuthorization(() -> commandContext.getReadOnlyIdentityProvider().findTenantById(tid));
                if (tenant == null) {
                    var stub = new TenantEntity();
                    stub.setId(tid);
                    stub.setName(tid);
                    tenant = stub;
                }
                if (id != null && !id.equals(tid)) continue;
                if (ids != null && !Arrays.asList(ids).contains(tid)) continue;
                if (name != null && !name.equals(tenant.getName())) continue;
                if (!matchesLike(nameLike, tenant.getName())) continue;
                tenants.add(tenant);
            }
            return tenants;
        }
    }

}
