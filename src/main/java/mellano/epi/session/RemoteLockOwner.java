/*
 * Captures a snapshot of a live EpiSessionContext: its id, status, validity flag and lock manager
 * id, and optionally its stack trace text and held lock collections. Serialization goes through
 * the private writeObject and readObject hooks. These write and read the fields in one fixed
 * order, turning each lock into its marshalled key on the way out and into a RemoteLockable on the
 * way back in. The other EpiSession methods return null or false, or do nothing.
 */
package mellano.epi.session;

import mellano.epi.lock.Lockable;
import mellano.epi.lock.RemoteLockable;
import mellano.epi.lock.util.Request;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A Class representing one EpiSession.
 *  
 */
public class RemoteLockOwner implements EpiSession, Serializable{

	static final long serialVersionUID = -1974402712370101868L;
	/**
	 * Both lock collections stay null unless the constructor is asked to show all locks. After
	 * deserialization they are also null when the written count was zero.
	 */
	private Collection sharedLocks = null;
	private Collection writeLocks  = null;
	private boolean isValid; 
	private SessionStatus sessionStatus;
    private EpiSessionId sessionId;
    private String sessionThreadInfo;
    private String dlmId;
	
	public RemoteLockOwner(EpiSessionContext currentSession, boolean showCurrentThread, boolean showAllLocks)
	{
		if(showAllLocks)
		{
			sharedLocks = currentSession.getSharedLocks();
			writeLocks = currentSession.getSessionLocks();
		}
		
		isValid = currentSession.isValidSession();
		sessionStatus = currentSession.getSessionStatus();
		sessionId = currentSession.getSessionId();
		// The trace is captured once, here; printStackTrace later returns this stored text, not a
		// fresh trace.
		if(showCurrentThread)
		   sessionThreadInfo = currentSession.printStackTrace();
		else
		   sessionThreadInfo = Msg.def.get(Msg.msgNoneCN);   
        dlmId = currentSession.getLockManagerId();
	}
	
	public EpiSessionId getSessionId()
	{
		return sessionId;
	}
	
    public String printStackTrace()
    {
        return sessionThreadInfo;
    }
    
    public String getLockManagerId()
    {
        return dlmId;
    }
    
    public Collection getSessionLocks()
    {
    	return writeLocks;
    }
    
    public Collection getSharedLocks()
    {
    	return sharedLocks;
    }
    
    public SessionStatus getSessionStatus()
    {
    	return sessionStatus;
    }
    
    public boolean isValidSession()
    {
    	return isValid;
    }
	
	/**
	 * The object is already a snapshot, so both flags are ignored and the same object is returned.
	 */
	public RemoteLockOwner getRemoteLockOwner(boolean showCurrentThread, boolean showSession)
	{
		return this;
	}
    
    /*
     * Not implemented
     */
    public Collection getRequestedLocalLocks() {return null;} 
    public Collection getRequestedRemoteLocks(){return null;}
    
    public boolean getLockStatus(){return false;}
    public void setLockStatus(boolean status){} 
    	
    public Collection getImplicitLocks(){return null;}
    public boolean forcefulUnlock(Lockable lockable, boolean isMonitorEnterLock)
    {
    	return false; 
    }
    
    public Request getLockRequest(){return null;}
    public Object getWaitForLock(){return null;}
    public void setWaitForLock(Object waitForLock){} 
    
     public boolean isSharedLockOwner(Collection repeatedSharedLocks){return false;}
     
     public void addDeadlockDetectionInfo(String deadlockDetectionInfo){}
     public void addDeadlockDetectionInfo(int i){};
     public String getDeadlockDetectionInfo() {return null;};
     
     public boolean canUnlock(Lockable lockable){return false;} 
     public boolean canUnlock(Collection locks){return false;} 
     
     public java.util.Map getSessionLocalStorage() {return null;}
     
     public void setExpires(boolean expires){}
     public boolean getExpires(){return false;}
     
     public String toString(){
   		return Msg.def.get(Msg.RemoteLockOwnerNameCN, getClass().getSimpleName(), getLockManagerId(), String.valueOf(getSessionId().getId()) );
   	 }
	
	/**
	 * Writes the fields in the exact order serializableToSession reads them: lock manager id,
	 * session id, validity, status code, thread text, then each lock list. For two shared locks
	 * and no write locks, the tail is int 2, key, key, int 0. A null list and an empty list both
	 * write 0.
	 */
	protected final void sessionToSerializable(ObjectOutputStream out) throws IOException
	{
        out.writeObject(dlmId);
        out.writeObject(sessionId); 
       
        out.writeBoolean(isValid);
        // Status is stored as its int value and turned back into a status with
        // SessionStatus.valueOf when read.
        out.writeInt(sessionStatus.getValue());
        out.writeObject(sessionThreadInfo);
        
        // locks are written as their marshalled keys, preceded by the count
        int size = 0;
		if( sharedLocks != null)
		{
			out.writeInt(sharedLocks.size());
			Iterator it = sharedLocks.iterator();
			while(it.hasNext())
			{
				Lockable obj = (Lockable)it.next();
				out.writeObject(obj.getMarshalledKey());
			}
		}
		else
			out.writeInt(0);
		
		size = 0;
		if( writeLocks != null)
		{
			out.writeInt(writeLocks.size());
			Iterator it = writeLocks.iterator();
			while(it.hasNext())
			{
				Lockable obj = (Lockable)it.next();
				out.writeObject(obj.getMarshalledKey());
			}
		}
		else
			out.writeInt(0);
	}
	
	protected final void serializableToSession(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		dlmId = (String)in.readObject();
		sessionId = (EpiSessionId)in.readObject();
		isValid = in.readBoolean();
		sessionStatus = SessionStatus.valueOf(in.readInt());
		sessionThreadInfo = (String)in.readObject();
		
		int size = in.readInt();
		// A count of 0 skips creating the list, so the field stays null; an empty list on the
		// writing side therefore comes back as null.
		if( size > 0)
		{
		    sharedLocks = new ArrayList(size);
		    int n = size;
		    for(int i = 0; i < n; i++)
			{
		    	byte[] key  = (byte[])in.readObject();
		    	// Each key is wrapped together with this owner; the third argument is true for
		    	// shared locks here and false for write locks below.
		    	sharedLocks.add(new RemoteLockable(key, this, true));
			}
		}
		
		size = in.readInt();
		if( size > 0)
		{
			writeLocks = new ArrayList(size);
		    int n = size;
		    for(int i = 0; i < n; i++)
			{
		    	byte[] key  = (byte[])in.readObject();
		    	writeLocks.add(new RemoteLockable(key, this, false));
			}
		}
	}
	
	/**
	 * Java serialization calls these private hooks. They write no default field data, so every
	 * field must pass through the two helper methods to survive the round trip.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		sessionToSerializable(out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		serializableToSession(in);
	}
}
