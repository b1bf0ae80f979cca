package dev.selvanix.engine.absence.impl;

import dev.selvanix.engine.absence.Absence;
import dev.selvanix.engine.absence.AbsenceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.AuthorizationException;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.authorization.Permission;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.impl.TaskQueryImpl;
import org.camunda.bpm.engine.impl.cfg.CommandChecker;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.util.ClockUtil;
import org.camunda.bpm.engine.task.Task;

/**
 * Commands of the absence substitution services.
 */
public final class AbsenceCommands {

  static final int MAX_ID_LENGTH = 64;
  /**
   * Applies to the trimmed note, counted in characters. On DB2 the note is also counted in UTF-8
   * bytes (see tooLongForDb2).
   */
  static final int MAX_NOTE_LENGTH = 255;

  private AbsenceCommands() {
  }

  static void checkPermission(final CommandContext commandContext, final Permission permission, final String userId) {
    final String current = commandContext.getAuthenticatedUserId();
    // Users may always act on their own id without any authorization. The comparison is exact, so
    // it applies only when the stored id equals the authenticated id.
    if (current != null && current.equals(userId)) {
      return;
    }
    commandContext.getAuthorizationManager().checkAuthorization(permission, Resources.USER, userId);
  }

  /**
   * Whether the current user may see {@code userId}.
   */
  static boolean mayRead(final CommandContext commandContext, final String userId) {
    try {
      // Only a missing authorization yields false; other exceptions propagate.
      checkPermission(commandContext, Permissions.READ, userId);
      return true;
    } catch (final AuthorizationException e) {
      return false;
    }
  }

  static void requireUserId(final String userId) {
    if (userId == null || userId.isEmpty()) {
      throw new BadUserRequestException("A user id is required.");
    }
  }

  /**
   * Returns the id under which the user is stored in the identity system, or the given id if
   * the user is unknown or the absence table cannot be read.
   */
  static String stored(final CommandContext commandContext, final AbsenceSettings settings, final String userId) {
    // If the absence table cannot be read, the given id is returned unresolved.
    if (!storageReadable(commandContext, settings)) {
      return userId;
    }
    final String stored = AbsenceResolver.storedUserId(commandContext, userId);
    return stored != null ? stored : userId;
  }

  /**
   * Returns the settings if substitution is enabled and available; otherwise, the problem is reported.
   */
  static AbsenceSettings requireEnabled(final AbsenceSettings settings) {
    if (settings == null) {
      throw new BadUserRequestException("Absence substitution is not enabled on this process engine "
          + "(selvanix.absence.enabled, or the plugin dev.selvanix.engine.absence.AbsenceSubstitutionPlugin).");
    }
    if (!settings.isAvailable()) {
      throw new BadUserRequestException("Absence substitution is not available: " + settings.getUnavailableReason());
    }
    return settings;
  }

  /**
   * Reads the current absence of a user.
   */
  public static class GetAbsenceCmd implements Command<Absence> {

    protected final AbsenceSettings settings;
    protected final String userId;

    public GetAbsenceCmd(final AbsenceSettings settings, final String userId) {
      this.settings = settings;
      this.userId = userId;
    }

    @Override
    public Absence execute(final CommandContext commandContext) {
      requireUserId(userId);
      // the lookup takes place under the stored user id
      final String userId = stored(commandContext, settings, this.userId);
      // The permission is checked before the readability test, so a caller without READ is
      // rejected even when nothing would be read.
      checkPermission(commandContext, Permissions.READ, userId);
      return storageReadable(commandContext, settings)
          ? AbsenceStore.find(commandContext, userId)
          : null;
    }
  }

  /**
   * Whether the absence table can be read: if substitution is configured, iff it is available;
   * otherwise iff identity is backed by the camunda database.
   */
  static boolean storageReadable(final CommandContext commandContext, final AbsenceSettings settings) {
    // Without settings the table may still be read, and cleared, if identity lives in the engine
    // database.
    return settings != null
        ? settings.isAvailable()
        : commandContext.getProcessEngineConfiguration().isDbIdentityUsed();
  }

  /**
   * Sets the absence of a user.
   */
  public static class SetAbsenceCmd implements Command<Absence> {

    protected final AbsenceSettings settings;
    protected final String userId;
    protected final Date from;
    protected final Date until;
    protected final String substituteId;
    protected final String note;

    public SetAbsenceCmd(final AbsenceSettings settings,
                         final String userId,
                         final Date from,
                         final Date until,
                         final String substituteId,
                         final String note) {
      this.settings = settings;
      this.userId = userId;
      this.from = from;
      this.until = until;
      this.substituteId = substituteId;
      this.note = note;
    }

