package mellano.epi.session;

/**
 * Controls session interruption, graceful shutdown and the data dictionary refresh interval.
 */
public interface SessionManager {
	/**
	 * Returns the name of the UserContext class.
	 */
	public String getUserContextClass();
	
	/**
	 * Stop a session that is running. 
	 */
	public boolean interruptSession(EpiSessionId sessionId) throws EpiSessionException;
	
	
	/**
	 * Starts graceful shutdown. isGracefulShutdown and getShutdownTimeout describe the resulting
	 * mode.
	 */
	public boolean gracefulShutdown();
	
	/**
	 * indicates if the EPI server is in graceful shutdown mode
	 */
	public boolean isGracefulShutdown();
	
	/**
	 * returns the number of seconds to wait during gracefulShutdown for
	 * sessions to complete
	 */
	public int getShutdownTimeout();
	
	/**
	 * Interrupts the given thread.
	 */
	public void interruptThread(Thread t) throws SecurityException;
	
	/**
	 * No-argument form of interruptThread. No target thread is passed in.
	 */
	public void interruptThread() throws SecurityException;
	
	/**
	 * if true, then timeouts and interruptions of session threads are being fired
	 */
	public boolean isActive();
	
	/**
	 * Maximum number of seconds between data dictionary refresh operations.
	 */
	public int getSecondsBetweenDataDictionaryRefresh();
}
