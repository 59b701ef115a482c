package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.recovery.SurvivalAgent;

/**
 * Base interface for the remote process communication mechanism
 */
public interface RemoteProcess {

	/**
	 * Get the sender pool of the process
	 * @return
	 */
    public SocketSenderPool getSenderPool();
    
    public String getThreadPool();
    
    public CacheInvAgent getCacheInvAgent();
    
    /**
     * Get remote process name
     * @return String representing remote process name
     */
    public String getRemoteProcessId();
    
    /**
     * Set remote process name
     * @param id String representing remote process name
     */
    public void setRemoteProcessId(String id);
        
    /**
     * Set the identifier of the process
     */
    public void setProcessId(String id);
    
    /**
     * Get the identifier of the process
     * @return string identifier for the process
     */
    public String getProcessId();
    
    public SurvivalAgent getSurvivalAgent();
             
    /**
     * Alerts the remote process that something bad happened
     * @param any An exception.
     * @return Indicates whether the ex been alerted (we return true in cases in which the message was sent to the other client, or it was ignored) 
     */
    public boolean alert(Throwable any);
    
    /**
     * Initiates recovery. Returns error indication
     * @return boolean true if can recover
     */
    public boolean recover();
    
    /**
     * Overloads matching the byte[] and MessageWriter payloads that sender queues carry.
     */
    public void resend(byte[] message) throws LockException;
    
    public void resend(MessageWriter message) throws LockException;

    /**
     * Recovery notifications; endRecovery reports whether recovery succeeded.
     */
    public void hasRecovered();
    
    public void endRecovery(boolean success);
    
    /**
     * Terminates a Remote process.
     */
    public void terminate(boolean invalidate);
    
    /**
     * Whether the process is currently trying to recover
     */
    public boolean isRecovering();
	/**
	 * Initialize socket creation
	 * @param hostname String hostname
	 * @param port int port number
	 * @throws LockException
	 */
	public SocketSender createConnection(String hostname, int port, SocketType type) throws LockException;
	
    /**
     * Send a msgHeartbeat message to the remote process
     */
    public void sendHeartbeat();

    /**
     * Return the state of the sockets
     * @return
     */
    public boolean isShutdown();

    /**
     * Set heartbeat connection detector
     * @param value detector flag
     */
    public void setConnectionDetector(boolean value);
    
    /**
     * Get heartbeat behavior
     * @return
     */
    public boolean getConnectionDetector();
    
    public SocketSender getCacheInvSocket(); 
    
    public void sendErrorMessage(String err);
    
    public Messenger createMessenger(MessengerContainer remoteObject, int remoteCacheId);
    
    /**
     * When withReset is true, counters are zeroed after they are read, as in the sender pool
     * statistics.
     */
    public String getStatistics(boolean withReset);

	public TaskQueue getQueue();
	
    /**
     * Paired with getRecoveryStartTime; this stores the value given and does not derive it.
     */
    public void setRecoveryStartTime(long value);
    
    public long getRecoveryStartTime();
    
    /** Start sending Heartbeats
     *  @return true - means heartbeat was not running before it has started (normal behavior)
     */
    public boolean startHeartbeat();
    
    /**
     * Stop sending heartbeat messages (start it again by another call to startHeartbeat)
     */
    public void finishHeartbeat();
    
    /** Delay the lock recovery */
    public void delayLockRecovery();
    
    /** Terminate all connections  */
    public void  disconnect();
}
