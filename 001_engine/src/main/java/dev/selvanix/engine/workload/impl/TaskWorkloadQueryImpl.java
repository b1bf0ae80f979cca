/*
 * Gathers the requested groups, users, tenants and overdue instant, then reads the workload in one
 * command. The read yields the totals, an orphan count from the engine's task count, and per-group
 * and per-user loads from the mapped statements. Outside a command context the result goes through
 * a JVM-wide cache, whose key holds every input and the caller's authentication. Inside a command
 * context the read runs directly. Ids are de-duplicated and checked when they are set. Each owner
 * list is returned in request order, and rows that match only by case, accents or trailing spaces
 * are folded onto the requested id.
 */
package dev.selvanix.engine.workload.impl;

import dev.selvanix.engine.analytics.impl.ReadCache;
import dev.selvanix.engine.workload.TaskLoad;
import dev.selvanix.engine.workload.TaskWorkload;
import dev.selvanix.engine.workload.TaskWorkloadQuery;
import dev.selvanix.engine.workload.WorkloadNotAvailableException;

import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.ibatis.session.Configuration;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.util.ClockUtil;

public class TaskWorkloadQueryImpl implements TaskWorkloadQuery {

  /**
   * The statement names are mapped through the engine's DbSqlSessionFactory and looked up in its
   * MyBatis configuration, and ensureStatementsMapped checks all three before a read.
   */
  static final String SELECT_TOTALS = "selectSelvanixTaskLoadTotals";
  static final String SELECT_BY_ASSIGNEE = "selectSelvanixTaskLoadByAssignee";
  static final String SELECT_BY_GROUP = "selectSelvanixTaskLoadByCandidateGroup";

  // System property with the initial cache lifetime in seconds.
  public static final String CACHE_TTL_PROPERTY = "selvanix.workload.cacheTtlSeconds";

  /**
   * Used when the property is absent, blank or not a number. Larger values are cut to
   * MAX_CACHE_TTL, which is one hour.
   */
  static final Duration DEFAULT_CACHE_TTL = Duration.ofSeconds(5);
  static final Duration MAX_CACHE_TTL = Duration.ofHours(1);
  static final int MAX_CACHE_ENTRIES = 256;
  static final Duration READ_TIME = Duration.ofMinutes(5);

  /**
   * A static field, so queries of all engines in the JVM share it. cacheKey keeps their entries
   * apart by engine name and configuration identity.
   */
  public static final ReadCache CACHE = new ReadCache(initialTimeToLive(), MAX_CACHE_TTL, MAX_CACHE_ENTRIES,
      () -> READ_TIME, "workload is", ProcessEngineException::new);

  // combining marks, dropped for the loose comparison of ids
  private static final Pattern MARKS = Pattern.compile("\\p{M}+");
  /**
   * Strips only spaces at the end, not tabs or other whitespace.
   */
  private static final Pattern TRAILING_SPACES = Pattern.compile(" +$");

  protected final ProcessEngineConfigurationImpl configuration;
  /**
   * Holds the ids in first-occurrence order as distinct returns them, and this order becomes the
   * order of the result lists.
   */
  protected List<String> groupIds = new ArrayList<>();
  protected List<String> userIds = new ArrayList<>();
  /**
   * null means the moment of the read, taken from ClockUtil in read(CommandContext).
   */
  protected Date overdueBefore;
  /**
   * Either null, which means no tenant restriction, or a non-empty array of distinct ids.
   * tenantIdIn never stores an empty array.
   */
  protected String[] tenantIds;

  public TaskWorkloadQueryImpl(ProcessEngineConfigurationImpl configuration) {
    this.configuration = configuration;
  }

  @Override
  public TaskWorkloadQuery groupIdIn(Collection<String> groupIds) {
    this.groupIds = distinct("groupIds", groupIds);
    return this;
  }

  @Override
  public TaskWorkloadQuery userIdIn(Collection<String> userIds) {
    this.userIds = distinct("userIds", userIds);
    return this;
  }

  @Override
  public TaskWorkloadQuery overdueBefore(Date overdueBefore) {
    this.overdueBefore = overdueBefore;
    return this;
  }

  @Override
  public TaskWorkloadQuery tenantIdIn(String... tenantIds) {
    // null or an empty array lifts the tenant restriction
    this.tenantIds = tenantIds == null || tenantIds.length == 0 ? null
        : distinct("tenantIds", Arrays.asList(tenantIds)).toArray(new String[0]);
    return this;
  }

