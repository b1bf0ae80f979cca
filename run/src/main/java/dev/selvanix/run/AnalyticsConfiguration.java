package dev.selvanix.run;

import dev.selvanix.engine.analytics.ProcessAnalytics;
import dev.selvanix.engine.analytics.ProcessAnalyticsPlugin;

import java.time.Duration;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The process analytics: the plugin that maps their statements, and the limits of this node from
 * {@code selvanix.analytics.*} (cacheTtlSeconds, maxConcurrent, maxWaitSeconds,
 * statementTimeoutSeconds), which the analytics otherwise read as system properties only.
 */
@Configuration
public class AnalyticsConfiguration {

  @Bean
  public ProcessAnalyticsPlugin processAnalyticsPlugin(Environment environment) {
    Binder binder = Binder.get(environment);
    binder.bind("selvanix.analytics.cache-ttl-seconds", Long.class)
        .ifBound(seconds -> ProcessAnalytics.setCacheTimeToLive(Duration.ofSeconds(seconds)));
    binder.bind("selvanix.analytics.max-concurrent", Integer.class).ifBound(ProcessAnalytics::setMaxConcurrent);
    binder.bind("selvanix.analytics.max-wait-seconds", Long.class)
        .ifBound(seconds -> ProcessAnalytics.setMaxWait(Duration.ofSeconds(seconds)));
    binder.bind("selvanix.analytics.statement-timeout-seconds", Long.class)
        .ifBound(seconds -> ProcessAnalytics.setStatementTimeout(Duration.ofSeconds(seconds)));
    return new ProcessAnalyticsPlugin();
  }
}
