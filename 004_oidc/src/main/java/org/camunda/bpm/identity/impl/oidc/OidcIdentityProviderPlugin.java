/*
 * Makes the engine open a new OidcIdentityProvider for every identity provider session by swapping
 * in its session factory before the configuration initializes.
 */
package org.camunda.bpm.identity.impl.oidc;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.identity.WritableIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;

public class OidcIdentityProviderPlugin extends AbstractProcessEnginePlugin {

    @Override
    public void preInit(ProcessEngineConfigurationImpl configuration) {
        configuration.setIdentityProviderSessionFactory(new SessionFactory() {

            @Override
            public Class<?> getSessionType() {
                // Registered under the writable type, so the inherited database writes and the
                // customized reads share one provider.
                return WritableIdentityProvider.class;
            }

            @Override
            public Session openSession() {
                return new OidcIdentityProvider();
            }

        });
    }

}
