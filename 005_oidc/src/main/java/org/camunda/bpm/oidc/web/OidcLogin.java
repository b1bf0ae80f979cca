package org.camunda.bpm.oidc.web;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionActivationListener;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;
import jakarta.servlet.http.HttpSessionEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks an HTTP session as authenticated via OIDC and keeps the identifiers needed to map
 * back-channel logout tokens to live sessions.
 *
 * <p>The session registry below is a static, process-wide map, so it only knows the sessions of
 * this node.
 */
public class OidcLogin
    implements Serializable, HttpSessionBindingListener, HttpSessionActivationListener {

  private static final long serialVersionUID = 1L;

  /** The session attribute that marks an OIDC login; presence means "logged in via OIDC". */
  public static final String SESSION_ATTRIBUTE = OidcLogin.class.getName();

  /** Back-channel map: key ({@code sid:<id>} or {@code sub:<subject>}) → open sessions, this node only. */
  protected static final Map<String, Set<HttpSession>> SESSIONS = new ConcurrentHashMap<>();

  protected final String userId;
  protected final String subject;
  protected final String providerSessionId;
  protected final String idToken;
  protected final List<String> groups;
  protected final List<String> tenants;
  protected final long authenticatedAt;
  protected final Map<String, Long> builtAt = new ConcurrentHashMap<>();

  public OidcLogin(
      String userId,
      String subject,
      String providerSessionId,
      String idToken,
      List<String> groups,
      List<String> tenants) {
    this.userId = userId;
    this.subject = subject;
    this.providerSessionId = providerSessionId;
    this.idToken = idToken;
    // Immutable copies; null stays null rather than becoming an empty list.
    this.groups = groups == null ? null : List.copyOf(groups);
    this.tenants = tenants == null ? null : List.copyOf(tenants);
    this.authenticatedAt = System.currentTimeMillis();
  }

  /** The login bound to the session, or {@code null} if it isn't an (alive) OIDC session. */
  public static OidcLogin of(HttpSession session) {
    if (session == null) {
      return null;
    }
    // getAttribute throws IllegalStateException on an invalidated session, which is reported as
    // "no login".
    try {
      Object value = session.getAttribute(SESSION_ATTRIBUTE);
      return value instanceof OidcLogin login ? login : null;
    } catch (IllegalStateException invalidated) {
      return null;
    }
  }

  public String getUserId() {
    return userId;
  }

  public String getSubject() {
    return subject;
  }

  public String getProviderSessionId() {
    return providerSessionId;
  }

  public String getIdToken() {
    return idToken;
  }

  public List<String> getGroups() {
    return groups;
  }

  public List<String> getTenants() {
    return tenants;
  }

  public Map<String, Long> getBuiltAt() {
    return builtAt;
  }

  /** Open sessions, on this node, whose IdP session/subject matches a back-channel logout token. */
  public static Set<HttpSession> sessionsOf(String providerSessionId, String subject) {
    // The provider session id wins; the subject is used only when no session id is given.
    String key = providerSessionId != null ? "sid:" + providerSessionId : "sub:" + subject;
    Set<HttpSession> sessions = SESSIONS.get(key);
    // Returns a copy, so callers can invalidate sessions (which unregisters them and edits the
    // live set) while iterating.
    return sessions == null ? Set.of() : Set.copyOf(sessions);
  }

  protected void register(HttpSession session) {
    for (String key : keys()) {
      // A login with both identifiers is registered under both keys; one with neither is never
      // registered. The add runs inside compute, so an unregister that drops the key's set at the
      // same moment cannot drop it from under the add.
      SESSIONS.compute(key, (k, set) -> {
        Set<HttpSession> sessions = set == null ? ConcurrentHashMap.newKeySet() : set;
        sessions.add(session);
        return sessions;
      });
    }
  }

  protected void unregister(HttpSession session) {
    for (String key : keys()) {
      SESSIONS.computeIfPresent(
          key,
          (k, set) -> {
            set.remove(session);
            // Returning null drops the key once its last session leaves, so the map does not grow
            // with ended logins.
            return set.isEmpty() ? null : set;
          });
    }
  }

  protected List<String> keys() {
    if (providerSessionId != null) {
      return subject != null
          ? List.of("sid:" + providerSessionId, "sub:" + subject)
          : List.of("sid:" + providerSessionId);
    }
    return subject != null ? List.of("sub:" + subject) : List.of();
  }

  @Override
  public void valueBound(HttpSessionBindingEvent event) {
    register(event.getSession());
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent event) {
    unregister(event.getSession());
  }

  @Override
  public void sessionWillPassivate(HttpSessionEvent se) {
    // A passivated session may be serialized or moved, so its entry is dropped here and re-added
    // on activation.
    unregister(se.getSession());
  }

  @Override
  public void sessionDidActivate(HttpSessionEvent se) {
    register(se.getSession());
  }
}
