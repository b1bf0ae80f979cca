/*
 * Issues the platform's warnings for the initial setup token and for user preference writes
 * through one shared instance, each message under its own code.
 */
package org.camunda.bpm.webapp.impl.security;

import org.camunda.bpm.webapp.impl.WebappLogger;

/**
 * The messages of the initial setup token and the user preferences, beside those of the web
 * applications.
 */
public class WebappSecurityLogger extends WebappLogger
{

  /**
   * The logger name given here is the category under which these warnings can be filtered or
   * leveled.
   */
  public static final WebappSecurityLogger INSTANCE =
      createLogger(WebappSecurityLogger.class, PROJECT_CODE, "org.camunda.bpm.webapp.security", "01");

  public void warnInitialSetupToken(String engineName, String token)
  {
    // The message names the header that must carry the token for the first administrator to be
    // created.
    logWarn("001", "No initial setup token is configured: the first administrator of process engine '{}' can be"
        + " created only with the header X-Selvanix-Setup-Token: {}", engineName, token);
  }

  public void warnInitialSetupTokenTooShort(int minimumLength)
  {
    logWarn("002", "The configured initial setup token is ignored: it is shorter than {} characters.", minimumLength);
  }

  public void warnUserPreferencesNotRepaired(String userId, RuntimeException cause)
  {
    // The cause follows the arguments that fill the placeholders, so SLF4J logs it as the
    // throwable with its stack trace.
    logWarn("003", "The duplicated preference rows of user '{}' could not be repaired: {}", userId,
        cause.getMessage(), cause);
  }

  public void warnUserPreferencesNotLocked(String userId)
  {
    logWarn("004", "The preferences of user '{}' are written without a row lock: a concurrent write may be lost.",
        userId);
  }

  public void warnUserPreferencesLockRowNotCreated(String userId, RuntimeException cause)
  {
    // The same pattern logs the cause of the failed lock row with its trace.
    logWarn("005", "The lock row of the preferences of user '{}' could not be created: {}", userId,
        cause.getMessage(), cause);
  }
}
