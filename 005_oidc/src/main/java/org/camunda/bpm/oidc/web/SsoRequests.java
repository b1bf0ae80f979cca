package org.camunda.bpm.oidc.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/** Checks and answers of the single sign-on endpoints. */
public final class SsoRequests {

  protected static final ObjectMapper MAPPER = new ObjectMapper();

  private SsoRequests() {
  }

  /**
   * Whether a return URL may be redirected to as it stands: a path below the prefix (so without a
   * scheme), with no second slash, backslash, control character or dot segment that could lead elsewhere.
   */
  public static boolean isAllowedReturnUrl(String prefix, String url) {
    if (url == null || !url.startsWith(prefix) || url.contains("//") || url.contains("\\")) {
      return false;
    }
    for (int i = 0; i < url.length(); i++) {
      if (Character.isISOControl(url.charAt(i))) {
        return false;
      }
    }
    String path = url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT).replace("%2e", ".");
    for (String segment : path.split("/", -1)) {
      if (segment.equals(".") || segment.equals("..")) {
        return false;
      }
    }
    return true;
  }

  /** Writes the body as JSON that no cache keeps. */
  public static void writeJson(HttpServletResponse response, Map<String, Object> body) throws IOException {
    response.setContentType("application/json");
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    response.setHeader("Cache-Control", "no-store");
    MAPPER.writeValue(response.getOutputStream(), body);
  }

  /** Whether the Origin header, else the Referer, names this server; without either, false. */
  public static boolean isSameOriginPost(HttpServletRequest request) {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    boolean defaultPort = port < 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    String origin = scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
    String header = request.getHeader("Origin");
    if (header != null) {
      return header.equalsIgnoreCase(origin);
    }
    header = request.getHeader("Referer");
    return header != null && (header.equalsIgnoreCase(origin) || header.regionMatches(true, 0, origin + "/", 0, origin.length() + 1));
  }

  /** Whether the caller accepts JSON. */
  public static boolean wantsJson(HttpServletRequest request) {
    String accept = request.getHeader("Accept");
    return accept != null && accept.contains("application/json");
  }
}
