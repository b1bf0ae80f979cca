/*
 * Serves process-analytics REST endpoints by turning query parameters into a ProcessAnalyticsQuery
 * and returning its results. Each handler first reads and checks its own parameters (row limits,
 * flags, trend boundaries), so bad input fails with a 400 before any query runs. It then builds
 * the query through query(), which adds the shared filters, inside a supplier handed to run, and
 * run maps the analytics and not-found exceptions to HTTP statuses. The helpers list, number, flag
 * and date hold the parsing rules that all endpoints share.
 */
package org.camunda.bpm.engine.rest.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selvanix.engine.analytics.ActivityAnalytics;
import dev.selvanix.engine.analytics.ActivityRework;
import dev.selvanix.engine.analytics.AnalyticsBusyException;
import dev.selvanix.engine.analytics.AnalyticsNotAvailableException;
import dev.selvanix.engine.analytics.InstanceAnalytics;
import dev.selvanix.engine.analytics.PeriodAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalyticsQuery;
import dev.selvanix.engine.analytics.SlowInstance;
import dev.selvanix.engine.analytics.UserTaskAnalytics;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.camunda.bpm.engine.exception.NotFoundException;
import org.camunda.bpm.engine.rest.AnalyticsRestService;
import org.camunda.bpm.engine.rest.dto.converter.DateConverter;
import org.camunda.bpm.engine.rest.exception.InvalidRequestException;
import org.camunda.bpm.engine.rest.exception.RestException;

/**
 * @see org.camunda.bpm.engine.rest.AnalyticsRestService
 * @see ProcessAnalytics
 */
public class AnalyticsRestServiceImpl extends AbstractRestProcessEngineAware implements AnalyticsRestService {

  /** The default number of instances returned for an activity. */
  static final int DEFAULT_MAX_RESULTS = 20;

  public AnalyticsRestServiceImpl(String engineName, ObjectMapper objectMapper) {
    super(engineName, objectMapper);
  }

  @Override
  public List<ActivityAnalytics> getActivities(String processDefinitionKey, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    // An absent rework parameter means true, but a present empty one reaches flag and gives false,
    // so ?rework= turns rework off. Any value other than true or false gives a 400.
    boolean withRework = queryParameters.getFirst("rework") == null || flag(queryParameters, "rework");
    return run(() -> {
      ProcessAnalyticsQuery query = query(processDefinitionKey, queryParameters);
      if (!withRework) {
        query.withoutRework();
      }
      return query.activities();
    });
  }

  @Override
  public List<ActivityRework> getRework(String processDefinitionKey, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    return run(() -> query(processDefinitionKey, queryParameters).rework());
  }

  @Override
  public List<SlowInstance> getActivityInstances(String processDefinitionKey, String activityId, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    // Default 20, allowed 1 to MAX_RESULTS. number checks the range on the long before this cast,
    // so maxResults=0 is refused with a 400 rather than passed on.
    int maxResults = (int) number(queryParameters, "maxResults", DEFAULT_MAX_RESULTS, 1, ProcessAnalyticsQuery.MAX_RESULTS);
    boolean running = flag(queryParameters, "running");
    // The query is built inside the supplier, so exceptions raised while building it are
    // translated by run just like those from the call itself. running=true asks for the oldest
    // running instances, and otherwise the slowest are returned.
    return run(() -> running
        ? query(processDefinitionKey, queryParameters).oldestRunning(activityId, maxResults)
        : query(processDefinitionKey, queryParameters).slowest(activityId, maxResults));
  }

  @Override
  public InstanceAnalytics getInstances(String processDefinitionKey, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    return run(() -> query(processDefinitionKey, queryParameters).instances());
  }

  @Override
  public List<PeriodAnalytics> getTrend(String processDefinitionKey, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    List<Date> boundaries = new ArrayList<>();
    // Each boundary is parsed before run, so one bad date gives a 400 naming boundaries. With no
    // boundaries, an empty list goes to trend.
    for (String boundary : list(queryParameters, "boundaries")) {
      boundaries.add(date("boundaries", boundary));
    }
    return run(() -> query(processDefinitionKey, queryParameters).trend(boundaries));
  }

