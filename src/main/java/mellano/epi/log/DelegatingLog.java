package mellano.epi.log;

import mellano.epi.util.AbstractMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Special log that delegates to another log that may subsequently be
 * defined.
 * 
 *
 */
class DelegatingLog extends Log {

  /**
   * Every call reads this field at call time, so setDelegate redirects all later calls. While it
   * is null, every delegated call throws NullPointerException.
   */
  private Log m_RealLog;

  private String m_RequestedName;
  
  /**
   * Only stored and returned by getLogPerformance; nothing in this class acts on it.
   */
  private boolean m_LogPerformance = false;
  
  /**
   * Used to hold off un-hooked-up logs that may not be required.
   */
  private static List s_ProvisionalLogs = Collections.synchronizedList(new ArrayList());
  
  DelegatingLog(Log realLog, String requestedName) {
    this(realLog, requestedName, false);
  }
  
  /**
   * The constructor registers the instance in the provisional list. It must run before
   * getProvisionalLogs drains that list: afterwards the list is the immutable empty list and add
   * throws UnsupportedOperationException.
   */
  DelegatingLog(Log realLog, String requestedName, boolean logsPerformance) {
    super();
    m_RealLog = realLog;
    m_RequestedName = requestedName;
    m_LogPerformance = logsPerformance;
    synchronized (DelegatingLog.class) {
      s_ProvisionalLogs.add(this);
    }
  }
  
  /**
   * @return Returns the requestedName.
   */
  String getRequestedName() {
    return m_RequestedName;
  }
  
  /**
   * @return Returns whether this Log will pass performance messages to the parent logger if configured.
   */
  boolean getLogPerformance() {
    return m_LogPerformance;
  }

  /**
   * Sets the log to which all calls are delegated.
   */
  void setDelegate(Log delegate) {
    // Replaces the target for every subsequent call. Callers that already hold this DelegatingLog
    // need no new reference.
    m_RealLog = delegate;
  }
  
  static List getProvisionalLogs() {
    List retval = null;
    // The snapshot is taken and the list swapped in one locked step, so no registration is lost
    // between them. A second call returns an empty list.
    synchronized (DelegatingLog.class) {
      retval = new ArrayList(s_ProvisionalLogs);
      s_ProvisionalLogs = Collections.EMPTY_LIST;
    }
    return retval;
  }
  
  /* (non-Javadoc)
   * @see mellano.epi.log.Log#setName(java.lang.String)
   */
  void setName(String name) {
    m_RealLog.setName(name);
  }

  /**
   * Getter for logger's name.
   *
   * @return  the name of the logger.
   */
  public String getName() {
    return m_RealLog.getName();
  }

  /**
   *
   * A method to set a filter level for the log. The filter level is used to
   * filter log messages. All the log messages below the filter level are
   * skipped. This method is package protected.
   *
   * @param  level - <code>LogLevel</code>
   *           log level to set for filtering messages.
   *
   * @return  <code>void</code>
     */
  synchronized void setFilterLevel(LogLevel level) {
    // Locks this DelegatingLog, not the delegate, so it does not exclude callers that use the
    // delegate directly.
    m_RealLog.setFilterLevel(level);
  }

  /**
   *
   * This method retrieves the locally set filter level, not its parents!
   *
   * @return  Filter level set for this particular logger object.
   *
   */
  synchronized LogLevel getFilterLevel() {
    return m_RealLog.getFilterLevel();
  }

  /**
   *
   * This method is called internally to check for filter level. By default the
   * value retrieved from this method is the value returned by getFollterLevel()
   *
   * @return  <code>LogLevel</code>
   *           The filter level for this log.
   */
  LogLevel getEffectiveFilterLevel() {
    // Filtering is decided entirely by the current delegate; this class keeps no level of its own.
    return m_RealLog.getEffectiveFilterLevel();
  }

  /**
   *
   * This method is to ascertain whether entire stack of the instance
   * throwable object needs to be printed
   *
   * @return  <code>boolean</code>
   *
   */
  boolean isPrintingStackTrace() {
    return m_RealLog.isPrintingStackTrace();
  }

  /**
   * Determines whether this Log will handle performance messages.
   * @return
   */
  public boolean canLogPerformance() {
    return m_RealLog.canLogPerformance();
  }
  
  /**
   * Determines whether this Log will log performance messages for an operation of a given
   * duration.
   * @return
   */
  public boolean canLogPerformance(long elapsedTime) {
    return m_RealLog.canLogPerformance(elapsedTime);
  }
  
