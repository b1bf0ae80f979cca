package dev.selvanix.engine.absence;

import dev.selvanix.engine.absence.impl.AbsenceServiceImpl;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Access to the absence substitution of a process engine.
 *
 * @see AbsenceService
 */
public final class Absences {

  private Absences() {
    // utility class
  }

  /**
   * The absence service of a process engine.
   *
   * @param processEngine the process engine
   * @return the absence service
   */
  public static AbsenceService of(ProcessEngine processEngine) {
    // A new service is created on every call. The cast needs the engine's configuration to be a
    // ProcessEngineConfigurationImpl, or a ClassCastException is thrown.
    return new AbsenceServiceImpl((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
  }

}