  /**
   * Removes the double ids, the order of the first occurrences becomes the order of the result.
   * Empty or overlong ids and too many ids are rejected.
   */
  protected static List<String> distinct(String name, Collection<String> ids) {
    // A null collection clears an earlier request instead of failing.
    if (ids == null) {
      return new ArrayList<>();
    }
    LinkedHashSet<String> distinct = new LinkedHashSet<>();
    for (String id : ids) {
      if (id == null || id.isEmpty()) {
        throw new BadUserRequestException(name + " contains an empty id");
      }
      // Length counts UTF-16 chars, so an id of 255 passes and one of 256 fails.
      if (id.length() > TaskWorkloadQuery.MAX_ID_LENGTH) {
        throw new BadUserRequestException(name + " contains an id longer than " + TaskWorkloadQuery.MAX_ID_LENGTH + " characters");
      }
      distinct.add(id);
    }
    // The limit applies after duplicates are dropped, so 300 entries that name 150 distinct ids
    // are accepted.
    if (distinct.size() > TaskWorkloadQuery.MAX_IDS) {
      throw new BadUserRequestException(name + " has more than " + TaskWorkloadQuery.MAX_IDS + " entries");
    }
    return new ArrayList<>(distinct);
  }

  private static Duration initialTimeToLive() {
    String value = System.getProperty(CACHE_TTL_PROPERTY);
    if (value == null || value.trim().isEmpty()) {
      return DEFAULT_CACHE_TTL;
    }
    try {
      long seconds = Long.parseLong(value.trim());
      // For example, "7200" becomes one hour, while "0" and "-1" both become Duration.ZERO.
      return seconds <= 0 ? Duration.ZERO : Duration.ofSeconds(Math.min(seconds, MAX_CACHE_TTL.getSeconds()));
    } catch (NumberFormatException e) {
      return DEFAULT_CACHE_TTL; // an invalid property disables nothing
    }
  }

  @Override
  public TaskWorkload read() {
    // Inside a command the cache is bypassed, and the read runs through the engine's executor.
    if (Context.getCommandContext() != null) {
      return configuration.getCommandExecutorTxRequired().execute(this::read);
    }
    // On a miss the supplier runs the read as a command of its own, keyed by cacheKey().
    return CACHE.get(cacheKey(), true,
        () -> configuration.getCommandExecutorTxRequired().execute(this::read));
  }

  /** Every input that reaches the read, so that reads under other inputs or authorizations don't share an entry. */
  protected Object cacheKey() {
    // The caller's authentication enters the key because the authorization checks in select make
    // the rows depend on who reads.
    Authentication authentication = configuration.getIdentityService().getCurrentAuthentication();
    // The lists are copied so a later change to the query or to the authentication cannot alter a
    // stored key. The tenant array becomes a list because arrays compare by identity. The identity
    // hash tells apart two engines that share a name.
    return Arrays.asList(
        configuration.getProcessEngineName(),
        System.identityHashCode(configuration),
        new ArrayList<>(groupIds),
        new ArrayList<>(userIds),
        overdueBefore == null ? null : overdueBefore.getTime(),
        tenantIds == null ? null : new ArrayList<>(Arrays.asList(tenantIds)),
        authentication != null,
        authentication == null ? null : authentication.getUserId(),
        authentication == null || authentication.getGroupIds() == null ? null : new ArrayList<>(authentication.getGroupIds()),
        authentication == null || authentication.getTenantIds() == null ? null : new ArrayList<>(authentication.getTenantIds()),
        configuration.isAuthorizationEnabled(),
        configuration.getAuthorizationCheckRevokes(),
        configuration.isTenantCheckEnabled(),
        configuration.isCmmnEnabled(),
        configuration.isStandaloneTasksEnabled());
  }

  protected TaskWorkload read(CommandContext commandContext) {
    // Runs first, so a missing mapping fails with WorkloadNotAvailableException before any SQL
    // runs.
    ensureStatementsMapped();
    // The instant is fixed once, so the totals, the orphans and both owner lists share one overdue
    // boundary.
    Date overdueBefore = this.overdueBefore != null ? this.overdueBefore : ClockUtil.getCurrentTime();

    List<TaskLoadEntity> totalRows = select(commandContext, SELECT_TOTALS, base(overdueBefore));
    // An empty result or a null first row gives a zero load with a null id.
    TaskLoadEntity totals = totalRows.isEmpty() || totalRows.get(0) == null ? new TaskLoadEntity() : totalRows.get(0);

    // unassigned tasks without any candidate group
    WorkloadTaskQuery orphanQuery = base(overdueBefore);
    orphanQuery.taskUnassigned();
    orphanQuery.withoutCandidateGroups();
    // Decides the authorization join type before the count, as select does for the other
    // statements.
    orphanQuery.prepare(commandContext);
    long orphaned = commandContext.getTaskManager().findTaskCountByQueryCriteria(orphanQuery);

    // inOrder also lists the requested owners without any rows
    List<TaskLoad> groups = new ArrayList<>();
    if (!groupIds.isEmpty()) {
      WorkloadTaskQuery groupQuery = base(overdueBefore);
      groupQuery.taskCandidateGroupIn(new ArrayList<>(groupIds));
      // count the assigned tasks of the candidate groups too
      groupQuery.includeAssignedTasks();
      groupQuery.setLoadGroupIds(groupIds);
      groups = inOrder(groupIds, select(commandContext, SELECT_BY_GROUP, groupQuery));
    }

    List<TaskLoad> users = new ArrayList<>();
    if (!userIds.isEmpty()) {
      WorkloadTaskQuery userQuery = base(overdueBefore);
      userQuery.taskAssigneeIn(userIds.toArray(new String[0]));
      users = inOrder(userIds, select(commandContext, SELECT_BY_ASSIGNEE, userQuery));
    }

    return new TaskWorkloadImpl(totals, orphaned, groups, users);
  }