  /* (non-Javadoc)
   * @see mellano.epi.log.Log#getLogLevel()
   */
  public LogLevel getLogLevel() {
    return m_RealLog.getLogLevel();
  }

  /**
   *
   * This method a check to see if the log level before logging.
   *
   * @return boolean value that indicates whether the  log
   * level is currently enabled for logging debug messages.
   *
   * @see #debug
   */
  public boolean canLogDebug() {
    return m_RealLog.canLogDebug();
  }

  /**
   * Can log info.
   * 
   * @return true, if successful
   */
  public boolean canLogInfo() {
    return m_RealLog.canLogInfo();
  }

  /**
   *
   * This method a check to see if the log level before logging.
   *
   * @return boolean value that indicates whether the  log
   * level is currently enabled for logging warning messages.
   *
   * @see #warning
   */
  public boolean canLogWarning() {
    return m_RealLog.canLogWarning();
  }

  /**
   *
   * This method a check to see if the log level before logging.
   *
   * @return boolean value that indicates whether the  log
   * level is currently enabled for logging error messages.
   *
   * @see #error
   */
  public boolean canLogError() {
    return m_RealLog.canLogError();
  }

  /**
   *
   * This method a check to see if the log level before logging.
   *
   * @return boolean value that indicates whether the  log
   * level is currently enabled for logging fatal messages.
   *
   * @see #fatal
   */
  public boolean canLogFatal() {
    return m_RealLog.canLogFatal();
  }

  /**
   *
   * This method a check to see if the log level before logging.
   *
   * @return boolean value that indicates whether the  log
   * level is currently enabled for logging verbose messages.
   *
   * @see #verbose
   */
  public boolean canLogVerbose() {
    return m_RealLog.canLogVerbose();
  }

  /**
   *
   * This method is used internally to find out if logger can log
   * a message with a specified log level which is passed 
   * in as an argument to this method
   *
   * @param level
   *                <code>LogLevel</code>
   *
   * @return  boolean value that indicates whether the  log
   * level is currently enabled for logging messages of that level.
   */
  boolean canLog(LogLevel level) {
    return m_RealLog.canLog(level);
  }

  /**
   * Performance.
   * 
   * @param elapsedTime the elapsed time
   * @param operation the operation
   * 
   * @return the void
   */
  public void performance(long elapsedTime, String operation) {
    m_RealLog.performance(elapsedTime, operation);
  }
  
  /**
   *
   *
   * The default method for logging a debug message. The message would be logged
   * only if debugCV log level is set for the messages to be logged.
   *
   * @param msg
   *           The message to be placed in the  log file.
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogDebug
   *
   */
  public void debug(String msg) {
    m_RealLog.debug(msg);
  }

  /**
   *
   *
   * The default method for logging a debug message. The message would be logged
   * only if debugCV log level is set for the messages to be logged.
   *
   * @param msg
   *           The message to be placed in the log file.
   * @param t
   *            The throawable object to be placed in the log file, along with
   *            the message
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogDebug
   *
   */
  public void debug(String msg, Throwable t) {
    m_RealLog.debug(msg, t);
  }

  /**
   *
   *
   * The default method for logging a debug message. The message would be logged
   * only if debugCV log level is set for the messages to be logged.
   *
   * @param msg
   *           The message to be placed in the log file.
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogDebug
   *
   */
  public void debug(AbstractMessage msg) {
    m_RealLog.debug(msg);
  }

  /**
   *
   *
   * The default method for logging a debug message. The message would be logged
   * only if debugCV log level is set for the messages to be logged.
   *
   * @param msg
   *           The message to be placed in the log file.
   * @param t
   *            The throawable object to be placed in the log file, along with
   *            the message
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogDebug
   *
   */
  public void debug(AbstractMessage msg, Throwable t) {
    m_RealLog.debug(msg, t);
  }

  /**
   *
   *
   * The default method for logging a error message. The message would be logged
   * only if errorCV log level is set for the messages to be logged.
   *
   * @param msg
   *            msg:  The message to be placed in the log file.
   *          
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogError
   *
   */
  public void error(String msg) {
    m_RealLog.error(msg);
  }

  /**
   *
   *
   * The default method for logging a error message. The message would be logged
   * only if errorCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t
   *            The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogError
   *
   */
  public void error(String msg, Throwable t) {
    m_RealLog.error(msg, t);
  }