  @Override
  public UserTaskAnalytics getUserTasks(String processDefinitionKey, UriInfo uriInfo) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    int maxTasks = (int) number(queryParameters, "maxTasks", ProcessAnalyticsQuery.DEFAULT_USER_TASKS, 1,
        ProcessAnalyticsQuery.MAX_USER_TASKS);
    return run(() -> query(processDefinitionKey, queryParameters).userTasks(maxTasks));
  }

  /**
   * Maps unavailable analytics to 501, NotFoundException to 404 and a busy analytics service to
   * 503. Any other exception, including the InvalidRequestException that date and number throw,
   * passes through unchanged.
   */
  protected <T> T run(Supplier<T> call) {
    try {
      return call.get();
    } catch (AnalyticsNotAvailableException e) {
      throw new RestException(Response.Status.NOT_IMPLEMENTED, e, e.getMessage());
    } catch (NotFoundException e) {
      throw new InvalidRequestException(Response.Status.NOT_FOUND, e, e.getMessage());
    } catch (AnalyticsBusyException e) {
      throw new RestException(Response.Status.SERVICE_UNAVAILABLE, e, e.getMessage());
    }
  }

  /**
   * Builds the query from the parameters shared by all endpoints: the version
   * scope, the completion window, and the target duration.
   */
  protected ProcessAnalyticsQuery query(String processDefinitionKey, MultivaluedMap<String, String> queryParameters) {
    ProcessAnalyticsQuery query = ProcessAnalytics.query(getProcessEngine()).processDefinitionKey(processDefinitionKey);

    // Each optional filter is applied only when it is present and non-empty, so an absent or blank
    // parameter adds no restriction to the query.
    List<String> definitionIds = list(queryParameters, "processDefinitionIdIn");
    if (!definitionIds.isEmpty()) {
      query.processDefinitionIdIn(definitionIds);
    }
    List<String> tenantIds = list(queryParameters, "tenantIdIn");
    if (!tenantIds.isEmpty()) {
      query.tenantIdIn(tenantIds);
    }

    String finishedAfter = queryParameters.getFirst("finishedAfter");
    if (finishedAfter != null && !finishedAfter.isEmpty()) {
      query.finishedAfter(date("finishedAfter", finishedAfter));
    }
    String finishedBefore = queryParameters.getFirst("finishedBefore");
    if (finishedBefore != null && !finishedBefore.isEmpty()) {
      query.finishedBefore(date("finishedBefore", finishedBefore));
    }
    // The default 0 is never used here, because absent and empty values are skipped above. The
    // minimum of 0 means targetDuration=-5 gets a 400.
    if (queryParameters.getFirst("targetDuration") != null && !queryParameters.getFirst("targetDuration").isEmpty()) {
      query.targetDuration(number(queryParameters, "targetDuration", 0, 0, Long.MAX_VALUE));
    }
    return query;
  }

  /** A list parameter, repeated and/or comma-separated. */
  protected static List<String> list(MultivaluedMap<String, String> queryParameters, String name) {
    return list(queryParameters, name, false);
  }

  /** A list parameter as above; with {@code keepEmpty} its empty parts stay for the caller to refuse. */
  protected static List<String> list(MultivaluedMap<String, String> queryParameters, String name, boolean keepEmpty) {
    // For example, "a, b,,c" plus a repeated "d" gives [a, b, c, d]. Blank parts are dropped unless
    // keepEmpty (then [a, b, "", c, d]), and an absent parameter gives an empty immutable list.
    List<String> values = queryParameters.get(name);
    if (values == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>();
    for (String value : values) {
      // String.split drops trailing empty parts, so "a," gives just [a] even with keepEmpty. An
      // empty value gives a single empty part when keepEmpty is set.
      for (String part : value.split(",")) {
        if (keepEmpty || !part.trim().isEmpty()) {
          result.add(part.trim());
        }
      }
    }
    return result;
  }

  protected Date date(String name, String value) {
    // A new converter is made for each value and given this engine's object mapper. Any runtime
    // failure while parsing becomes a 400 that names the parameter and quotes the raw value.
    DateConverter converter = new DateConverter();
    converter.setObjectMapper(getObjectMapper());
    try {
      return converter.convertQueryParameterToType(value);
    } catch (RuntimeException e) {
      throw new InvalidRequestException(Response.Status.BAD_REQUEST, e, name + " is not a date: " + value);
    }
  }

  /**
   * Reads a whole-number parameter that must lie within the given bounds, or
   * returns the default when it is absent or empty.
   */
  protected static long number(MultivaluedMap<String, String> queryParameters, String name,
      long defaultValue, long minValue, long maxValue) {
    String value = queryParameters.getFirst(name);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      // The value is trimmed, so " 5 " reads as 5. An out-of-range number throws the same
      // NumberFormatException as a parse failure, so maxTasks=abc and maxTasks=0 end in the one
      // message giving the allowed bounds.
      long number = Long.parseLong(value.trim());
      if (number < minValue || number > maxValue) {
        throw new NumberFormatException();
      }
      return number;
    } catch (NumberFormatException e) {
      throw new InvalidRequestException(Response.Status.BAD_REQUEST,
          name + " must be a whole number from " + minValue + " to " + maxValue);
    }
  }

  protected static boolean flag(MultivaluedMap<String, String> queryParameters, String name) {
    String value = queryParameters.getFirst(name);
    // Only the first value counts. It is trimmed and compared ignoring case, so " TRUE " is true,
    // an empty value is false, and "yes" is refused with a 400.
    if (value == null || value.isEmpty() || "false".equalsIgnoreCase(value.trim())) {
      return false;
    }
    if ("true".equalsIgnoreCase(value.trim())) {
      return true;
    }
    throw new InvalidRequestException(Response.Status.BAD_REQUEST, name + " must be true or false");
  }
}
