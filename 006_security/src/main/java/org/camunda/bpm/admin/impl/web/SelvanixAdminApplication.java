package org.camunda.bpm.admin.impl.web;

import java.util.Set;

import org.camunda.bpm.webapp.impl.security.auth.UserPreferencesResource;

/**
 * The admin API with the user preferences and with the initial setup that asks for the setup token.
 */
public class SelvanixAdminApplication extends AdminApplication
{

  @Override
  public Set<Class<?>> getClasses()
  {
    Set<Class<?>> classes = super.getClasses();
    classes.remove(SetupResource.class);
    classes.add(SelvanixSetupResource.class);
    classes.add(UserPreferencesResource.class);
    return classes;
  }
}
