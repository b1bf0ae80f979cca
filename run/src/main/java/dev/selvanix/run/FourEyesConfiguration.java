/*
 * Adds the four-eyes plugin only when selvanix.four-eyes.enabled is exactly true; absent or any
 * other value leaves it out of the context.
 */
package dev.selvanix.run;

import dev.selvanix.engine.foureyes.FourEyesPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The four-eyes control in the engine, switched by {@code selvanix.four-eyes.enabled}. */
@Configuration
@ConditionalOnProperty(prefix = "selvanix.four-eyes", name = "enabled", havingValue = "true")
public class FourEyesConfiguration {

  @Bean
  public FourEyesPlugin fourEyesPlugin() {
    return new FourEyesPlugin();
  }
}
