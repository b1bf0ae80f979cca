package org.camunda.bpm.engine.rest.dto.identity;

import dev.selvanix.engine.absence.AbsenceService;

/**
 * Outcome of one hand-over: how many assignments moved to the substitute,
 * how many assignments remain with the absent user, and how many were not
 * handed over, counted per reason.
 */
public class AbsenceHandoverDto {

  /**
   * The hand-over counts are held as int; only remaining is held as a long.
   */
  protected String substituteId;
  protected int handedOver;
  protected long remaining;
  protected int notAllowed;
  protected int notForSubstitute;

  /**
   * Copies each count one to one, and the substitute id is kept as returned. The hand-over must
   * not be null.
   */
  public static AbsenceHandoverDto fromHandover(AbsenceService.Handover handover) {
    AbsenceHandoverDto dto = new AbsenceHandoverDto();
    dto.substituteId = handover.getSubstituteId();
    dto.handedOver = handover.getHandedOver();
    dto.remaining = handover.getRemaining();
    dto.notAllowed = handover.getNotAllowed();
    dto.notForSubstitute = handover.getNotForSubstitute();
    return dto;
  }

  public String getSubstituteId() {
    return substituteId;
  }

  public int getHandedOver() {
    return handedOver;
  }

  public long getRemaining() {
    return remaining;
  }

  public int getNotAllowed() {
    return notAllowed;
  }

  public int getNotForSubstitute() {
    return notForSubstitute;
  }

}