    @Override
    public Absence execute(final CommandContext commandContext) {
      requireEnabled(settings);
      requireUserId(userId);
      checkPermission(commandContext, Permissions.UPDATE, stored(commandContext, settings, userId));

      final Date now = ClockUtil.getCurrentTime();
      // The start may lie in the past; only the end must be in the future.
      final Date start = from != null ? from : now;
      if (until == null) {
        throw new BadUserRequestException("The end of the absence (until) is required.");
      }
      if (!until.after(now)) {
        throw new BadUserRequestException("The end of the absence must be in the future.");
      }
      if (!until.after(start)) {
        throw new BadUserRequestException("The end of the absence must be after its start.");
      }
      if (substituteId == null || substituteId.isEmpty()) {
        throw new BadUserRequestException("A substitute is required.");
      }
      if (substituteId.equals(userId)) {
        throw new BadUserRequestException("A user cannot be their own substitute.");
      }
      if (substituteId.length() > MAX_ID_LENGTH) {
        throw new BadUserRequestException("The substitute id is too long.");
      }
      // A blank note is stored as null, and only the trimmed text is limited.
      final String trimmedNote = note == null || note.trim().isEmpty() ? null : note.trim();
      // Example: 200 characters of a two-byte letter are 400 UTF-8 bytes. On DB2 they are
      // rejected, although they fit the character limit.
      if (trimmedNote != null && (trimmedNote.length() > MAX_NOTE_LENGTH || tooLongForDb2(commandContext, trimmedNote))) {
        throw new BadUserRequestException("The note may have at most " + MAX_NOTE_LENGTH + " characters.");
      }

      // ids are stored as in the identity system
      AbsenceStore.lock(commandContext);
      final String storedUserId = AbsenceResolver.storedUserId(commandContext, userId);
      if (storedUserId == null) {
        throw new BadUserRequestException("User '" + userId + "' does not exist.");
      }
      String storedSubstituteId = AbsenceResolver.storedUserId(commandContext, substituteId);
      // the selection of a substitute is kept within the visible users
      if (storedSubstituteId != null && !mayRead(commandContext, storedSubstituteId)) {
        storedSubstituteId = null;
      }
      // Repeats the check against the stored ids. Two different spellings that the identity system
      // maps to one user pass the raw comparison above but fail here.
      if (storedUserId.equals(storedSubstituteId)) {
        throw new BadUserRequestException("A user cannot be their own substitute.");
      }
      // the substitute must exist, be visible, and have no overlapping absence with
      // substitution back to the user in between
      if (storedSubstituteId == null || leadsBack(commandContext, storedUserId, storedSubstituteId, start.before(now) ? now : start)) {
        throw new BadUserRequestException("The substitute '" + substituteId + "' cannot be chosen: "
            + "there is no such user you may see, or tasks would come back to '" + userId
            + "' through the substitutes of absent substitutes. Choose someone else.");
      }

      // Ended absences are purged on every change. The full scan in GetSubstitutedAbsencesCmd
      // relies on this.
      AbsenceStore.deleteEnded(commandContext, now);
      final Absence absence = new Absence(storedUserId, start, until, storedSubstituteId, trimmedNote);
      AbsenceStore.save(commandContext, absence);
      return absence;
    }

    /**
     * Whether the chain of overlapping absences starting at {@code substituteId} leads back to
     * {@code userId} between {@code start} and the end of the absence to be set.
     */
    protected boolean leadsBack(final CommandContext commandContext, final String userId, final String substituteId, final Date start) {
      Date from = start;
      Date to = until;
      final Set<String> passed = new HashSet<>();
      String current = substituteId;
      // At most twice maxHops absences are looked up. The loop also stops at a user already passed
      // or at a missing substitute. In all these cases no way back was found and false is
      // returned. With maxHops 5 there are at most 10 lookups.
      for (int hop = 0; hop < settings.getMaxHops() * 2 && current != null && passed.add(current); hop++) {
        final Absence next = AbsenceStore.find(commandContext, current);
        // A substitute who is not absent within the window keeps the tasks, so the chain cannot
        // lead back.
        if (next == null || !next.overlaps(from, to)) {
          return false;
        }
        // The window shrinks to the intersection of all absences passed so far. Example: the new
        // absence runs from day 1 to day 10 and the substitute is absent from day 3 to day 12. The
        // window becomes day 3 to day 10, and the next substitute must be absent within that
        // window.
        if (next.getFrom().after(from)) {
          from = next.getFrom();
        }
        if (next.getUntil().before(to)) {
          to = next.getUntil();
        }
        if (userId.equals(next.getSubstituteId())) {
          return true;
        }
        current = next.getSubstituteId();
      }
      return false;
    }

