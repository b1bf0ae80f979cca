package dev.selvanix.run;

import org.camunda.bpm.dmn.engine.impl.DefaultDmnEngineConfiguration;
import org.camunda.bpm.dmn.engine.impl.el.GraalJsScriptSessionResolver;
import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * DMN decisions in JavaScript: the engine's DMN engine evaluates Graal.js scripts in closed
 * script sessions that hand back plain Java values.
 */
@Configuration
public class DmnConfiguration {

  @Bean
  public ProcessEnginePlugin graalJsScriptSessionPlugin() {
    return new AbstractProcessEnginePlugin() {
      @Override
      public void postInit(ProcessEngineConfigurationImpl configuration) {
        // the DMN engine reads its resolver on every evaluation
        DefaultDmnEngineConfiguration dmn = configuration.getDmnEngineConfiguration();
        dmn.setScriptEngineResolver(new GraalJsScriptSessionResolver(dmn.getScriptEngineResolver()));
      }
    };
  }
}
