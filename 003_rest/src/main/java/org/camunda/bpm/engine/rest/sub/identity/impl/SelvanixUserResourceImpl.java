/*
 * User resource whose absence sub-resource is a UserAbsenceResourceImpl for this user on this
 * resource's engine. Everything else is inherited from Camunda's.
 */
package org.camunda.bpm.engine.rest.sub.identity.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.camunda.bpm.engine.rest.sub.identity.UserAbsenceResource;

/** Camunda's user resource with the absence sub-resource of {@link org.camunda.bpm.engine.rest.sub.identity.UserResource}. */
public class SelvanixUserResourceImpl extends UserResourceImpl {

  public SelvanixUserResourceImpl(String processEngineName, String userId, String rootResourcePath, ObjectMapper objectMapper) {
    super(processEngineName, userId, rootResourcePath, objectMapper);
  }

  @Override
  public UserAbsenceResource getAbsenceResource() {
    // resourceId holds the decoded user id given to the constructor.
    return new UserAbsenceResourceImpl(getProcessEngine(), resourceId);
  }
}
