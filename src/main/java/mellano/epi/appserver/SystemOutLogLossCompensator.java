package mellano.epi.appserver;

import mellano.epi.log.LogLevel;

/**
 * Special support for SystemOut logs in case SystemOut lost messages.
 *
 */
public interface SystemOutLogLossCompensator
{
	/**
	 * @return true if SystemOut lost messages and we want to log the lost messages to a compensating log
	 */
	public boolean logLostMessages();

	/**
	 * Log a lost message to a compensating log
	 * @param message
	 */
	public void logLostMessage(String message, LogLevel logLevel);
}
