package dev.selvanix.run;

import jakarta.servlet.ServletContext;

import java.util.Map;

import org.camunda.bpm.admin.impl.web.SelvanixAdminApplication;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.authorization.Groups;
import org.camunda.bpm.spring.boot.starter.property.CamundaBpmProperties;
import org.camunda.bpm.webapp.impl.security.InitialSetup;
import org.camunda.bpm.webapp.impl.security.InitialSetupToken;
import org.camunda.bpm.webapp.impl.security.filter.headersec.SelvanixHttpHeaderSecurityFilter;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.web.context.WebApplicationContext;

/**
 * Web security of the web applications: the admin API with the initial setup guarded by the setup
 * token and with the user preferences, and the header filter with the fixed headers. Both are
 * registered under the starter's names and before its initializer, which then skips its own.
 */
@Configuration
public class WebSecurityConfiguration {

  /** Just ahead of the starter's initializer, which has the lowest precedence. */
  static final int ORDER = Ordered.LOWEST_PRECEDENCE - 1;

  public WebSecurityConfiguration(Environment environment) {
    // InitialSetupToken reads the system property; this makes selvanix.setup.token a setting too
    String token = environment.getProperty(InitialSetupToken.PROPERTY);
    if (token != null) {
      System.setProperty(InitialSetupToken.PROPERTY, token);
    }
  }

  @Bean
  public ServletRegistrationBean<ServletContainer> selvanixAdminApi(CamundaBpmProperties camunda) {
    ServletRegistrationBean<ServletContainer> registration = new ServletRegistrationBean<>(new ServletContainer(),
        camunda.getWebapp().getApplicationPath() + "/api/admin/*");
    registration.setName("Admin Api");
    registration.addInitParameter("jakarta.ws.rs.Application", SelvanixAdminApplication.class.getName());
    registration.setOrder(ORDER);
    return registration;
  }

  /** Init parameters: Camunda's camunda.bpm.webapp.header-security.*, then selvanix.header-security.*. */
  @Bean
  public FilterRegistrationBean<SelvanixHttpHeaderSecurityFilter> selvanixHeaderSecurity(
      CamundaBpmProperties camunda, Environment environment) {
    String path = camunda.getWebapp().getApplicationPath();
    FilterRegistrationBean<SelvanixHttpHeaderSecurityFilter> registration =
        new FilterRegistrationBean<>(new SelvanixHttpHeaderSecurityFilter());
    registration.setName("HttpHeaderSecurity");
    registration.addUrlPatterns(path + "/api/*", path + "/app/*");
    registration.setInitParameters(camunda.getWebapp().getHeaderSecurity().getInitParams());
    registration.getInitParameters().putAll(Binder.get(environment)
        .bind("selvanix.header-security", Bindable.mapOf(String.class, String.class)).orElse(Map.of()));
    registration.setOrder(ORDER);
    return registration;
  }

  /** Logs the setup token while the setup is open and no administrator exists yet. */
  @EventListener
  public void announceSetupToken(ApplicationReadyEvent event) {
    ProcessEngine processEngine = event.getApplicationContext().getBean(ProcessEngine.class);
    ServletContext servletContext = ((WebApplicationContext) event.getApplicationContext()).getServletContext();
    if (InitialSetup.isEnabled(servletContext)
        && processEngine.getIdentityService().createUserQuery().memberOfGroup(Groups.CAMUNDA_ADMIN).count() == 0) {
      InitialSetupToken.announce(processEngine.getName());
    }
  }
}
