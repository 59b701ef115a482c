package mellano.core.logging;

import java.util.logging.Level;

/**
 * Stand-in for the core runtime's log levels: each one stands for a java.util.logging level.
 * FINE is finer than DEBUG, as the EPI log levels verbose and debug are.
 */
public final class LogLevel
{
  public static final LogLevel FINE = new LogLevel(Level.FINER);
  public static final LogLevel DEBUG = new LogLevel(Level.FINE);
  public static final LogLevel INFO = new LogLevel(Level.INFO);
  public static final LogLevel WARNING = new LogLevel(Level.WARNING);
  public static final LogLevel SEVERE = new LogLevel(Level.SEVERE);

  final Level level;

  private LogLevel(Level level)
  {
    this.level = level;
  }
}
