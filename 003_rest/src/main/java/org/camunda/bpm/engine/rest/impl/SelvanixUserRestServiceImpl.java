/*
 * Replaces Camunda's user service so that getUser hands out SelvanixUserResourceImpl, which adds
 * the absence sub-resource.
 */
package org.camunda.bpm.engine.rest.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.camunda.bpm.engine.rest.sub.identity.UserResource;
import org.camunda.bpm.engine.rest.sub.identity.impl.SelvanixUserResourceImpl;
import org.camunda.bpm.engine.rest.util.PathUtil;

/** Camunda's user service, whose users have the platform's absence sub-resource. */
public class SelvanixUserRestServiceImpl extends UserRestServiceImpl {

  public SelvanixUserRestServiceImpl(String engineName, ObjectMapper objectMapper) {
    super(engineName, objectMapper);
  }

  @Override
  public UserResource getUser(String id) {
    // The id from the path is decoded first. The relativeRootResourcePath set by locate is passed
    // on as the user resource's root path.
    return new SelvanixUserResourceImpl(getProcessEngine().getName(), PathUtil.decodePathParam(id), relativeRootResourcePath,
        getObjectMapper());
  }
}