    /**
     * Whether the note exceeds the byte limit of DB2 for {@code VARCHAR} columns.
     */
    protected boolean tooLongForDb2(final CommandContext commandContext, final String value) {
      return "db2".equals(commandContext.getProcessEngineConfiguration().getDatabaseType())
          && value.getBytes(StandardCharsets.UTF_8).length > MAX_NOTE_LENGTH;
    }
  }

  /**
   * Deletes an absence.
   */
  public static class ClearAbsenceCmd implements Command<Void> {

    protected final AbsenceSettings settings;
    protected final String userId;

    public ClearAbsenceCmd(final AbsenceSettings settings, final String userId) {
      this.settings = settings;
      this.userId = userId;
    }

    @Override
    public Void execute(final CommandContext commandContext) {
      requireUserId(userId);
      final String userId = stored(commandContext, settings, this.userId);
      checkPermission(commandContext, Permissions.UPDATE, userId);
      if (storageReadable(commandContext, settings)) {
        AbsenceStore.delete(commandContext, userId);
        // Ended absences are purged only when substitution is configured.
        if (settings != null) {
          AbsenceStore.deleteEnded(commandContext, ClockUtil.getCurrentTime());
        }
      }
      return null;
    }
  }

  /**
   * Lists the currently active absences of all users whose effective substitute is
   * {@code userId} - i.e. whose tasks have come to {@code userId} through
   * chains of active absences.
   */
  public static class GetSubstitutedAbsencesCmd implements Command<List<Absence>> {

    protected final AbsenceSettings settings;
    protected final String userId;

    public GetSubstitutedAbsencesCmd(final AbsenceSettings settings, final String userId) {
      this.settings = settings;
      this.userId = userId;
    }

    @Override
    public List<Absence> execute(final CommandContext commandContext) {
      requireUserId(userId);
      final String userId = stored(commandContext, settings, this.userId);
      checkPermission(commandContext, Permissions.READ, userId);

      final List<Absence> result = new ArrayList<>();
      // Returns an empty list when substitution is disabled or unavailable.
      if (settings == null || !settings.isAvailable()) {
        return result;
      }
      final Date now = ClockUtil.getCurrentTime();
      // full scan of the store; ended absences are deleted whenever an absence changes
      for (final Absence absence : AbsenceStore.findAll(commandContext).values()) {
        // No visibility filter is applied here; only whether the chain ends at userId matters.
        if (absence.isActiveAt(now) && userId.equals(
            AbsenceResolver.follow(commandContext, settings.getMaxHops(), absence.getUserId(), absence.getSubstituteId(), now))) {
          result.add(absence);
        }
      }
      return result;
    }
  }

  /**
   * Resolves the substitute of a user.
   */
  public static class ResolveSubstituteCmd implements Command<String> {

    protected final AbsenceSettings settings;
    protected final String userId;

    public ResolveSubstituteCmd(final AbsenceSettings settings, final String userId) {
      this.settings = settings;
      this.userId = userId;
    }

    @Override
    public String execute(final CommandContext commandContext) {
      requireUserId(userId);
      final String userId = stored(commandContext, settings, this.userId);
      checkPermission(commandContext, Permissions.READ, userId);
      if (settings == null || !settings.isAvailable()) {
        return null;
      }
      final Date now = ClockUtil.getCurrentTime();
      final Absence absence = AbsenceStore.find(commandContext, userId);
      if (absence == null || !absence.isActiveAt(now)) {
        return null;
      }
      // Chain members the caller may not read are hidden, and the direct substitute is returned in
      // their place.
      return AbsenceResolver.follow(commandContext, settings.getMaxHops(),
          userId, absence.getSubstituteId(), now,
          user -> mayRead(commandContext, user));
    }
  }

  /**
   * Reassigns the active tasks of the absent user to their effective substitute, at most
   * {@code maxTasks} per call.
   */
  public static class HandOverTasksCmd implements Command<AbsenceService.Handover> {

    protected final AbsenceSettings settings;
    protected final String userId;
    protected final int maxTasks;

    /**
     * Maximum number of pages fetched in one call; the hand over can be executed again for the
     * remainder.
     */
    protected static final int MAX_PAGES = 20;

    public HandOverTasksCmd(final AbsenceSettings settings, final String userId, final int maxTasks) {
      this.settings = settings;
      this.userId = userId;
      this.maxTasks = maxTasks;
    }

