package org.camunda.bpm.oidc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * The settings of a single sign-on - read from the file {@code selvanix-oidc.properties} (explicit path, system property,
 * environment variable, the Tomcat {@code conf} or the JBoss config dir).
 * <p>
 * Keys: {@code selvanix.security.oidc.<key>}. Values resolve {@code ${NAME}} (system property first, then env var), lists
 * are comma-separated or indexed ({@code key[0]}, {@code key[1]}, ...), maps collect the {@code key.<name>} children.
 * Without a file, SSO stays off.
 */
public class OidcSettings {

  private static final Logger LOG = Logger.getLogger(OidcSettings.class.getName());

  /** The common prefix of every key. */
  public static final String PREFIX = "selvanix.security.oidc.";
  /** The key of the configuration file path. */
  public static final String CONFIG_FILE_PARAM = "config-file";
  /** The system property (-Dfasti.oidc.config=...) and the environment variable of the file path. */
  public static final String CONFIG_FILE_PROPERTY = "selvanix.oidc.config";
  public static final String CONFIG_FILE_ENV = "SELVANIX_OIDC_CONFIG";
  /** The file name under the container config dir. */
  public static final String FILE_NAME = "selvanix-oidc.properties";

  /** The loaded settings are static per process - read once per file path. */
  protected static final Map<String, OidcSettings> CACHE = new ConcurrentHashMap<>();
  /** The empty settings when no file is present - that deployment has no sso. */
  protected static final OidcSettings DISABLED = new OidcSettings(new Properties(), null, System::getenv);

  protected final Properties properties;
  protected final String source;
  protected final Function<String, String> environment;

  protected OidcSettings(Properties properties, String source, Function<String, String> environment) {
    this.properties = properties;
    this.source = source;
    this.environment = environment;
  }

  /** The settings from properties already in hand - the resolution goes through the system properties and the environment. */
  public static OidcSettings of(Properties properties) {
    return new OidcSettings(properties, "(properties)", System::getenv);
  }

  /** The settings from properties and a resolver instead of the environment variables. */
  public static OidcSettings of(Properties properties, Function<String, String> environment) {
    return new OidcSettings(properties, "(properties)", environment);
  }

  /**
   * Locates and reads the file - explicit path, system property, environment variable, then the Tomcat {@code conf}
   * and the JBoss config dir. Without a file, the empty settings of SSO-off. A missing explicit file or an unreadable
   * file throws.
   */
  public static OidcSettings load(String configuredPath) {
    Path path = locate(configuredPath);
    if (path == null)
      return DISABLED;
    // The normalized absolute path is the cache key, so "./x" and "x" share one entry. The file is
    // read once per process, so edits need a restart. A failing read throws out of computeIfAbsent
    // and caches nothing.
    String key = path.toAbsolutePath().normalize().toString();
    return CACHE.computeIfAbsent(key, k -> read(path));
  }

  protected static Path locate(String configuredPath) {
    List<String> candidates = new ArrayList<>();
    // Order is explicit parameter, system property, environment variable. Only the first non-blank
    // one counts.
    candidates.add(configuredPath);
    candidates.add(System.getProperty(CONFIG_FILE_PROPERTY));
    candidates.add(System.getenv(CONFIG_FILE_ENV));
    String explicit = firstNonBlank(candidates);
    if (explicit != null) {
      Path path = Paths.get(explicit);
      // An explicit path that is not a file throws instead of falling through to the container
      // dirs.
      if (!Files.isRegularFile(path))
        throw new IllegalStateException("Single sign-on configuration " + path + " not found");
      return path;
    }
    // A missing file under catalina.base or the JBoss dir falls through quietly. Finding neither
    // leaves SSO off.
    String catalinaBase = System.getProperty("catalina.base");
    if (catalinaBase != null && !catalinaBase.isBlank()) {
      Path path = Paths.get(catalinaBase, "conf", FILE_NAME);
      if (Files.isRegularFile(path))
        return path;
    }
    String jbossConfig = System.getProperty("jboss.server.config.dir");
    if (jbossConfig != null && !jbossConfig.isBlank()) {
      Path path = Paths.get(jbossConfig, FILE_NAME);
      if (Files.isRegularFile(path))
        return path;
    }
    return null;
  }

  protected static String firstNonBlank(List<String> values) {
    for (String value : values)
      if (value != null && !value.isBlank())
        return value.trim();
    return null;
  }

