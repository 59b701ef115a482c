package mellano.epi.log;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.SystemOutLogLossCompensator;
import mellano.epi.error.LoggedException;
import mellano.epi.error.LoggedRuntimeException;
import mellano.epi.session.EpiThread;
import mellano.epi.util.AbstractMessage;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Logger that formats messages and hands them to a PrintHandler for output.
 */
public abstract class PrintStreamLogger extends FormattedLogger
{
    /** Stream the default print handler writes to.
    * If this class is subclassed by a class which handles the output itself, output may be null.
    */
    protected PrintStream output;

    /** PrintHandler instance we delegate print requests to. */
    protected final PrintHandler m_printHandler;

    /** Must set the PrintStream after ctor called.
     */
    protected PrintStreamLogger()
    {
        // output stays null here and must be assigned before the first log. DefaultPrintHandler
        // writes through it on any path other than the app server path.
        m_printHandler = new DefaultPrintHandler(this);
    }

    /**
        * Creates a logger writing to the given stream with the given formatter.
        */
    public PrintStreamLogger(PrintStream os, Formatter formatter)
    {
        output = os;
        m_printHandler = new DefaultPrintHandler(this);
        setFormatter(formatter);
    }

    /**
     * Creates a PrintStreamLogger using the passed print handler.
     * The print handler is responsible for invoking println() on the appropriate PrintStream.
     * @param printHandler print handler for printing to output.
     * @param formatter formatter to use to format the logger output.
     */
        public PrintStreamLogger(PrintHandler printHandler, Formatter formatter) {
            // output is never set here. The supplied handler alone decides where text goes.
            m_printHandler = printHandler;
            setFormatter(formatter);
        }

    public void log( LogLevel logFilter, String message, Throwable throwable, boolean trace )
    {
        // Logs stuff now. We assume message is already localized.
        EpiThread.blockThreadInterruption(true) ;
        // Interruption stays blocked through formatting and printing. The finally clause releases
        // it even if a formatter or handler throws.
        try {
                Formatter thisFormatter = getFormatter();
                // Without a formatter, a new BasicFormatter is built for each call.
                if (thisFormatter == null) {
                    thisFormatter = new BasicFormatter();
                }

                StringBuffer thisBuf = new StringBuffer();

                // The trace flag is not passed to a FormatterThrowable; that formatter decides on
                // the stack trace itself.
                if (thisFormatter instanceof mellano.epi.log.FormatterThrowable) {
                    // If we have a FormatterThrowable, use its format method to format the output
                    ((FormatterThrowable)thisFormatter).format(thisBuf, logFilter, message, throwable);
                }
                else {
                    // If we don't, just use the formatter to format the message, then
                    // use the BasicFormatter static method to handle the throwable and trace
                    BasicFormatter.formatThrowable (thisFormatter, thisBuf, logFilter, message, throwable, trace) ;
                }
                // The message and any throwable text reach the handler as a single string per
                // call.
                m_printHandler.println (logFilter, thisBuf.toString()) ;
        } finally {
                EpiThread.blockThreadInterruption(false) ;
        }
    }

    /**
     * Logs a message, formatting the AbstractMessage and adding the stack trace of Throwable if provided.
     * @param severity severity to log.
     * @param amsg AbstractMessage to log.
     * @param throwable Throwable whose stack trace to include. If null, no Throwable is logged.
     * @param trace true if the stack trace of "throwable" is to be logged.
     */
    public void log(LogLevel severity, AbstractMessage amsg, Throwable throwable, boolean trace) {
        // The message is localized here, so a null amsg throws NullPointerException.
        log (severity, amsg.localize(), throwable, trace);
    }

    /**
     * Logs the passed Throwable.
     * @param throwable Throwable to log.
     */
    public void logThrowable(Throwable throwable) {
            // A null throwable is ignored, and nothing is logged.
            if (throwable == null) {
                return;
            }
            String msg = throwable.getMessage();
            // The version is appended only for throwables that are not LoggedException or
            // LoggedRuntimeException. A null message is passed to appendApmVersion as is.
            if (!(throwable instanceof LoggedException || throwable instanceof LoggedRuntimeException)) {
                msg = LoggedException.appendApmVersion(msg);
            }
            log(Log.s_LoggedExceptionSeverity, msg, throwable, false);
    } // end logThrowable

    /**
     * Subclass-specific initialization.
     * @param initConfig configuration hashmap.
     */
    protected abstract void childInit(HashMap initConfig);

    /**
     * A print handler that is used to write a message to an output device of some sort.
     */
    public interface PrintHandler {

        /**
         * println is called to write a string to an output device of some sort.
         * @param severity level of the message.
         * @param s String to write to an output device.
         */
        void println(LogLevel severity, String s);
    }

