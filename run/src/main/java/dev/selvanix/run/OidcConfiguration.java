package dev.selvanix.run;

import dev.selvanix.engine.identity.IdentityChanges;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.camunda.bpm.identity.impl.oidc.OidcIdentityProviderPlugin;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.oidc.rest.OidcRestAuthenticationFilter;
import org.camunda.bpm.oidc.web.OidcAuthenticationFilter;
import org.camunda.bpm.oidc.web.OidcLoginFilter;
import org.camunda.bpm.spring.boot.starter.webapp.CamundaBpmWebappInitializer;
import org.camunda.bpm.spring.boot.starter.webapp.filter.LazyDelegateFilter;
import org.camunda.bpm.spring.boot.starter.webapp.filter.ResourceLoaderDependingFilter;
import org.camunda.bpm.spring.boot.starter.webapp.filter.ResourceLoadingProcessEnginesFilter;
import org.camunda.bpm.webapp.impl.security.InitialSetup;
import org.camunda.bpm.webapp.impl.util.ServletContextUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Single sign-on of the web applications and bearer tokens on the REST API (005 oidc), the
 * identity provider that answers from the login (004 oidc) and the identity changes that
 * canonical user ids listen to. The settings file is {@code selvanix.oidc.config-file} (else
 * {@code -Dselvanix.oidc.config} or {@code SELVANIX_OIDC_CONFIG}); without one the filters pass
 * every request on and the identity provider stays Camunda's.
 */
@Configuration
public class OidcConfiguration {

  /** The name under which Camunda's start registers its engines filter. */
  public static final String ENGINES_FILTER = "Engines Filter";

  @Value("${selvanix.oidc.config-file:}")
  protected String configFile;

  @Value("${camunda.bpm.webapp.application-path:/camunda}")
  protected String webappPath;

  @Value("${spring.jersey.application-path:/engine-rest}")
  protected String restPath;

  /** First of the web application filters: it answers {@code /sso/*} itself. */
  @Bean
  public FilterRegistrationBean<OidcLoginFilter> oidcLoginFilter() {
    return filter(new OidcLoginFilter(), 0, webappPath + "/*");
  }

  /** Before Camunda's "Authentication Filter", which then finds the authentication it built. */
  @Bean
  public FilterRegistrationBean<OidcAuthenticationFilter> oidcAuthenticationFilter() {
    return filter(new OidcAuthenticationFilter(), 1, webappPath + "/api/*", webappPath + "/app/*");
  }

  @Bean
  public FilterRegistrationBean<OidcRestAuthenticationFilter> oidcRestAuthenticationFilter() {
    return filter(new OidcRestAuthenticationFilter(), 2, restPath + "/*");
  }

  protected <T extends Filter> FilterRegistrationBean<T> filter(T filter, int order, String... urls) {
    FilterRegistrationBean<T> registration = new FilterRegistrationBean<>(filter);
    registration.addUrlPatterns(urls);
    registration.setName(filter.getClass().getSimpleName());
    registration.setOrder(order);
    if (!configFile.isBlank()) {
      registration.addInitParameter(OidcSettings.CONFIG_FILE_PARAM, configFile);
    }
    return registration;
  }

  /**
   * Identity changes reach the canonical user ids (in the post list: the pre list runs outside the
   * command context); with a settings file the user's own user, groups and tenants come from the
   * login.
   */
  @Bean
  public ProcessEnginePlugin oidcIdentityPlugin() {
    boolean sso = OidcSettings.load(configFile.isBlank() ? null : configFile).getSource() != null;
    return new AbstractProcessEnginePlugin() {
      @Override
      public void preInit(ProcessEngineConfigurationImpl configuration) {
        if (configuration.getCustomPostCommandInterceptorsTxRequired() == null) {
          configuration.setCustomPostCommandInterceptorsTxRequired(new ArrayList<>());
        }
        configuration.getCustomPostCommandInterceptorsTxRequired().add(new IdentityChanges.Interceptor());
        if (sso) {
          new OidcIdentityProviderPlugin().preInit(configuration);
        }
      }
    };
  }

  /**
   * Camunda's start skips a filter whose name is taken: its engines filter is taken first by one
   * that honours the initial-setup flag, and mapped after Camunda's filters (behind the header
   * filter, whose nonce the pages use).
   */
  @Bean
  public static BeanPostProcessor oidcEnginesFilter() {
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof CamundaBpmWebappInitializer initializer)) {
          return bean;
        }
        return (ServletContextInitializer) servletContext -> {
          servletContext.addFilter(ENGINES_FILTER, SetupAwareEnginesFilter.Lazy.class);
          initializer.onStartup(servletContext);
          String path = ServletContextUtil.getAppPath(servletContext);
          servletContext.getFilterRegistration(ENGINES_FILTER).addMappingForUrlPatterns(
              EnumSet.of(DispatcherType.REQUEST), true, path + "/api/*", path + "/app/*", path + "/");
        };
      }
    };
  }

  /** Camunda's engines filter, without the redirect to the admin setup while the setup is off. */
  public static class SetupAwareEnginesFilter extends ResourceLoadingProcessEnginesFilter {

    protected ServletContext servletContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
      super.init(filterConfig);
      servletContext = filterConfig.getServletContext();
    }

    @Override
    protected boolean needsInitialUser(String engineName) throws IOException, ServletException {
      return InitialSetup.isEnabled(servletContext) && super.needsInitialUser(engineName);
    }

    /** Created lazily like Camunda's, so that the start hands it its resource loader. */
    public static class Lazy extends LazyDelegateFilter<ResourceLoaderDependingFilter> {
      public Lazy() {
        super(SetupAwareEnginesFilter.class);
      }
    }
  }
}
