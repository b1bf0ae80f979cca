package dev.selvanix.engine.workload;

import dev.selvanix.engine.workload.impl.TaskWorkloadQueryImpl;

import java.time.Duration;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Entry to the load of the engine, and the control of its read cache.
 */
public final class TaskWorkloads {

  /**
   * Static entry only, never instantiated.
   */
  private TaskWorkloads() {
  }

  /**
   * Sets the lifetime of cached loads across the reads of the process engine. The option zero
   * turns the cache off.
   *
   * <p>Without this setter the lifetime is read from the system property
   * {@link TaskWorkloadQueryImpl#CACHE_TTL_PROPERTY} and defaults to five seconds; invalid
   * property values use the default. Note that JVM system
   * properties are common to all process engines of the JVM.
   */
  public static void setCacheTimeToLive(Duration timeToLive) {
    // The cache is static, so this lifetime applies to every process engine of the JVM at once.
    TaskWorkloadQueryImpl.CACHE.setTimeToLive(timeToLive);
  }

  public static Duration getCacheTimeToLive() {
    return TaskWorkloadQueryImpl.CACHE.getTimeToLive();
  }

  /** New query of the load; run it with {@link TaskWorkloadQuery#read()}. */
  public static TaskWorkloadQuery query(ProcessEngine processEngine) {
    // The cast requires a ProcessEngineConfigurationImpl. Any other configuration fails here with
    // a ClassCastException.
    return new TaskWorkloadQueryImpl((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration());
  }

}
