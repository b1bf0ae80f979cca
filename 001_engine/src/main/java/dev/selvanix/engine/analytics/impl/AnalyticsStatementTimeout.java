package dev.selvanix.engine.analytics.impl;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statement timeout for analytics queries: only a statement whose parameter
 * carries a timeout is affected — everything else runs with the engine's own
 * timeout untouched. A shorter existing timeout is kept.
 *
 * <h1>Settings</h1>
 * <ul>
 * <li>system property {@code selvanix.analytics.statementTimeoutSeconds} — default
 * 120 s, 0 switches the timeout off
 * <li>any value is clamped to {@link AnalyticsLimiter#MAX one day} and can be
 * set via {@link #setTimeout(Duration)}
 * </ul>
 */
@Intercepts({
    // Only query executions are intercepted; updates run with their own timeout.
    @Signature(type = StatementHandler.class, method = "query", args = { Statement.class, ResultHandler.class }) })
public class AnalyticsStatementTimeout implements Interceptor {

  /**
   * the system property for the per statement timeout in seconds (0 disables it)
   */
  public static final String PROPERTY = "selvanix.analytics.statementTimeoutSeconds";

  static final Duration DEFAULT = Duration.ofSeconds(120);

  private static volatile Duration timeout = initial();

  private static Duration initial() {
    String value = System.getProperty(PROPERTY);
    if (value == null || value.trim().isEmpty()) {
      return DEFAULT;
    }
    try {
      long seconds = Long.parseLong(value.trim());
      return seconds <= 0 ? Duration.ZERO : limited(Duration.ofSeconds(seconds));
    } catch (NumberFormatException e) {
      return DEFAULT;
    }
  }

  /**
   * the current timeout per statement; {@link Duration#ZERO ZERO} when off
   */
  public static Duration getTimeout() {
    return timeout;
  }

  /**
   * sets the timeout per statement; {@link Duration#ZERO ZERO} switches it off.
   * The value is kept as given and rounded up to a second at application time;
   * it is clamped to {@link AnalyticsLimiter#MAX one day}
   */
  public static void setTimeout(Duration value) {
    // Null, negative and zero all mean off.
    timeout = value == null || value.isNegative() || value.isZero() ? Duration.ZERO : limited(value);
  }

  /**
   * the value clamped to {@link AnalyticsLimiter#MAX one day}
   */
  private static Duration limited(Duration value) {
    return value.compareTo(AnalyticsLimiter.MAX) > 0 ? AnalyticsLimiter.MAX : value;
  }

  /**
   * the current timeout rounded up to full seconds, 0 when off (the JDBC unit)
   */
  static int seconds() {
    Duration value = timeout;
    if (value.isZero()) {
      return 0;
    }
    // Rounds up so a positive fraction never becomes 0, which JDBC reads as no timeout. 1.2 s
    // gives 2; 0.3 s gives 1.
    long seconds = value.getSeconds() + (value.getNano() > 0 ? 1 : 0);
    // Guards the int cast.
    return (int) Math.min(Integer.MAX_VALUE, seconds);
  }

  @Override
  public Object plugin(Object target) {
    // Only handlers whose bound parameter is an AnalyticsParameter with a positive timeout are
    // wrapped; all others pass unchanged.
    if (!(target instanceof StatementHandler) || timeoutOf((StatementHandler) target) <= 0) {
      return target;
    }
    return Plugin.wrap(target, this);
  }

  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    int seconds = timeoutOf((StatementHandler) invocation.getTarget());
    Statement statement = (Statement) invocation.getArgs()[0];
    int previous = seconds > 0 ? statement.getQueryTimeout() : 0;
    // Applied only when the statement has no limit or a longer one. An existing 30 s stays against
    // 120 s; an existing 0 becomes 120 s.
    boolean changed = seconds > 0 && (previous <= 0 || previous > seconds);
    if (changed) {
      statement.setQueryTimeout(seconds);
    }
    try {
      return invocation.proceed();
    } finally {
      // Restored in finally, so a failing or reused statement does not keep the analytics timeout.
      if (changed) {
        restore(statement, previous);
      }
    }
  }

  protected static void restore(Statement statement, int previous) {
    try {
      // A negative previous value becomes 0, the JDBC value for no limit.
      statement.setQueryTimeout(Math.max(0, previous));
    } catch (SQLException | RuntimeException e) {
      // statement gone meanwhile
    }
  }

  protected static int timeoutOf(StatementHandler handler) {
    Object parameter = handler.getBoundSql() == null ? null : handler.getBoundSql().getParameterObject();
    return parameter instanceof AnalyticsParameter ? ((AnalyticsParameter) parameter).getStatementTimeoutSeconds()
        : 0;
  }

}
