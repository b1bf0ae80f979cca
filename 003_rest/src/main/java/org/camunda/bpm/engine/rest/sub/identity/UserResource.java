/*
 * Declares the JAX-RS operations on a single user, each answered by an implementation bound to
 * that user. Requests under /absence are not handled here: the locator returns a
 * UserAbsenceResource that serves them as a sub-resource.
 */
package org.camunda.bpm.engine.rest.sub.identity;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriInfo;

import org.camunda.bpm.engine.rest.dto.ResourceOptionsDto;
import org.camunda.bpm.engine.rest.dto.identity.UserCredentialsDto;
import org.camunda.bpm.engine.rest.dto.identity.UserProfileDto;

public interface UserResource {

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  void deleteUser();

  @POST
  @Path("/unlock")
  void unlockUser();

  /**
   * The JAX-RS runtime injects the UriInfo of the current request, so callers never pass it
   * explicitly.
   */
  @GET
  @Path("/profile")
  @Produces(MediaType.APPLICATION_JSON)
  UserProfileDto getUserProfile(@Context UriInfo context);

  /**
   * Profile and credentials use separate PUT paths, so a profile update carries no password data
   * and the reverse.
   */
  @PUT
  @Path("/profile")
  @Consumes(MediaType.APPLICATION_JSON)
  void updateProfile(UserProfileDto profile);

  @PUT
  @Path("/credentials")
  @Consumes(MediaType.APPLICATION_JSON)
  void updateCredentials(UserCredentialsDto credentials);

  /**
   * Sub-resource for the absence handling of the user.
   */
  @Path("/absence")
  UserAbsenceResource getAbsenceResource();

  /**
   * Returns a dto containing the available operations for the user resource.
   */
  @OPTIONS
  @Produces(MediaType.APPLICATION_JSON)
  ResourceOptionsDto availableOperations(@Context UriInfo context);
}
