package dev.selvanix.engine.absence;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * An absence: the employee {@code userId} is away from {@code from} until - excluding the end -
 * {@code until}, and another user steps in in their place.
 *
 * <p>The interval is half-open. Immutable and serializable.</p>
 *
 * @see AbsenceService
 */
public final class Absence implements Serializable {

  /** The serial version UID. */
  private static final long serialVersionUID = 1L;

  private final String userId;
  private final Date from;
  private final Date until;
  private final String substituteId;
  private final String note;

  /** The state of an absence at a given point in time. */
  public enum Status {
    UPCOMING,
    ACTIVE,
    ENDED
  }

  /**
   * Creates an absence.
   *
   * @param userId the id of the absent employee
   * @param from the start of the absence (inclusive)
   * @param until the end of the absence (exclusive)
   * @param substituteId the id of the substitute
   * @param note an optional note, may be {@code null}
   */
  public Absence(String userId, Date from, Date until, String substituteId, String note) {
    this.userId = Objects.requireNonNull(userId, "userId");
    // Dates are mutable, so the constructor and the getters copy them; changing a Date passed in
    // or handed out never moves this interval.
    this.from = copy(Objects.requireNonNull(from, "from"));
    this.until = copy(Objects.requireNonNull(until, "until"));
    this.substituteId = Objects.requireNonNull(substituteId, "substituteId");
    this.note = note;
  }

  public String getUserId() {
    return userId;
  }

  public Date getFrom() {
    return copy(from);
  }

  public Date getUntil() {
    return copy(until);
  }

  public String getSubstituteId() {
    return substituteId;
  }

  public String getNote() {
    return note;
  }

  /**
   * Tells whether this absence is active at the given point in time.
   *
   * @param time the point in time
   * @return {@code true} if {@code time} lies in {@code [from, until)}
   */
  public boolean isActiveAt(Date time) {
    return getStatus(time) == Status.ACTIVE;
  }

  /**
   * The state of this absence at a given point in time.
   *
   * @param time the point in time
   * @return the state at that time
   */
  public Status getStatus(Date time) {
    // Half-open interval: with from 09:00 and until 17:00, 09:00 is ACTIVE and 17:00 is already
    // ENDED.
    if (time.before(from)) {
      return Status.UPCOMING;
    }
    return time.before(until) ? Status.ACTIVE : Status.ENDED;
  }

  /**
   * Tells whether this absence overlaps the interval {@code [otherFrom, otherUntil)}.
   *
   * @param otherFrom the start of the interval
   * @param otherUntil the end of the interval
   * @return {@code true} if the intervals have a point in common
   */
  public boolean overlaps(Date otherFrom, Date otherUntil) {
    // Strict before on both sides, so intervals that only touch, like [08:00, 09:00) and [09:00,
    // 17:00), do not overlap.
    return from.before(otherUntil) && otherFrom.before(until);
  }

  private static Date copy(Date date) {
    // Null passes through as null; the constructor never passes null because requireNonNull runs
    // first.
    return date == null ? null : new Date(date.getTime());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Absence other)) {
      return false;
    }
    // Only note may be null, hence Objects.equals for it alone; the other fields are non-null from
    // the constructor.
    return userId.equals(other.userId)
        && from.equals(other.from)
        && until.equals(other.until)
        && substituteId.equals(other.substituteId)
        && Objects.equals(note, other.note);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userId, from, until, substituteId, note);
  }

  @Override
  public String toString() {
    return "Absence[userId=" + userId
        + ", from=" + from.toInstant()
        + ", until=" + until.toInstant()
        + ", substituteId=" + substituteId + "]";
  }
}
