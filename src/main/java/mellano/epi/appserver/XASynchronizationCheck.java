package mellano.epi.appserver;

/**
 * Supports registering for when XA registration will be complete.
 */
public interface XASynchronizationCheck {
	
	/**
	 * Called regularly, regardless of when status is available
	 * @return true if status is available
	 */
	boolean canRunNow();

	/**
	 * Called when XA transaction times out
	 */
	void pollTimeout();

	/**
	 * Value returned must have the same origin as System.currentTimeMillis()
	 * Although it is best to return last status change time stamp,
	 * it is not required (just the wait time will be longer)
	 * eg if you can get only the last poll timestamp, you can return that,
	 * System.currentTimeMillis()-((now-lastPoll) * 2) or that
	 * System.currentTimeMillis()-(1000*60*60) (1 hour ago) in the worse case
	 * @return timestamp (the best we have of when status last changed.)
	 */
	long getTimeStampOfLastStatusChange();
}
