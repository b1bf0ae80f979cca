/*
 * Runs the client side of an OIDC authorization-code login with PKCE, and handles logout.
 * newPendingLogin makes random state, nonce and code verifier values; authorizationUri puts them
 * into the redirect to the provider. completeLogin must then get that same PendingLogin and
 * redirect URI to exchange the code, validate the ID token and optionally merge UserInfo claims.
 * validateLogoutToken checks back-channel logout tokens, and endSessionUri builds the provider
 * logout redirect. Provider metadata and signing keys come from OidcProvider, every outbound HTTP
 * call goes through withTimeouts, and failures surface as the unchecked OidcException.
 */
package org.camunda.bpm.oidc.web;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.claims.LogoutTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;
import com.nimbusds.openid.connect.sdk.validators.LogoutTokenValidator;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.oidc.OidcProvider;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * Talks to the provider: builds the authorization redirect (PKCE + state + nonce) and exchanges a
 * received code for an OIDC session — ID token (signature, issuer, audience, nonce and expiry
 * checked) plus optional UserInfo claims.
 */
public class OidcClient {

  /** Names a UserInfo response must not override — auth-relevant claims come from the ID Token. */
  protected static final Set<String> PROTECTED_CLAIMS =
      Set.of(
          "iss", "sub", "aud", "exp", "iat", "nbf", "nonce", "azp", "sid",
          "auth_time", "acr", "amr", "at_hash", "c_hash", "jti");

  protected final OidcProvider provider;
  protected final ClientID clientId;
  /**
   * Null marks a public client, which identifies itself by client_id alone at the token endpoint.
   */
  protected final Secret clientSecret;
  /**
   * Chooses client_secret_post over HTTP Basic; it only matters when clientSecret is set.
   */
  protected final boolean secretPost;
  /**
   * Always contains openid, whatever was configured.
   */
  protected final Scope scope;
  protected final boolean userInfo;
  protected final int clockSkewSeconds;

  /**
   * Any client-authentication-method other than "client_secret_post", including none, gives HTTP
   * Basic; scope defaults to "openid profile email" and UserInfo defaults to on.
   */
  public OidcClient(OidcSettings settings) {
    this(
        new OidcProvider(
            settings.getIssuerUri(), settings.get("jwk-set-uri"), settings.getList("jws-algorithms")),
        settings.get("client-id"),
        settings.get("client-secret"),
        "client_secret_post".equals(settings.get("client-authentication-method")),
        settings.get("scope", "openid profile email"),
        settings.getBoolean("userinfo", true),
        settings.getClockSkewSeconds());
  }

  public OidcClient(
      OidcProvider provider,
      String clientId,
      String clientSecret,
      boolean secretPost,
      String scope,
      boolean userInfo,
      long clockSkewSeconds) {
    // A missing or blank client id fails at construction, so no half-configured client is created.
    if (clientId == null || clientId.isBlank()) {
      throw new IllegalStateException("selvanix.security.oidc.client-id must be set");
    }
    this.provider = provider;
    this.clientId = new ClientID(clientId);
    // A blank secret counts as no secret, making the client public.
    this.clientSecret = (clientSecret == null || clientSecret.isBlank()) ? null : new Secret(clientSecret);
    this.secretPost = secretPost;
    // Commas become spaces, so "profile,email" parses like "profile email" and then gets openid
    // added. The scope must not be null here, or replace throws.
    Scope parsed = Scope.parse(scope.replace(',', ' '));
    if (!parsed.contains("openid")) {
      parsed.add("openid");
    }
    this.scope = parsed;
    this.userInfo = userInfo;
    // Clamped to 0..600 seconds, e.g. -5 gives 0, 900 gives 600 and 30 stays 30. This range also
    // makes the int cast lossless.
    this.clockSkewSeconds = (int) Math.max(0, Math.min(clockSkewSeconds, 600));
  }

  public OidcProvider getProvider() {
    return provider;
  }

  /** Per-login-attempt handshake parameters. */
  public record PendingLogin(
      String state, String nonce, String codeVerifier, String returnUrl, long createdAt)
      implements Serializable {}

