package mellano.epi.session;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.util.Request;

import java.util.Collection;

/**
 * An interface which represents all the lock information related to a session.
 * 
 */
public interface SessionLockInfo {
    
    /**
     * Gets the Collection of local locks requested by this session.
     */
    public Collection getRequestedLocalLocks();
    
    /**
     * Gets the Collection of remote locks requested by this session.
     */
    public Collection getRequestedRemoteLocks();
	
	/**
	 * Gets a collection of RemoteLockable objects which represent 
	 * all the remote session locks held during the life of the session.
	 */
	public Collection getSessionLocks();
	
	/**
	 * Gets a collection of RemoteLockable objects which represent 
	 * all the remote shared locks requested during the life of the session.
	 */
	public Collection getSharedLocks();
		
	/**
	 * Gets the lock Status of the session.
	 */
	public boolean getLockStatus();
	
	/**
	 * Sets the lock Status of the session. true means that
	 * the session is waiting for a lock.
	 */
	public void setLockStatus(boolean isWaiting);
		
	/**
	 * Gets a collection of RemoteLockables representing an implicit set of 
	 * locks implied by the session type.
	 */
	public Collection getImplicitLocks();
	
	/**
	 * Returns the latest lock request. Returns null if session has no request.
	 *
	 */
	public Request getLockRequest();
	
	/**
	 * Returns the lock on which the session is waiting.
	 */
	public Object getWaitForLock();
    
    /**
     * Sets the lock on which the session is waiting.
     */
    public void setWaitForLock(Object waitForLock);
    
    /**
     * Checks whether this session is an owner of the given shared locks.
     */
    public boolean isSharedLockOwner(Collection repeatedSharedLocks);
    
    /**
     * Add deadlock detection information to session. These information is used for deadlock detection.
     * @param deadlockDetectionInfo
     */
    public void addDeadlockDetectionInfo(String deadlockDetectionInfo);
    /**
     * Overload taking an int. RemoteLockOwner ignores both forms and returns null from
     * getDeadlockDetectionInfo.
     */
    public void addDeadlockDetectionInfo(int i);
    public String getDeadlockDetectionInfo();

    /**
     * Instructs to check whether the object can be un-locked within the scope 
     * of the EpiSession object
     * 
     * @param lock An object to be unlocked supposedly 
     * 
     * @return true iff the object can be un-locked
     */
    public boolean canUnlock(Lockable lock) ; 
    
    /**
     * Instructs to check whether all objects in the locks collection can be un-locked
     * within the scope of the EpiSession object
     * 
     * @param locks A collection of objects supposedly to be unlocked 
     * 
     * @return true iff can be unlocked all objects
     */
    public boolean canUnlock(Collection locks) ; 
    
    /**
     * Returns the RemoteLockOwner object.
     * @param showCurrentThread Instructs whether to show the current thread stacktrace
     * @param showSession Instructs whether to show the Session Locks and Shared Locks
     * @return RemoteLockOwner
     */
    public RemoteLockOwner getRemoteLockOwner(boolean showCurrentThread, boolean showSession);
    
    /**
     * RemoteLockOwner serializes this value first and shows it in toString alongside the session
     * id.
     */
    public String getLockManagerId();
    
    /**
     * May throw LockException. RemoteLockOwner never unlocks and always returns false.
     */
    public boolean forcefulUnlock(Lockable target, boolean isMonitorEnterLock) throws LockException;
}
