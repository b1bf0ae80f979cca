package org.camunda.bpm.engine.rest.security.auth;

import jakarta.servlet.ServletContext;

/**
 * Whether the warning about a REST API without authentication is wanted: it is unless the context
 * parameter or the system property below is {@code false}.
 */
public final class RestApiAuthenticationCheck {

  public static final String WARNING_PARAMETER = "rest-api-authentication-warning-enabled";
  public static final String WARNING_PROPERTY = "camunda.bpm.rest-api.authentication-warning-enabled";

  private RestApiAuthenticationCheck() {
  }

  public static boolean isWarningEnabled(ServletContext context) {
    return !"false".equalsIgnoreCase(context.getInitParameter(WARNING_PARAMETER))
        && !"false".equalsIgnoreCase(System.getProperty(WARNING_PROPERTY));
  }
}