    /**
     * The default print handler that writes a message to the stream provided by PrintStreamLogger.
     * A limited number of startup messages that are lost are saved and dumped out when
     * the application server information is available.
     */
    public static class DefaultPrintHandler implements PrintHandler {

        /**
         * At most 50 early messages are kept for replay. Later ones are still printed but not
         * saved.
         */
        private static final int MAX_LOST_MESSAGES = 50;

        private final PrintStreamLogger m_psLogger;

        /**
         * The list is synchronized because handlers can be called from many threads. Compound
         * steps such as toArray followed by clear still lock on the list explicitly.
         */
        private List m_StartupLogRecords = Collections.synchronizedList(new ArrayList());

        public DefaultPrintHandler(PrintStreamLogger ps_Logger) {
            m_psLogger = ps_Logger;
        }

        /**
         * Writes s to the app server log if the output is System.out and an app server is available,
         * else to the logger's output stream.
         */
        public void println(LogLevel severity, String s) {
            // Handle system out logging for a configured application server.  We will save
            // initial log messages and attempt to reconstruct them so that we don't lose messages
            // during application server startup.  After startup, we will log messages directly to the app server
            boolean isSystemOut = m_psLogger.output == System.out;
            // The identity check means only the real System.out qualifies. A stream that merely
            // wraps it takes the direct path.
            boolean isAppServerAvailable = AppServerInfoFactory.isSet();
            if (isAppServerAvailable && isSystemOut) {
                AppServerInfo appServInfo = AppServerInfoFactory.get();

                //If message lists have been saved, we have to dump them first
                if (m_StartupLogRecords.size() > 0) {
                    // Saved startup messages are replayed before the current one, so the app
                    // server log keeps their order.
                    dumpLostLogRecords(appServInfo);
                }
                // log the message to the app server
                appServInfo.log(s,severity);
            }
            else {
                if (isSystemOut) {
                    // The message is both saved and printed now; the saved copy exists only for a
                    // later replay to the app server.
                    saveLostLogRecord(s, severity);
                }
                // write the message to the output stream
                m_psLogger.output.println(s);
                m_psLogger.output.flush();
            }
        }

        /**
         * Saves a log record for later if the application server is not available.
         * @param msg message to log later
         * @param level level of message.
         */
        private void saveLostLogRecord( String msg, LogLevel level ) {
            // Don't save too many messages, just some for later for logging on the app server.
            if ( m_StartupLogRecords.size() < MAX_LOST_MESSAGES ) {
                m_StartupLogRecords.add( new ApmLogRecord( msg, level ) );
            }
        }

        /**
         * Dumps all of the saved log records out using the given application server info.
         * @param appServInfo application server to use for saving log records
         */
        private void dumpLostLogRecords ( AppServerInfo appServInfo ) {
            // The failure text is fetched before the try so the catch can print it.
            String failureMessage = Msg.def.get( Msg.wrnFailedToDumpLostMessagesCN );
            ApmLogRecord[] lostRecords = null;
            try {
                // Take a snapshot of the saved records and clear the list
                synchronized ( m_StartupLogRecords ) {
                    // The snapshot and the clear happen under one lock, so a concurrent add cannot
                    // land between them and vanish.
                    lostRecords = (ApmLogRecord[]) m_StartupLogRecords.toArray(new ApmLogRecord[0]);
                    m_StartupLogRecords.clear();
                }

                // If the app server is not a SystemOutLogLossCompensator, or it declines, the
                // snapshot is simply dropped.
                if ( appServInfo instanceof SystemOutLogLossCompensator ) {
                    SystemOutLogLossCompensator llc = (SystemOutLogLossCompensator)appServInfo ;
                    if ( llc.logLostMessages() ) {
                        llc.logLostMessage(Msg.def.get( Msg.msgRepeatingLostLogMessagesCN) , LogLevel.infoCN);
                        for (int i = 0, num = lostRecords.length; i < num; i++ ) {
                            ApmLogRecord thisRecord = lostRecords[i];
                            llc.logLostMessage( thisRecord.getMessage(), thisRecord.getLogLevel() );
                        }
                        llc.logLostMessage(Msg.def.get( Msg.msgDoneRepeatingLostLogMessagesCN ) ,LogLevel.infoCN);
                    }
                }
            }
            catch (Throwable t) {
                // The failure goes straight to System.out rather than back through this handler.
                System.out.println(failureMessage);
                t.printStackTrace(System.out);
            }
            finally {
                // Clears the list only when no snapshot was taken, so records saved by another
                // thread since the snapshot are kept for the next dump.
                if ( lostRecords == null ) {
                    m_StartupLogRecords.clear();
                }
            }
        }
    }
}
