package org.camunda.bpm.webapp.impl.security.filter.headersec.provider.impl;

import java.util.Map;

import org.camunda.bpm.webapp.impl.security.filter.headersec.provider.HeaderSecurityProvider;
import org.camunda.bpm.webapp.impl.util.ServletFilterUtil;

/**
 * A config-driven {@link org.camunda.bpm.webapp.impl.security.filter.headersec.provider.HeaderSecurityProvider}
 * for headers with a fixed default value that can be overridden or disabled:
 * <dl>
 *   <dt>{@code Referrer-Policy}</dt>
 *   <dd>{@code referrerPolicyDisabled} and {@code referrerPolicyValue} init-params.
 *       Defaults to {@code same-origin}.</dd>
 *   <dt>{@code Permissions-Policy}</dt>
 *   <dd>{@code permissionsPolicyDisabled} and {@code permissionsPolicyValue} init-params.
 *       Defaults to a policy that disables camera/microphone/geolocation/payment/usb/serial/bluetooth.</dd>
 *   <dt>{@code Cross-Origin-Opener-Policy}</dt>
 *   <dd>{@code crossOriginOpenerPolicyDisabled} and {@code crossOriginOpenerPolicyValue}
 *       init-params. Defaults to {@code same-origin}.</dd>
 * </dl>
 */
public class FixedHeaderProvider extends HeaderSecurityProvider {

  public static final String PERMISSIONS_POLICY =
      "camera=(), microphone=(), geolocation=(), payment=(), usb=(), serial=(), bluetooth=()";

  protected final String headerName;
  protected final String defaultValue;
  protected final String disabledParam;
  protected final String valueParam;

  public FixedHeaderProvider(String headerName, String defaultValue, String paramPrefix) {
    this.headerName = headerName;
    this.defaultValue = defaultValue;
    // For example, the prefix "referrerPolicy" gives "referrerPolicyDisabled" and
    // "referrerPolicyValue".
    this.disabledParam = paramPrefix + "Disabled";
    this.valueParam = paramPrefix + "Value";
  }

  public static FixedHeaderProvider referrerPolicy() {
    return new FixedHeaderProvider("Referrer-Policy", "same-origin", "referrerPolicy");
  }

  public static FixedHeaderProvider permissionsPolicy() {
    return new FixedHeaderProvider("Permissions-Policy", PERMISSIONS_POLICY, "permissionsPolicy");
  }

  public static FixedHeaderProvider crossOriginOpenerPolicy() {
    return new FixedHeaderProvider("Cross-Origin-Opener-Policy", "same-origin", "crossOriginOpenerPolicy");
  }

  @Override
  public Map<String, String> initParams() {
    // Both parameter names are registered with null values. parseParams reads back whatever ends
    // up under these keys.
    initParams.put(disabledParam, null);
    initParams.put(valueParam, null);
    return initParams;
  }

  @Override
  public void parseParams() {
    String disabled = initParams.get(disabledParam);
    // Only a non-empty value that Boolean.parseBoolean accepts as true, in any letter case,
    // disables the header. A missing value or any other text such as "yes" or "1" leaves it
    // enabled.
    setDisabled(!ServletFilterUtil.isEmpty(disabled) && Boolean.parseBoolean(disabled));
    // When disabled, setValue is skipped, so the value param is ignored.
    if (!isDisabled()) {
      String value = initParams.get(valueParam);
      // A missing or empty value falls back to the fixed default.
      setValue(ServletFilterUtil.isEmpty(value) ? defaultValue : value);
    }
  }

  @Override
  public String getHeaderName() {
    return headerName;
  }

}
