package dev.selvanix.engine.foureyes;

import org.camunda.bpm.engine.AuthorizationException;

/** Thrown if a variable that only the engine writes for the four-eyes control is set or removed. */
public class ReservedVariableException extends AuthorizationException {

  private static final long serialVersionUID = 1L;
  protected final String variableName;

  public ReservedVariableException(String variableName, String message) {
    super(message);
    this.variableName = variableName;
  }

  public String getVariableName() {
    return variableName;
  }
}
