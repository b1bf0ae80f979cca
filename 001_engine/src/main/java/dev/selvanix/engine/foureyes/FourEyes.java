package dev.selvanix.engine.foureyes;

import dev.selvanix.engine.foureyes.impl.FourEyesServiceImpl;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/** Entry point to the four-eyes control of a selvanix process engine. */
public final class FourEyes {
  private FourEyes() {}

  /**
   * A new service is made on every call. The engine's configuration must be a
   * ProcessEngineConfigurationImpl, or the cast fails.
   */
  public static FourEyesService of(ProcessEngine processEngine) {
    return new FourEyesServiceImpl((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
  }
}
