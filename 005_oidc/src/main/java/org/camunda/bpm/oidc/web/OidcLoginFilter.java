package org.camunda.bpm.oidc.web;

import com.nimbusds.openid.connect.sdk.claims.LogoutTokenClaimsSet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.camunda.bpm.oidc.ClaimRules;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.webapp.impl.security.InitialSetup;
import org.camunda.bpm.webapp.impl.util.ServletContextUtil;

/**
 * Single sign-on of the web applications with an OpenID Connect identity provider. Serves the
 * {@code /sso/} endpoints (config, login, callback, logout and back-channel logout), blocks the
 * password login and sends unauthenticated page requests of the classic web applications to the
 * identity provider.
 */
public class OidcLoginFilter implements Filter {

  private static final Logger LOG = Logger.getLogger(OidcLoginFilter.class.getName());

  /** Session attribute holding the pending logins at the identity provider. */
  protected static final String PENDING_ATTRIBUTE = OidcLoginFilter.class.getName() + ".PENDING";

  /** Maximum number of pending logins kept per session; the oldest one is dropped first. */
  protected static final int MAX_PENDING = 10;

  /** Milliseconds after which a pending login expires. */
  protected static final long PENDING_TTL_MILLIS = 10 * 60 * 1000L;

  /** The password login of the web applications, refused under single sign-on. */
  protected static final Pattern PASSWORD_LOGIN = Pattern
      .compile("/api/admin/auth/user/[^/]+/login(/.*)?");

  /**
   * The pages of the classic web applications; a GET without a single-sign-on session is
   * redirected to the identity provider.
   */
  protected static final Pattern CLASSIC_APP =
      Pattern.compile("/app/(cockpit|admin|tasklist|welcome)/[^/]+/.*");

  /** The logout of the classic web applications; the session is ended after the chain. */
  protected static final Pattern CLASSIC_LOGOUT = Pattern
      .compile("/api/admin/auth/user/[^/]+/logout/?");

  /** Path parameters such as {@code ;jsessionid=...}, stripped from the request URI. */
  protected static final Pattern PATH_PARAMETERS = Pattern.compile(";[^/]*");

  protected OidcSettings settings;

  protected OidcClient client;

  protected ClaimRules claimRules;

  protected boolean enabled;

  protected String label;

  protected String userNameClaim;

