/*
 * Swaps the starter's Jersey config for one that registers Camunda's REST resources with the two
 * engine root services replaced by the platform's, then the configuration classes and Jackson JSON
 * support.
 */
package dev.selvanix.run;

import java.util.LinkedHashSet;
import java.util.Set;

import org.camunda.bpm.engine.rest.impl.CamundaRestResources;
import org.camunda.bpm.engine.rest.impl.DefaultProcessEngineRestServiceImpl;
import org.camunda.bpm.engine.rest.impl.NamedProcessEngineRestServiceImpl;
import org.camunda.bpm.engine.rest.impl.SelvanixDefaultProcessEngineRestServiceImpl;
import org.camunda.bpm.engine.rest.impl.SelvanixNamedProcessEngineRestServiceImpl;
import org.camunda.bpm.spring.boot.starter.rest.CamundaJerseyResourceConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The REST API with the platform's roots in place of Camunda's. */
@Configuration
public class RestConfiguration {

  @Bean
  public CamundaJerseyResourceConfig selvanixRestConfig() {
    return new CamundaJerseyResourceConfig() {
      @Override
      protected void registerCamundaRestResources() {
        // A new LinkedHashSet keeps the stock order, lets the two roots be removed, and places the
        // replacements last.
        Set<Class<?>> resources = new LinkedHashSet<>(CamundaRestResources.getResourceClasses());
        resources.remove(DefaultProcessEngineRestServiceImpl.class);
        resources.remove(NamedProcessEngineRestServiceImpl.class);
        resources.add(SelvanixDefaultProcessEngineRestServiceImpl.class);
        resources.add(SelvanixNamedProcessEngineRestServiceImpl.class);
        // Resources come first, then Camunda's configuration classes such as providers and
        // mappers.
        registerClasses(resources);
        registerClasses(CamundaRestResources.getConfigurationClasses());
        // Without this feature Jersey has no Jackson reader or writer for JSON bodies.
        register(JacksonFeature.class);
      }
    };
  }
}
