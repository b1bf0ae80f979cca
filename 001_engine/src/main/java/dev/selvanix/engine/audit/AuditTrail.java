package dev.selvanix.engine.audit;

import dev.selvanix.engine.audit.impl.AuditServiceImpl;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Entry point of the audit trail: gives the {@link AuditService} of a process engine.
 */
public final class AuditTrail {

  private AuditTrail() {
  }

  public static AuditService of(ProcessEngine processEngine) {
    // Builds a new service on each call; the cast fails for engines whose configuration is not a
    // ProcessEngineConfigurationImpl.
    return new AuditServiceImpl(
        (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
  }

}
