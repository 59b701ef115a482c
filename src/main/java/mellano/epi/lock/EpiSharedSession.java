package mellano.epi.lock;

import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.lock.util.Request;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionException;
import mellano.epi.session.EpiSessionId;
import mellano.epi.session.RemoteLockOwner;
import mellano.epi.session.SessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
	Implementation of EpiSession for use by non-transactional threads.

	Note: the methods of this class are not synchronized.
*/
public final class EpiSharedSession implements EpiSession {

/**
 * List of lockables. add rejects null, and wakes threads waiting on the lockable's lock before
 * storing it. notifyAll requires the caller to hold that lock's monitor, otherwise
 * IllegalMonitorStateException is thrown.
 */
static class SharedLockList extends ArrayList{

 static final long serialVersionUID = 2207843256700456654L;
	
	public boolean add(Object o){
 		Lockable lockable=(Lockable)o;
		if (lockable==null) throw new LockContractException(Msg.def.get(Msg.expNullArgCN,"o"));
		lockable.getLock().notifyAll();
		return super.add(o);
	}
}
	/**
		Shared locks held by the session.
	*/
	private final Collection sharedLocks=Collections.synchronizedList(new SharedLockList());

	/**
		The session's local storage
	*/
	private final Map localStorage = new HashMap();
	private final String sessionName = Msg.def.get(Msg.sharedLockSessionCN);
	// performance & monitoring
	protected StringBuffer deadlockBuf=null;
	private Object waitingForLock=null;
	/**
	 * Every instance reports the same id value, -999.
	 */
	private final EpiSessionId sessId=new EpiSessionId(-999);

	public EpiSharedSession() throws EpiSessionException{
	}
	
	public String toString() {
		return sessionName;
	}
	
	static protected EpiSharedSession createShareSession() {
		try {
			return new EpiSharedSession();
		}catch(EpiSessionException ex) {
			// The checked constructor exception becomes an unchecked LockContractException.
			throw new LockContractException(Msg.def.get(Msg.expConstructorCN,EpiSharedSession.class.getName()),ex);
		}
	}
	

	/**
		Return session's local storage
	*/
	public Map getSessionLocalStorage(){
		return localStorage;
	}

	/**
		Returns true
	*/
	public boolean isValidSession(){
		return true;
	}

	/**
		Not implemented. Should never be called.
	*/
	public boolean getLockStatus(){
		// does not make sense
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN,"getLockStatus()", getClass().getName()));
	}

	/**
		Not implemented. Should never be called.
	*/
	public void setLockStatus(boolean lockStatus){
		// does not make sense
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN,"setLockStatus()", getClass().getName()));
	}
	/**
		Returns an empty collection.
	*/
	public Collection getImplicitLocks(){
		// A new empty list on each call, so additions to it are lost.
		return new ArrayList();
	}
	/**
		Returns all shared locks held by the session.
	*/
		public Collection getSessionLocks(){
		return sharedLocks;
	}
	/**
		Returns an empty collection.
	*/
	public Collection getSharedLocks(){
		return new ArrayList();
	}
	/**
		Delegates to the current session.
	*/
	public Collection getRequestedLocalLocks(){
		// Resolved from the calling thread's current session, not from this object.
		return EpiSessionContext.getCurrentSessionNoCheck().getRequestedLocalLocks();
	}
	/**
		Delegates to the current session.
	*/
	public Collection getRequestedRemoteLocks(){
		return EpiSessionContext.getCurrentSessionNoCheck().getRequestedRemoteLocks();
	}
	/**
		Returns the lockable for which the session is waiting to acquire a lock.
	*/
	public Object getWaitForLock(){
		return waitingForLock;
	}
	/**
		Sets the lockable for which the session is waiting to acquire a lock.
	*/
	public void setWaitForLock(Object lock){
		waitingForLock = lock;
	}
	/**
		Returns the deadlock detection info or null if this method is called for the second time.
	*/
	public String getDeadlockDetectionInfo(){
		// Reading clears the buffer, so a second call returns null until more info is added.
		if(deadlockBuf != null){
			String str=deadlockBuf.toString();
			deadlockBuf=null;
			return str;
		}else{
			return null;
		}
	}

	/**
		Adds deadlock detection info.
		The information is stored and returned by the getDeadlockDetectionInfo method.
		@param message	deadlock detection info.
	*/
	public void addDeadlockDetectionInfo(String message){
		// Messages are joined by newlines and ids by ", ". For example, adding "a", then 3, then 4
		// gives "a, 3, 4".
		if(deadlockBuf == null){
			deadlockBuf=new StringBuffer();
		}else{
			deadlockBuf.append('\n');
		}
		deadlockBuf.append(message);
	}

	/**
		Adds deadlock detection info (integer).
		The information is stored and returned by the getDeadlockDetectionInfo method.
		@param deadlockId	deadlock detection info.
	*/
	public void addDeadlockDetectionInfo(int deadlockId){
		if(deadlockBuf == null){
			deadlockBuf=new StringBuffer();
		}else{
			deadlockBuf.append(", ");
		}
		deadlockBuf.append(deadlockId);		
	}

	/**
	 * Always true: any caller may unlock through this session.
	 */
	public final boolean canUnlock(Lockable lk){
		return true;
	}

	public final boolean canUnlock(Collection deep_copy_locks){
		return true;
	}

	public EpiSessionId getSessionId(){
		return sessId;
	}

	public String getLockManagerId(){
		return LockUtility.getModifierId();
	}

	public RemoteLockOwner getRemoteLockOwner(boolean getLocalLockOnly, boolean getRemoteLockOnly){
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN,"getRemoteLockOwner()", getClass().getName()));
	}

	public boolean isSharedLockOwner(Collection sharedLockOwners){
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN,"isSharedLockOwner()", getClass().getName()));
	}

	public boolean forcefulUnlock(Lockable lockable, boolean isLocalLock){
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN,"forcefulUnlock()", getClass().getName()));
	}



	/**
	 * Ignored; getExpires() always returns false.
	 */
	public void setExpires(boolean bExpires){
	}

	public boolean getExpires(){
		return false;
	}

	public String printStackTrace(){
        return mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.msgNoneCN);
	}

	public Request getLockRequest() {
		return  EpiSessionContext.getCurrentSessionNoCheck().getLockRequest();
	}

	public SessionStatus getSessionStatus() {
		return SessionStatus.activeCN;
	}

}