  /**
   * Each call makes fresh random state, nonce and verifier values; createdAt is epoch
   * milliseconds.
   */
  public PendingLogin newPendingLogin(String returnUrl) {
    return new PendingLogin(
        new State().getValue(),
        new Nonce().getValue(),
        new CodeVerifier().getValue(),
        returnUrl,
        System.currentTimeMillis());
  }

  /**
   * Only the S256 challenge derived from the verifier goes into the URL; the verifier itself is
   * sent later, in the token request.
   */
  public URI authorizationUri(PendingLogin pending, URI redirectUri) {
    OIDCProviderMetadata metadata = provider.metadata();
    return new AuthenticationRequest.Builder(
            new ResponseType(ResponseType.Value.CODE), scope, clientId, redirectUri)
        .endpointURI(metadata.getAuthorizationEndpointURI())
        .state(new State(pending.state()))
        .nonce(new Nonce(pending.nonce()))
        .codeChallenge(new CodeVerifier(pending.codeVerifier()), CodeChallengeMethod.S256)
        .build()
        .toURI();
  }

  /** The raw claim set used to resolve the user, plus the ID Token for the end-session flow. */
  public record LoginResult(Map<String, Object> claims, String idToken) {}

  /**
   * The code, redirect URI and verifier must match the ones from authorizationUri, because the
   * provider checks them against each other when it redeems the code.
   */
  public LoginResult completeLogin(String code, PendingLogin pending, URI redirectUri) {
    OIDCProviderMetadata metadata = provider.metadata();
    AuthorizationCodeGrant codeGrant =
        new AuthorizationCodeGrant(
            new AuthorizationCode(code), redirectUri, new CodeVerifier(pending.codeVerifier()));
    TokenRequest tokenRequest;
    // Public client: client_id goes in the request instead of a client authentication.
    if (clientSecret == null) {
      tokenRequest = new TokenRequest(metadata.getTokenEndpointURI(), clientId, codeGrant, null);
    } else {
      ClientAuthentication auth =
          secretPost ? new ClientSecretPost(clientId, clientSecret) : new ClientSecretBasic(clientId, clientSecret);
      tokenRequest = new TokenRequest(metadata.getTokenEndpointURI(), auth, codeGrant, null);
    }

    TokenResponse response;
    try {
      // IOException covers network failures; ParseException covers a response body that can't be
      // parsed.
      response = OIDCTokenResponseParser.parse(withTimeouts(tokenRequest.toHTTPRequest()).send());
    } catch (IOException | ParseException e) {
      throw new OidcException("token request failed: " + e.getMessage(), e);
    }
    // An error response from the provider becomes an OidcException carrying its error object.
    if (!response.indicatesSuccess()) {
      throw new OidcException("token request rejected: " + response.toErrorResponse().getErrorObject());
    }
    // On success this parser yields an OIDCTokenResponse, so the cast holds.
    OIDCTokenResponse success = (OIDCTokenResponse) response.toSuccessResponse();
    JWT idToken = success.getOIDCTokens().getIDToken();
    if (idToken == null) {
      throw new OidcException("no ID token in the token response");
    }

    // Signature, issuer, audience, nonce and expiry.
    Map<String, Object> claims;
    try {
      IDTokenValidator idValidator = new IDTokenValidator(provider.getIssuer(), clientId, provider.keySelector(), null);
      idValidator.setMaxClockSkew(clockSkewSeconds);
      // The validator rejects a token if its nonce differs from the pending one. The claims are
      // copied into a LinkedHashMap so that addUserInfo can add to them and insertion order is
      // kept.
      claims = new LinkedHashMap<>(idValidator.validate(idToken, new Nonce(pending.nonce())).toJSONObject());
    } catch (BadJOSEException | JOSEException e) {
      throw new OidcException("invalid ID token: " + e.getMessage(), e);
    }

    // UserInfo is fetched only when it is enabled and the provider advertises an endpoint; a
    // failure there fails the whole login.
    if (userInfo && metadata.getUserInfoEndpointURI() != null) {
      addUserInfo(claims, metadata.getUserInfoEndpointURI(), success.getOIDCTokens().getAccessToken());
    }
    // The compact ID token string is kept so it can later serve as id_token_hint in endSessionUri.
    return new LoginResult(claims, idToken.getParsedString());
  }

