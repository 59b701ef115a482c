package mellano.epi.ide.reflect;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 'USR_userTP' for JSOM
 * 
 * Allows Java code to execute SPAL code within a given User scope.
 * Multiple Usr instances may be obtained by id, each holding independent data.
 **/
public class Usr 
{
	public static final int GET_NEW_OR_EXISTING = 0;
	public static final int GET_EXISTING_ONLY = 1;
	public static final int GET_NEW_ONLY = 2;
	
	/**
	 * Holds weak references, so a Usr with no strong holders can be collected, and a later lookup
	 * creates a fresh one for that id.
	 */
	private static Map idToUsrMap;

	static {
		LibraryLoader.loadMellano("jsom");
		idToUsrMap = Collections.synchronizedMap(new HashMap());
	}

	private String id;
	private long usr;
	
	private Usr(String id, long usr) throws IllegalArgumentException {
		this.id = id;
		this.usr = usr;
	}
	
	public synchronized static Usr getById(String id, 
		int getType) {
		Usr retval = null;
		WeakReference ref = (WeakReference)idToUsrMap.get(id);
		if (ref != null) {
			retval = (Usr)ref.get();
		} 
		if (retval == null) {
			if (getType != GET_EXISTING_ONLY) { 
				long usr = Ncreate(id, true);
				// A zero handle means nothing was created, and the caller gets null.
				if (usr != 0) {
					retval = new Usr(id, usr);
					idToUsrMap.put(id, new WeakReference(retval));
				}
			} 
		} else {
			// GET_NEW_ONLY yields null whenever a live instance already exists.
			if (getType == GET_NEW_ONLY) {
				retval = null;
			}
		}
		return retval;
	}
	
	/**
	 * Sets the current thread to the User's scope; subsequent calls to SPAL routines
	 * run in this User's scope.
	 **/
	public synchronized void activate() throws SnapException {
		if (usr == 0) {
			throw new SnapException("The USR_userTP \""+id+"\" has been destroyed.");
		}
		Nactivate(usr);
	}
	
	public synchronized void destroy() {
		if (usr != 0) {
			long oldUsr = usr;
			// Cleared before Ndestroy, so activate and a repeated destroy see the object as gone.
			usr = 0;
			Ndestroy(oldUsr);
			synchronized (Usr.class) {
				WeakReference ref = (WeakReference)idToUsrMap.get(id);
				Object current = (ref == null) ? null : ref.get();
				// Leave the entry alone when it already belongs to a newer live instance.
				if (current == null || current == this) {
					idToUsrMap.remove(id);
				}
			}
		}
	}
	
	public String getId() {
		return id;
	}

    protected void finalize() {
    	// Finalizers run on a JVM thread, so the SYN lock is taken around destroy.
    	SYN.lock();
    	try {
	        destroy();
    	} finally {
            SYN.unlock();
    	}
    }


	private native static void Nactivate(long usr);
	private native static long Ncreate(String id, boolean create);
	private native static void Ndestroy(long usr);
}
