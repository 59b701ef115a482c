package mellano.epi.lock;

/**
 *  The LockErrorCallback interface is used for dealing with LockExceptions at the time they
 *  occur.  When a class implements this interface, it should register itself with the
 *  LockException class as well
 *
 *  @see LockException#notifyLockErrorCallback()
 */
public interface LockErrorCallback {
	/**
	 * A new LockException has been created, do whatever needs to be done here.
	 *
	 * @param exc The newly created LockException
	 * @Preconditions exc != null
	 */
	public void createLockException( LockException exc);
}
