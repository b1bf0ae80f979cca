package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.absence.Absence;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;

/**
 * Resolves the chain of active absences to the effective substitute of a user.
 */
public final class AbsenceResolver {

  private AbsenceResolver() {
  }

  /**
   * Resolves the effective substitute of {@code userId} at the moment {@code now}.
   *
   * @return the id of the first user along the chain that is not absent at that moment,
   *         or {@code null} if there is no active absence of {@code userId}, if the chain
   *         runs into a cycle or into a user who does not exist, or if {@code maxHops} is exceeded.
   */
  public static String resolve(final CommandContext commandContext, final int maxHops, final String userId, final Date now) {
    final Absence absence = AbsenceStore.find(commandContext, userId);
    // A user who is not absent at now has no substitute: null, not their own id.
    if (absence == null || !absence.isActiveAt(now)) {
      return null;
    }
    return follow(commandContext, maxHops, userId, absence.getSubstituteId(), now);
  }

  /**
   * Follows an assumed chain beginning with {@code substituteId} of {@code userId} to its
   * first user that does not have an active absence at {@code now} - the equivalent of
   * {@link #resolve} on a hypothetical chain whose actual substitute has not been recorded
   * yet.
   *
   * @return the first present user of the chain, or {@code null} if it runs into a cycle or
   *         into a user who does not exist, or if {@code maxHops} is exceeded.
   */
  public static String follow(final CommandContext commandContext, final int maxHops, final String userId, final String substituteId, final Date now) {
    return follow(commandContext, maxHops, userId, substituteId, now, null);
  }

  /**
   * Like {@link #follow}, but members of the chain that are not accepted by {@code visible}
   * are not revealed: as soon as one is reached, the direct substitute {@code substituteId}
   * is returned.
   */
  public static String follow(final CommandContext commandContext, final int maxHops, final String userId, final String substituteId, final Date now,
                              final Predicate<String> visible) {
    final Set<String> passed = new HashSet<>();
    // The absent user counts as passed, so a chain that returns to them yields null.
    passed.add(userId);
    String current = substituteId;
    // maxHops 5 examines at most 5 members. If the fifth is still absent, the result is null.
    for (int hop = 0; hop < maxHops; hop++) {
      if (current == null || !passed.add(current)) {
        return null;
      }
      // Visibility is tested before existence, so an invisible unknown user also yields the direct
      // substitute.
      if (visible != null && !visible.test(current)) {
        // an invisible member is not revealed; the direct substitute is returned instead
        return substituteId;
      }
      if (!userExists(commandContext, current)) {
        return null;
      }
      final Absence next = AbsenceStore.find(commandContext, current);
      // An absence that exists but is not active at now leaves the user present.
      if (next == null || !next.isActiveAt(now)) {
        return current;
      }
      current = next.getSubstituteId();
    }
    return null;
  }

  /**
   * Returns the id under which the user is known bypassing authorisation: thus
   * {@code null} if they do not exist at all, otherwise the stored id in the identity system.
   */
  public static String storedUserId(final CommandContext commandContext, final String userId) {
    final User user = commandContext.runWithoutAuthorization(() -> commandContext.getReadOnlyIdentityProvider().findUserById(userId));
    if (user == null) {
      return null;
    }
    // A null or empty id from the identity provider falls back to the requested id.
    return user.getId() == null || user.getId().isEmpty() ? userId : user.getId();
  }

  public static boolean userExists(final CommandContext commandContext, final String userId) {
    // There may be no cache. Both existing and missing users are cached when there is one.
    final AbsenceCache cache = AbsenceCache.of(commandContext);
    if (cache != null) {
      final Boolean known = cache.getUserExists(userId);
      if (known != null) {
        return known;
      }
    }
    final boolean exists = Boolean.TRUE.equals(commandContext.runWithoutAuthorization(
        () -> commandContext.getReadOnlyIdentityProvider().findUserById(userId) != null));
    if (cache != null) {
      cache.putUserExists(userId, exists);
    }
    return exists;
  }
}
