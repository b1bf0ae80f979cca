package org.camunda.bpm.oidc.rest;

import dev.selvanix.engine.identity.CanonicalUserIds;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationResult;
import org.camunda.bpm.engine.rest.security.auth.impl.HttpBasicAuthenticationProvider;
import org.camunda.bpm.oidc.ClaimRules;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * Authentication provider for Bearer tokens on the REST API. If a request
 * carries a bearer token, it is validated against the provider JWK set and
 * mapped to an authenticated user. The user id is looked up in the
 * configured user id claim (sub by default). Without a bearer token, the API
 * can optionally authenticate via HTTP Basic.
 */
public class OidcBearerAuthenticationProvider extends HttpBasicAuthenticationProvider {

  /**
   * Includes the trailing space. Because it is matched case-insensitively, "bearer x" counts but
   * "Bearerx" does not.
   */
  protected static final String BEARER_PREFIX = "Bearer ";

  protected final BearerTokenValidator validator;
  protected final ClaimRules claimRules;
  protected final String userIdClaim;
  protected final boolean basicEnabled;

  public OidcBearerAuthenticationProvider(OidcSettings settings) {
    // Defaults: the user id comes from "sub" and HTTP Basic stays allowed.
    this(BearerTokenValidator.of(settings), settings.claimRules(), settings.get("rest.user-id-claim", "sub"), settings.getBoolean("rest.basic-enabled", true));
  }

  public OidcBearerAuthenticationProvider(BearerTokenValidator validator, ClaimRules claimRules, String userIdClaim, boolean basicEnabled) {
    this.validator = validator;
    this.claimRules = claimRules;
    this.userIdClaim = userIdClaim;
    this.basicEnabled = basicEnabled;
  }

  /**
   * @return {@code true} if the request carries a bearer token
   */
  public static boolean hasBearerToken(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    return header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length());
  }

  @Override
  public AuthenticationResult extractAuthenticatedUser(HttpServletRequest request, ProcessEngine engine) {
    if (hasBearerToken(request)) {
      // Surrounding whitespace is dropped, so "Bearer   " yields an empty token, which fromToken
      // rejects without validation.
      String token = request.getHeader("Authorization").substring(BEARER_PREFIX.length()).trim();
      return withCanonicalUserId(fromToken(token), engine);
    }

    // Basic is tried only when no bearer header is present; an invalid bearer token never falls
    // back to Basic.
    if (basicEnabled) {
      return super.extractAuthenticatedUser(request, engine);
    }

    return AuthenticationResult.unsuccessful();
  }

  /**
   * Maps a bearer token to an authentication result.
   */
  public AuthenticationResult fromToken(String token) {
    // Returns null for an empty token without calling the validator.
    Map<String, Object> claims = token.isEmpty() ? null : validator.validate(token);
    if (claims == null) {
      return AuthenticationResult.unsuccessful();
    }

    String userId = ClaimRules.string(claims, userIdClaim);
    // A correctly signed token without a usable user id claim is still rejected.
    if (userId == null) {
      return AuthenticationResult.unsuccessful();
    }

    AuthenticationResult result = AuthenticationResult.successful(userId);
    String groupsClaim = claimRules.getRestGroupsClaim();
    // Groups and tenants are set only when the claim rules map them; otherwise the result carries
    // none from the token.
    if (claimRules.mapsGroups(groupsClaim)) {
      result.setGroups(claimRules.groups(claims, groupsClaim));
    }
    if (claimRules.mapsTenants()) {
      result.setTenants(claimRules.tenants(claims));
    }
    return result;
  }

  /** An authenticated user id is spelled as the identity service of the engine knows it. */
  protected AuthenticationResult withCanonicalUserId(AuthenticationResult result, ProcessEngine engine) {
    if (result.isAuthenticated()) {
      result.setAuthenticatedUser(CanonicalUserIds.of(engine, result.getAuthenticatedUser()));
    }
    return result;
  }

  @Override
  public void augmentResponseByAuthenticationChallenge(HttpServletResponse response, ProcessEngine engine) {
    // The Basic challenge needs an engine and Basic enabled. The Bearer challenge is always added,
    // so a response may carry two WWW-Authenticate headers. Without an engine the realm is
    // "default".
    if (basicEnabled && engine != null) {
      super.augmentResponseByAuthenticationChallenge(response, engine);
    }

    response.addHeader("WWW-Authenticate", "Bearer realm=\"" + (engine != null ? engine.getName() : "default") + "\"");
  }

  public boolean isBasicEnabled() {
    return basicEnabled;
  }

}