    @Override
    public AbsenceService.Handover execute(final CommandContext commandContext) {
      requireEnabled(settings);
      requireUserId(userId);
      final String userId = stored(commandContext, settings, this.userId);
      checkPermission(commandContext, Permissions.UPDATE, userId);

      final Date now = ClockUtil.getCurrentTime();
      final Absence absence = AbsenceStore.find(commandContext, userId);
      // An absence that has not started yet is accepted. Its substitute is still resolved at the
      // current moment.
      if (absence == null || !now.before(absence.getUntil())) {
        throw new BadUserRequestException("User '" + userId + "' has no current or upcoming absence.");
      }
      final String substitute = AbsenceResolver.follow(commandContext, settings.getMaxHops(),
          userId, absence.getSubstituteId(), now);
      if (substitute == null) {
        throw new BadUserRequestException("No present substitute can be found for '" + userId + "'.");
      }

      // all tasks of the user are counted, regardless of what the executing user may read
      final TaskQueryImpl all = new TaskQueryImpl();
      all.taskAssignee(userId);
      final long assigned = countWithoutChecks(commandContext, all);

      final TaskQueryImpl active = new TaskQueryImpl();
      active.taskAssignee(userId)
          .active()
          .orderByTaskCreateTime().asc().orderByTaskId().asc();
      // A maxTasks of 0 or less is treated as 1.
      final int limit = Math.max(1, maxTasks);
      // admins may assign any task; other users are checked task by task
      final boolean checkEachTask = !isAdmin(commandContext);
      final String message = "Handed over to " + substitute + " as substitute for " + userId
          + ", who is absent from " + absence.getFrom().toInstant()
          + " until " + absence.getUntil().toInstant() + ".";
      int count = 0;
      int notAllowed = 0;
      int notForSubstitute = 0;
      // Pages are read at offsets page times limit. With limit 10 the offsets are 0, 10, 20 and so
      // on, and at most 20 pages (200 tasks) are read per call. The loop ends once limit tasks
      // were handed over or a page comes back short.
      for (int page = 0; page < MAX_PAGES && count < limit; page++) {
        active.setFirstResult(page * limit);
        active.setMaxResults(limit);
        // Tasks are listed without authorization. Tasks the caller may not assign are counted in
        // notAllowed instead of being left out unseen.
        final List<Task> tasks = commandContext.runWithoutAuthorization(() -> active.executeList(commandContext, null));
        for (final Task each : tasks) {
          if (count == limit) {
            break;
          }
          final TaskEntity task = (TaskEntity) each;
          // checked like a manual reassignment by the logged-in user
          if (checkEachTask && !mayAssign(commandContext, task)) {
            notAllowed++;
            continue;
          }
          // the effective substitute must also be allowed to take over the task
          if (SubstituteAccess.check(commandContext, task, substitute) != null) {
            notForSubstitute++;
            continue;
          }
          SubstitutionRecorder.markSubstituted(task, userId, substitute);
          SubstitutionRecorder.comment(commandContext, task, message);
          task.setAssignee(substitute);
          task.triggerUpdateEvent();
          task.logUserOperation("Assign");
          count++;
        }
        if (tasks.size() < limit) {
          break;
        }
      }
      return new AbsenceService.Handover(
          substitute,
          count,
          Math.max(0L, assigned - count),
          notAllowed,
          notForSubstitute
      );
    }

    /**
     * Whether the logged-in user is allowed to assign the task to another user, in the
     * same way as a manual reassignment would be checked.
     */
    protected boolean mayAssign(final CommandContext commandContext, final TaskEntity task) {
      try {
        for (final CommandChecker checker : commandContext.getProcessEngineConfiguration().getCommandCheckers()) {
          checker.checkTaskAssign(task);
        }
        return true;
      } catch (final ProcessEngineException e) {
        // a missing authorization is reported as AuthorizationException or as a plain
        // ProcessEngineException
        if (e instanceof AuthorizationException || e.getClass() == ProcessEngineException.class) {
          return false;
        }
        // every other exception expresses a real fault of the permission checks and must not
        // be counted as part of the hand over silently
        throw e;
      }
    }

    protected boolean isAdmin(final CommandContext commandContext) {
      final Authentication authentication = commandContext.getAuthentication();
      return authentication != null && commandContext.getAuthorizationManager().isCamundaAdmin(authentication);
    }

    /**
     * Counts the tasks of the query without authorization and tenant checks.
     */
    protected long countWithoutChecks(final CommandContext commandContext, final TaskQueryImpl query) {
      final boolean tenantCheck = commandContext.isTenantCheckEnabled();
      commandContext.disableTenantCheck();
      try {
        return commandContext.runWithoutAuthorization(() -> query.executeCount(commandContext));
      } finally {
        // The tenant check is re-enabled only if it was on before, so a check the caller had
        // turned off stays off.
        if (tenantCheck) {
          commandContext.enableTenantCheck();
        }
      }
    }
  }
}
