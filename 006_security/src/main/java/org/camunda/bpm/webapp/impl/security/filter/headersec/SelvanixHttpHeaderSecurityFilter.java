package org.camunda.bpm.webapp.impl.security.filter.headersec;

import org.camunda.bpm.webapp.impl.security.filter.headersec.provider.impl.FixedHeaderProvider;

/**
 * The header filter with the fixed headers Referrer-Policy, Permissions-Policy and
 * Cross-Origin-Opener-Policy beside the stock ones, each set by its own init parameters.
 */
public class SelvanixHttpHeaderSecurityFilter extends HttpHeaderSecurityFilter
{

  public SelvanixHttpHeaderSecurityFilter()
  {
    headerSecurityProviders.add(FixedHeaderProvider.referrerPolicy());
    headerSecurityProviders.add(FixedHeaderProvider.permissionsPolicy());
    headerSecurityProviders.add(FixedHeaderProvider.crossOriginOpenerPolicy());
  }
}
