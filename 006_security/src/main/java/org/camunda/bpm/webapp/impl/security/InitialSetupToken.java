package org.camunda.bpm.webapp.impl.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

/**
 * The secret that has to be presented during the initial setup of an instance.
 *
 * <p>There are two ways to supply it:
 * <ul>
 *   <li><b>Configured in advance</b> — {@value #PROPERTY} or {@value #ENV}. A
 *       configured value shorter than {@link #MIN_CONFIGURED_LENGTH} characters is
 *       ignored.</li>
 *   <li><b>Generated on demand</b> — when nothing usable is configured, a random
 *       value is generated per engine, logged once and kept in memory until it is
 *       consumed.</li>
 * </ul>
 */
public final class InitialSetupToken
{

  /** Header carrying the token. */
  public static final String HEADER = "X-Selvanix-Setup-Token";

  /** System property naming a token the operator has provisioned themselves. */
  public static final String PROPERTY = "selvanix.setup.token";

  /** Environment variable naming the same thing, for containers. */
  public static final String ENV = "SELVANIX_SETUP_TOKEN";

  /** Minimum length of a configured token; shorter ones are refused. */
  static final int MIN_CONFIGURED_LENGTH = 16;

  private static final WebappSecurityLogger LOGGER = WebappSecurityLogger.INSTANCE;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Generated tokens, by engine name. Stays empty while a token is configured,
   * because nothing is generated then.
   */
  private static final ConcurrentMap<String, String> TOKENS = new ConcurrentHashMap<>();

  private static final AtomicBoolean SHORT_TOKEN_REPORTED = new AtomicBoolean();

  /** Replaceable so that tests do not depend on the real environment. */
  static UnaryOperator<String> environment = System::getenv;

  private InitialSetupToken()
  {
    // not instantiable
  }

  /**
   * Makes the secret known ahead of any request. Once a token exists for the
   * engine this does nothing, so it is safe to call repeatedly.
   */
  public static void announce(String engineName)
  {
    // Generating now logs the token at startup, before any request needs it; later calls reuse the
    // stored value and log nothing.
    tokenFor(engineName);
  }

  /**
   * Whether the presented value is the token in force for the engine.
   */
  public static boolean matches(String engineName, String presented)
  {
    if (presented == null || presented.trim().isEmpty())
    {
      return false;
    }

    // Looking the token up may itself generate and log one, so even a first failed attempt brings
    // a token into being. Values of different length simply compare unequal.
    byte[] expected = tokenFor(engineName).getBytes(StandardCharsets.UTF_8);
    // Surrounding whitespace in the header is ignored, in line with the trimming applied to a
    // configured token.
    byte[] given = presented.trim().getBytes(StandardCharsets.UTF_8);

    // Constant-time comparison, so the time taken does not reveal how much of
    // the secret was guessed correctly.
    return MessageDigest.isEqual(expected, given);
  }

  /** The token in force for an engine, generating and reporting one if necessary. */
  static String tokenFor(String engineName)
  {
    // Checked on every call, so a token configured later takes over at once; a generated one stays
    // stored until it is consumed.
    String configured = configuredToken();
    if (configured != null)
    {
      return configured;
    }

    // computeIfAbsent runs the generator at most once per engine, even under concurrent calls, so
    // each engine's token is logged once. A null engine name throws, since ConcurrentHashMap
    // refuses null keys.
    return TOKENS.computeIfAbsent(engineName, name -> {
      String token = generate();
      LOGGER.warnInitialSetupToken(name, token);
      return token;
    });
  }

  /**
   * The operator's token, if one was configured and is long enough to trust.
   * Read afresh on every call.
   */
  static String configuredToken()
  {
    String configured = System.getProperty(PROPERTY);
    // A blank property falls through to the environment variable, but a non-blank property wins
    // even when it is too short.
    if (configured == null || configured.trim().isEmpty())
    {
      configured = environment.apply(ENV);
    }

    if (configured == null || configured.trim().isEmpty())
    {
      return null;
    }

    configured = configured.trim();
    // Length is measured after trimming: "  abc  " counts as 3.
    if (configured.length() < MIN_CONFIGURED_LENGTH)
    {
      // A too short token is refused, and the reason is logged only once.
      if (SHORT_TOKEN_REPORTED.compareAndSet(false, true))
      {
        LOGGER.warnInitialSetupTokenTooShort(MIN_CONFIGURED_LENGTH);
      }
      return null;
    }

    return configured;
  }

  /** 18 random bytes as URL-safe Base64 without padding. */
  static String generate()
  {
    // 18 bytes are a multiple of 3, so the encoding is exactly 24 characters and has no padding to
    // drop.
    byte[] bytes = new byte[18];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** Discards a generated token once it is no longer needed. */
  public static void consume(String engineName)
  {
    // After this, the next lookup for the engine generates and logs a fresh token unless one is
    // configured.
    TOKENS.remove(engineName);
  }

  /** For tests. */
  static void reset()
  {
    TOKENS.clear();
    // Clearing the flag lets a test see the short-token warning again.
    SHORT_TOKEN_REPORTED.set(false);
  }

}
