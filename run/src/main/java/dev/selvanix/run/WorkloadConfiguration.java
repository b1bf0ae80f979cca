package dev.selvanix.run;

import dev.selvanix.engine.workload.TaskWorkloadPlugin;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The task workload: its statements are loaded into the engine when it starts. */
@Configuration
public class WorkloadConfiguration {

  @Bean
  public TaskWorkloadPlugin taskWorkloadPlugin() {
    return new TaskWorkloadPlugin();
  }
}
