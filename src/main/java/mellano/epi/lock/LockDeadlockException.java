package mellano.epi.lock;

import mellano.epi.session.EpiSession;

/** This exception class represents a deadlock. LockDeadlockException is an application exception, which indicates
 *  a rolled back transaction, but otherwise resumable processing.
 */
public class LockDeadlockException extends LockException {
    static final long serialVersionUID = 6732947121692580719L;

    /**
     * Every constructor passes deadlockCN, so getErrorType reports a deadlock for any instance of
     * this class.
     */
    public LockDeadlockException(String msg) { 
		super(msg, null, null, null, LockStatus.deadlockCN); 
	}
    public LockDeadlockException( String msg, Throwable cause ) { 
    	super(msg, null, null, cause, LockStatus.deadlockCN); 
    }
    public LockDeadlockException(String msg, EpiSession session, Lockable lockable) {
		super( msg, session, lockable, null, LockStatus.deadlockCN);
	}

}
