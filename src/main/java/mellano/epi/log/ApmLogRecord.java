package mellano.epi.log;

/**
 * 
 * Simple struct to hold an APM log message and level.
 * 
 */
class ApmLogRecord {

	/**
	 * Message and level are set only by the constructor; no setters exist.
	 */
	private String m_Message;
	private LogLevel m_Level;

	public ApmLogRecord(String message, LogLevel level) {
		m_Message = message;
		m_Level = level;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return m_Message;
	}

	/**
	 * @return Returns the level.
	 */
	public LogLevel getLogLevel() {
		return m_Level;
	}

}
