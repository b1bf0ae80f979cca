package dev.selvanix.engine.analytics;

import dev.selvanix.engine.analytics.impl.AnalyticsStatementTimeout;
import dev.selvanix.engine.impl.MyBatisMappings;

import org.apache.ibatis.session.Configuration;
import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * A process engine plugin that makes {@link ProcessAnalytics} available: it loads the analytics
 * statements into the engine's MyBatis configuration and adds the analytics statement timeout.
 *
 * <pre><code>
 * processEngineConfiguration.getProcessEnginePlugins()
 *     .add(new ProcessAnalyticsPlugin());
 * </code></pre>
 */
public class ProcessAnalyticsPlugin extends AbstractProcessEnginePlugin {

  public static final String MAPPING = "dev/selvanix/engine/analytics/ProcessAnalytics.xml";

  @Override
  public void postInit(ProcessEngineConfigurationImpl configuration) {
    MyBatisMappings.load(configuration, MAPPING);
    Configuration mybatis = configuration.getSqlSessionFactory().getConfiguration();
    synchronized (mybatis) {
      // the session factory can be shared by several engines
      if (mybatis.getInterceptors().stream().noneMatch(AnalyticsStatementTimeout.class::isInstance)) {
        mybatis.addInterceptor(new AnalyticsStatementTimeout());
      }
    }
  }
}
