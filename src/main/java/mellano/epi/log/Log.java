package mellano.epi.log;

import mellano.epi.util.AbstractMessage;
import mellano.epi.util.IoUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This class should be used to generate log data, serving as the access point to the logging framework.
 *
 * <p>
 * It represents the front end, or access point to a logging back end - where the data is being sent.
 * <p>
 * Why use logging?
 * <p>To debug a product - i.e. find out what's going on inside it.
 * <p>To keep up to date on the status of the product.  (diagnose)
 * <p>Use logging instead of printing to System.out as it allows the user to:
 *  <ul>
 *    <li> One can filter logging statements and not filter others. For instance, filter debug
 *         logging statements based on name of the log.</li>
 *    <li> One can also reconfigure the behavior of the logging.</li>
 *    <li> One can also defer when the log messages are formatted and where they are sent.</li>
 *  </ul>
 *
 * <p>Note: Please use a static constant for the log name, using the pkg.class naming scheme.
 */
public abstract class Log
{
    /**
     * These three initialize in textual order. The logger's constructor receives defaultFormatter,
     * so the formatter must come first. The cast below needs whichever formatter was chosen to
     * also implement DateFormatter, as FallBackFormatter does.
     */
    static Formatter defaultFormatter = initInterFormatter();
    static Logger defaultLogger = initInternLogger();
    static DateFormatter dateFormatter = (DateFormatter) defaultFormatter;

    /**
     * Loads BasicFormatter by name and catches any Throwable, including linkage errors, so
     * choosing a formatter never fails class initialization of Log. FallBackFormatter is used
     * instead.
     */
    private static Formatter initInterFormatter()
    {
        Formatter formatter = null;

        try
        {
            Class formcl = Class.forName( "mellano.epi.log.BasicFormatter" );
            Object forminst = formcl.newInstance();
            formatter = (Formatter) forminst;
        } catch (Throwable cnfe)
        {
            formatter = new FallBackFormatter();
        }
        return formatter;
    }

