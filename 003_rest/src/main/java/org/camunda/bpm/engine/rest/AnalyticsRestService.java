/*
 * JAX-RS interface of process analytics, mounted below an engine root at PATH. Every method takes
 * the process definition key from the path and the full UriInfo, from which the implementation
 * reads the query parameters that narrow the instances. Results are produced as JSON.
 */
package org.camunda.bpm.engine.rest;

import dev.selvanix.engine.analytics.ActivityAnalytics;
import dev.selvanix.engine.analytics.ActivityRework;
import dev.selvanix.engine.analytics.InstanceAnalytics;
import dev.selvanix.engine.analytics.PeriodAnalytics;
import dev.selvanix.engine.analytics.SlowInstance;
import dev.selvanix.engine.analytics.UserTaskAnalytics;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

/**
 * Process analytics of the process definitions with a key; the query parameters narrow the
 * instances read.
 */
public interface AnalyticsRestService {

  /**
   * Both root resources append this to the engine root. For example, GET
   * /engine/{name}/analytics/invoice/trend reaches getTrend with the key "invoice".
   */
  String PATH = "/analytics";

  @GET
  @Path("/{key}/activities")
  @Produces(MediaType.APPLICATION_JSON)
  List<ActivityAnalytics> getActivities(@PathParam("key") String processDefinitionKey, @Context UriInfo uriInfo);

  @GET
  @Path("/{key}/rework")
  @Produces(MediaType.APPLICATION_JSON)
  List<ActivityRework> getRework(@PathParam("key") String processDefinitionKey, @Context UriInfo uriInfo);

  /**
   * The activity id is a second path segment, so the instances listed belong to one activity of
   * the definition.
   */
  @GET
  @Path("/{key}/activities/{activityId}/instances")
  @Produces(MediaType.APPLICATION_JSON)
  List<SlowInstance> getActivityInstances(@PathParam("key") String processDefinitionKey,
      @PathParam("activityId") String activityId, @Context UriInfo uriInfo);

  /**
   * Unlike the list endpoints, this one and user-tasks each return a single object.
   */
  @GET
  @Path("/{key}/instances")
  @Produces(MediaType.APPLICATION_JSON)
  InstanceAnalytics getInstances(@PathParam("key") String processDefinitionKey, @Context UriInfo uriInfo);

  @GET
  @Path("/{key}/trend")
  @Produces(MediaType.APPLICATION_JSON)
  List<PeriodAnalytics> getTrend(@PathParam("key") String processDefinitionKey, @Context UriInfo uriInfo);

  @GET
  @Path("/{key}/user-tasks")
  @Produces(MediaType.APPLICATION_JSON)
  UserTaskAnalytics getUserTasks(@PathParam("key") String processDefinitionKey, @Context UriInfo uriInfo);
}