  protected WorkloadTaskQuery base(Date overdueBefore) {
    // Each part builds a fresh query, because prepare and the checks in select set state on the
    // query they get.
    WorkloadTaskQuery query = new WorkloadTaskQuery(overdueBefore);
    if (tenantIds != null) {
      query.tenantIdIn(tenantIds);
    }
    return query;
  }

  /** Applies the authorization and tenant checks of the engine, then runs the statement. */
  protected List<TaskLoadEntity> select(CommandContext commandContext, String statement, WorkloadTaskQuery query) {
    query.prepare(commandContext);
    commandContext.getAuthorizationManager().configureTaskQuery(query);
    commandContext.getTenantManager().configureQuery(query);
    // Offset 0 and Integer.MAX_VALUE fetch every row without paging.
    return commandContext.getDbEntityManager().selectListWithRawParameter(statement, query, 0, Integer.MAX_VALUE);
  }

  // fails with a clear message instead of an SQL error when the workload mappings are missing
  protected void ensureStatementsMapped() {
    Configuration mybatis = configuration.getSqlSessionFactory().getConfiguration();
    // All three are checked on each read, even when no groups or users are requested and only
    // SELECT_TOTALS runs.
    for (String statement : new String[] { SELECT_TOTALS, SELECT_BY_ASSIGNEE, SELECT_BY_GROUP }) {
      if (!mybatis.hasStatement(configuration.getDbSqlSessionFactory().mapStatement(statement))) {
        throw new WorkloadNotAvailableException("The workload statements are not mapped: the MyBatis mappings of the engine lack " +
            "dev/selvanix/engine/workload/TaskWorkload.xml, which the process engine plugin " +
            "dev.selvanix.engine.workload.TaskWorkloadPlugin loads at start. Add that plugin to the engine.");
      }
    }
  }

  /**
   * Orders the rows as the requested ids. Rows whose id only matches loosely are summed up and
   * assigned to the requested id; ids without rows get an empty load.
   */
  protected static List<TaskLoad> inOrder(List<String> ids, List<TaskLoadEntity> rows) {
    // A row is exact only when its id equals a requested id literally. Other rows are grouped by
    // looseKey and summed, so rows "Sales" and "sales " both feed a request for "SALES".
    Set<String> requested = new HashSet<>(ids);
    Map<String, TaskLoadEntity> exact = new HashMap<>();
    Map<String, TaskLoadEntity> loose = new HashMap<>();
    for (TaskLoadEntity row : rows) {
      if (row.getId() == null) {
        continue; // defensive: a missing identifier belongs to none of the requested ids
      }
      if (requested.contains(row.getId())) {
        // Exact rows are not summed, so a second row with the same id replaces the first.
        exact.put(row.getId(), row);
      } else {
        loose.merge(looseKey(row.getId()), row, TaskLoadEntity::sum);
      }
    }

    List<TaskLoad> result = new ArrayList<>(ids.size());
    for (String id : ids) {
      TaskLoadEntity row = exact.get(id);
      if (row == null) {
        // accent-insensitive and case-insensitive match
        row = loose.get(looseKey(id));
      }
      // withId gives each entry its own entity that carries the requested spelling. A loose sum
      // found by two requested ids, such as "Ana" and "ANA" with only a row "ana", thus appears
      // twice, each under its own id.
      result.add(row != null ? row.withId(id) : new TaskLoadEntity(id));
    }
    return result;
  }

  protected static String looseKey(String id) {
    // NFD splits an accented letter into a base letter and a combining mark, and the mark is
    // dropped, so "José " becomes "jose" after the spaces are stripped and the result is
    // lowercased.
    String withoutMarks = MARKS.matcher(Normalizer.normalize(id, Normalizer.Form.NFD)).replaceAll("");
    // ignores trailing spaces and case as well
    return TRAILING_SPACES.matcher(withoutMarks).replaceAll("").toLowerCase(Locale.ROOT);
  }

}
