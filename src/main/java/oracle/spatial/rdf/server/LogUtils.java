/*
 * Each public method fixes one java.util.logging Level (INFO, FINEST, WARNING or SEVERE) and hands
 * it with the message to log, so a caller's RDFLogger receives the same levels the package-named
 * Logger would.
 */
package oracle.spatial.rdf.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends messages to the given RDFLogger, or to java.util.logging when it is null.
 */
public final class LogUtils {
  private static final Logger LOGGER = Logger.getLogger(LogUtils.class.getPackage().getName());

  public static void info(String message, RDFLogger logger) {
    log(Level.INFO, message, logger);
  }

  /**
   * FINEST sits below INFO, the default java.util.logging threshold, so trace messages sent to the
   * fallback logger are normally not printed.
   */
  public static void trace(String message, RDFLogger logger) {
    log(Level.FINEST, message, logger);
  }

  public static void warn(String message, RDFLogger logger) {
    log(Level.WARNING, message, logger);
  }

  public static void error(String message, RDFLogger logger) {
    log(Level.SEVERE, message, logger);
  }

  private static void log(Level level, String message, RDFLogger logger) {
    if (logger != null)
      logger.log(level, message);
    else {
      LOGGER.log(level, message);
    }
  }
}
