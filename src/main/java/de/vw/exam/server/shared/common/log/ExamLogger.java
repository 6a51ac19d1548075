/*
 * Wraps one java.util.logging logger per class and writes the code of an ILogCode, then a space,
 * in front of every message. info, warn and error map to the levels INFO, WARNING and SEVERE. Only
 * error runs its text through String.format.
 */
package de.vw.exam.server.shared.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs with a log code in front of each message, through java.util.logging.
 */
public final class ExamLogger {
  private final Logger logger;

  private ExamLogger(final Logger logger) {
    this.logger = logger;
  }

  public static ExamLogger getLogger(final Class<?> clazz) {
    // Each call makes a new wrapper, but java.util.logging hands back the same named logger for
    // the same class name.
    return new ExamLogger(Logger.getLogger(clazz.getName()));
  }

  public void info(final ILogCode code, final String message) {
    this.logger.log(Level.INFO, code.code() + " " + message);
  }

  public void warn(final ILogCode code, final Throwable thrown, final String message) {
    this.logger.log(Level.WARNING, code.code() + " " + message, thrown);
  }

  public void error(final ILogCode code, final Throwable thrown, final String format, final Object... args) {
    // The arguments are formatted before the code is prefixed, so a % inside the code is never
    // read as a format sign.
    this.logger.log(Level.SEVERE, code.code() + " " + String.format(format, args), thrown);
  }
}
