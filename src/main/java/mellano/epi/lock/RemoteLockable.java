package mellano.epi.lock;

import mellano.epi.lock.util.Message;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.io.Serializable;

/**
 * An object that reflects a Lockable object in a remote JVM. This object will overcome the
 * absence of an EpiObject in the current JVM.
 *
 */
public class RemoteLockable
	implements Lockable
{
	private static final Log log = LogManagerFactory.get().find(RemoteLockable.class);
	
	/**
	 * The marshalled key; the lockable name and primary key are
	 * parsed out of it.
	 */
	private byte[] objKey;

	private String lockableName;
	private Serializable lockablePK;
	
	private EpiSession lockOwner;
	
	private boolean isSharedLock;

	/**
	 * Holds the string representation of this lockable.
	 * For convenience.
	 */
	private String remoteLockableName;
	
	/**
	 * One instance is shared by every RemoteLockable.
	 */
	private final static Lock remoteLockCN = new RemoteEmptyLock();

	public RemoteLockable(byte[] key, EpiSession owner, boolean isShared) {
		
		// The array is stored, not copied; getMarshalledKey returns the same array.
		this.objKey = key;
		this.lockOwner = owner;
		this.isSharedLock = isShared;
		
		//init the names
		int classId = Message.bytesToInt(objKey, 0);
		try {
			ClassIdManager classIdMng = ClassIdManagerFactory.get();
			this.lockableName = classIdMng.findClassName(classId);
			this.lockablePK = LockUtility.unmarshalPrimaryKey(this.objKey);
		} catch (Throwable ex) {
			
			if (log.canLogError()) {
				log.error(ex.getLocalizedMessage(), ex);
			}
			
			// A class name that was already resolved is kept when only the primary key failed to
			// unmarshal.
			if (this.lockableName == null) {
				this.lockableName = String.valueOf(classId);
			}
			// The raw key bytes are decoded with the platform default charset.
			this.lockablePK = new String(key);
		}
		
		
		// Built once, e.g. class name "Order" with key 42 gives "RemoteLockable(Order[42])".
		StringBuffer buf = new StringBuffer(RemoteLockable.class.getSimpleName());
		buf.append('(').append(this.lockableName).append('[');
		buf.append(this.lockablePK).append("])");
		
		this.remoteLockableName = buf.toString();
	}
	
	public String getLockableName() {
		return lockableName;
	}
	
	public Serializable getPrimaryKey() {
		return lockablePK;
	}
	
	public boolean isShareLock(){
		return isSharedLock;
	}

	public EpiSession getLockOwner() {
		return lockOwner;
	}

	/**
	 * Returns the serialized form of this lockable key.
	 * @return Serialized form of the lockable key.
	 * @see mellano.epi.lock.Lockable#getMarshalledKey()
	 */
	public final byte[] getMarshalledKey() {
		return objKey;
	}

	/**
	 * Returns a virtual single lock.
	 * @return A lock instance on which no operations can be performed.
	 * @see mellano.epi.lock.Lockable#getLock()
	 */
	public final Lock getLock(){
		return remoteLockCN;
	}
	
	/** Returns a display string of this lockable. */
	public String toString() {
		return this.remoteLockableName;
	}
	
	/** A virtual empty lock instance which does not perform any locking. */ 
	private static class RemoteEmptyLock implements Lock {}
}
