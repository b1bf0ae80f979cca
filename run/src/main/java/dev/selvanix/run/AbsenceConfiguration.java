/*
 * Puts the absence substitution plugin into the context only when selvanix.absence.enabled is
 * exactly true; a missing or other value leaves it out.
 */
package dev.selvanix.run;

import dev.selvanix.engine.absence.AbsenceSubstitutionPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The absence substitution in the engine, switched by selvanix.absence.enabled. */
@Configuration
@ConditionalOnProperty(prefix = "selvanix.absence", name = "enabled", havingValue = "true")
public class AbsenceConfiguration {

  /** Settings from selvanix.absence.* (max-hops, substitute-candidates). */
  @Bean
  @ConfigurationProperties("selvanix.absence")
  public AbsenceSubstitutionPlugin absenceSubstitutionPlugin() {
    // Spring binds selvanix.absence.* onto this instance after it is returned, so unset keys keep
    // the plugin's own defaults.
    return new AbsenceSubstitutionPlugin();
  }
}
