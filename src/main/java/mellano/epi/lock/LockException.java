/*
 * Serves as the base for lock failures and carries a LockStatus together with the failing session
 * and lockable, which are held only weakly. A static list of LockErrorCallback listeners is
 * notified from the constructor each time any instance, subclasses included, is created. The
 * listener list is copy-on-write: add and remove build a new list under the class lock and swap
 * the volatile reference, so notification walks a stable snapshot without locking.
 * createErrorByType turns a failed Request into the subclass and message that match its status.
 */
package mellano.epi.lock;

import mellano.epi.error.ApplicationException;
import mellano.epi.lock.util.Request;
import mellano.epi.session.EpiSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** This is the top exception class for lock-related problems. 
 */
public class LockException extends ApplicationException {
	
    static final long serialVersionUID = -8602864318638008538L;
    protected final LockStatus errorType;
	 /**
	  * Volatile so that notifying threads see the most recently swapped list; a published list is
	  * never modified afterwards.
	  */
	 private static volatile List errorCallbacks = new ArrayList();

	 /**
	  * Weak references keep the exception from holding the session and lockable in memory, and
	  * transient leaves them out of serialization. After collection or deserialization the getters
	  * return null.
	  */
	 private transient WeakReference requestor = null;
	 private transient WeakReference objectToLock = null;

	 public LockException( String msg ) {this(msg, null, null, null, LockStatus.unknownErrorCN);}
	 public LockException( String msg, LockStatus inErrorType ) {
	        this(msg, null, null, null, inErrorType); }
	 public LockException(String msg,
			 Throwable cause) {this(msg, null, null, cause, LockStatus.unknownErrorCN); }
	 public LockException(String msg,
             Throwable cause, LockStatus inErrorType) { this(msg, null, null, cause, inErrorType); }
      protected LockException(String msg, EpiSession session, Lockable lockable)
		                                    {this(msg, session, lockable, null, LockStatus.unknownErrorCN); }
       protected LockException(String msg, EpiSession session,
		                            Lockable lockable, Throwable cause) {
		                            this(msg, session, lockable, cause, LockStatus.unknownErrorCN); }
      /**
       * Every constructor ends up here, and callbacks run last, once errorType and the references
       * are set. Fields assigned in a subclass constructor body are not yet set when callbacks see
       * the exception.
       */
      protected LockException(String msg, EpiSession session, Lockable lockable, 
		                          Throwable cause , LockStatus inErrorType) {
                  super(msg, cause);
                  errorType = inErrorType;
                  if (session != null)
                      requestor   = new WeakReference(session);
                  if (lockable != null)
                      objectToLock = new WeakReference(lockable);
                  // A callback that throws makes this constructor throw, and callbacks later in
                  // the list are not notified.
                  notifyLockErrorCallback();
             }

     /**
      * Returns null when no session was given or the session has been garbage collected.
      */
     public EpiSession getFailedSession() {
                  if (requestor != null)
                        return (EpiSession)requestor.get();
                   return null;
     }
     public Lockable getLockable() {
                  if (objectToLock != null)
                        return (Lockable)objectToLock.get();
                   return null;
     }

	/**
	 * Get notified when LockException are created.
	 * 
	 * @param callback
	 */
	public static synchronized void addLockErrorCallback( LockErrorCallback callback) { 
		// Copy, add, then swap the reference. Duplicates are allowed, so a callback added twice is
		// notified twice.
		List l = new ArrayList(errorCallbacks);
		l.add(callback); 
		errorCallbacks = l; 
	}
		 
	public static synchronized void removeLockErrorCallback( LockErrorCallback callback) {
		List l = new ArrayList(errorCallbacks);
		// List.remove(Object) removes only the first equal entry, so a callback added twice needs
		// two removals.
		l.remove(callback);
		errorCallbacks = l; 
	}
		 
	/**
	 * Notify all registered callback handlers. A synchronized block isn't 
	 * needed here since we have the only reference to a copy of the original
	 * collection.
	 */
	protected void notifyLockErrorCallback()
	{
		// Reads the volatile list once, so concurrent add or remove calls do not affect this loop.
		List l = errorCallbacks;
		for (int i=0, n=l.size(); i<n; ++i) {
		     LockErrorCallback callback = (LockErrorCallback) l.get(i);
		     callback.createLockException(this);
		}
	}

	public LockStatus getErrorType()  { return errorType; }

	/** 
	 * This function creates the appropriate lock exception object according to
	 * the exception type (see LockStatus) with a description of the lockables and associated session (for trace). 
     */
    public static LockException createErrorByType(Request request) {
       // A single lockable is used when the request has one. Otherwise each non-null lockable of
       // the collection is listed, each followed by a space, and when both are null the list is
       // empty.
       Lockable lockable = request.getLockable();
       StringBuffer errBuff = new StringBuffer();
       if (lockable == null) {
         Collection lockables = request.getLockables();
       if (lockables != null) {       
          for( Iterator j = lockables.iterator(); j.hasNext(); ) {
              lockable = (Lockable) j.next();
              if (lockable != null)
                errBuff.append(lockable.toString()+" ");
          }
       }
      }
      else {
         errBuff.append(lockable.toString());
      }
      EpiSession session = request.getRequestSession();
      // The status value picks the exception: locked gives LockNotAvailableException and deadlock
      // gives LockDeadlockException. The request session is dereferenced in each branch, so it
      // must be non-null.
      switch (request.getErrorType().getValue()) {
   
        // lock not available
        case LockStatus.lockedEnumValCN :{
        	return new LockNotAvailableException(
        			                         Msg.def.get(Msg.expLockFailedForSessionCN, request.getLockType().toString(),
        			                         session.toString(), errBuff.toString()));
        }
            
        // deadlock
        case LockStatus.deadlockEnumValCN :{
        	return new LockDeadlockException(Msg.def.get(
                                                       Msg.expLockServerDeadlockCN, request.getLockType().toString(),
                                                       errBuff.toString(), session.toString() ));
        }
          
        // The waitError case puts the request's status into the message text but keeps unknownErrorCN as
        // errorType. The default case carries the request's status as errorType.
        case LockStatus.waitErrorEnumValCN : {
        	return new LockException(Msg.def.get( Msg.expLockFailedForSessionWithErrorTypeCN, 
        			String.valueOf(request.getErrorType()),
        			request.getLockType().toString(), session.toString(), errBuff.toString()));  			 
        }            
          
           // Any other status yields a plain LockException whose errorType is the request's own
           // status.
           default: return new LockException(Msg.def.get(Msg.expUnknownCN, session.toString(), 
                                               ""+ request.getLockType(), errBuff.toString()), request.getErrorType());

        }

   }


}
