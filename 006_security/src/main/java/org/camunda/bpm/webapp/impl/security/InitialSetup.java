package org.camunda.bpm.webapp.impl.security;

import jakarta.servlet.ServletContext;

/**
 * Whether the initial setup of the first administrator is open in a web application. It is,
 * unless switched off, as single sign-on does, since its users come from the identity provider.
 */
public final class InitialSetup
{

  protected static final String ENABLED_ATTRIBUTE = InitialSetup.class.getName() + ".ENABLED";

  private InitialSetup()
  {
  }

  public static void setEnabled(boolean enabled, ServletContext servletContext)
  {
    servletContext.setAttribute(ENABLED_ATTRIBUTE, enabled);
  }

  public static boolean isEnabled(ServletContext servletContext)
  {
    return !Boolean.FALSE.equals(servletContext.getAttribute(ENABLED_ATTRIBUTE));
  }
}
