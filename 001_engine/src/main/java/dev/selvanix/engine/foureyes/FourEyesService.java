package dev.selvanix.engine.foureyes;

public interface FourEyesService {

  /** Name of the four-eyes property of user tasks. */
  String PROPERTY_NAME = "selvanix:fourEyes";

  /**
   * Prefix of the process variables that store the user who completed a task, e.g.
   * {@code selvanix_completedBy_submitApplication}.
   */
  String VARIABLE_PREFIX = "selvanix_completedBy_";

  /** Whether the four-eyes control is enabled. */
  boolean isEnabled();

  /** Returns the four-eyes status of a user task. */
  FourEyesStatus getStatus(String taskId);
}
