/*
 * Drives the running web application over HTTP with a java.net.http client and checks three
 * things: the initial admin setup, the user preferences resource, and the fixed security headers
 * on web pages. The client and its CookieManager keep the session, and send copies the XSRF-TOKEN
 * cookie into the X-XSRF-TOKEN header, so a test first makes a GET to collect the cookies and then
 * sends its POST or PUT requests. The setup test sets a system property and clears it again in a
 * finally block.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.ServletContext;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.authorization.Groups;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.webapp.impl.security.InitialSetup;
import org.camunda.bpm.webapp.impl.security.InitialSetupToken;
import org.camunda.bpm.webapp.impl.security.filter.headersec.provider.impl.FixedHeaderProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebSecurityTest {

  static final String JSON = "application/json";

  @LocalServerPort
  int port;

  @Autowired
  IdentityService identityService;

  @Autowired
  ServletContext servletContext;

  /**
   * JUnit creates a new test instance for each test method, so each test starts with an empty
   * cookie store and a new session.
   */
  final CookieManager cookies = new CookieManager();
  final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

  @Test
  void initialSetupNeedsTheTokenAndHappensOnce() throws Exception {
    String token = "a-setup-token-for-the-tests";
    String create = "/camunda/api/admin/setup/default/user/create";
    String admin = "{\"profile\":{\"id\":\"setupadmin\"},\"credentials\":{\"password\":\"setup-secret-1\"}}";
    // The setup token is read from this system property; the finally block clears it so that other
    // tests do not see it.
    System.setProperty(InitialSetupToken.PROPERTY, token);
    try {
      // This GET gives the session its cookies before the first POST; send then echoes the
      // XSRF-TOKEN cookie on every later request.
      send("GET", "/camunda/api/engine/engine/", null);
      // Without the setup token header, the request is refused with 403.
      assertThat(send("POST", create, admin, "Content-Type", JSON).statusCode()).isEqualTo(403);

      // With the setup switched off, even the right token is refused; the switch is turned back on
      // before the real attempt.
      InitialSetup.setEnabled(false, servletContext);
      assertThat(send("POST", create, admin, "Content-Type", JSON, InitialSetupToken.HEADER, token).statusCode())
          .isEqualTo(403);
      InitialSetup.setEnabled(true, servletContext);

      assertThat(send("POST", create, admin, "Content-Type", JSON, InitialSetupToken.HEADER, token).statusCode())
          .isEqualTo(204);
      // Once an admin exists, the same request is refused, so the setup happens only once.
      // singleResult would throw if the admin group held more than one user.
      assertThat(send("POST", create, admin, "Content-Type", JSON, InitialSetupToken.HEADER, token).statusCode())
          .isEqualTo(403);
      assertThat(identityService.createUserQuery().memberOfGroup(Groups.CAMUNDA_ADMIN).singleResult().getId())
          .isEqualTo("setupadmin");
    } finally {
      System.clearProperty(InitialSetupToken.PROPERTY);
    }
  }

  @Test
  void preferencesAreSavedAndReadBackUnderTheirETag() throws Exception {
    String prefs = "/camunda/api/admin/auth/user/default/preferences";
    send("GET", "/camunda/api/engine/engine/", null);
    // Before any login, the preferences resource answers 401.
    assertThat(send("GET", prefs, null).statusCode()).isEqualTo(401);
    User user = identityService.newUser("prefsuser");
    user.setPassword("prefs-secret-1");
    identityService.saveUser(user);
    assertThat(send("POST", "/camunda/api/admin/auth/user/default/login/welcome",
        "username=prefsuser&password=prefs-secret-1", "Content-Type", "application/x-www-form-urlencoded")
        .statusCode()).isEqualTo(200);

    // A user without stored preferences reads "{}" with an ETag, and that tag is what the first
    // PUT must send in If-Match.
    HttpResponse<String> empty = send("GET", prefs, null);
    assertThat(empty.body()).isEqualTo("{}");
    String emptyTag = empty.headers().firstValue("ETag").orElseThrow();
    HttpResponse<String> put = send("PUT", prefs, "{ \"theme\" : \"dark\" }", "Content-Type", JSON, "If-Match", emptyTag);
    assertThat(put.statusCode()).isEqualTo(204);

    HttpResponse<String> read = send("GET", prefs, null);
    // The saved document is read back without the spaces it was sent with, and the PUT already
    // returned the same new ETag that this GET shows.
    assertThat(read.body()).isEqualTo("{\"theme\":\"dark\"}");
    String tag = read.headers().firstValue("ETag").orElseThrow();
    assertThat(put.headers().firstValue("ETag")).hasValue(tag);

    HttpResponse<String> stale = send("PUT", prefs, "{\"theme\":\"light\"}", "Content-Type", JSON, "If-Match", emptyTag);
    // A PUT with the old tag fails with 412, and the response carries the current tag so the
    // client can read again and retry.
    assertThat(stale.statusCode()).isEqualTo(412);
    assertThat(stale.headers().firstValue("ETag")).hasValue(tag);
    // a weak ETag with a content-coding suffix from an intermediary still names the same document
    assertThat(send("PUT", prefs, "{\"theme\":\"light\"}", "Content-Type", JSON,
        "If-Match", "W/" + tag.substring(0, tag.length() - 1) + "-gzip\"").statusCode()).isEqualTo(204);
    // The weak, suffixed tag was accepted: for a tag "abc" the request sent W/"abc-gzip", and the
    // light theme is now stored.
    assertThat(send("GET", prefs, null).body()).isEqualTo("{\"theme\":\"light\"}");
  }

  @Test
  void webResponsesCarryTheFixedHeaders() throws Exception {
    HttpResponse<String> response = send("GET", "/camunda/app/welcome/default/", null);
    assertThat(response.headers().firstValue("Referrer-Policy")).hasValue("same-origin");
    // Permissions-Policy is compared against the constant of FixedHeaderProvider itself, so a
    // change of the constant does not break this test.
    assertThat(response.headers().firstValue("Permissions-Policy")).hasValue(FixedHeaderProvider.PERMISSIONS_POLICY);
    assertThat(response.headers().firstValue("Cross-Origin-Opener-Policy")).hasValue("same-origin");
    assertThat(response.headers().firstValue("X-Content-Type-Options")).hasValue("nosniff");
  }

  /** Sends with the session's cookies and its CSRF token; headers come as name, value pairs. */
  HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    // While the store has no XSRF-TOKEN cookie, no X-XSRF-TOKEN header is sent.
    cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN"))
        .forEach(c -> request.header("X-XSRF-TOKEN", c.getValue()));
    // headers must come in pairs; with an odd count, headers[i + 1] throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    // The send blocks until the response arrives; the cookies it sets go into the shared
    // CookieManager for the next request.
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
