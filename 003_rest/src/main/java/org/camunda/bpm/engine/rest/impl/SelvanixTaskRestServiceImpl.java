/*
 * Camunda's task resource with two more GET endpoints. The workload endpoint builds a
 * TaskWorkloadQuery from the query parameters using AnalyticsRestServiceImpl.list, and maps a
 * WorkloadNotAvailableException to 501. The four-eyes endpoint reads the status of one task and
 * maps NotFoundException to 404. Instances come from locate in the root resources, which pass the
 * engine name and the root's object mapper.
 */
package org.camunda.bpm.engine.rest.impl;

import static org.camunda.bpm.engine.rest.impl.AnalyticsRestServiceImpl.list;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selvanix.engine.foureyes.FourEyes;
import dev.selvanix.engine.workload.TaskWorkloadQuery;
import dev.selvanix.engine.workload.TaskWorkloads;
import dev.selvanix.engine.workload.WorkloadNotAvailableException;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.UriInfo;

import org.camunda.bpm.engine.exception.NotFoundException;
import org.camunda.bpm.engine.rest.dto.converter.DateConverter;
import org.camunda.bpm.engine.rest.dto.task.FourEyesStatusDto;
import org.camunda.bpm.engine.rest.dto.task.TaskWorkloadDto;
import org.camunda.bpm.engine.rest.exception.InvalidRequestException;
import org.camunda.bpm.engine.rest.exception.RestException;

/** Camunda's task service with the platform's task workload and four-eyes status. */
public class SelvanixTaskRestServiceImpl extends TaskRestServiceImpl {

  public SelvanixTaskRestServiceImpl(String engineName, ObjectMapper objectMapper) {
    super(engineName, objectMapper);
  }

  /**
   * The load of groups and users: {@code groupIdIn}, {@code userIdIn} and {@code tenantIdIn} are
   * repeated and/or comma-separated, {@code overdueBefore} is a date.
   */
  @GET
  @Path("/workload")
  @Produces(MediaType.APPLICATION_JSON)
  public TaskWorkloadDto getWorkload(@Context UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    // Groups and users are passed as lists, while tenant ids go in as an array.
    TaskWorkloadQuery query = TaskWorkloads.query(getProcessEngine())
        .groupIdIn(list(queryParameters, "groupIdIn", true))
        .userIdIn(list(queryParameters, "userIdIn", true))
        .tenantIdIn(list(queryParameters, "tenantIdIn", true).toArray(new String[0]));
    // Only the first overdueBefore value is used; an absent or empty one leaves overdueBefore
    // unset on the query.
    String overdueBefore = queryParameters.getFirst("overdueBefore");
    if (overdueBefore != null && !overdueBefore.isEmpty()) {
      // The converter is given this resource's object mapper, which it uses to turn the text into
      // a date.
      DateConverter converter = new DateConverter();
      converter.setObjectMapper(getObjectMapper());
      query.overdueBefore(converter.convertQueryParameterToType(overdueBefore));
    }
    try {
      // Only the read sits in the try, since that is where a missing workload mapping shows.
      return TaskWorkloadDto.fromWorkload(query.read());
    } catch (WorkloadNotAvailableException e) {
      // Answers 501 Not Implemented with the exception's message when the workload statements are
      // not loaded.
      throw new RestException(Status.NOT_IMPLEMENTED, e, e.getMessage());
    }
  }

  /** Whether the four-eyes control guards a task and whom it excludes; an unknown task is a 404. */
  @GET
  @Path("/{id}/four-eyes")
  @Produces(MediaType.APPLICATION_JSON)
  public FourEyesStatusDto getFourEyesStatus(@PathParam("id") String taskId) {
    try {
      return FourEyesStatusDto.fromStatus(FourEyes.of(getProcessEngine()).getStatus(taskId));
    } catch (NotFoundException e) {
      // Turns the engine's NotFoundException into a 404 that keeps its message.
      throw new InvalidRequestException(Status.NOT_FOUND, e, e.getMessage());
    }
  }
}