  /**
   *
   *
   * The default method for logging a error message. The message would be logged
   * only if errorCV log level is set for the messages to be logged.
   *
   * @param msg
   *            msg:  The message to be placed in the log file.
   *          
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogError
   *
   */
  public void error(AbstractMessage msg) {
    m_RealLog.error(msg);
  }

  /**
   *
   *
   * The default method for logging a error message. The message would be logged
   * only if errorCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t
   *            The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogError
   *
   */
  public void error(AbstractMessage msg, Throwable t) {
    m_RealLog.error(msg, t);
  }

  /**
   * Info.
   * 
   * @param msg the msg
   * 
   * @return the void
   */
  public void info(String msg) {
    m_RealLog.info(msg);
  }

  /**
   *
   *
   * The default method for logging a info message. The message would be logged
   * only if infoCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogInfo
   *
   */
  public void info(String msg, Throwable t) {
    m_RealLog.info(msg, t);
  }

  /**
   *
   *
   * The default method for logging a info message. The message would be logged
   * only if infoCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogInfo
   *
   */
  public void info(AbstractMessage msg) {
    m_RealLog.info(msg);
  }

  /**
   *
   *
   * The default method for logging a info message. The message would be logged
   * only if infoCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogInfo
   *
   */
  public void info(AbstractMessage msg, Throwable t) {
    m_RealLog.info(msg, t);
  }

  /**
   * Warning.
   * 
   * @param msg the msg
   * 
   * @return the void
   */
  public void warning(String msg) {
    m_RealLog.warning(msg);
  }

  /**
   *
   *
   * The default method for logging a warning message. The message would be logged
   * only if warningCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogWarning
   *
   */
  public void warning(String msg, Throwable t) {
    m_RealLog.warning(msg, t);
  }

  /**
   *
   *
   * The default method for logging a warning message. The message would be logged
   * only if warningCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogWarning
   *
   */
  public void warning(AbstractMessage msg) {
    m_RealLog.warning(msg);
  }

  /**
   *
   *
   * The default method for logging a warning message. The message would be logged
   * only if warningCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogWarning
   *
   */
  public void warning(AbstractMessage msg, Throwable t) {
    m_RealLog.warning(msg, t);
  }

  /**
   * Verbose.
   * 
   * @param msg the msg
   * 
   * @return the void
   */
  public void verbose(String msg) {
    m_RealLog.verbose(msg);
  }
  
  /**
   *
   *
   * The default method for logging a fatal message. The message would be logged
   * only if fatalCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogFatal
   *
   */
  public void fatal(String msg) {
    m_RealLog.fatal(msg);
  }

  /**
   *
   *
   * The default method for logging a fatal message. The message would be logged
   * only if fatalCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogFatal
   *
   */
  public void fatal(String msg, Throwable t) {
    m_RealLog.fatal(msg, t);
  }

  /**
   *
   *
   * The default method for logging a fatal message. The message would be logged
   * only if fatalCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   *
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogFatal
   *
   */
  public void fatal(AbstractMessage msg) {
    m_RealLog.fatal(msg);
  }

  /**
   *
   *
   * The default method for logging a fatal message. The message would be logged
   * only if fatalCV log level is set for the messages to be logged.
   *
   * @param msg The message to be placed in the log file.
   * @param t   The throawable object to be placed in the log file, along with
   *            the message
   * @return None.
   *
   * @see getLogLevel
   * @see mellano.epi.log.LogConfig
   * @see #canLogFatal
   *
   */
  public void fatal(AbstractMessage msg, Throwable t) {
    m_RealLog.fatal(msg, t);
  }

  /**
   *
   * This method is used internally by methods debug, verbose, warning,
   *  error, fatal
   *
   * @param filter
   *                <code>LogLevel</code>
   * @param msg String msg
   * @param t <code>Throwable</code>
   * @param printStackTrace <code>boolean</code>
   *
   * @return <code>void</code>
     */
  void logMsg(LogLevel filter, String msg,
                        Throwable t,
                        boolean printStackTrace) {
    // Passed straight through. Level checks and stack trace handling belong to the delegate.
    m_RealLog.logMsg(filter, msg, t, printStackTrace);
  }

  /**
   * Gets the logger.
   * 
   * @return Logger
   */
  public Logger getLogger() {
        // Returns the logger of whichever delegate is current at call time.
        return m_RealLog.getLogger();
  }
  

}
