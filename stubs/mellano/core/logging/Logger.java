package mellano.core.logging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Stand-in for the core runtime's logging facade. Levels are kept by the
 * java.util.logging logger of the same name (so a name inherits the level of
 * its parents); records go to the handlers added here, which serve every core logger.
 */
public class Logger
{
  private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
  // keeps the java.util.logging loggers, and so their levels, from being collected
  private static final Map<String,Logger> loggers = new HashMap<String,Logger>();

  private final java.util.logging.Logger julLogger;

  private Logger(String name)
  {
    julLogger = java.util.logging.Logger.getLogger(name);
  }

  /**
   * Drops the handlers added so far, then sets the level of each logger named by a
   * property "&lt;logger name&gt;.level" (a java.util.logging level name).
   */
  public static void initialize(Properties props)
  {
    handlers.clear();
    for (String key : props.stringPropertyNames()) {
      if (key.endsWith(".level")) {
        getLogger(key.substring(0, key.length() - 6)).julLogger.setLevel(java.util.logging.Level.parse(props.getProperty(key).trim()));
      }
    }
  }

  public static void addHandler(Handler handler)
  {
    handlers.add(handler);
  }

  public static synchronized Logger getLogger(String name)
  {
    Logger logger = loggers.get(name);
    if (logger == null) {
      logger = new Logger(name);
      loggers.put(name, logger);
    }
    return logger;
  }

  public void setLevel(LogLevel level)
  {
    julLogger.setLevel(level.level);
  }

  public boolean isLoggable(LogLevel level)
  {
    return julLogger.isLoggable(level.level);
  }

  public void log(LogLevel level, String msg, Throwable t)
  {
    if (!isLoggable(level)) return;
    LogRecord record = new LogRecord(level.level, msg);
    record.setLoggerName(julLogger.getName());
    record.setThrown(t);
    for (Handler handler : handlers) {
      handler.publish(record);
    }
  }
}
