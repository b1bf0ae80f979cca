package org.camunda.bpm.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The identity provider of a single sign-on - issuer, algorithms, discovery ({@code OIDCProviderMetadata}) and the keys
 * of the JWKS through a Nimbus JWK source.
 */
public class OidcProvider {

  /** Connect timeout for the discovery. */
  public static final int CONNECT_TIMEOUT_MILLIS = 5000;
  /** Read timeout for the discovery. */
  public static final int READ_TIMEOUT_MILLIS = 10000;

  protected final Issuer issuer;
  protected final URI configuredJwkSetUri;
  protected final Set<JWSAlgorithm> algorithms;

  protected volatile OIDCProviderMetadata metadata;
  protected volatile JWKSource<SecurityContext> jwkSource;

  public OidcProvider(String issuerUri, String jwkSetUri, List<String> algorithms) {
    // Without an issuer nothing can be verified, so construction fails at once.
    if (issuerUri == null || issuerUri.isBlank())
      throw new IllegalStateException("selvanix.security.oidc.issuer-uri must be set");
    this.issuer = new Issuer(issuerUri);
    // A blank jwks uri means the one from discovery is used. URI.create throws
    // IllegalArgumentException on bad syntax.
    this.configuredJwkSetUri = jwkSetUri == null || jwkSetUri.isBlank() ? null : URI.create(jwkSetUri);
    this.algorithms = parseAlgorithms(algorithms);
  }

  /** The algorithms the token signatures are verified with - asymmetric only (RSA, EC, EdDSA). */
  public static Set<JWSAlgorithm> parseAlgorithms(List<String> names) {
    Set<JWSAlgorithm> result = new LinkedHashSet<>();
    // A null or empty list means RS256 only.
    for (String name : names != null && !names.isEmpty() ? names : List.of("RS256")) {
      JWSAlgorithm algorithm = JWSAlgorithm.parse(name.trim());
      // Only RSA, EC and EdDSA are accepted. An HMAC name such as HS256 throws here, as does
      // anything outside these families.
      if (!JWSAlgorithm.Family.RSA.contains(algorithm)
          && !JWSAlgorithm.Family.EC.contains(algorithm)
          && !JWSAlgorithm.Family.ED.contains(algorithm))
        throw new IllegalStateException("Unsupported JWS algorithm: " + name + " (only asymmetric algorithms)");
      result.add(algorithm);
    }
    return result;
  }

  public Issuer getIssuer() {
    return issuer;
  }

  public Set<JWSAlgorithm> getAlgorithms() {
    return algorithms;
  }

  /** Resolves (then caches) the discovery document of the issuer. */
  public OIDCProviderMetadata metadata() {
    // This is double-checked locking on a volatile field. A failed resolve caches nothing, so the
    // next call tries the network again.
    OIDCProviderMetadata result = metadata;
    if (result == null) {
      synchronized (this) {
        result = metadata;
        if (result == null) {
          try {
            // The discovery waits at most 5 s to connect and 10 s to read.
            result = OIDCProviderMetadata.resolve(issuer, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
          } catch (GeneralException | IOException e) {
            throw new IllegalStateException("Cannot read the OpenID configuration of " + issuer + ": " + e.getMessage(), e);
          }
          metadata = result;
        }
      }
    }
    return result;
  }

  /**
   * The JWK source of the JWKS - the configured jwks uri or the one from the discovery, built once and retrying.
   */
  public JWKSource<SecurityContext> jwkSource() {
    JWKSource<SecurityContext> result = jwkSource;
    if (result == null) {
      synchronized (this) {
        result = jwkSource;
        if (result == null) {
          // A configured jwks uri skips discovery entirely. Discovery is only fetched when none is
          // set.
          URI uri = configuredJwkSetUri != null ? configuredJwkSetUri : metadata().getJWKSetURI();
          if (uri == null)
            throw new IllegalStateException("The provider " + issuer + " announces no jwks_uri");
          URL url;
          try {
            url = uri.toURL();
          } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid jwks_uri " + uri, e);
          }
          // The source is built once per provider and reused. retrying(true) lets Nimbus retry a
          // failed JWKS fetch once.
          result = JWKSourceBuilder.<SecurityContext>create(url).retrying(true).build();
          jwkSource = result;
        }
      }
    }
    return result;
  }

  /** The key selector for token processing - bound to the configured algorithms and the JWKS. */
  public JWSVerificationKeySelector<SecurityContext> keySelector() {
    // A new selector is built on each call, but all of them share the one cached JWK source.
    return new JWSVerificationKeySelector<>(algorithms, jwkSource());
  }
}
