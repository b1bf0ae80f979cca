/*
 * Logger for two Graal.js script session warnings. It is created under the DMN engine's project
 * code, with its own logger name and component id.
 */
package org.camunda.bpm.dmn.engine.impl.el;

import org.camunda.bpm.dmn.engine.impl.DmnEngineLogger;

/**
 * The messages of the Graal.js script sessions, beside those of the DMN engine.
 */
public class ScriptSessionLogger extends DmnEngineLogger {

  public static final ScriptSessionLogger SCRIPT_LOGGER =
      createLogger(ScriptSessionLogger.class, PROJECT_CODE, "org.camunda.bpm.dmn.el", "01");

  public void logClosingScriptEngineFailed(Throwable cause) {
    // The text carries the cause's message, and the cause itself is also passed as the last
    // argument.
    logWarn("014", "Unable to close the script engine of a Graal.js script session: {}", cause.getMessage(), cause);
  }

  public void logDetachingScriptValueFailed(Throwable cause) {
    logWarn("015", "Unable to detach a script value from its Graal.js context: {}", cause.getMessage(), cause);
  }
}