  /**
   * Adds the UserInfo claims, except the protected ones, but only when the UserInfo response is
   * about the same subject.
   */
  protected void addUserInfo(Map<String, Object> claims, URI endpoint, AccessToken accessToken) {
    UserInfoResponse response;
    try {
      // Sends the access token from the token response as a bearer token.
      response = UserInfoResponse.parse(withTimeouts(new UserInfoRequest(endpoint, accessToken).toHTTPRequest()).send());
    } catch (IOException | ParseException e) {
      throw new OidcException("user info request failed: " + e.getMessage(), e);
    }
    if (!response.indicatesSuccess()) {
      throw new OidcException("user info request rejected: " + response.toErrorResponse().getErrorObject());
    }
    Map<String, Object> info = response.toSuccessResponse().getUserInfo().toJSONObject();

    // The UserInfo response must be about the same subject as the ID Token.
    if (!String.valueOf(claims.get("sub")).equals(String.valueOf(info.get("sub")))) {
      throw new OidcException("user info is about another subject");
    }
    info.forEach(
        (name, value) -> {
          // Any other UserInfo claim overwrites an ID-token claim of the same name; for example,
          // an "email" from UserInfo replaces the ID token's "email".
          if (!PROTECTED_CLAIMS.contains(name)) {
            claims.put(name, value);
          }
        });
  }

  /**
   * Changes the request in place and returns it, so it can wrap the request inline before send().
   */
  protected HTTPRequest withTimeouts(HTTPRequest request) {
    request.setConnectTimeout(OidcProvider.CONNECT_TIMEOUT_MILLIS);
    request.setReadTimeout(OidcProvider.READ_TIMEOUT_MILLIS);
    return request;
  }

  /**
   * Validates an OIDC back-channel logout token (signature via the provider JWKS, issuer, audience,
   * expiry, the logout event, and that it names a session/subject). Does <em>not</em> check the
   * {@code jti} against a store.
   */
  public LogoutTokenClaimsSet validateLogoutToken(String logoutToken) {
    try {
      JWT jwt = JWTParser.parse(logoutToken);
      LogoutTokenValidator validator =
          new LogoutTokenValidator(provider.getIssuer(), clientId, false, provider.keySelector(), null);
      validator.setMaxClockSkew(clockSkewSeconds);
      // The sid or sub of the returned claims can be passed to OidcLogin.sessionsOf to find the
      // sessions to end on this node.
      return validator.validate(jwt);
    } catch (java.text.ParseException | BadJOSEException | JOSEException e) {
      throw new OidcException("invalid logout token: " + e.getMessage(), e);
    }
  }

  /** The provider's RP-initiated end-session URL, or {@code null} if it doesn't advertise one. */
  public URI endSessionUri(String idTokenHint, String postLogoutRedirectUri) {
    URI endpoint = provider.metadata().getEndSessionEndpointURI();
    if (endpoint == null) {
      return null;
    }
    StringBuilder uri = new StringBuilder(endpoint.toString());
    // The parameters join the endpoint's own query if it has one; for example, ".../logout?x=1"
    // continues with "&id_token_hint=".
    char separator = endpoint.getRawQuery() == null ? '?' : '&';
    if (idTokenHint != null) {
      uri.append(separator).append("id_token_hint=").append(encode(idTokenHint));
      separator = '&';
    }
    // client_id is always added, so anything after it starts with '&'.
    uri.append(separator).append("client_id=").append(encode(clientId.getValue()));
    if (postLogoutRedirectUri != null) {
      uri.append("&post_logout_redirect_uri=").append(encode(postLogoutRedirectUri));
    }
    // Every added value is form-encoded, so the result stays a valid URI for URI.create.
    return URI.create(uri.toString());
  }

  /**
   * Uses form encoding, so a space becomes '+'.
   */
  protected static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /**
   * Unchecked, so login and logout failures pass up to callers without throws clauses.
   */
  public static class OidcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OidcException(String message) {
      super(message);
    }

    public OidcException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
