package mellano.epi.lock;

import mellano.epi.session.EpiSessionInterruptedException;

/** The LockInterruptedException class represents an interrupt during locking. It is derived from 
 *  EpiSessionInterruptedException and is not a LockException.
 */
public class LockInterruptedException extends EpiSessionInterruptedException {
	static final long serialVersionUID = -4497135423726717368L;

	/**
	 * Because this class is outside the LockException hierarchy, creating it does not notify
	 * registered LockErrorCallbacks.
	 */
	public LockInterruptedException(String msg) { super(msg); }
    
    public LockInterruptedException( String msg, Throwable cause ) {	
		super(msg, cause); 
	}
}
