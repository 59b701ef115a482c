package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Handles a Snap object in runtime.
 * 
 * This class provides a bridge between an object residing in the SPAL  
 * runtime and a JSOM object. The SPAL object is referenced with a 
 * reference provided by SPAL.
 **/
public class _SnapObject implements SnapObject {
	static {
		LibraryLoader.loadMellano("jsom");
	}

	public static final Object[] emptyArr = new Object[0];
	private Long objRef;
	public SnapClass cls;

	/**
	 * Maps a native reference to its proxy through weak references. This keeps one proxy per live
	 * reference without keeping proxies alive.
	 */
	private static Map longToObjMap =
			Collections.synchronizedMap(new HashMap(256));
	/**
	 * Binds this Java object to a SPAL object, creating an anonymous
	 * SPAL object when objRef is 0.
	 **/
	protected void initSnap(long objRef, SnapClass cls, int synLockReq) {
		// The lock is taken only when requested, and the finally releases it even if a native call
		// fails.
		if (synLockReq == SYN_LOCK_REQUIRED) {SYN.lock();}
		try {
			if (objRef == 0) {
				objRef = NcreateAnon(cls.name, cls.isReal);
			} else if (cls.isReal) {
				NaddSnapReference(objRef, cls.isReal);
			}
			this.objRef = JdkCompatibilityHelperFactory.get().makeLong(objRef);
			this.cls = cls;
			cls.addObject(this);
			// Registered before binding, so forObjRef can find this proxy once the native side
			// knows it.
			longToObjMap.put(this.objRef, new WeakReference(this));
			NbindToSnap(objRef, cls.isReal);
		} finally {
			if (synLockReq == SYN_LOCK_REQUIRED) {SYN.unlock();}
		}
	}

	protected _SnapObject() {}
	
	/** Links a specific SPAL object with a Java object.
	 * Used when the SPAL object already exists
	 * (thus providing a proxy Java object).
	 **/
	protected _SnapObject(long objRef, SnapClass cls, int synLockReq) {
		initSnap(objRef, cls, synLockReq);
	}
	
	protected _SnapObject(SnapClass cls, int synLockReq) {
		initSnap(0, cls, synLockReq);
	}

	public void snapDelete() throws SnapException {
		Ndelete(getSnapObjRef());
	}
	/**
	 * Returns the SnapClass associated with the SPAL language Class.
	 **/
	public SnapClass getSnapClass() {
		return cls;
	}
	/**
	 * Retrieves the named SPAL language Method of the given class.
	 **/
	public static SnapMethod getSnapMethod(SnapClass cls, String name) throws SnapException {
		try {
			return cls.getMethod(name);
		} catch (NoSuchMethodException e) {
			throw new SnapException(Msg.def.get(Msg.expMissingSnapMethodCN, name, cls.name), e);
		}
	}
	public static SnapField getSnapField(SnapClass cls, String name) throws SnapException {
		try {
			return cls.getField(name);
		} catch (NoSuchFieldException e) {
			throw new SnapException(Msg.def.get(Msg.expMissingSnapAttributeCN, name, cls.name), e);
		}
	}
	/**
	 * Allows retrieval of the SPAL object name
	 **/
	public String getObjectName() {
		return NgetName(getSnapObjRef());
	}

	/**
	 * ... this method:
	 * (1) Returns the long reference value held in the object reference long -- IF the value is non-zero.
	 * (2) If the long value held in the object reference long is zero, then this must be a SPAL anonymous object.
	 *     -- In this case, this method allocates a new SPAL anonymous object and binds the resultant
	 *        SPAL reference to this JSOM proxy object, caches the resultant SPAL reference in the object
	 *        reference long, and returns this long value.
	 * (3) If the long value is zero, but the class is REAL, then the object backing this JSOM object has become 
	 *     unavailable, and an exception is thrown.
	 * @return The long reference number of the SPAL object backing this JSOM object.
	 * @throws SnapException If the above case (3) applies.
	 */
	public long getSnapObjRef() throws SnapException {
		long l = objRef;
		// A zero reference means either a deleted real object or an anonymous object not yet
		// created.
		if (l==0) {
			if (cls.isReal) {
				throw new SnapException(Msg.def.get(Msg.expDeletedObjectCN, cls.name));
			}
			l = NcreateAnon(cls.name, cls.isReal);
			// Caching the new reference makes later calls reuse the same anonymous object.
			this.objRef = JdkCompatibilityHelperFactory.get().makeLong(l);
			longToObjMap.put(this.objRef, new WeakReference(this));
			NbindToSnap(l, cls.isReal);
		}
		return l;
	}
	/**
	 * Returns true if the underlying SPAL object associated with this
	 * Java proxy was deleted. Will always return false if called on an
	 * anonymous object.
	 **/
	public boolean isDeleted() {
		return objRef.longValue() == 0 && cls.isReal;
	}
	public boolean equals(Object obj) {
		if (this == obj) return(true);
		if (_SnapObject.class.isInstance(obj)) {
			_SnapObject other = (_SnapObject)obj;
			// Equality is by native reference. Two proxies whose references were zeroed compare
			// equal, and hashCode agrees.
			return objRef.equals(other.objRef);
		}
		return false;
	}
	public int hashCode() {
		return objRef.hashCode();
	}
	public String toString() {
		try {
			return cls.name+":\""+getObjectName()+
			"\" ("+Long.toHexString(getSnapObjRef())+")";
		} catch (Throwable t) {
			return "<deleted "+cls.name+">";
		}
	}
	/**
	 * Tries to find an existing _SnapObject for a given object reference.
	 * If no object is found, creates a new _SnapObject.
	 */
	public static _SnapObject forObjRef(long objRef) {
		Long key = JdkCompatibilityHelperFactory.get().makeLong(objRef);
		_SnapObject o = null;
		WeakReference weakRef = (WeakReference)longToObjMap.get(key);
		if (weakRef != null) {
			o = (_SnapObject)weakRef.get();
			// The proxy was collected, so the stale entry is dropped and a new proxy is built
			// below.
			if (o == null) {
				longToObjMap.remove(key);
				weakRef = null;
			}
		}
		if (weakRef == null) {
			String clsName = NobjGetClassName(objRef);
			SnapClass cls = null;
			try {
				cls = SnapClass.forName(clsName);
			} catch (Exception e) {
				// An unresolvable class name is raised as an Error, not a SnapException.
				throw new Error(Msg.def.get(Msg.expKnownClassNotFoundCN, clsName), e);
			}
			o = constructNew(objRef, cls);
		}
		return o;
	}
	private static _SnapObject constructNew(long objRef, SnapClass cls) {
		_SnapObject o = null;
		if (cls.jWrapperCtor == null) {
			// No SYN lock is taken when building a proxy here.
			o = new _SnapObject(objRef, cls, _SnapObject.SYN_LOCK_NOT_REQUIRED);
		} else {
			try {
				// Wrapper constructors are called with a null first argument and the reference as
				// a Long.
				o = (_SnapObject)cls.jWrapperCtor.newInstance(
						null,
						JdkCompatibilityHelperFactory.get().makeLong(objRef));
			} catch (Exception e) {
				throw new Error(Msg.def.get(Msg.expConstructorFailedCN, cls.name), e);
			}
		}
		return o;
	}

