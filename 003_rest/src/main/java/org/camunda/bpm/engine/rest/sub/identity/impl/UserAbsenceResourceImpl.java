/*
 * Serves one user's absence endpoints by handing each operation to an AbsenceService, with the
 * user id fixed when the object is built. The read and write methods take the engine clock once
 * and use that instant both to build the DTO and to check whether the absence is active. The
 * effective substitute is resolved only for an absence active at that instant. Handover checks its
 * batch size before delegating.
 */
package org.camunda.bpm.engine.rest.sub.identity.impl;

import dev.selvanix.engine.absence.Absence;
import dev.selvanix.engine.absence.AbsenceService;
import dev.selvanix.engine.absence.Absences;

import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.AuthorizationException;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.rest.dto.identity.AbsenceDto;
import org.camunda.bpm.engine.rest.dto.identity.AbsenceHandoverDto;
import org.camunda.bpm.engine.rest.exception.InvalidRequestException;
import org.camunda.bpm.engine.rest.sub.identity.UserAbsenceResource;

/**
 * Implementation of {@link UserAbsenceResource} backed by the
 * {@link AbsenceService}.
 */
public class UserAbsenceResourceImpl implements UserAbsenceResource {

  /** Default batch size of the immediate handover. */
  static final int DEFAULT_MAX_TASKS = 500;

  /** Upper limit of the batch size the REST parameter accepts. */
  static final int LIMIT_MAX_TASKS = 1000;

  /**
   * Both fields are final, and every method addresses only this user through this service.
   */
  protected final AbsenceService absences;
  protected final String userId;

  /**
   * Builds the service from the engine; the second constructor accepts a ready service directly.
   */
  public UserAbsenceResourceImpl(ProcessEngine processEngine, String userId) {
    this(Absences.of(processEngine), userId);
  }

  public UserAbsenceResourceImpl(AbsenceService absences, String userId) {
    this.absences = absences;
    this.userId = userId;
  }

  @Override
  public AbsenceDto getAbsence() {
    // One timestamp serves both the conversion and the activity check, so they cannot disagree at
    // a boundary.
    Date now = ClockUtil.getCurrentTime();
    Absence absence = absences.getAbsence(userId);
    AbsenceDto dto = AbsenceDto.fromAbsence(userId, absence, now);
    // Unlike the write paths, the enabled flag and reason come from the service.
    dto.setEnabled(absences.isEnabled());
    dto.setUnavailableReason(absences.getUnavailableReason());
    if (absence != null && absence.isActiveAt(now)) {
      // Expose the resolved substitute of an active absence.
      dto.setEffectiveSubstituteId(absences.resolveSubstitute(userId));
    }
    return dto;
  }

  @Override
  public AbsenceDto setAbsence(AbsenceDto absenceDto) {
    if (absenceDto == null) {
      throw new InvalidRequestException(Response.Status.BAD_REQUEST, "An absence (until, substituteId) is required.");
    }
    Absence absence = absences.setAbsence(userId,
        absenceDto.getFrom(), absenceDto.getUntil(), absenceDto.getSubstituteId(), absenceDto.getNote());
    Date now = ClockUtil.getCurrentTime();
    AbsenceDto dto = AbsenceDto.fromAbsence(userId, absence, now);
    // Reported as enabled without asking the service, because the write has just returned an
    // absence.
    dto.setEnabled(true);
    // Resolve the effective substitute like the read method does; if it can't
    // be resolved, the successful write is answered with a null substitute.
    if (absence.isActiveAt(now)) {
      try {
        dto.setEffectiveSubstituteId(absences.resolveSubstitute(userId));
      } catch (AuthorizationException resolutionProblem) {
        dto.setEffectiveSubstituteId(null);
      }
    }
    return dto;
  }

  @Override
  public void clearAbsence() {
    // Delegates without checking that an absence exists.
    absences.clearAbsence(userId);
  }

  @Override
  public AbsenceHandoverDto handOverTasks(Integer maxTasks) {
    // A null parameter means 500; 0 and 1001 are rejected, while 1 and 1000 are accepted.
    int effectiveMax = maxTasks == null ? DEFAULT_MAX_TASKS : maxTasks;
    if (effectiveMax < 1 || effectiveMax > LIMIT_MAX_TASKS) {
      throw new InvalidRequestException(Response.Status.BAD_REQUEST,
          "maxTasks must be between 1 and " + LIMIT_MAX_TASKS + ".");
    }
    return AbsenceHandoverDto.fromHandover(absences.handOverTasks(userId, effectiveMax));
  }

  @Override
  public List<AbsenceDto> getSubstitutedAbsences() {
    Date now = ClockUtil.getCurrentTime();
    // Each DTO carries the absent user's id, not this user's, and all share one timestamp.
    return absences.getAbsencesSubstitutedBy(userId).stream()
        .map(absence -> {
          AbsenceDto dto = AbsenceDto.fromAbsence(absence.getUserId(), absence, now);
          dto.setEnabled(true);
          dto.setEffectiveSubstituteId(userId); // the queried user IS the target here
          return dto;
        })
        .collect(Collectors.toList());
  }
}
