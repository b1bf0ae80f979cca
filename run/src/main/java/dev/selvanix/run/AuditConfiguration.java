package dev.selvanix.run;

import dev.selvanix.engine.audit.AuditTrailPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The audit trail: registers {@link AuditTrailPlugin} in the engine when
 * {@code selvanix.audit.enabled} is true, with its settings bound from {@code selvanix.audit.*}
 * (e.g. {@code hmac-key}, {@code hmac-key-file}, {@code retired-hmac-keys},
 * {@code retired-key-ids}, {@code retention-days}, {@code checkpoint-interval}).
 */
@Configuration(proxyBeanMethods = false)
public class AuditConfiguration {

  @Bean
  @ConditionalOnProperty(prefix = "selvanix.audit", name = "enabled", havingValue = "true")
  @ConfigurationProperties(prefix = "selvanix.audit")
  public AuditTrailPlugin auditTrailPlugin() {
    return new AuditTrailPlugin();
  }
}
