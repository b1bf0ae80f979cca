package org.camunda.bpm.engine.rest.sub.identity;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.camunda.bpm.engine.rest.dto.identity.AbsenceDto;
import org.camunda.bpm.engine.rest.dto.identity.AbsenceHandoverDto;

/**
 * The REST sub-resource for the absence/substitution handling of a single user.
 */
public interface UserAbsenceResource {

  /**
   * Retrieves the absence configuration of a user.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  AbsenceDto getAbsence();

  /**
   * Starts (or replaces) the absence of a user.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  AbsenceDto setAbsence(AbsenceDto configuration);

  /**
   * Clears the absence configuration of a user.
   */
  @DELETE
  void clearAbsence();

  /**
   * Immediate handover: re-assigns the open tasks assigned to the user to the
   * resolved effective substitute.
   *
   * @param maxTasks optional batch limit (default 500, at most 1000).
   */
  @POST
  @Path("/handover")
  @Produces(MediaType.APPLICATION_JSON)
  AbsenceHandoverDto handOverTasks(@QueryParam("maxTasks") Integer maxTasks);

  /**
   * Returns the absences this user is substituting for — the inverse lookup
   * of {@code effectiveSubstituteId}.
   */
  @GET
  @Path("/substituting")
  @Produces(MediaType.APPLICATION_JSON)
  List<AbsenceDto> getSubstitutedAbsences();
}
