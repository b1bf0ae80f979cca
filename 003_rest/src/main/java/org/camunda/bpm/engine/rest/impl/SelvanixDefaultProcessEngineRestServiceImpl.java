package org.camunda.bpm.engine.rest.impl;

import static org.camunda.bpm.engine.rest.impl.SelvanixNamedProcessEngineRestServiceImpl.locate;

import jakarta.ws.rs.Path;

import org.camunda.bpm.engine.rest.AnalyticsRestService;
import org.camunda.bpm.engine.rest.TaskRestService;
import org.camunda.bpm.engine.rest.UserRestService;

/**
 * The root of the REST API for the default engine, with the platform's resources beside
 * Camunda's, as in {@link SelvanixNamedProcessEngineRestServiceImpl}.
 */
public class SelvanixDefaultProcessEngineRestServiceImpl extends DefaultProcessEngineRestServiceImpl {

  @Override
  public TaskRestService getTaskRestService() {
    return locate(this, null, SelvanixTaskRestServiceImpl::new);
  }

  @Override
  public UserRestService getUserRestService() {
    return locate(this, null, SelvanixUserRestServiceImpl::new);
  }

  @Path(AnalyticsRestService.PATH)
  public AnalyticsRestService getAnalyticsRestService() {
    return locate(this, null, AnalyticsRestServiceImpl::new);
  }
}
