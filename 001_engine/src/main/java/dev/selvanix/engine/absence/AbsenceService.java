package dev.selvanix.engine.absence;

import java.util.Date;
import java.util.List;

/**
 * Central access to the absence substitution of the engine.
 *
 * @see AbsenceSubstitutionPlugin
 * @see Absences
 */
public interface AbsenceService {

  /** The name of the variable that holds the original assignee of a substituted task. */
  String VARIABLE_ABSENT_ASSIGNEE = "selvanix_absentAssignee";

  /** The name of the variable that holds the substitute of a substituted task. */
  String VARIABLE_SUBSTITUTE = "selvanix_absenceSubstitute";

  /**
   * Tells whether absence substitution is available on the engine.
   *
   * @return {@code true} if absences can be managed
   */
  boolean isEnabled();

  /**
   * Why the service is not {@link #isEnabled() available}.
   *
   * @return the reason
   */
  String getUnavailableReason();

  /**
   * The absence of a user.
   *
   * @param userId the id of the employee
   * @return the absence
   */
  Absence getAbsence(String userId);

  /**
   * Records an absence.
   *
   * @param userId the id of the absent employee
   * @param from the start of the absence (inclusive)
   * @param until the end of the absence (exclusive)
   * @param substituteId the id of the substitute
   * @param note an optional note, may be {@code null}
   * @return the absence that was saved
   */
  Absence setAbsence(String userId, Date from, Date until, String substituteId, String note);

  /**
   * Removes an absence.
   *
   * @param userId the id of the employee
   */
  void clearAbsence(String userId);

  /**
   * The absences of the employees who are substituted by the given user.
   *
   * @param substituteId the substitute
   * @return the absences
   */
  List<Absence> getAbsencesSubstitutedBy(String substituteId);

  /**
   * The user that takes over the tasks of a user, following substitution chains.
   *
   * @param userId the id of the employee
   * @return the substitute
   */
  String resolveSubstitute(String userId);

  /**
   * Hands over the open tasks of a user to their substitute.
   *
   * @param userId the employee who goes absent
   * @param maxTasks the maximum number of tasks to hand over
   * @return the result of the hand over
   */
  Handover handOverTasks(String userId, int maxTasks);

  /** The result of a hand over of tasks. */
  final class Handover {

    /**
     * All fields are final and there are no setters, so a Handover never changes after
     * construction.
     */
    private final String substituteId;
    private final int handedOver;
    private final long remaining;
    private final int notAllowed;
    private final int notForSubstitute;

    /**
     * Creates the result of a hand over.
     *
     * @param substituteId the substitute
     * @param handedOver the number of tasks handed over
     * @param remaining the number of remaining tasks
     */
    public Handover(String substituteId, int handedOver, long remaining) {
      // Passes notAllowed = 0, and the next constructor passes notForSubstitute = 0, so a
      // three-argument Handover reports 0 for both.
      this(substituteId, handedOver, remaining, 0);
    }

    /**
     * Creates the result of a hand over with the number of tasks the substitute is not authorized
     * for.
     *
     * @param substituteId the substitute
     * @param handedOver the number of tasks handed over
     * @param remaining the number of remaining tasks
     * @param notAllowed the number of tasks the substitute is not authorized for
     */
    public Handover(String substituteId, int handedOver, long remaining, int notAllowed) {
      // notForSubstitute defaults to 0 here.
      this(substituteId, handedOver, remaining, notAllowed, 0);
    }

    /**
     * Creates the result of a hand over with the number of tasks not handed over to the substitute.
     *
     * @param substituteId the substitute
     * @param handedOver the number of tasks handed over
     * @param remaining the number of remaining tasks
     * @param notAllowed the number of tasks the substitute is not authorized for
     * @param notForSubstitute the number of tasks not handed over to the substitute
     */
    public Handover(String substituteId, int handedOver, long remaining, int notAllowed,
        int notForSubstitute) {
      // Values are stored as given, without checks: negative counts or a null substitute are kept
      // unchanged.
      this.substituteId = substituteId;
      this.handedOver = handedOver;
      this.remaining = remaining;
      this.notAllowed = notAllowed;
      this.notForSubstitute = notForSubstitute;
    }

    /** The substitute. */
    public String getSubstituteId() {
      return substituteId;
    }

    /** The number of tasks handed over. */
    public int getHandedOver() {
      return handedOver;
    }

    /** The number of remaining tasks. */
    public long getRemaining() {
      return remaining;
    }

    /**
     * The number of tasks the substitute is not authorized for.
     *
     * @return the number of non authorized tasks
     */
    public int getNotAllowed() {
      return notAllowed;
    }

    /**
     * The number of tasks not handed over to the substitute.
     *
     * @return the number of tasks not for the substitute
     */
    public int getNotForSubstitute() {
      return notForSubstitute;
    }
  }

}