	public static Object arrayConvert(
		SnapObject[] snapObjs, 
		Class ifaceClass) 
			throws SnapException {
		int num = snapObjs.length;
		for (int i = 0; i<num; i++) {
			SnapObject obj = snapObjs[i];
			// Checked only with assertions enabled. Plain proxies cannot be stored in an
			// interface-typed array.
			assert obj.getClass() != _SnapObject.class: 
				Msg.def.get(Msg.expMissingJavaExportCN, 
					((_SnapObject)obj).getSnapClass().getName(),
					obj.getObjectName());
		}
		try {
			int len = snapObjs.length;
			Object arr = Array.newInstance(ifaceClass, len);
			// An element that is not an ifaceClass instance makes arraycopy throw, which is
			// reported as a SnapException.
			System.arraycopy(snapObjs, 0, arr, 0, len);
			return arr;
		} catch (Exception e) {
			throw new SnapException(
				Msg.def.get(Msg.expArrayCopyFailedCN, 
				ifaceClass.getName(), 
				Arrays.asList(snapObjs).toString()), e);
		}
	}
	static void updHandleDelete(long objRef) {
		Long key = JdkCompatibilityHelperFactory.get().makeLong(objRef);
		// Removing the entry first means a later forObjRef for this reference builds a new proxy.
		WeakReference weakRef = (WeakReference)longToObjMap.remove(key);
		_SnapObject me = weakRef == null ? null : (_SnapObject)weakRef.get();
		// A proxy that was already collected releases its native reference in its finalizer.
		if (me != null) {
			long ref = me.objRef.longValue();
            // Mark the JSOM object as deleted by setting its
			// object reference value to zero.
            me.objRef = JdkCompatibilityHelperFactory.get().makeLong(0);
            // Only real classes hold the extra native reference taken in initSnap.
            if (me.cls.isReal) {
            	NdropSnapReference(ref, false);
            }
		}
	}
	/** Java finalizer for SnapObject instances.
	 * 
	 * Releases the references, both Java and SPAL, for the object.
	 **/
	protected void finalize() {
		// The finalizer may run on a JVM thread with no lock on the
		// SPAL interpreter, so the lock is taken here.
		boolean needToUnlock = false;
		try {
			cls.deleteObject(this);
            long ref = objRef.longValue();
            // A zero reference has nothing native to release, so the lock is skipped.
            if (ref != 0) {
				longToObjMap.remove(objRef);
				SYN.lock();
				// Set right after locking, so finally unlocks only when the lock was actually
				// taken.
				needToUnlock = true;
				if (cls.isReal) {
					NdropSnapReference(ref, true);
				}
            }
		} finally {
			if (needToUnlock) {
				SYN.unlock();
			}
		}
	}
	private native void NaddSnapReference(long objRef, boolean isReal);
	private native void NbindToSnap(long objRef, boolean isReal);
	private native static void NdropSnapReference(long objRef, boolean isReal);
	private native static String NgetName(long objRef);
	private native long NcreateAnon(String name, boolean isReal);
	private native static void Ndelete(long objRef);
	private native static String NobjGetClassName(long objRef);
	
	native static long NjveGetSnapObject(long objRef, Object javaObj);
	native static Object NjveGetJavaObject(long snapObjRef);
	public static final int SYN_LOCK_REQUIRED = 1;
	public static final int SYN_LOCK_NOT_REQUIRED = 0;
}
