package org.camunda.bpm.oidc.rest;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.camunda.bpm.oidc.OidcProvider;
import org.camunda.bpm.oidc.OidcSettings;

/**
 * Validates access tokens presented to the REST API as
 * <code>Authorization: Bearer</code>. The signature is checked through the
 * provider JWK set; besides that the audience, the issuer and the presence
 * of {@code exp} are verified. The individual claims beyond that are not
 * interpreted here; the mapping from claims to identities is the job of
 * {@link OidcBearerAuthenticationProvider}.
 */
public class BearerTokenValidator {

  /**
   * Rejected tokens are logged at FINE and retrieval failures at WARNING, so routine bad tokens
   * stay out of normal logs.
   */
  private static final Logger LOG = Logger.getLogger(BearerTokenValidator.class.getName());

  protected final OidcProvider provider;
  protected final Set<String> audiences;
  protected final int clockSkewSeconds;

  protected volatile DefaultJWTProcessor<SecurityContext> processor;

  /**
   * A null or empty audience list fails construction, so every validator has at least one accepted
   * audience.
   */
  public BearerTokenValidator(OidcProvider provider, List<String> audiences, long clockSkewSeconds) {
    if (audiences == null || audiences.isEmpty()) {
      throw new IllegalStateException("selvanix.security.oidc.rest.audiences must name at least one audience when bearer tokens are enabled");
    }

    this.provider = provider;
    // Immutable copy: later changes to the caller's list have no effect, duplicates collapse and a
    // null element throws.
    this.audiences = Set.copyOf(audiences);
    // clock skew is limited to the range 0..600 seconds
    this.clockSkewSeconds = (int) Math.max(0, Math.min(clockSkewSeconds, 600));
  }

  /** Builds the validator from the shared settings, using the REST-specific keys. */
  public static BearerTokenValidator of(OidcSettings settings) {
    // rest.issuer-uri takes precedence; the shared issuer URI is passed as the fallback.
    String issuer = settings.get("rest.issuer-uri", settings.getIssuerUri());
    OidcProvider provider = new OidcProvider(issuer, settings.get("rest.jwk-set-uri"), settings.getList("rest.jws-algorithms"));
    return new BearerTokenValidator(provider, settings.getList("rest.audiences"), settings.getClockSkewSeconds());
  }

  /**
   * Validates a bearer token.
   *
   * @return the claims of the validated token, or {@code null} if the token is
   *         missing, expired, has a wrong audience/issuer or an invalid signature
   */
  public Map<String, Object> validate(String token) {
    // Every failure returns null, which callers treat as unauthenticated; no exception leaves this
    // method.
    try {
      SignedJWT jwt = SignedJWT.parse(token);
      // The processor checks the signature through the provider key selector and then the claims;
      // there is no security context, hence null.
      JWTClaimsSet claims = processor().process(jwt, null);
      return claims.toJSONObject();
    } catch (ParseException | BadJOSEException | JOSEException e) {
      LOG.log(Level.FINE, "Bearer token rejected: {0}", e.getMessage());
      return null;
    } catch (RuntimeException e) {
      // e.g. the JWK set could not be retrieved
      LOG.log(Level.WARNING, "Bearer token could not be validated: " + e.getMessage(), e);
      return null;
    }
  }

  /**
   * Built lazily with double-checked locking on the volatile field, so the constructor never calls
   * provider.keySelector(). If building throws, the field stays null and the next call tries
   * again. The local variable keeps it to one volatile read on the fast path.
   */
  protected DefaultJWTProcessor<SecurityContext> processor() {
    DefaultJWTProcessor<SecurityContext> result = processor;
    if (result == null) {
      synchronized (this) {
        result = processor;
        if (result == null) {
          result = new DefaultJWTProcessor<>();
          result.setJWSKeySelector(provider.keySelector());
          // The token must name at least one accepted audience, carry exactly the provider's
          // issuer and contain exp.
          DefaultJWTClaimsVerifier<SecurityContext> verifier = new DefaultJWTClaimsVerifier<>(
              new HashSet<>(audiences),
              new JWTClaimsSet.Builder().issuer(provider.getIssuer().getValue()).build(),
              Set.of("exp"),
              null);
          // Tolerance for exp and nbf, e.g. with 60 a token that expired 30 seconds ago still
          // passes.
          verifier.setMaxClockSkew(clockSkewSeconds);
          result.setJWTClaimsSetVerifier(verifier);
          processor = result;
        }
      }
    }
    return result;
  }

}
