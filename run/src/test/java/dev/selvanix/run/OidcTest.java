/*
 * Runs browser sign-in, back-channel logout, bearer tokens on the REST API and identity lookups
 * against the provider stub, which starts on a free port before the application context. Browser
 * flows use a client that keeps cookies and follows redirects, so a request for a protected page
 * goes through the stub's form and back. REST calls use a fresh client without cookies. Tokens
 * come from the stub, or are forged or built with wrong claims so that they are refused. One test
 * drives OidcClient directly to present a code under another nonce.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import dev.selvanix.engine.identity.IdentityChanges;
import dev.selvanix.stubs.oidc.OidcProviderStub;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.oidc.OidcSettings;
import org.camunda.bpm.oidc.web.OidcClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Single sign-on and bearer tokens through the running program, with the sample settings against the stand-in provider. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OidcTest {

  /**
   * The sample settings, read both by the application and by the test's own OidcClient.
   */
  static final String SETTINGS = "configuration/oidc-sample.properties";

  static OidcProviderStub provider;

  @LocalServerPort
  int port;

  @Autowired
  ProcessEngine engine;

  @DynamicPropertySource
  static void provider(DynamicPropertyRegistry registry) throws Exception {
    // Port 0 lets the stub take a free port. OIDC_ISSUER is set as a system property in this
    // method, which runs before the context starts, and the stub is kept in the static field for
    // the tests.
    provider = OidcProviderStub.start(0);
    System.setProperty("OIDC_ISSUER", provider.issuer());
    registry.add("selvanix.oidc.config-file", () -> SETTINGS);
  }

  @Test
  void signInLandsOnThePageSignedInAndRefusesPasswordLogin() throws Exception {
    HttpClient browser = browser();
    // The groups go to the stub's form as text; here the user is given admins.
    HttpResponse<String> page = signIn(browser, "/camunda/app/cockpit/default/", "anna", "admins");

    // no detour to the admin setup, although no user is in camunda-admin
    assertThat(page.uri()).isEqualTo(url("/camunda/app/cockpit/default/"));
    assertThat(page.body()).contains("<title>Camunda Cockpit</title>");
    assertThat(send(browser, get("/camunda/api/admin/auth/user/default")).body()).contains("\"userId\":\"anna\"");
    // with the page's CSRF token, so that only single sign-on refuses it
    String csrf = ((CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
        .filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().orElseThrow().getValue();
    HttpRequest passwordLogin = HttpRequest.newBuilder(url("/camunda/api/admin/auth/user/default/login/cockpit"))
        .header("Content-Type", "application/x-www-form-urlencoded").header("X-XSRF-TOKEN", csrf)
        .POST(HttpRequest.BodyPublishers.ofString("username=anna&password=secret")).build();
    assertThat(send(browser, passwordLogin).statusCode()).isEqualTo(403);
  }

  @Test
  void backChannelLogoutEndsTheSession() throws Exception {
    HttpClient browser = browser();
    signIn(browser, "/camunda/app/tasklist/default/", "bert", "");
    assertThat(send(browser, get("/camunda/api/admin/auth/user/default")).statusCode()).isEqualTo(200);

    // The logout is posted by a new client without the browser's cookies, carrying a logout token
    // the stub made for bert.
    HttpResponse<String> logout = send(HttpClient.newHttpClient(), post(url("/camunda/sso/backchannel-logout"),
        "logout_token=" + provider.logoutToken("bert")));

    assertThat(logout.statusCode()).isEqualTo(200);
    // The same browser session no longer has a user, so the user lookup gives 404.
    assertThat(send(browser, get("/camunda/api/admin/auth/user/default")).statusCode()).isEqualTo(404);
  }

  @Test
  void restAcceptsABearerTokenAndRefusesAForgedOne() throws Exception {
    String token = provider.accessToken("carl", List.of());
    // Copies the key id and claims of the valid token but signs them with a newly generated
    // 2048-bit RSA key, so only the signature differs.
    SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
        .keyID(SignedJWT.parse(token).getHeader().getKeyID()).build(), SignedJWT.parse(token).getJWTClaimsSet());
    forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));

    HttpResponse<String> anonymous = rest("/engine-rest/task", null);
    assertThat(anonymous.statusCode()).isEqualTo(401);
    // Without a token, the 401 offers both Basic and Bearer.
    assertThat(anonymous.headers().allValues("WWW-Authenticate"))
        .containsExactlyInAnyOrder("Basic realm=\"default\"", "Bearer realm=\"default\"");
    assertThat(rest("/engine-rest/task", token).statusCode()).isEqualTo(200);
    assertThat(rest("/engine-rest/task", forged.serialize()).statusCode()).isEqualTo(401);
  }

  @Test
  void identityProviderAnswersTheUsersOwnUserAndGroupsFromTheToken() throws Exception {
    String token = provider.accessToken("dora", List.of("sales", "ops"));

    // The group sales from the token is listed as camunda-sales, while ops is listed as it is.
    assertThat(rest("/engine-rest/group?member=dora", token).body())
        .contains("\"id\":\"camunda-sales\"", "\"id\":\"ops\"").doesNotContain("\"id\":\"sales\"");
    assertThat(rest("/engine-rest/user?id=dora", token).body()).contains("\"id\":\"dora\"");
    // Only the token's own user is answered; any other id gives an empty list.
    assertThat(rest("/engine-rest/user?id=someone-else", token).body()).isEqualTo("[]");
  }

  @Test
  void bearerTokensOfAnotherIssuerOrAudienceOrExpiredAreRefused() throws Exception {
    // Each token is refused for one reason: an issuer other than the stub's, the client's audience
    // instead of the REST one, or an expiry two minutes in the past.
    List<String> tokens = List.of(
        provider.sign(provider.claims("emil", List.of(), OidcProviderStub.REST_AUDIENCE)
            .issuer("http://elsewhere.example").build()),
        // an ID token of the web login is not for the REST API
        provider.sign(provider.claims("emil", List.of(), OidcProviderStub.CLIENT_ID).build()),
        provider.sign(provider.claims("emil", List.of(), OidcProviderStub.REST_AUDIENCE)
            .expirationTime(new Date(System.currentTimeMillis() - 120_000)).build()));

    for (String token : tokens) {
      assertThat(rest("/engine-rest/task", token).statusCode()).isEqualTo(401);
    }
  }

  @Test
  void anOffSiteReturnUrlIsNotFollowed() throws Exception {
    HttpClient browser = browser();
    // The return parameter names another host. After the stub's form is posted as fred, the
    // redirects must still end on this server under /camunda/.
    HttpResponse<String> form = send(browser, get("/camunda/sso/login?return="
        + URLEncoder.encode("http://evil.example/camunda/app/next/", StandardCharsets.UTF_8)));

    HttpResponse<String> landed = send(browser, post(form.uri(), "username=fred"));

    assertThat(landed.uri().getAuthority()).isEqualTo("localhost:" + port);
    assertThat(landed.uri().getPath()).startsWith("/camunda/");
  }

  @Test
  void anIdTokenForAnotherNonceIsRefused() throws Exception {
    // Builds a client from the same settings, and a pending login with its own state, nonce and
    // code verifier.
    OidcClient client = new OidcClient(OidcSettings.load(SETTINGS));
    OidcClient.PendingLogin pending = client.newPendingLogin(null);
    URI callback = URI.create("http://localhost:" + port + "/camunda/sso/callback");
    // A default HttpClient does not follow redirects, so the stub's answer to the form keeps the
    // Location header with the code.
    HttpResponse<String> atCallback = HttpClient.newHttpClient()
        .send(post(client.authorizationUri(pending, callback), "username=gina"), HttpResponse.BodyHandlers.ofString());
    String location = atCallback.headers().firstValue("Location").orElseThrow();
    // Takes the value of the code parameter from the Location URL; for example,
    // ...?code=abc&state=x gives abc.
    String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
    // The same state, code verifier and creation time, but a nonce the ID token was not issued
    // for.
    OidcClient.PendingLogin replayed = new OidcClient.PendingLogin(pending.state(), "another-nonce",
        pending.codeVerifier(), null, pending.createdAt());

    assertThatThrownBy(() -> client.completeLogin(code, replayed, callback))
        .isInstanceOf(OidcClient.OidcException.class).hasMessageContaining("nonce");
  }

  @Test
  void identityChangesReachTheCanonicalUserIds() {
    IdentityService identityService = engine.getIdentityService();
    long before = IdentityChanges.generation(identityService);

    // Saving a user must raise the generation read from the identity service.
    identityService.saveUser(identityService.newUser("hanna"));

    assertThat(IdentityChanges.generation(identityService)).isGreaterThan(before);
  }

  /** Opens the page, is sent to the stand-in's form, signs in there and follows the way back. */
  HttpResponse<String> signIn(HttpClient browser, String page, String user, String groups) throws Exception {
    HttpResponse<String> form = send(browser, get(page));
    assertThat(form.body()).contains("Stand-in sign-in");
    // The form is posted to the URI it was served from, and the client then follows the redirects
    // back to the page.
    return send(browser, post(form.uri(), "username=" + user + "&groups=" + groups));
  }

  HttpResponse<String> rest(String path, String bearer) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(url(path));
    // A null bearer sends no Authorization header.
    if (bearer != null) {
      request.header("Authorization", "Bearer " + bearer);
    }
    // A new client for each call, so no session cookie takes part.
    return send(HttpClient.newHttpClient(), request.build());
  }

  static HttpClient browser() {
    // Accepts every cookie and follows redirects the way a browser does, so the session and CSRF
    // cookies are kept across the sign-in.
    return HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
        .followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  HttpRequest get(String path) {
    return HttpRequest.newBuilder(url(path)).build();
  }

  static HttpRequest post(URI uri, String form) {
    return HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build();
  }

  static HttpResponse<String> send(HttpClient client, HttpRequest request) throws Exception {
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  URI url(String path) {
    return URI.create("http://localhost:" + port + path);
  }
}
