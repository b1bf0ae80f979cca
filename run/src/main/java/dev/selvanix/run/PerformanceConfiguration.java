package dev.selvanix.run;

import dev.selvanix.engine.performance.PerformanceAdvisorPlugin;

import org.springframework.beans.factory.annotation.Value;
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
  public PerformanceAdvisorPlugin performanceAdvisorPlugin(
      @Value("${camunda.bpm.job-execution.enabled:true}") boolean jobExecutionEnabled) {
    PerformanceAdvisorPlugin plugin = new PerformanceAdvisorPlugin();
    // Camunda's starter runs the job executor itself and leaves jobExecutorActivate false;
    // job-executor-active, when set, is bound afterwards and wins.
    plugin.setJobExecutorActive(jobExecutionEnabled);
    return plugin;
  }
}
