package mellano.epi.log;

import mellano.epi.session.SessionManagerFactory;
import mellano.epi.util.AbstractMessage;
import mellano.epi.util.IoUtil;

/**
 * Standard implementation of {@link Log}: filters messages by level and hands
 * them to its own logger or, if none is set, to the default logger.
 */
class LogCls extends Log
{
    private LogLevel filterLevel;
    private Logger   logger           = null;
    private String   name;
    private boolean  printStackTrace;
    /**
     * Inclusive lower bound for canLogPerformance(long), used only when logsPerformance is true.
     */
    private long     perfThreshold    = 0L;
    private boolean  logsPerformance  = false;

    /**
     * Creates a new log instance by specifying the following values.
     *
     * @param logName
     *        the logger's name
     * @param level
     *        filter to use
     * @param logger
     *        where to send the messages
     * @param printStackTrace
     *        whether the stack trace should be printed
     *        on error/exception
     * @param logPerf
     *        whether performance messages are logged
     * @param perfThreshold
     *        how long an operation must be
     *        before a log message is generated (see <code>canLogPerformance(long)</code>)
     */
    LogCls( String logName, LogLevel level, Logger logger,
            boolean printStackTrace,
            boolean logPerf, long perfThreshold )
    {
        // A null level or name throws LogException. A null logger is allowed; the default logger
        // is then used on every call.
        if (level == null)
        {
            throw new LogException( Msg.def.get( Msg.expNullArgCN, "level" ) );
        }
        if (logName == null)
        {
            throw new LogException( Msg.def.get( Msg.expNullArgCN, "logName" ) );
        }
        // The name must be set before setFilterLevel, which compares it against "package.class" to
        // decide whether to enable debug messages globally.
        name = logName;
        setFilterLevel( level );
        this.logger = logger;
        this.printStackTrace = printStackTrace;
        this.logsPerformance = logPerf;
        this.perfThreshold = perfThreshold;
    }

    /**
     * Creates a new log instance by specifying the name and filter level to use.
     *
     * @param logName the logger's name
     * @param level   filter to use
     */
    LogCls( String logName, LogLevel level )
    {
        // No own logger, no stack traces, no performance logging, and a threshold of 0.
        this( logName, level, null, false, false, 0 );
    }

    /**
     * Sets the name of this log.
     *
     * @param n
     *        the name to set
     */
    void setName( String n )
    {
        // Not checked for null or against "package.class"; a debug switch already made by
        // setFilterLevel stays on.
        name = n;
    }

    /**
     * Gets the name of this logger.
     *
     * @return the logger's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the filter level.
     *
     * @param level
     *        filter to set
     */
    synchronized void setFilterLevel( LogLevel level )
    {
        filterLevel = level;

        // debug or verbose on any log other than the placeholder
        // "package.class" turns on debug messages globally
        //
        if (( level == LogLevel.debugCN || level == LogLevel.verboseCN ) &&
            !"package.class".equals( name ) )
        {
            // The switch is static and never turned off. Lowering this level later does not
            // disable debug messages for any log.
            activateDebugMessages();
        }
    }


    /**
     * This method returns the specific filter level of this log,
     * ignoring the default filter level.
     *
     * @return the filter to use
     */
    synchronized LogLevel getFilterLevel()
    {
        return filterLevel;
    }


    /**
     * This method returns the filter level that is currently in use.  It checks to
     * see if a LogManager exists - and if so, whether it has a default log.
     * If there is, then that log's filter level is in use - otherwise the
     * local one is simply returned.
     *
     * @return the filter to use
     */
    LogLevel getEffectiveFilterLevel()
    {
        // When the manager has a default log, its level overrides this log's own level in every
        // canLog check. That log's getFilterLevel is used, not getEffectiveFilterLevel, so this
        // cannot recurse even when the default log is this one.
        LogManager manager = LogManagerFactory.get();
        if (manager == null)
            return filterLevel;
        Log def = manager.find();
        if (def != null)
            return def.getFilterLevel();
        return filterLevel;
    }


    /**
     * Returns whether <code>this</code> Log prints exception stack traces or not.
     * <code>true</code> indicates stack traces will be dumped.
     *
     * @return whether the stack trace will be printed
     */
    boolean isPrintingStackTrace()
    {
        return printStackTrace;
    }

    /**
     * Returns whether this logger has performance logging enabled.
     *
     * @return <code>true</code> implies it will, <code>false</code> otherwise
     * @see LogLevel
     */
    public boolean canLogPerformance()
    {
        return ( logsPerformance );
    }

