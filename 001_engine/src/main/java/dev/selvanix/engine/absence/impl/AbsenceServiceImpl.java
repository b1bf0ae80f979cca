/*
 * Exposes the absence operations as a service: each data method builds the matching command from
 * AbsenceCommands with the shared settings and runs it through the engine's command executor. The
 * settings are looked up once at construction and may be null when substitution was not enabled;
 * the commands then decide whether to fail or return empty results.
 */
package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.absence.Absence;
import dev.selvanix.engine.absence.AbsenceService;

import java.util.Date;
import java.util.List;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

/**
 * {@link AbsenceService} backed by the commands of this engine plugin.
 */
public class AbsenceServiceImpl implements AbsenceService {

  /**
   * Null when no AbsenceBpmnParseListener is among the configuration's custom pre-BPMN parse
   * listeners.
   */
  protected final AbsenceSettings settings;
  protected final CommandExecutor commandExecutor;

  public AbsenceServiceImpl(final ProcessEngineConfigurationImpl configuration) {
    this.settings = AbsenceSettings.of(configuration);
    this.commandExecutor = configuration.getCommandExecutorTxRequired();
  }

  @Override
  public boolean isEnabled() {
    // Enabled settings that were marked unavailable also report false.
    return settings != null && settings.isAvailable();
  }

  @Override
  public String getUnavailableReason() {
    if (settings == null) {
      return "Absence substitution is not enabled on this process engine.";
    }
    // Null when the settings report substitution as available.
    return settings.getUnavailableReason();
  }

  @Override
  public Absence getAbsence(final String userId) {
    return commandExecutor.execute(new AbsenceCommands.GetAbsenceCmd(settings, userId));
  }

  @Override
  public Absence setAbsence(final String userId, final Date from, final Date until, final String substituteId, final String note) {
    return commandExecutor.execute(new AbsenceCommands.SetAbsenceCmd(settings, userId, from, until, substituteId, note));
  }

  @Override
  public void clearAbsence(final String userId) {
    commandExecutor.execute(new AbsenceCommands.ClearAbsenceCmd(settings, userId));
  }

  @Override
  public List<Absence> getAbsencesSubstitutedBy(final String userId) {
    return commandExecutor.execute(new AbsenceCommands.GetSubstitutedAbsencesCmd(settings, userId));
  }

  @Override
  public String resolveSubstitute(final String userId) {
    return commandExecutor.execute(new AbsenceCommands.ResolveSubstituteCmd(settings, userId));
  }

  @Override
  public AbsenceService.Handover handOverTasks(final String userId, final int maxTasks) {
    // The command treats maxTasks below one as one and reads a limited number of pages, so the
    // hand over may need repeating for the remaining tasks.
    return commandExecutor.execute(new AbsenceCommands.HandOverTasksCmd(settings, userId, maxTasks));
  }
}
