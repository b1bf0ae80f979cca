package org.camunda.bpm.engine.rest.dto.identity;

import dev.selvanix.engine.absence.Absence;

import java.util.Date;

/**
 * Wire view of the {@link Absence} of a user: the stored absence, its status at the time asked
 * and, while it lasts, the substitute its tasks go to. The body of a PUT carries from, until,
 * substituteId and note.
 */
public class AbsenceDto {

  protected String userId;
  protected Date from;
  protected Date until;
  protected String substituteId;
  protected String note;
  protected Absence.Status status;
  protected boolean enabled;
  protected String unavailableReason;
  protected String effectiveSubstituteId;

  /** Without an absence, only the user id is set. */
  public static AbsenceDto fromAbsence(String userId, Absence absence, Date now) {
    AbsenceDto dto = new AbsenceDto();
    dto.userId = userId;
    if (absence != null) {
      dto.from = absence.getFrom();
      dto.until = absence.getUntil();
      dto.substituteId = absence.getSubstituteId();
      dto.note = absence.getNote();
      dto.status = absence.getStatus(now);
    }
    return dto;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public Date getFrom() {
    return from;
  }

  public void setFrom(Date from) {
    this.from = from;
  }

  public Date getUntil() {
    return until;
  }

  public void setUntil(Date until) {
    this.until = until;
  }

  public String getSubstituteId() {
    return substituteId;
  }

  public void setSubstituteId(String substituteId) {
    this.substituteId = substituteId;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public Absence.Status getStatus() {
    return status;
  }

  public void setStatus(Absence.Status status) {
    this.status = status;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getUnavailableReason() {
    return unavailableReason;
  }

  public void setUnavailableReason(String unavailableReason) {
    this.unavailableReason = unavailableReason;
  }

  public String getEffectiveSubstituteId() {
    return effectiveSubstituteId;
  }

  public void setEffectiveSubstituteId(String effectiveSubstituteId) {
    this.effectiveSubstituteId = effectiveSubstituteId;
  }
}
