/*
 * Bridges java.util.logging into this package's logs. publish formats each record with
 * NoopFormatter, which adds only a trailing newline to the formatted message. It then maps the
 * record's level through LogLevelTranslator and hands the result to the Log found under the
 * record's logger name.
 */
package mellano.epi.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 
 * A Handler for java.util.logging that sends all output to the default APM
 * loggers.
 * 
 */
class ApmJavaUtilLoggingHandler extends Handler {


	private static class NoopFormatter extends java.util.logging.Formatter {
		public String format(LogRecord record) {
			return formatMessage(record) + "\n";
		}

	}

	public ApmJavaUtilLoggingHandler() {
		setFormatter(new NoopFormatter());
		setLevel(Level.ALL);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#close()
	 */
	public void close() {
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#flush()
	 */
	public void flush() {
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	public void publish(LogRecord record) {
		String msg = getFormatter().format(record);
		LogLevel apmLevel = LogLevelTranslator.fromJavaLogging(record
				.getLevel());
		String loggerName = record.getLoggerName();
		// A record with no logger name is sent to the log literally named "null", so the lookup
		// always gets a name.
		if (loggerName == null) {
			loggerName = "null";
		}
		Log log = LogManagerFactory.get().find(loggerName);
		// Whether a stack trace is printed follows the target log's own setting.
		log.logMsg(apmLevel, msg, record.getThrown(), log.isPrintingStackTrace());
	}

}
