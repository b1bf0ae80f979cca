package org.camunda.bpm.engine.rest.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.function.BiFunction;

import org.camunda.bpm.engine.rest.AnalyticsRestService;
import org.camunda.bpm.engine.rest.TaskRestService;
import org.camunda.bpm.engine.rest.UserRestService;

/**
 * The root of the REST API for a named engine ({@code /engine/{name}}), with the platform's
 * resources beside Camunda's: the task and user services carry the platform's sub-resources, and
 * the process analytics have their own service.
 */
public class SelvanixNamedProcessEngineRestServiceImpl extends NamedProcessEngineRestServiceImpl {

  @Override
  public TaskRestService getTaskRestService(String engineName) {
    return locate(this, engineName, SelvanixTaskRestServiceImpl::new);
  }

  @Override
  public UserRestService getUserRestService(String engineName) {
    return locate(this, engineName, SelvanixUserRestServiceImpl::new);
  }

  @Path("/{name}" + AnalyticsRestService.PATH)
  public AnalyticsRestService getAnalyticsRestService(@PathParam("name") String engineName) {
    return locate(this, engineName, AnalyticsRestServiceImpl::new);
  }

  /** Creates a sub-resource of the engine as Camunda's roots do: below the engine's URI. */
  static <T extends AbstractRestProcessEngineAware> T locate(AbstractProcessEngineRestServiceImpl root,
      String engineName, BiFunction<String, ObjectMapper, T> resource) {
    T service = resource.apply(engineName, root.getObjectMapper());
    service.setRelativeRootResourceUri(root.getRelativeEngineUri(engineName).toASCIIString());
    return service;
  }
}
