package dev.selvanix.engine.absence.impl;

import java.util.List;

import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParseListener;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Settings of the absence substitution.
 */
public class AbsenceSettings {

  /**
   * Bounds every chain walk, and twice this bound limits the cycle check when absences are set.
   */
  public static final int DEFAULT_MAX_HOPS = 5;

  protected final int maxHops;
  protected final boolean substituteCandidates;

  /**
   * Non-{@code null}, iff substitution could not be set up on this engine.
   */
  protected volatile String unavailableReason;

  public AbsenceSettings(final int maxHops, final boolean substituteCandidates) {
    this.maxHops = maxHops;
    this.substituteCandidates = substituteCandidates;
  }

  /**
   * Returns the settings of the absence substitution of this engine, or {@code null} if it was
   * not enabled.
   */
  public static AbsenceSettings of(final ProcessEngineConfigurationImpl configuration) {
    final List<BpmnParseListener> listeners =
        configuration.getCustomPreBPMNParseListeners();
    if (listeners != null) {
      for (final BpmnParseListener listener : listeners) {
        // The first matching listener supplies the settings.
        if (listener instanceof AbsenceBpmnParseListener) {
          return ((AbsenceBpmnParseListener) listener).getSettings();
        }
      }
    }
    return null;
  }

  /**
   * Maximum length of a chain of substitutions that is followed.
   */
  public int getMaxHops() {
    return maxHops;
  }

  public boolean isSubstituteCandidates() {
    return substituteCandidates;
  }

  /**
   * Whether substitution is available on this engine.
   */
  public boolean isAvailable() {
    // Available until markUnavailable is called with a non-null reason.
    return unavailableReason == null;
  }

  public String getUnavailableReason() {
    return unavailableReason;
  }

  public void markUnavailable(final String reason) {
    this.unavailableReason = reason;
  }
}