  protected boolean providerLogout;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    init(OidcSettings.load(filterConfig.getInitParameter(OidcSettings.CONFIG_FILE_PARAM)), null);
    if (enabled) {
      // Users come from the identity provider: no initial administrator setup
      InitialSetup.setEnabled(false, filterConfig.getServletContext());
    }
  }

  /** Initializes the filter with the given settings and an optional client. */
  public void init(OidcSettings settings, OidcClient client) {
    this.settings = settings;
    // When disabled, the client and claim settings stay unset and doFilter passes every request
    // on.
    this.enabled = settings.isLoginEnabled();
    if (!enabled) {
      return;
    }
    // A null client means one is built from the settings.
    this.client = client != null ? client : new OidcClient(settings);
    this.claimRules = settings.claimRules();
    this.label = settings.get("login-label", "");
    this.userNameClaim = settings.get("user-name-claim", "sub");
    this.providerLogout = settings.getBoolean("logout.provider-logout", true);
    LOG.info("Single sign-on of the web applications with " + settings.getIssuerUri());
  }

  /** Whether single sign-on of the web applications is enabled. */
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (!enabled) {
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse resp = (HttpServletResponse) response;
    String path = relativePath(req);
    String resolved = resolvedPath(req);

    // The /sso/ endpoints are answered here and never reach the rest of the chain.
    if (path != null && path.startsWith("/sso/")) {
      handleEndpoint(path.substring("/sso/".length()), req, resp);
      return;
    }

    // Password login is not available under single sign-on
    InitialSetup.setEnabled(false, req.getServletContext());
    if (matches(PASSWORD_LOGIN, path, resolved)) {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // getSession(false) checks for a login without creating a session for anonymous requests.
    if ("GET".equals(req.getMethod()) && matches(CLASSIC_APP, path, resolved)
        && OidcLogin.of(req.getSession(false)) == null) {
      // Unauthenticated page request: log in at the identity provider and come back here
      String returnUrl = req.getRequestURI();
      // A return URL outside the application root under "/app/" is dropped; the login then ends at
      // the application root.
      startLogin(req, resp, SsoRequests.isAllowedReturnUrl(appRoot(req) + "/app/", returnUrl)
          ? returnUrl : null);
      return;
    }
    if ("POST".equals(req.getMethod()) && matches(CLASSIC_LOGOUT, path, resolved)) {
      // Let the application log out, then end the session in any case
      try {
        // The finally block ends the session even when the chain throws.
        chain.doFilter(request, response);
      } finally {
        endSession(req.getSession(false));
      }
      return;
    }
    chain.doFilter(request, response);
  }

  /** Whether the request path or the resolved servlet path matches the pattern. */
  protected static boolean matches(Pattern pattern, String path, String resolved) {
    // Both forms are checked: the raw request URI and the servlet path plus path info that the
    // container has decoded, so a request matches through either one.
    return path != null && pattern.matcher(path).matches()
        || resolved != null && pattern.matcher(resolved).matches();
  }

  /** Removes the single-sign-on login from the session and invalidates it. */
  protected static void endSession(HttpSession session) {
    if (session == null) {
      return;
    }
    try {
      session.removeAttribute(OidcLogin.SESSION_ATTRIBUTE);
      session.invalidate();
    } catch (IllegalStateException alreadyInvalidated) {
      // ok
    }
  }

  /** The request URI without path parameters, relative to the application root, or {@code null}. */
  protected String relativePath(HttpServletRequest request) {
    // Path parameters would break the prefix check and the patterns, e.g.
    // "/camunda/app;x=1/cockpit/default/" becomes "/camunda/app/cockpit/default/".
    String uri = PATH_PARAMETERS.matcher(request.getRequestURI()).replaceAll("");
    String root = appRoot(request);
    // The trailing slash keeps a sibling path such as "/camunda/appx" from matching the root
    // "/camunda/app"; "/camunda/app/sso/login" gives "/sso/login".
    if (!uri.startsWith(root + "/")) {
      return null;
    }
    return uri.substring(root.length());
  }

  /**
   * The servlet path plus path info, relative to the application path, or {@code null}.
   */
  protected String resolvedPath(HttpServletRequest request) {
    String path = (request.getServletPath() == null ? "" : request.getServletPath())
        + (request.getPathInfo() == null ? "" : request.getPathInfo());
    String appPath = ServletContextUtil.getAppPath(request.getServletContext());
    if (!path.startsWith(appPath + "/")) {
      return null;
    }
    return path.substring(appPath.length());
  }

  /** The context path plus the application path of the web application. */
  protected String appRoot(HttpServletRequest request) {
    ServletContext context = request.getServletContext();
    return request.getContextPath() + ServletContextUtil.getAppPath(context);
  }

  /**
   * Dispatches the endpoint name after "/sso/"; a wrong method gives 405 and an unknown name gives
   * 404.
   */
  protected void handleEndpoint(String endpoint, HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    String method = req.getMethod();
    switch (endpoint) {
      case "config":
        if (!"GET".equals(method)) {
          resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("enabled", Boolean.TRUE);
        config.put("label", label);
        config.put("loginUrl", appRoot(req) + "/sso/login");
        config.put("logoutUrl", appRoot(req) + "/sso/logout");
        SsoRequests.writeJson(resp, config);
        break;
      case "login":
        if (!"GET".equals(method)) {
          resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        String returnUrl = req.getParameter("return");
        startLogin(req, resp,
            SsoRequests.isAllowedReturnUrl(appRoot(req) + "/app/next/", returnUrl) ? returnUrl
                : null);
        break;
      case "callback":
        if (!"GET".equals(method)) {
          resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        completeLogin(req, resp);
        break;
      case "logout":
        if (!"POST".equals(method)) {
          resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        // Logout ends the session, so it is only accepted as a same-origin POST.
        if (!SsoRequests.isSameOriginPost(req)) {
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
        logout(req, resp);
        break;
      case "backchannel-logout":
        if (!"POST".equals(method)) {
          resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        backChannelLogout(req, resp);
        break;
      default:
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Stores a new pending login in the session and redirects to the identity provider; answers 503
   * when the authorization URI cannot be built.
   */
  protected void startLogin(HttpServletRequest req, HttpServletResponse resp, String returnUrl)
      throws IOException {
    OidcClient.PendingLogin pending = client.newPendingLogin(returnUrl);
    URI authorization;
    try {
      authorization = client.authorizationUri(pending, redirectUri(req));
    } catch (RuntimeException unavailable) {
      LOG.log(Level.WARNING, "Cannot start the single sign-on: " + unavailable.getMessage(),
          unavailable);
      resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }
    // The session is only created once the authorization URI is built, so a failing identity
    // provider leaves no new session behind.
    HttpSession session = req.getSession(true);
    synchronized (mutex(session)) {
      List<OidcClient.PendingLogin> list = pendingLogins(session);
      long now = System.currentTimeMillis();
      // Expired logins are dropped first, then the oldest ones until one slot is free, so the list
      // holds at most MAX_PENDING entries after the add.
      list.removeIf(p -> now - p.createdAt() > PENDING_TTL_MILLIS);
      while (list.size() >= MAX_PENDING) {
        list.remove(0);
      }
      list.add(pending);
      session.setAttribute(PENDING_ATTRIBUTE, list);
    }
    resp.setHeader("Cache-Control", "no-store");
    resp.sendRedirect(authorization.toString());
  }

  @SuppressWarnings("unchecked")
  protected List<OidcClient.PendingLogin> pendingLogins(HttpSession session) {
    Object value = session.getAttribute(PENDING_ATTRIBUTE);
    // Returns a copy, never the stored list; callers change the copy and store it back with
    // setAttribute, so the session always sees the change as a new attribute value.
    return value instanceof List<?> list
        ? new ArrayList<>((List<OidcClient.PendingLogin>) list)
        : new ArrayList<>();
  }

  /**
   * Removes and returns the pending login with the given state, or {@code null} if there is none
   * or it has expired.
   */
  protected OidcClient.PendingLogin takePending(HttpSession session, String state) {
    if (session == null || state == null) {
      return null;
    }
    synchronized (mutex(session)) {
      List<OidcClient.PendingLogin> list = pendingLogins(session);
      OidcClient.PendingLogin found = null;
      // There is no break: if two entries share a state, the last one in the list is taken and
      // only that one is removed.
      for (OidcClient.PendingLogin pending : list) {
        if (pending.state().equals(state)) {
          found = pending;
        }
      }
      // An expired entry is still removed before null is returned, so a stale state can never be
      // used later.
      if (found != null) {
        list.remove(found);
        session.setAttribute(PENDING_ATTRIBUTE, list);
        if (System.currentTimeMillis() - found.createdAt() > PENDING_TTL_MILLIS) {
          return null;
        }
      }
      return found;
    }
  }

  /**
   * Checks the state against the pending logins, exchanges the code and stores the login in the
   * session under a new session id.
   */
  protected void completeLogin(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    resp.setHeader("Cache-Control", "no-store");
    HttpSession session = req.getSession(false);
    OidcClient.PendingLogin pending = takePending(session, req.getParameter("state"));
    String code = req.getParameter("code");
    // A callback with an error, no code or an unknown or expired state sends the user to the
    // application root instead of answering with an error.
    if (pending == null || code == null || req.getParameter("error") != null) {
      if (req.getParameter("error") != null) {
        LOG.info("Single sign-on not completed: " + req.getParameter("error"));
      } else {
        LOG.info("Single sign-on callback without a matching login request");
      }
      resp.sendRedirect(appRoot(req) + "/");
      return;
    }

    OidcClient.LoginResult result;
    try {
      result = client.completeLogin(code, pending, redirectUri(req));
    } catch (OidcClient.OidcException | IllegalStateException failed) {
      LOG.log(Level.WARNING, "Single sign-on failed: " + failed.getMessage(), failed);
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    Map<String, Object> claims = result.claims();
    String userId = ClaimRules.string(claims, userNameClaim);
    if (userId == null) {
      LOG.warning("Single sign-on failed: the ID token has no claim " + userNameClaim);
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    String groupsClaim = claimRules.getGroupsClaim();
    // Null, not an empty list, when groups or tenants are not mapped from claims.
    List<String> groups =
        claimRules.mapsGroups(groupsClaim) ? claimRules.groups(claims, groupsClaim) : null;
    List<String> tenants = claimRules.mapsTenants() ? claimRules.tenants(claims) : null;
    OidcLogin login = new OidcLogin(userId, ClaimRules.string(claims, "sub"),
        ClaimRules.string(claims, "sid"), result.idToken(), groups, tenants);

    // New session id and no earlier login in the session, against session fixation
    req.changeSessionId();
    session.removeAttribute(OidcLogin.SESSION_ATTRIBUTE);
    // Also drops a login of the web applications held under this attribute, so only the new
    // single-sign-on user stays in the session.
    session.removeAttribute("authenticatedUser");
    session.setAttribute(OidcLogin.SESSION_ATTRIBUTE, login);

    LOG.fine(() -> "Single sign-on of user " + userId);
    // The return URL was checked when the login started, so it is used as it stands.
    String target = pending.returnUrl() != null ? pending.returnUrl() : appRoot(req) + "/";
    resp.sendRedirect(target);
  }

  /**
   * The callback URI the identity provider redirects the user to: the configured one, or else
   * derived from the request.
   */
  protected URI redirectUri(HttpServletRequest req) {
    String configured = settings.get("redirect-uri");
    if (configured != null) {
      return URI.create(configured);
    }
    return URI.create(baseUrl(req) + appRoot(req) + "/sso/callback");
  }

  /** The protocol-host-port part of our application from the client perspective */
  protected String baseUrl(HttpServletRequest req) {
    String configured = settings.get("base-url");
    if (configured != null) {
      // A trailing slash is dropped so that paths appended to the base URL start with a single
      // slash.
      return configured.endsWith("/")
          ? configured.substring(0, configured.length() - 1) : configured;
    }
    String scheme = req.getScheme();
    int port = req.getServerPort();
    // Default ports are left out, e.g. https on 443 gives no port and https on 8443 gives ":8443".
    boolean defaultPort =
        "http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443;
    return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port);
  }

  /**
   * Ends the local session first, then sends the user to the identity provider's logout when
   * enabled, or else home.
   */
  protected void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    HttpSession session = req.getSession(false);
    OidcLogin login = OidcLogin.of(session);
    // The login is read before invalidating, because invalidating the session makes its attributes
    // unavailable.
    if (session != null) {
      try {
        session.invalidate();
      } catch (IllegalStateException alreadyInvalidated) {
        // ok
      }
    }

    String home = baseUrl(req) + appRoot(req) + "/";
    String target = home;
    if (providerLogout && login != null) {
      try {
        URI endSession = client.endSessionUri(login.getIdToken(),
            settings.get("logout.post-logout-redirect-uri", home));
        // With no end-session URI the user goes back to the local home page.
        if (endSession != null) {
          target = endSession.toString();
        }
      } catch (RuntimeException unavailable) {
        // The local session is ended anyway; the user is sent home
        LOG.log(Level.WARNING,
            "Cannot end the session at the identity provider: " + unavailable.getMessage(),
            unavailable);
      }
    }
    // Callers asking for JSON get the target URL in the body instead of a redirect.
    if (SsoRequests.wantsJson(req)) {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("redirectUrl", target);
      SsoRequests.writeJson(resp, body);
    } else {
      resp.setHeader("Cache-Control", "no-store");
      resp.sendRedirect(target);
    }
  }

  /** OIDC back-channel logout: ends the sessions named by a valid logout token. */
  protected void backChannelLogout(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    resp.setHeader("Cache-Control", "no-store");
    String token = req.getParameter("logout_token");
    // A missing or blank logout token is a bad request and is never passed to validation.
    if (token == null || token.isBlank()) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    LogoutTokenClaimsSet claims;
    try {
      claims = client.validateLogoutToken(token);
    } catch (OidcClient.OidcException | IllegalStateException failed) {
      LOG.log(Level.INFO, "Back-channel logout rejected: {0}", failed.getMessage());
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    // Either claim may be absent; sessionsOf receives null for a missing one.
    String sid = claims.getSessionID() != null ? claims.getSessionID().getValue() : null;
    String sub = claims.getSubject() != null ? claims.getSubject().getValue() : null;
    int ended = 0;
    for (HttpSession session : OidcLogin.sessionsOf(sid, sub)) {
      try {
        session.invalidate();
        ended++;
      } catch (IllegalStateException alreadyInvalidated) {
        // ok
      }
    }
    LOG.fine("Back-channel logout ended " + ended + " session(s)");
    // 200 is sent even when no session was ended.
    resp.setStatus(HttpServletResponse.SC_OK);
  }

  /** The lock object guarding the pending logins of a session. */
  protected static Object mutex(HttpSession session) {
    // The session object itself serves as the lock; all access to the pending logins goes through
    // this method.
    return session;
  }

  @Override
  public void destroy() {
  }

}
