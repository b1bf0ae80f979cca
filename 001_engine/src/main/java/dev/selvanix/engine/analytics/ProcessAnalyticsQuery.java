package dev.selvanix.engine.analytics;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Analytics of process durations: durations and percentiles per activity and
 * per process instance, counters of finished, canceled and running
 * executions, incidents, rework, trends and user task times.
 * <p>
 * Engine wide settings such as caching, concurrency limits and the statement
 * timeout are configured via {@link ProcessAnalytics}.
 */
public interface ProcessAnalyticsQuery {

  /**
   * Interface constants are implicitly public static final and shared by every implementation.
   */
  int MAX_RESULTS = 200;

  /**
   * Periods lie between consecutive boundaries, so n boundaries give n - 1 periods; 62 periods
   * take 63 boundaries.
   */
  int MAX_PERIODS = 62;

  int MAX_IDS = 200;

  int DEFAULT_USER_TASKS = 50000;

  /**
   * DEFAULT_USER_TASKS is a quarter of this value.
   */
  int MAX_USER_TASKS = 200000;

  /** restrict the analysis to a process definition key */
  ProcessAnalyticsQuery processDefinitionKey(String processDefinitionKey);

  /** restrict the analysis to certain process definitions */
  ProcessAnalyticsQuery processDefinitionIdIn(Collection<String> processDefinitionIds);

  /**
   * Each filter returns the query, so filters chain before a call such as activities().
   */
  ProcessAnalyticsQuery tenantIdIn(Collection<String> tenantIds);

  /** only executions/instances that finished after this date */
  ProcessAnalyticsQuery finishedAfter(Date after);

  /** only executions/instances that finished before this date */
  ProcessAnalyticsQuery finishedBefore(Date before);

  /** a target duration in milliseconds */
  ProcessAnalyticsQuery targetDuration(Long target);

  /** skip rework detection */
  ProcessAnalyticsQuery withoutRework();

  /** analyzes all activities matching the query */
  List<ActivityAnalytics> activities();

  /** the activities that were executed more than once in the same instance */
  List<ActivityRework> rework();

  /** aggregated instance durations plus percentiles */
  InstanceAnalytics instances();

  /** durations of instances started per period between consecutive boundaries */
  List<PeriodAnalytics> trend(List<Date> periodBoundaries);

  /** the longest finished executions of an activity, at most {@code limit} */
  List<SlowInstance> slowest(String activityId, int limit);

  /** the oldest still running executions of an activity, at most {@code limit} */
  List<SlowInstance> oldestRunning(String activityId, int limit);

  /**
   * time spent waiting for and working on user tasks, per task and per
   * assignee, based on at most {@code limit} tasks;
   * {@link UserTaskAnalytics#isSampled()} reports when more matched.
   */
  UserTaskAnalytics userTasks(int limit);
}
