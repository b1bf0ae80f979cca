package dev.selvanix.engine.analytics.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parameter of the analytics statements.
 */
public class AnalyticsParameter {

  /**
   * filter on a single process definition key
   */
  protected String processDefinitionKey;

  /**
   * filter on process definitions
   */
  protected List<String> definitionIds = new ArrayList<>();

  /**
   * tenants to filter on
   */
  protected List<String> tenantIds = new ArrayList<>();

  /**
   * Passed through unchanged to the statements.
   */
  protected boolean tenantCheck;

  /**
   * tenants visible to the authenticated user
   */
  protected List<String> authenticatedTenantIds = new ArrayList<>();

  /**
   * executions and instances finished at or after this date
   */
  protected Date after;

  /**
   * executions and instances finished before this date
   */
  protected Date before;

  /**
   * the duration target, in the unit of the durations
   */
  protected Long target;

  /**
   * filter on a single activity
   */
  protected String activityId;

  /**
   * an activity together with a date
   */
  public static class ActivitySince {
    protected final String activityId;

    protected final Date since;

    public ActivitySince(String activityId, Date since) {
      this.activityId = activityId;
      this.since = since;
    }

    public String getActivityId() {
      return activityId;
    }

    public Date getSince() {
      return since;
    }
  }

  /**
   * Returned live by its getter, without copying; all list fields are non-null from the start.
   */
  protected List<ActivitySince> activitySince = new ArrayList<>();

  /**
   * ascending end dates of the periods (exclusive), the first period starts at
   * {@link #periodStart}
   */
  protected List<Date> periodEnds = new ArrayList<>();

  /**
   * start of the first period
   */
  protected Date periodStart;

  /**
   * end of the last period
   */
  protected Date periodEnd;

  /**
   * the period of an end time, see {@link #periodSql(String, int)}
   */
  protected String periodOfEndSql;

  /**
   * the period of a start time, see {@link #periodSql(String, int)}
   */
  protected String periodOfStartSql;

  /**
   * the engine's database type for dialect-specific SQL
   */
  protected String databaseType;

  /**
   * the maximum number of rows returned by a statement
   */
  protected int maxResults;

  /**
   * the maximum execution time in seconds for one statement (0 for no timeout)
   */
  protected int statementTimeoutSeconds;

  public String getProcessDefinitionKey() {
    return processDefinitionKey;
  }

  /**
   * The live list, not a copy; changes affect the statements built from this parameter.
   */
  public List<String> getDefinitionIds() {
    return definitionIds;
  }

  public List<String> getTenantIds() {
    return tenantIds;
  }

  public boolean isTenantCheck() {
    return tenantCheck;
  }

  public List<String> getAuthenticatedTenantIds() {
    return authenticatedTenantIds;
  }

  public Date getAfter() {
    return after;
  }

  public Date getBefore() {
    return before;
  }

  public Long getTarget() {
    return target;
  }

  public String getActivityId() {
    return activityId;
  }

  public List<ActivitySince> getActivitySince() {
    return activitySince;
  }

  public List<Date> getPeriodEnds() {
    return periodEnds;
  }

  public String getDatabaseType() {
    return databaseType;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public int getStatementTimeoutSeconds() {
    return statementTimeoutSeconds;
  }

  public Date getPeriodStart() {
    return periodStart;
  }

  public Date getPeriodEnd() {
    return periodEnd;
  }

  /**
   * the bucket of an activity duration, see {@link DurationBuckets#sql(String)}
   */
  public String getActivityBucketSql() {
    // The column text is inlined into the SQL as is; DurationBuckets.sql binds nothing.
    return DurationBuckets.sql("A.DURATION_");
  }

  /**
   * the bucket of an instance duration, see {@link DurationBuckets#sql(String)}
   */
  public String getInstanceBucketSql() {
    return DurationBuckets.sql("P.DURATION_");
  }

  public String getPeriodOfEndSql() {
    return periodOfEndSql;
  }

  public String getPeriodOfStartSql() {
    return periodOfStartSql;
  }

  /**
   * a {@code case} expression mapping the given date column into the periods
   * defined by {@link #getPeriodEnds()}, null if it lies after the last one
   */
  static String periodSql(String column, int periods) {
    // The periods must be ascending, because the first matching branch wins. With two periods the
    // result is "case when C < #{periodEnds[0]} then 0 when C < #{periodEnds[1]} then 1 end". The
    // dates stay bound parameters. A value at or after the last end hits no branch and gives SQL
    // null.
    StringBuilder sql = new StringBuilder("case");
    for (int period = 0; period < periods; period++) {
      sql.append(" when ").append(column).append(" < #{periodEnds[").append(period).append("]} then ")
          .append(period);
    }
    return sql.append(" end").toString();
  }

}
