/*
 * A STAND-IN for a sign-in service (an OpenID Connect provider), to try and test the single sign-on
 * of the platform. It is not the real provider: no passwords, one client, keys and logins in memory.
 */
package dev.selvanix.stubs.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in OpenID Connect provider: discovery, JWKS, authorize (code flow with PKCE S256 and a
 * plain form for the user id and groups), token (client_secret_basic or _post; RS256 ID token with
 * the claim {@value #GROUPS_CLAIM}), userinfo and end session. {@code /access-token?user=&groups=}
 * hands out an access token for the REST audience and {@code /logout-token?sub=} a back-channel
 * logout token, so that both can be tried with curl.
 */
public class OidcProviderStub {

  public static final String CLIENT_ID = "selvanix";
  public static final String CLIENT_SECRET = "selvanix-secret";
  public static final String REST_AUDIENCE = "selvanix-rest";
  public static final String GROUPS_CLAIM = "groups";
  public static final long TOKEN_SECONDS = 300;

  protected final HttpServer server;
  protected final String issuer;
  protected final RSAKey key;
  protected final Map<String, Login> codes = new ConcurrentHashMap<>();
  protected final Map<String, JWTClaimsSet> accessTokens = new ConcurrentHashMap<>();

  /** A login waiting for its code to be redeemed. */
  protected record Login(String user, List<String> groups, String redirectUri, String nonce,
      String challenge) {
  }

  /** Starts the stand-in on the port, 0 for a free one; its issuer is http://localhost:port. */
  public static OidcProviderStub start(int port) throws IOException, JOSEException {
    return new OidcProviderStub(port);
  }

  public static void main(String[] args) throws Exception {
    OidcProviderStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9089);
    System.out.println("Stand-in OpenID Connect provider (not a real one) at " + stub.issuer()
        + ", client " + CLIENT_ID + " / " + CLIENT_SECRET);
  }

  protected OidcProviderStub(int port) throws IOException, JOSEException {
    key = new RSAKeyGenerator(2048).keyID("stub-" + UUID.randomUUID()).generate();
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    issuer = "http://localhost:" + server.getAddress().getPort();
    server.createContext("/", this::handle);
    server.start();
  }

  public String issuer() {
    return issuer;
  }

  public void stop() {
    server.stop(0);
  }

  /** Signs the claims with the provider's key. */
  public String sign(JWTClaimsSet claims) {
    SignedJWT jwt = new SignedJWT(
        new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(),
        claims);
    try {
      jwt.sign(new RSASSASigner(key));
    } catch (JOSEException e) {
      throw new IllegalStateException(e);
    }
    return jwt.serialize();
  }

  /** The claims every token of a user starts with. */
  public JWTClaimsSet.Builder claims(String user, List<String> groups, String audience) {
    Date now = new Date();
    return new JWTClaimsSet.Builder().issuer(issuer).subject(user).audience(audience)
        .issueTime(now).expirationTime(new Date(now.getTime() + TOKEN_SECONDS * 1000))
        .jwtID(UUID.randomUUID().toString()).claim(GROUPS_CLAIM, groups);
  }

  /** An access token of the user for the REST audience. */
  public String accessToken(String user, List<String> groups) {
    JWTClaimsSet claims = claims(user, groups, REST_AUDIENCE).build();
    String token = sign(claims);
    accessTokens.put(token, claims);
    return token;
  }

  /** A back-channel logout token for the sessions of the subject. */
  public String logoutToken(String subject) {
    return sign(claims(subject, List.of(), CLIENT_ID).claim(GROUPS_CLAIM, null)
        .claim("events", Map.of("http://schemas.openid.net/event/backchannel-logout", Map.of()))
        .build());
  }

  protected void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      route(exchange);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  protected void route(HttpExchange exchange) throws IOException {
    Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
    if ("POST".equals(exchange.getRequestMethod())) {
      params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }
    switch (exchange.getRequestURI().getPath()) {
      case "/.well-known/openid-configuration" -> json(exchange, 200, discovery());
      case "/jwks" -> json(exchange, 200, new JWKSet(key.toPublicJWK()).toJSONObject());
      case "/authorize" -> authorize(exchange, params);
      case "/token" -> token(exchange, params);
      case "/userinfo" -> userInfo(exchange);
      case "/logout" -> {
        String back = params.get("post_logout_redirect_uri");
        if (back != null) {
          redirect(exchange, 302, back);
        } else {
          text(exchange, 200, "text/plain", "Signed out at the stand-in provider\n");
        }
      }
      case "/access-token" -> text(exchange, 200, "text/plain",
          accessToken(params.getOrDefault("user", "demo"), list(params.get("groups"))));
      case "/logout-token" -> text(exchange, 200, "text/plain",
          logoutToken(params.getOrDefault("sub", "demo")));
      default -> text(exchange, 404, "text/plain", "not found\n");
    }
  }

  protected Map<String, Object> discovery() {
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("issuer", issuer);
    metadata.put("authorization_endpoint", issuer + "/authorize");
    metadata.put("token_endpoint", issuer + "/token");
    metadata.put("userinfo_endpoint", issuer + "/userinfo");
    metadata.put("end_session_endpoint", issuer + "/logout");
    metadata.put("jwks_uri", issuer + "/jwks");
    metadata.put("response_types_supported", List.of("code"));
    metadata.put("subject_types_supported", List.of("public"));
    metadata.put("id_token_signing_alg_values_supported", List.of("RS256"));
    metadata.put("code_challenge_methods_supported", List.of("S256"));
    metadata.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
    metadata.put("backchannel_logout_supported", true);
    return metadata;
  }

  /** GET shows the login form; its POST (same query plus the user) redirects back with a code. */
  protected void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
    // This stub accepts any redirect_uri without comparing it to a registered one, while an OpenID
    // Connect provider must match it exactly against the redirect URIs registered for the client.
    if (!CLIENT_ID.equals(params.get("client_id")) || !"code".equals(params.get("response_type"))
        || params.get("redirect_uri") == null || !"S256".equals(params.get("code_challenge_method"))) {
      text(exchange, 400, "text/plain", "expected response_type=code, client_id=" + CLIENT_ID
          + ", redirect_uri and a code_challenge with S256\n");
      return;
    }
    String user = params.get("username");
    // Any non-blank user name signs in, with whatever groups the form names. A real provider takes
    // the groups from its own accounts.
    if (!"POST".equals(exchange.getRequestMethod()) || user == null || user.isBlank()) {
      text(exchange, 200, "text/html", "<!DOCTYPE html><html><body><h1>Stand-in sign-in</h1>"
          + "<form method=\"post\" action=\"/authorize?"
          + exchange.getRequestURI().getRawQuery().replace("&", "&amp;").replace("\"", "&quot;") + "\">"
          + "<p><label>User <input name=\"username\"></label></p>"
          + "<p><label>Groups <input name=\"groups\"></label></p>"
          + "<button>Sign in</button></form></body></html>\n");
      return;
    }
    // Codes stay in the map until they are redeemed and never expire in this stub, while a real
    // provider lets an unused code expire after a short time.
    String code = UUID.randomUUID().toString();
    codes.put(code, new Login(user.trim(), list(params.get("groups")), params.get("redirect_uri"),
        params.get("nonce"), params.get("code_challenge")));
    String redirectUri = params.get("redirect_uri");
    redirect(exchange, 303, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
        + (params.get("state") != null ? "&state=" + encode(params.get("state")) : ""));
  }

  protected void token(HttpExchange exchange, Map<String, String> params) throws IOException {
    String clientId = params.get("client_id");
    String secret = params.get("client_secret");
    String basic = exchange.getRequestHeaders().getFirst("Authorization");
    if (basic != null && basic.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8)
          .split(":", 2);
      clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
      secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
    }
    if (!CLIENT_ID.equals(clientId) || !CLIENT_SECRET.equals(secret)) {
      json(exchange, 401, Map.of("error", "invalid_client"));
      return;
    }
    Login login = params.get("code") == null ? null : codes.remove(params.get("code"));
    if (!"authorization_code".equals(params.get("grant_type")) || login == null
        || !login.redirectUri().equals(params.get("redirect_uri"))
        || params.get("code_verifier") == null
        || !s256(params.get("code_verifier")).equals(login.challenge())) {
      json(exchange, 400, Map.of("error", "invalid_grant"));
      return;
    }
    JWTClaimsSet.Builder idToken = claims(login.user(), login.groups(), CLIENT_ID)
        .claim("sid", UUID.randomUUID().toString()).claim("preferred_username", login.user());
    if (login.nonce() != null) {
      idToken.claim("nonce", login.nonce());
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("access_token", accessToken(login.user(), login.groups()));
    body.put("token_type", "Bearer");
    body.put("expires_in", TOKEN_SECONDS);
    body.put("id_token", sign(idToken.build()));
    json(exchange, 200, body);
  }

  protected void userInfo(HttpExchange exchange) throws IOException {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    // The token is looked up without checking its expiration time, so userinfo keeps answering
    // after TOKEN_SECONDS. A real provider rejects an expired token with invalid_token.
    JWTClaimsSet claims = header == null || !header.startsWith("Bearer ") ? null
        : accessTokens.get(header.substring(7).trim());
    if (claims == null) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
      json(exchange, 401, Map.of("error", "invalid_token"));
      return;
    }
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("sub", claims.getSubject());
    info.put("preferred_username", claims.getSubject());
    info.put(GROUPS_CLAIM, claims.getClaim(GROUPS_CLAIM));
    json(exchange, 200, info);
  }

  protected static String s256(String verifier) {
    try {
      return Base64URL.encode(MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII))).toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  protected static List<String> list(String commaSeparated) {
    return commaSeparated == null ? List.of()
        : Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
  }

  protected static Map<String, String> params(String encoded) {
    Map<String, String> result = new LinkedHashMap<>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        if (!pair.isEmpty()) {
          String[] nameValue = pair.split("=", 2);
          result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
              nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
      }
    }
    return result;
  }

  protected static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  protected static void json(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
    exchange.getResponseHeaders().add("Cache-Control", "no-store");
    text(exchange, status, "application/json", JSONObjectUtils.toJSONString(body));
  }

  protected static void redirect(HttpExchange exchange, int status, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(status, -1);
  }

  protected static void text(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
