package org.camunda.bpm.oidc.rest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter;
import org.camunda.bpm.engine.rest.security.auth.RestApiAuthenticationCheck;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * Replaces the {@link org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter}
 * in front of the REST API. If bearer tokens are enabled, it requires a valid
 * bearer token or, if allowed, HTTP Basic credentials; otherwise it passes
 * requests on unchanged.
 */
public class OidcRestAuthenticationFilter extends ProcessEngineAuthenticationFilter {

  private static final Logger LOG = Logger.getLogger(OidcRestAuthenticationFilter.class.getName());

  /** A request carrying this attribute was authenticated before it reached this filter. */
  public static final String AUTHENTICATED_REQUEST_ATTRIBUTE = OidcRestAuthenticationFilter.class.getName() + ".AUTHENTICATED";

  /** Path parameters such as {@code ;jsessionid=...}, stripped from each segment. */
  protected static final Pattern PATH_PARAMETERS = Pattern.compile(";[^/]*");

  protected boolean enabled;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // The warning is only relevant when bearer tokens are off, because then this filter passes
    // everything through.
    OidcSettings settings = OidcSettings.load(filterConfig.getInitParameter(OidcSettings.CONFIG_FILE_PARAM));
    init(settings, filterConfig.getInitParameter(SERVLET_PATH_PREFIX));
    if (!enabled) {
      warnIfNoOtherAuthentication(filterConfig);
    }
  }

  /**
   * If neither bearer tokens nor another authentication filter guards the
   * API, every client that can reach it gets unrestricted access to the
   * engine, and a warning is logged. The check inspects the filters
   * registered at the servlet context at the time of initialization and
   * accepts Spring Security filters and other process engine authentication
   * filters. The warning is switched off with the context parameter
   * {@code rest-api-authentication-warning-enabled}.
   */
  protected void warnIfNoOtherAuthentication(FilterConfig filterConfig) {
    ServletContext context = filterConfig.getServletContext();
    if (!RestApiAuthenticationCheck.isWarningEnabled(context)) {
      return;
    }

    try {
      for (FilterRegistration registration : context.getFilterRegistrations().values()) {
        String className = registration.getClassName();
        // This filter's own registration and registrations without a class name are not evidence
        // of other authentication.
        if (filterConfig.getFilterName().equals(registration.getName()) || className == null) {
          continue;
        }
        // a Spring Security filter counts as authentication
        if (className.startsWith("org.springframework.security.")) {
          return;
        }

        // Loads without initializing, so inspecting a class runs none of its static code.
        Class<?> type = Class.forName(className, false, context.getClassLoader());
        // Subclasses of this filter do not count, because they pass requests through when their
        // own bearer setting is off.
        if (ProcessEngineAuthenticationFilter.class.isAssignableFrom(type) && !OidcRestAuthenticationFilter.class.isAssignableFrom(type)) {
          return;
        }
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      // a filter class cannot be inspected; do not warn when in doubt
      return;
    }

    LOG.warning("The REST API (context path '" + context.getContextPath() + "') is deployed WITHOUT"
        + " AUTHENTICATION: bearer tokens are not configured"
        + " (selvanix.security.oidc.rest.bearer-enabled) and no other authentication filter is registered."
        + " Every client that can reach the REST API has unrestricted access."
        + " Switch this warning off with the context parameter '"
        + RestApiAuthenticationCheck.WARNING_PARAMETER
        + "' or the system property '"
        + RestApiAuthenticationCheck.WARNING_PROPERTY + "' set to false.");
  }

  /** Initializes the filter from already loaded settings. */
  public void init(OidcSettings settings, String servletPathPrefix) {
    // The provider is replaced only when enabled; doFilter never reaches it otherwise.
    enabled = settings.isRestBearerEnabled();
    // Null means each request's own servlet path is used.
    this.servletPathPrefix = servletPathPrefix;
    if (enabled) {
      OidcBearerAuthenticationProvider provider = new OidcBearerAuthenticationProvider(settings);
      authenticationProvider = provider;
      LOG.info("REST API: bearer tokens required" + (provider.isBasicEnabled() ? " (or basic authentication)" : ""));
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Any non-null authenticated-request attribute lets the request through without another check.
    if (!enabled || request.getAttribute(AUTHENTICATED_REQUEST_ATTRIBUTE) != null) {
      chain.doFilter(request, response);
      return;
    }

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse resp = (HttpServletResponse) response;

    String servletPath = servletPathPrefix != null ? servletPathPrefix : req.getServletPath();
    // Context path and servlet path are cut off, e.g. "/engine-rest" + "" on
    // "/engine-rest/engine/default/task" gives "/engine/default/task".
    String requestUrl = removePathParameters(req.getRequestURI().substring(req.getContextPath().length() + servletPath.length()));

    // An engine-scoped URL naming an unknown engine does not take this branch and is authenticated
    // against the default engine below.
    if (requiresEngineAuthentication(requestUrl) && lookup(extractEngineName(requestUrl)) != null) {
      // a known process engine is addressed -> defer to the original filter as is
      super.doFilter(request, response, chain);
      return;
    }

    // look up the engine "default" in order to extract bearer/basic auth information
    ProcessEngine engine = lookup(DEFAULT_ENGINE_NAME);

    boolean authenticated;
    // Bearer validation works without an engine, so a missing default engine does not block token
    // clients.
    if (OidcBearerAuthenticationProvider.hasBearerToken(req)) {
      authenticated = authenticationProvider.extractAuthenticatedUser(req, engine).isAuthenticated();
    } else {
      // basic authentication needs the engine "default"
      authenticated = engine != null && authenticationProvider.extractAuthenticatedUser(req, engine).isAuthenticated();
    }

    if (!authenticated) {
      // we don't have authentication information or credentials are wrong -> return auth challenge
      resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      // With a null engine only the Bearer challenge is sent.
      authenticationProvider.augmentResponseByAuthenticationChallenge(resp, engine);
    } else if (requiresEngineAuthentication(requestUrl)) {
      // everything ok -> proceed to check for engine setup with user authentication
      super.doFilter(request, response, chain);
    } else {
      chain.doFilter(request, response);
    }
  }

  /**
   * Like {@link #getAddressedEngine(String)} without failing on unknown engines.
   */
  protected ProcessEngine lookup(String engineName) {
    // Any failure, including an unknown engine name, yields null.
    try {
      return getAddressedEngine(engineName);
    } catch (RuntimeException e) {
      return null;
    }
  }

  protected String removePathParameters(String path) {
    return PATH_PARAMETERS.matcher(path).replaceAll("");
  }

  public boolean isEnabled() {
    return enabled;
  }

}
