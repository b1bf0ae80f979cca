package org.camunda.bpm.oidc.web;

import dev.selvanix.engine.identity.CanonicalUserIds;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.webapp.impl.security.auth.Authentication;
import org.camunda.bpm.webapp.impl.security.auth.AuthenticationUtil;
import org.camunda.bpm.webapp.impl.security.auth.Authentications;
import org.camunda.bpm.webapp.impl.security.auth.ContainerBasedAuthenticationFilter;
import org.camunda.bpm.webapp.impl.security.auth.UserAuthentication;

/**
 * Authenticates requests from an OIDC session. The session contains the login
 * (see {@link OidcLogin}), the authentication is derived from it for any
 * process engine addressed in the request and cached in the session.
 * Authentications are rebuilt as soon as they are missing for an engine, the
 * user id changed or the authorization refresh interval has been reached;
 * that way changed group memberships and authorizations take effect during
 * the session.
 *
 * <p>The process engine is taken from the regular Camunda URL structure or,
 * additionally, from {@code /api/admin/auth/user/<engine>} and
 * {@code /app/next/<engine>/}. If a request is not bound to a known engine,
 * or no login exists in the session, no authentication is set up.</p>
 */
public class OidcAuthenticationFilter extends ContainerBasedAuthenticationFilter {

  /**
   * Used as the cache validation time, so freshness depends only on refreshMillis below.
   */
  protected static final Date NEVER = new Date(Long.MAX_VALUE);

  /**
   * Both patterns must match the whole URI and capture one path segment:
   * "/api/admin/auth/user/default" gives "default". NEXT_APP needs a slash after the engine, so
   * "/app/next/default" does not match.
   */
  protected static final Pattern API_AUTH_USER = Pattern.compile("/api/admin/auth/user/([^/]+)");
  protected static final Pattern NEXT_APP = Pattern.compile("/app/next/([^/]+)/.*");

  protected boolean enabled;
  protected long refreshMillis;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    init(OidcSettings.load(filterConfig.getInitParameter(OidcSettings.CONFIG_FILE_PARAM)));
  }

  /** Initializes the filter from already loaded settings. */
  public void init(OidcSettings settings) {
    enabled = settings.isLoginEnabled();
    // Negative values become 0. The default 300 gives 300000 ms; 0 rebuilds on practically every
    // request.
    refreshMillis = Math.max(0, settings.getLong("authorization-refresh-seconds", 300)) * 1000L;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (!enabled) {
      chain.doFilter(request, response);
      return;
    }

    HttpServletRequest req = (HttpServletRequest) request;
    // Never creates a session; without a login there is no engine lookup and the request passes
    // unchanged.
    HttpSession session = req.getSession(false);
    OidcLogin login = OidcLogin.of(session);
    String engineName = login == null ? null : extractEngineName(req);
    ProcessEngine engine = engineName == null ? null : getAddressedEngine(engineName);
    if (engine == null) {
      chain.doFilter(request, response);
      return;
    }

    // The thread-bound authentications take precedence over those stored in the session.
    Authentications authentications = Authentications.getCurrent();
    if (authentications == null) {
      authentications = AuthenticationUtil.getAuthsFromSession(session);
    }

    String userId = CanonicalUserIds.of(engine, login.getUserId());

    boolean built = false;
    // Locks on the session so concurrent requests of one session check and replace the
    // authentication as one step.
    synchronized (session) {
      Authentication current = authentications.getAuthenticationForProcessEngine(engineName);
      Long builtAt = login.getBuiltAt().get(engine.getName());
      // E.g. with 300000 ms, an authentication built 301 seconds ago is rebuilt; a missing
      // timestamp counts as stale.
      boolean stale = builtAt == null || System.currentTimeMillis() - builtAt > refreshMillis;
      if (current == null || !userId.equals(current.getIdentityId()) || stale) {
        authentications.addOrReplace(createAuthentication(engine, login, userId));
        login.getBuiltAt().put(engine.getName(), System.currentTimeMillis());
        // Written back so later requests of the session find the rebuilt authentication.
        AuthenticationUtil.updateSession(session, authentications);
        built = true;
      }
    }

    if (!built) {
      // the cached authentication is still current
      chain.doFilter(request, response);
      return;
    }

    // set the freshly built authentication for the rest of the request
    IdentityService identityService = engine.getIdentityService();
    // Set after createAuthentication, which clears the thread's authentication. The finally block
    // clears it even when the chain throws, so the identity does not outlive the request.
    identityService.setAuthentication(userId, groups(engine, login, userId), tenants(engine, login, userId));
    try {
      chain.doFilter(request, response);
    } finally {
      identityService.clearAuthentication();
    }
  }

  @Override
  protected String extractEngineName(HttpServletRequest request) {
    // The extra patterns are tried only when the standard URL structure yields no engine.
    String engineName = super.extractEngineName(request);
    String requestUri = getRequestUri(request);
    if (engineName == null && requestUri != null) {
      Matcher matcher = API_AUTH_USER.matcher(requestUri);
      if (matcher.matches()) {
        return matcher.group(1);
      }

      matcher = NEXT_APP.matcher(requestUri);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return engineName;
  }

  protected UserAuthentication createAuthentication(ProcessEngine engine, OidcLogin login) {
    // Canonicalizes the login user id before building.
    return createAuthentication(engine, login, CanonicalUserIds.of(engine, login.getUserId()));
  }

  protected UserAuthentication createAuthentication(ProcessEngine engine, OidcLogin login, String userId) {
    IdentityService identityService = engine.getIdentityService();
    // Clears any identity bound to this thread before the group lookup and the authorization
    // checks, so that they are not answered from that identity.
    identityService.clearAuthentication();

    List<String> groups = groups(engine, login, userId);
    List<String> tenants = tenants(engine, login, userId);

    // collect all the apps for which the user is authorized
    Set<String> apps = new LinkedHashSet<String>();
    // Always present, regardless of authorizations.
    apps.add("welcome");
    AuthorizationService authorizationService = engine.getAuthorizationService();
    for (String app : AuthenticationUtil.APPS) {
      // Without authorization checks every app is granted.
      if (!engine.getProcessEngineConfiguration().isAuthorizationEnabled() ||
          authorizationService.isUserAuthorized(userId, groups, Permissions.ACCESS, Resources.APPLICATION, app)) {
        apps.add(app);
      }
    }

    UserAuthentication authentication = new UserAuthentication(userId, engine.getName());
    authentication.setGroupIds(groups);
    authentication.setTenantIds(tenants);
    authentication.setAuthorizedApps(apps);
    authentication.setCacheValidationTime(NEVER);
    return authentication;
  }

  protected List<String> groups(ProcessEngine engine, OidcLogin login) {
    // Passes the login user id unchanged.
    return groups(engine, login, login.getUserId());
  }

  protected List<String> groups(ProcessEngine engine, OidcLogin login, String userId) {
    // Groups from the login win whenever non-null, even if empty; only a null list triggers the
    // engine lookup. Tenants below follow the same rule.
    return login.getGroups() != null ? login.getGroups() : AuthenticationUtil.getGroupsOfUser(engine, userId);
  }

  protected List<String> tenants(ProcessEngine engine, OidcLogin login) {
    return tenants(engine, login, login.getUserId());
  }

  protected List<String> tenants(ProcessEngine engine, OidcLogin login, String userId) {
    return login.getTenants() != null ? login.getTenants() : AuthenticationUtil.getTenantsOfUser(engine, userId);
  }

}
