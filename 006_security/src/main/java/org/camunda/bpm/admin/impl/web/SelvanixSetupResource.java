package org.camunda.bpm.admin.impl.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.dto.identity.UserDto;
import org.camunda.bpm.webapp.impl.security.InitialSetup;
import org.camunda.bpm.webapp.impl.security.InitialSetupToken;

/**
 * The initial setup of the first administrator, open only while the setup is switched on and to a
 * request that carries the initial setup token in force.
 */
@Path("/setup/{engine}")
public class SelvanixSetupResource extends SetupResource
{

  @Context
  protected HttpServletRequest request;

  @Override
  protected void ensureSetupAvailable(ProcessEngine processEngine)
  {
    if (!InitialSetup.isEnabled(request.getServletContext()))
    {
      throw LOGGER.setupActionNotAvailable();
    }

    // Once an administrator exists, the setup is refused before any token is looked up.
    super.ensureSetupAvailable(processEngine);

    if (!InitialSetupToken.matches(processEngine.getName(), request.getHeader(InitialSetupToken.HEADER)))
    {
      throw LOGGER.setupActionNotAvailable();
    }
  }

  @Override
  protected void createInitialUserInternal(String processEngineName, UserDto user, ProcessEngine processEngine)
  {
    super.createInitialUserInternal(processEngineName, user, processEngine);
    InitialSetupToken.consume(processEngine.getName());
  }
}
