package dev.selvanix.run;

import dev.selvanix.engine.performance.PerformanceAdvisorPlugin;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The performance advisor in the engine, with its switches from {@code selvanix.performance.*}
 * ({@code index-check}, {@code config-check}: warn or off; {@code job-executor-active}).
 */
@Configuration
public class PerformanceConfiguration {

  @Bean
  @ConfigurationProperties("selvanix.performance")
  public PerformanceAdvisorPlugin performanceAdvisorPlugin() {
    return new PerformanceAdvisorPlugin();
  }
}