    /**
     * Returns whether this logger has performance logging enabled, and whether the <code>elapsedTime</code>
     * given has reached the threshold for performance logging.  This allows one to test against thresholds for
     * performance logging.  The threshold must be met or exceeded to return <code>true</code>.
     *
     * @param elapsedTime the time value to test
     * @return <code>true</code> implies it will, <code>false</code> otherwise
     * @see LogLevel
     */
    public boolean canLogPerformance( long elapsedTime )
    {
        // The threshold is inclusive: with a threshold of 100, an elapsed time of 100 passes and
        // 99 does not.
        return ( logsPerformance && perfThreshold <= elapsedTime );
    }

    /**
     * Returns the LogLevel filter for this logger.
     *
     * @return the logger's log level
     */
    public LogLevel getLogLevel()
    {
        return getFilterLevel();
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if debug level is enabled
     */
    public boolean canLogDebug()
    {
        return ( isLoggingDebugMessages && canLog( LogLevel.debugCN ) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if info level is enabled
     */
    public boolean canLogInfo()
    {
        return ( canLog( LogLevel.infoCN) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if warning level is enabled
     */
    public boolean canLogWarning()
    {
        return ( canLog( LogLevel.warningCN ) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if error level is enabled
     */
    public boolean canLogError()
    {
        return ( canLog( LogLevel.errorCN ) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if fatal level is enabled
     */
    public boolean canLogFatal()
    {
        return ( canLog( LogLevel.fatalCN ) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return true if verbose level is enabled
     */
    public boolean canLogVerbose()
    {
        return ( canLog( LogLevel.verboseCN ) );
    }

    /**
     * Returns <code>true</code> if logging of messages is enabled.
     * When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @param level       The log level, e.g. LogLevel.debugCN or LogLevel.errorCN.
     *
     * @return true if the log level is enabled
     */
    boolean canLog( LogLevel level )
    {
        // Debug also needs the global switch, which stays off until some log other than
        // "package.class" is given debug or verbose. Otherwise a message passes when its level
        // value is at least the effective level's value; with an effective value of 3, values 3
        // and above pass.
        if (level == LogLevel.debugCN && !isLoggingDebugMessages)
        {
            return false;
        }
        else if (getEffectiveFilterLevel().value <= level.value)
        {
            return ( true );
        }
        return ( false );
    }

    /**
     * Logs performance data.
     *
     * @param elapsedTime the elapsed time
     * @param operation   the operation being timed
     */
    public void performance( long elapsedTime, String operation )
    {
        // Only the level filter with performanceCN applies here. logsPerformance and the threshold
        // are not consulted, so callers check canLogPerformance first.
        String msg = Msg.def.get( Msg.msgPerformanceCN, String.valueOf( elapsedTime ), operation );
        logMsg( LogLevel.performanceCN, msg, null, printStackTrace );
    }

    /**
     * Logs a debug message.
     *
     * @param msg the message to log
     */
    public void debug( String msg )
    {
        logMsg( LogLevel.debugCN, msg, null, printStackTrace );
    }

    /**
     * Logs a debug message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void debug( String msg, Throwable t )
    {
        logMsg( LogLevel.debugCN, msg, t, printStackTrace );
    }

    /**
     * Logs a debug message.
     *
     * @param msg the message to log
     */
    public void debug( AbstractMessage msg )
    {
        // As in every AbstractMessage overload, the message is localized before filtering. A null
        // msg throws even when the level is filtered out.
        logMsg( LogLevel.debugCN, msg.localize(), null, printStackTrace );
    }

    /**
     * Logs a debug message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void debug( AbstractMessage msg, Throwable t )
    {
        logMsg( LogLevel.debugCN, msg.localize(), t, printStackTrace );
    }

    /**
     * Logs an error message.
     *
     * @param msg the message to log
     */
    public void error( String msg )
    {
        logMsg( LogLevel.errorCN, msg, null, printStackTrace );
    }

    /**
     * Logs an error message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void error( String msg, Throwable t )
    {
        logMsg( LogLevel.errorCN, msg, t, printStackTrace );
    }

    /**
     * Logs an error message.
     *
     * @param msg the message to log
     */
    public void error( AbstractMessage msg )
    {
        logMsg( LogLevel.errorCN, msg.localize(), null, printStackTrace );
    }

    /**
     * Logs an error message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void error( AbstractMessage msg, Throwable t )
    {
        logMsg( LogLevel.errorCN, msg.localize(), t, printStackTrace );
    }

    /**
     * Logs an informational message.
     *
     * @param msg the message to log
     */
    public void info( String msg )
    {
        logMsg( LogLevel.infoCN, msg, null, printStackTrace );
    }

    /**
     * Logs an informational message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void info( String msg, Throwable t )
    {
        logMsg( LogLevel.infoCN, msg, t, printStackTrace );
    }

    /**
     * Logs an informational message.
     *
     * @param msg the message to log
     */
    public void info( AbstractMessage msg )
    {
        logMsg( LogLevel.infoCN, msg.localize(), null, printStackTrace );
    }

    /**
     * Logs an informational message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void info( AbstractMessage msg, Throwable t )
    {
        logMsg( LogLevel.infoCN, msg.localize(), t, printStackTrace );
    }

    /**
     * Logs a warning message.
     *
     * @param msg the message to log
     */
    public void warning( String msg )
    {
        logMsg( LogLevel.warningCN, msg, null, printStackTrace );
    }

    /**
     * Logs a warning message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void warning( String msg, Throwable t )
    {
        logMsg( LogLevel.warningCN, msg, t, printStackTrace );
    }

    /**
     * Logs a warning message.
     *
     * @param msg the message to log
     */
    public void warning( AbstractMessage msg )
    {
        logMsg( LogLevel.warningCN, msg.localize(), null, printStackTrace );
    }

    /**
     * Logs a warning message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void warning( AbstractMessage msg, Throwable t )
    {
        logMsg( LogLevel.warningCN, msg.localize(), t, printStackTrace );
    }

    /**
     * Logs a verbose message.
     *
     * @param msg the message to log
     */
    public void verbose( String msg )
    {
        logMsg( LogLevel.verboseCN, msg, null, printStackTrace );
    }

    /**
     * Logs a fatal message.
     *
     * @param msg the message to log
     */
    public void fatal( String msg )
    {
        logMsg( LogLevel.fatalCN, msg, null, printStackTrace );
    }

    /**
     * Logs a fatal message along with the stack trace of the specified exception.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void fatal( String msg, Throwable t )
    {
        logMsg( LogLevel.fatalCN, msg, t, printStackTrace );
    }

    /**
     * Logs a fatal message.
     *
     * @param msg the message to log
     */
    public void fatal( AbstractMessage msg )
    {
        logMsg( LogLevel.fatalCN, msg.localize(), null, printStackTrace );
    }

    /**
     * Logs a fatal message along with the stack trace of the specified exception.
     *
     * @param msg the message to log
     * @param t   the excpetion causing the invocation of this method
     */
    public void fatal( AbstractMessage msg, Throwable t )
    {
        logMsg( LogLevel.fatalCN, msg.localize(), t, printStackTrace );
    }

    void logMsg(
            LogLevel filter,
            String msg,
            Throwable t,
            boolean printStackTrace )
    {
        // The name prefix is added before any other step, so it also appears in the
        // standard-output path for log exceptions.
        if (Log.showClassNames)
        {
            StringBuffer buf = new StringBuffer( getName() );
            buf.append( ": " );
            buf.append( msg );
            msg = buf.toString();
        }

        // Special case for log exceptions
        //
        if (Log.isLogException( t ))
        {
            // A LogException in the chain bypasses the level filter and the configured logger and
            // is printed to standard output.
            Log.logThrowableAvoidingRecursion( msg, t );
            return;
        }

        if (!canLog( filter ))
        {
            return;
        }

        // defaultLogger is read on each call, so a later setDefaultLogger takes effect for logs
        // without their own logger.
        Logger loggerToUse =
                ( logger != null ) ? logger : defaultLogger;

        try
        {
            loggerToUse.log( filter, msg, t, printStackTrace );
        }
        catch (Throwable e)
        {
            // During shutdown a failing logger is ignored silently. Otherwise message 2, with the
            // failure's class, the original text and its stack trace, goes to the emergency logger
            // at the same level.
            if (SessionManagerFactory.isNotInShutdown())
            {
                // prevent logging recursive problems
                //
                String m = Msg.def.get(
                        Msg.errLoggerThrewExceptionCN,
                        e.getClass().getName(),
                        msg,
                        IoUtil.getStackTrace( e ) );

                Log.s_EmergencyLogger.log( filter, m, t, printStackTrace );
            }
        }
    }

    /**
     * Returns the logger that is actually used, if specified by the log manager configuration, or
     * <code>null</code> if not.
     *
     * @return the logger
     */
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Shared by all LogCls instances. It starts false, so debug messages are dropped until some
     * log is given debug or verbose.
     */
    private static boolean isLoggingDebugMessages = false;

    private static void activateDebugMessages()
    {
        if (!isLoggingDebugMessages)
        {
            isLoggingDebugMessages = true;
        }
    }
}