    /**
     * Builds the default logger from the class named by the system property
     * mellano.epi.log.DefaultLoggerClass, or StandardOutLogger if it is unset. That class needs a
     * public constructor taking a single Formatter. Any failure, from a missing class to a
     * throwing constructor, yields the anonymous logger below, which writes to System.out.
     */
    private static Logger initInternLogger()
    {
        Logger logger = null;
        try
        {
            // allow the user to configure the default logger class...
            //
            String defaultLoggerClassName =
                    System.getProperty( "mellano.epi.log.DefaultLoggerClass" );
            if (defaultLoggerClassName == null)
            {
                defaultLoggerClassName = "mellano.epi.log.StandardOutLogger";
            }

            Class sologger = Class.forName( defaultLoggerClassName );
            Constructor constructor = sologger.getConstructor(
                    new Class[]{Class.forName( "mellano.epi.log.Formatter" )} );
            logger = (Logger) constructor.newInstance( new Object[]{defaultFormatter} );
        } catch (Throwable cnfe)
        {
            logger = new Logger()
            {
                Formatter m_formatter = defaultFormatter;

                public Formatter getFormatter()
                {
                    return m_formatter;
                }

                // The configuration and formatter passed here are ignored; the formatter changes
                // only through setFormatter.
                public void init( HashMap initialConfigData, Formatter thisFormatter )
                {
                }

                public void log( LogLevel filter, String msg, Throwable t, boolean printStackTrace )
                {
                    Formatter thisFormatter = getFormatter();

                    StringBuffer thisBuf = new StringBuffer();
                    // A FormatterThrowable receives the throwable itself, and printStackTrace then
                    // has no effect. Other formatters get the throwable's trace appended after a
                    // newline. When there is no throwable and printStackTrace is set, they get the
                    // current call stack instead.
                    if (thisFormatter instanceof FormatterThrowable)
                    {
                        ((FormatterThrowable) thisFormatter).format( thisBuf, filter, msg, t );
                    } else
                    {
                        thisFormatter.format( thisBuf, filter, msg );
                        if (t != null)
                        {
                            // -- Dump the stack trace for this exception...
                            //
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter( sw );
                            t.printStackTrace( pw );
                            // Flushed before the buffer is read so no text stays inside the
                            // PrintWriter.
                            pw.flush();
                            thisBuf.append( '\n' );
                            thisBuf.append( sw.getBuffer() );
                        } else if (printStackTrace)
                        {
                            // now we can get a stack trace...
                            //
                            thisBuf.append( getStackTrace( new Throwable() ) );
                        }
                    }
                    System.out.println( thisBuf.toString() );
                    System.out.flush();
                }

                public void log( LogLevel filter, mellano.epi.util.AbstractMessage msg, Throwable t, boolean printStackTrace )
                {
                    log( filter, msg.localize(), t, printStackTrace );
                }

                public void logThrowable( Throwable t )
                {
                    // A null throwable is ignored. The message passed on is null when the
                    // throwable carries none.
                    if (t != null)
                    {
                        log( s_LoggedExceptionSeverity, t.getMessage(), t, false );
                    }
                }

                public void setFormatter( Formatter f )
                {
                    m_formatter = f;
                }

                // The printed trace begins with the new Throwable's own line and includes this
                // method's frame.
                private String getStackTrace( Throwable t )
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter( sw );

                    // -- First print the stack trace text..
                    //
                    pw.print( "\n" + Msg.def.get( Msg.strStackTraceCN ) );
                    t.printStackTrace( pw );

                    String s = sw.toString();

                    return s;
                }
            };
        }
        return logger;
    }

    abstract void setName( String name );

    /**
     * Gets the name of this logger, or the class name if an association was made to a Class instead of a name.
     *
     * @return the logger's name
     */
    public abstract String getName();

    abstract void setFilterLevel( LogLevel level );

    abstract LogLevel getFilterLevel();

    abstract LogLevel getEffectiveFilterLevel();

    abstract boolean isPrintingStackTrace();

    /**
     * Returns <code>true</code> if logging of performance messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of performance information might be performed.
     *
     * @return <code>true</code> if performance information
     *         may be logged
     */
    public abstract boolean canLogPerformance();

    /**
     * Returns <code>true</code> if logging of performance messages is enabled and the
     * specified threshold time has been met or exceeded, and
     * <code>false</code> otherwise.  When this method returns
     * <code>true</code>, the collection of performance information might be performed.
     *
     * @param elapsedTime the time value to test
     * @return <code>true</code> if performance information
     *         may be logged
     */
    public abstract boolean canLogPerformance( long elapsedTime );

    /**
     * Returns the LogLevel filter for this logger.
     *
     * @return the logger's log level
     */
    public abstract LogLevel getLogLevel();

    /**
     * Returns <code>true</code> if logging of debug messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if debug logging is enabled
     */
    public abstract boolean canLogDebug();

    /**
     * Returns <code>true</code> if logging of info messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if info logging is enabled
     */
    public abstract boolean canLogInfo();

    /**
     * Returns <code>true</code> if logging of warning messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if warning logging is enabled
     */
    public abstract boolean canLogWarning();

    /**
     * Returns <code>true</code> if logging of error messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if error logging is enabled
     */
    public abstract boolean canLogError();

    /**
     * Returns <code>true</code> if logging of fatal messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if fatal logging is enabled
     */
    public abstract boolean canLogFatal();

    /**
     * Returns <code>true</code> if logging of verbose messages is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @return <code>true</code> if verbose logging is enabled
     */
    public abstract boolean canLogVerbose();

    /**
     * Returns <code>true</code> if logging of messages at the specified level is enabled, and
     * <code>false</code> otherwise.  When this method returns <code>true</code>, the
     * collection of log information might be performed.
     *
     * @param level       The log level, e.g. LogLevel.debugCN or LogLevel.errorCN.
     * @return <code>true</code> if the log level is enabled
     */
    abstract boolean canLog( LogLevel level );

    /**
     * Logs performance data.
     *
     * @param elapsedTime the elapsed time
     * @param operation   the operation being timed
     */
    public abstract void performance( long elapsedTime, String operation );

    /**
     * Logs a debug message.
     *
     * @param msg the message to log
     */
    public abstract void debug( String msg );

    /**
     * Logs a debug message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void debug( String msg, Throwable t );

    /**
     * Logs a debug message.
     *
     * @param msg the message to log
     */
    public abstract void debug( AbstractMessage msg );

    /**
     * Logs a debug message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void debug( AbstractMessage msg, Throwable t );

    /**
     * Logs an error message.
     *
     * @param msg the message to log
     */
    public abstract void error( String msg );

    /**
     * Logs an error message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void error( String msg, Throwable t );

    /**
     * Logs an error message.
     *
     * @param msg the message to log
     */
    public abstract void error( AbstractMessage msg );

    /**
     * Logs an error message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void error( AbstractMessage msg, Throwable t );

    /**
     * Logs an informational message.
     *
     * @param msg the message to log
     */
    public abstract void info( String msg );

    /**
     * Logs an informational message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void info( String msg, Throwable t );

    /**
     * Logs an informational message.
     *
     * @param msg the message to log
     */
    public abstract void info( AbstractMessage msg );

    /**
     * Logs an informational message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void info( AbstractMessage msg, Throwable t );

    /**
     * Logs a warning message.
     *
     * @param msg the message to log
     */
    public abstract void warning( String msg );

    /**
     * Logs a warning message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void warning( String msg, Throwable t );

    /**
     * Logs a warning message.
     *
     * @param msg the message to log
     */
    public abstract void warning( AbstractMessage msg );

    /**
     * Logs a warning message along with an exception and its stack trace.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void warning( AbstractMessage msg, Throwable t );

    /**
     * Logs a verbose message.
     *
     * @param msg the message to log
     */
    public abstract void verbose( String msg );

    /**
     * Logs a fatal message.
     *
     * @param msg the message to log
     */
    public abstract void fatal( String msg );

    /**
     * Logs a fatal message along with the stack trace of the specified exception.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void fatal( String msg, Throwable t );

    /**
     * Logs a fatal message.
     *
     * @param msg the message to log
     */
    public abstract void fatal( AbstractMessage msg );

    /**
     * Logs a fatal message along with the stack trace of the specified exception.
     *
     * @param msg the message to log
     * @param t   the exception causing the invocation of this method
     */
    public abstract void fatal( AbstractMessage msg, Throwable t );

    static LogLevel s_LoggedExceptionSeverity = LogLevel.errorCN;

    /**
     * One-way switch set by showClassNames(). When true, each message is prefixed with its log's
     * name and ": ".
     */
    static boolean showClassNames = false;

    /**
     * Returns the default Logger used by the LogManager if no Logger is specified at startup time or assigned at
     * runtime.
     *
     * @return The Logger that is used as the default.
     */
    public static Logger getDefaultLogger()
    {
        return defaultLogger;
    }

    /**
     * Sets the default Logger that shall be used if no Logger is specified at startup time or assigned at runtime.
     *
     * @param logger The Logger to use as the default for the LogManager.
     *
     * @return The Logger that was previously used as the default.
     */
    public static synchronized Logger setDefaultLogger( Logger logger )
    {
        // Returns the previous logger so a caller can restore it. s_EmergencyLogger does not
        // change.
        Logger oldLogger = defaultLogger;
        defaultLogger = logger;
        return oldLogger;
    }

    abstract void logMsg(
        LogLevel filter,
        String msg,
        Throwable t,
        boolean printStackTrace );

    /**
     * Captured once during class initialization, after defaultLogger is set. It never follows
     * later setDefaultLogger calls, so failure reports still reach the original default logger.
     */
    static final Logger s_EmergencyLogger = defaultLogger;

    /**
     * Logs the given throwable through the logger configured for its class.
     *
     * @param t the throwable to log
     */
    public static void logThrowable( Throwable t )
    {
        // Per-thread guard: a throwable logged while this thread is already inside logThrowable
        // goes only to standard error. The early return sits outside the try, so it does not clear
        // the outer call's flag.
        if (s_LoggingThrowable.get() == Boolean.TRUE)
        {
            // already logging a throwable on this thread; avoid recursion
            t.printStackTrace();
            return;
        }

        try
        {
            // Cleared in finally so a failure cannot leave the thread permanently marked.
            s_LoggingThrowable.set( Boolean.TRUE );
            logThrowableIntern( t );
        }
        catch (Throwable th)
        {
            // Both the original throwable and the failure go to standard error; nothing escapes to
            // the caller.
            t.printStackTrace();
            th.printStackTrace();
        }
        finally
        {
            s_LoggingThrowable.set( null );
        }
    }

    /**
     * The checks run in this order. A missing manager means the throwable is printed to standard
     * output. Next comes the level of the log found for the throwable's class, then the manager's
     * per-class exclusion. A LogException anywhere in the cause chain goes to standard output
     * rather than through a logger.
     */
    private static void logThrowableIntern( Throwable t )
    {
        LogManager manager = LogManagerFactory.get();
        if (manager == null)
        {
            // With no manager there is no level or class filter, so the throwable is always
            // printed, under a different message code than logThrowableAvoidingRecursion uses.
            logThrowableFallback( null, t, 11 );
            return;
        }

        Log expLog = manager.find( t.getClass() );
        if (!expLog.canLog( Log.s_LoggedExceptionSeverity ))
        {
            return;
        }

        if (!manager.isExceptionLoggable( t.getClass().getName() ))
        {
            return;
        }

        if (isLogException( t ))
        {
            logThrowableAvoidingRecursion( null, t );
            return;
        }

        // A log without its own logger falls back to the current default logger.
        Logger lgr = expLog.getLogger();
        if (lgr == null)
        {
            lgr = defaultLogger;
        }

        if (lgr != null)
        {
            try
            {
                lgr.logThrowable( t );
            }
            catch (Throwable e)
            {
                // prevent logging recursive problems
                String m = Msg.def.get(
                        Msg.errLoggerThrewExceptionCN,
                        e.getClass().getName(),
                        Msg.def.get( Msg.msgAutomaticExceptionLoggingCN ),
                        IoUtil.getStackTrace( e ) );

                // Goes to the logger captured at class initialization, with printStackTrace set.
                s_EmergencyLogger.log( Log.s_LoggedExceptionSeverity, m, t, true );
            }
        }
    }

    /**
     * An internal call that does not do any logging.  Instead, it gives the
     * message to standard out.
     *
     * @param msg The message to give to standard out.
     * @param t   The associated throwable
     */
    static void logThrowableAvoidingRecursion( String msg, Throwable t )
    {
        // No level filter, manager or formatter is consulted; the text is always printed.
        logThrowableFallback( msg, t, 10 );
    }

    /**
     * Builds msg, a newline, then the stack trace. The newline appears only when both are present,
     * and with both null an empty text is passed into message msgReasonCode. The result is printed
     * after the date and ": ".
     */
    private static void logThrowableFallback( String msg, Throwable t,
                                              int msgReasonCode )
    {
        StringBuffer buf = new StringBuffer();
        boolean hasMsg = msg != null;
        if (hasMsg)
        {
            buf.append( msg );
        }

        if (t != null)
        {
            if (hasMsg)
            {
                buf.append( "\n" );
            }
            IoUtil.printStackTrace( t, buf );
        }

        String fullMsg = Msg.def.get( msgReasonCode, buf.toString() );
        buf = new StringBuffer();
        // dateFormatter is the default formatter cast during class initialization, so this works
        // even without a manager.
        dateFormatter.formatDate( buf );
        buf.append( ": " );

        buf.append( fullMsg );
        System.out.println( buf.toString() );
    }

    /**
     * Used when BasicFormatter cannot be loaded. It must implement DateFormatter because Log casts
     * the default formatter to that type.
     */
    private static class FallBackFormatter
        implements DateFormatter, Formatter
    {
        public FallBackFormatter()
        {
            super();
        }

        /**
         *  This method is the fallback formatting of the logged message.
         */
        public void format(
            StringBuffer outputBuf, LogLevel filter, String msg )
        {
            // The level is ignored and the message appended unchanged; a null message appears as
            // "null".
            outputBuf.append( msg );
        }


        /**
         * Initialize this formatter.  This request is such that
         * this formatter can be reconfigurable.
         *
         * @param initial_config_data
         *        any initial configurable data that can be passed on
         *        to the formatter.
         */
        public void init( HashMap initial_config_data )
        {
        }

        /**
         * Formats the current date/time to be used by the loggers.
         * The output format is <code>yyyy/MM/dd&nbsp;HH:mm:ss</code>.
         *
         * @param thisBuf the buffer to which the date/time should be appended
         */
        public void formatDate( StringBuffer thisBuf )
        {
            // SimpleDateFormat keeps mutable state, so a fresh instance per call avoids sharing
            // one across threads.
            DateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
            Date date = new Date();
            thisBuf.append( dateFormat.format( date ) );
        }
    }  // end static class FallBackFormatter

    /**
     * Returns the logger that is actually used, if specified by the log
     * manager configuration, or <code>null</code> if not.
     *
     * @return The Logger used by the LogManager.
     */
    public abstract Logger getLogger();

    /**
     * Holds Boolean.TRUE while this thread is inside logThrowable. It is compared by identity, so
     * only Boolean.TRUE itself counts.
     */
    private static final ThreadLocal s_LoggingThrowable = new ThreadLocal();

    /**
     * True if t or any throwable in its cause chain is a LogException; reaching null ends the walk
     * with false.
     */
    static boolean isLogException( Throwable t )
    {
        if (t == null)
        {
            return false;
        }

        if (t instanceof LogException)
        {
            return true;
        }

        return isLogException( t.getCause() );
    }

    static void showClassNames()
    {
        showClassNames = true;
    }

    /**
     * Appends a "safe" String value of the specified Object to the buffer.
     * Prevents <code>toString()</code> from throwing a runtime error out of this method.
     *
     * @param buf
     *        the buffer to append to
     * @param obj
     *        the object to add, may be <code>null</code>
     */
    public static void safeString( StringBuffer buf, Object obj )
    {
        // Declared outside the try so the catch block can name the class.
        Class cls = null;
        try
        {
            if (obj != null)
            {
                cls = obj.getClass();
                if (cls.isArray())
                {
                    Class elemType = cls.getComponentType();

                    // Any reference component type matches, including nested arrays, so new
                    // int[][]{{1,2},{3}} gives "[[1, 2], [3]]" through the recursion.
                    if (Object.class.isAssignableFrom( elemType ))
                    {
                        addToBuffer( buf, (Object[]) obj );
                        return;
                    } else if (int.class == elemType)
                    {
                        addToBuffer( buf, (int[]) obj );
                        return;
                    } else if (boolean.class == elemType)
                    {
                        addToBuffer( buf, (boolean[]) obj );
                        return;
                    } else if (byte.class == elemType)
                    {
                        addToBuffer( buf, (byte[]) obj );
                        return;
                    } else if (char.class == elemType)
                    {
                        addToBuffer( buf, (char[]) obj );
                        return;
                    } else if (double.class == elemType)
                    {
                        addToBuffer( buf, (double[]) obj );
                        return;
                    } else if (float.class == elemType)
                    {
                        addToBuffer( buf, (float[]) obj );
                        return;
                    } else if (long.class == elemType)
                    {
                        addToBuffer( buf, (long[]) obj );
                        return;
                    } else if (short.class == elemType)
                    {
                        addToBuffer( buf, (short[]) obj );
                        return;
                    }
                }
            }

            // Reached for null and for non-array objects; a null object gives "null".
            buf.append( String.valueOf( obj ) );
        }
        catch (Throwable t)
        {
            // When the class is known, message 42 receives the class name, "@" and the hex hash,
            // so a hash of 255 gives "ff". If hashCode also throws, the text stays empty.
            String str = "";
            if (cls != null)
            {
                try
                {
                    str = cls.getName() + '@' + Integer.toHexString( obj.hashCode() );
                }
                catch (Throwable tAgain)
                {
                    // do nothing
                }
            }
            buf.append( Msg.def.get( Msg.toStringFailedCN, str ));
        }
    }

    /**
     * Writes "[a, b, c]" with ", " between elements, and "[]" for an empty array. Each element
     * goes through safeString, so one failing element does not stop the rest.
     */
    private static void addToBuffer( StringBuffer buf, Object[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            safeString( buf, arr[i] );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, int[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, boolean[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    /**
     * Bytes print as signed decimals, so 0xFF prints as -1.
     */
    private static void addToBuffer( StringBuffer buf, byte[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    /**
     * Characters print as themselves, not as codes, so {'a','b'} gives "[a, b]".
     */
    private static void addToBuffer( StringBuffer buf, char[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, double[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, float[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, long[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }

    private static void addToBuffer( StringBuffer buf, short[] arr )
    {
        buf.append( "[" );
        int num = arr.length;
        for (int i = 0; i < num; i++)
        {
            if (i > 0)
            {
                buf.append( ", " );
            }
            buf.append( String.valueOf( arr[i] ) );
        }
        buf.append( "]" );
    }
}