  protected static OidcSettings read(Path path) {
    Properties properties = new Properties();
    // A UTF-8 reader is used, whereas Properties.load(InputStream) would read ISO-8859-1.
    try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
      properties.load(reader);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the single sign-on configuration " + path, e);
    }
    LOG.info("Single sign-on configuration read from " + path);
    // The values are kept raw. Placeholders resolve on every get, so system properties are read at
    // call time.
    return new OidcSettings(properties, path.toString(), System::getenv);
  }

  /** The source of the settings - path of the file, "(properties)", or {@code null} when disabled. */
  public String getSource() {
    return source;
  }

  /** The value of a key - resolved, whitespace trimmed, {@code null} when unset or empty (= absent). */
  public String get(String key) {
    String value = properties.getProperty(PREFIX + key);
    if (value == null)
      return null;
    // Trimming happens before and after resolving. A value that resolves to empty counts as
    // absent: "${X:}" with X unset gives null.
    value = resolve(value.trim()).trim();
    return value.isEmpty() ? null : value;
  }

  public String get(String key, String defaultValue) {
    String value = get(key);
    return value != null ? value : defaultValue;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key);
    if (value == null)
      return defaultValue;
    // Only true or false, in any case, are accepted. "yes" or "1" throws rather than falling back
    // to the default.
    if ("true".equalsIgnoreCase(value))
      return true;
    if ("false".equalsIgnoreCase(value))
      return false;
    throw new IllegalStateException(PREFIX + key + " must be true or false, not \"" + value + "\"");
  }

  public long getLong(String key, long defaultValue) {
    String value = get(key);
    if (value == null)
      return defaultValue;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new IllegalStateException(PREFIX + key + " must be a number, not \"" + value + "\"");
    }
  }

  /**
   * A list value - unindexed items comma-separated ({@code key = a, b}), indexed items in a row by their index
   * ({@code key[0] = a}, {@code key[1] = b}). An absent value makes an empty list.
   */
  public List<String> getList(String key) {
    List<String> result = new ArrayList<>();
    String value = get(key);
    // Comma items are trimmed and blanks dropped, so "a,,b" gives [a, b]. Indexed items follow
    // after them and are not split at commas.
    if (value != null)
      for (String item : value.split(","))
        if (!item.isBlank())
          result.add(item.trim());
    // Indices must run from 0 without a gap. key[0] and key[2] without key[1] yield only key[0],
    // and an empty key[1] stops the loop too.
    for (int i = 0; ; i++) {
      String item = get(key + "[" + i + "]");
      if (item == null)
        break;
      result.add(item);
    }
    return Collections.unmodifiableList(result);
  }

  /** A map value - every {@code key.<name> = value} child with a non-empty value. */
  public Map<String, String> getMap(String key) {
    String prefix = PREFIX + key + ".";
    Map<String, String> result = new LinkedHashMap<>();
    // The iteration order of property names is not defined, so the map order does not follow the
    // file.
    for (String name : properties.stringPropertyNames()) {
      // A bare "key." with no name is skipped. Deeper names stay whole: "groups.mapping.a.b" gives
      // the name "a.b".
      if (name.startsWith(prefix) && name.length() > prefix.length()) {
        String value = resolve(properties.getProperty(name).trim()).trim();
        if (!value.isEmpty())
          result.put(name.substring(prefix.length()), value);
      }
    }
    return result;
  }

  /** Replaces {@code ${NAME}} - system property first, then the environment resolver; a default ({@code ${NAME:default}}) stands in for a missing name, otherwise the setting is broken. */
  protected String resolve(String value) {
    StringBuilder result = new StringBuilder();
    int i = 0;
    while (i < value.length()) {
      // No nesting: the first '}' after "${" closes the expression. An unclosed "${" is copied
      // literally.
      int start = value.indexOf("${", i);
      int end = start < 0 ? -1 : value.indexOf('}', start);
      if (start < 0 || end < 0) {
        result.append(value, i, value.length());
        break;
      }
      result.append(value, i, start);
      String expression = value.substring(start + 2, end);
      // Only the first colon separates name from default. "${A:b:c}" has the default "b:c", and
      // "${A:}" the default "".
      int colon = expression.indexOf(':');
      String name = colon < 0 ? expression : expression.substring(0, colon);
      String fallback = colon < 0 ? null : expression.substring(colon + 1);
      String replacement = System.getProperty(name);
      if (replacement == null)
        replacement = environment.apply(name);
      if (replacement == null) {
        if (fallback == null)
          throw new IllegalStateException("Single sign-on configuration: ${" + name + "} is not set");
        replacement = fallback;
      }
      result.append(replacement);
      // Scanning continues in the original value, so a replacement containing "${" is not resolved
      // again.
      i = end + 1;
    }
    return result.toString();
  }

  /** Is there a client-id and is the login not switched off? */
  public boolean isLoginEnabled() {
    // Login needs a client-id. With one set, login.enabled defaults to true.
    return get("client-id") != null && getBoolean("login.enabled", true);
  }

  /** Are OIDC bearer tokens accepted by the REST services? Off unless explicitly enabled. */
  public boolean isRestBearerEnabled() {
    return getBoolean("rest.bearer-enabled", false);
  }

  /** The issuer uri of the IdP. */
  public String getIssuerUri() {
    return get("issuer-uri");
  }

  /**
   * The clock skew (seconds) for {@code exp}/{@code nbf}/{@code iat} in the signed-token checks. Default 60.
   */
  public long getClockSkewSeconds() {
    // The default is 60 seconds. A non-numeric value throws.
    return getLong("clock-skew-seconds", 60);
  }

  /** The claim rules built from these settings - {@link ClaimRules} for the mapping to Camunda groups and tenants. */
  public ClaimRules claimRules() {
    return ClaimRules.builder()
        .groupsClaim(get("groups-claim"))
        .groupsDelimiter(get("groups-delimiter"))
        .restGroupsClaim(get("rest.groups-claim"))
        .admin(getList("groups.admin"))
        .mapping(getMap("groups.mapping"))
        .includeUnmapped(getBoolean("groups.include-unmapped", true))
        .tenantsClaim(get("tenants.claim"))
        .firstNameClaim(get("user.first-name-claim", "given_name"))
        .lastNameClaim(get("user.last-name-claim", "family_name"))
        .emailClaim(get("user.email-claim", "email"))
        .build();
  }
}
