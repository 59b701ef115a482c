/*
 * Static helpers for the lock layer: encoding lock keys as byte arrays, converting lock types to
 * and from bytes, formatting a session's locks for diagnostics, and cache hooks called on create,
 * load, attribute read and write, remove, lock and session set or unset. The hooks share static
 * state: this process's modifier id, a flag that turns dedicated cache invalidation on, a
 * simulated-mode flag and the macro lock verification mode. These are set through the setters or,
 * for simulated mode, by a system property when the class loads. With the flag off, most hooks
 * return at once, and set and remove only register invalidation with the transaction. With it on,
 * an object whose last modifier id equals this process's id counts as local and keeps its cached
 * state.
 */
package mellano.epi.lock;

import mellano.epi.datamanager.Transaction;
import mellano.epi.error.ConcurrentUpdateException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.util.Message;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.PersistentInv;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class LockUtility {

    private static final Log log = LogManagerFactory.get().find(LockUtility.class);

    public static final long maxLoopWaitiTimeCN = 1000 * 60L; // one minute
    protected static final byte readLockCN = 0;
    protected static final byte writeLockCN = 1;

    protected static final int marshalKeyHeaderCN = 8; // 4 bytes for the class id + 4 bytes for the size of the lockable key

    private static final int marshalKeySizePosCN = 0;

    private static final int classIdPosCN = 0;
    private static final int objectSizePosCN = 4;
    private static final int classIdLastBytePosCN = 3;

    private static final int objectPosCN = marshalKeyHeaderCN;
    /**
     * Inclusive end index 4 + 4 - 1 = 7, so the size field fills bytes 4 to 7 and the serialized
     * key starts at byte 8 (objectPosCN).
     */
    private static final int objectSizeLastBytePosCN = objectSizePosCN + 4 - 1;

    /**
     * This process's identity; isLocal compares last modifier ids against it, so while it is null
     * no object counts as local.
     */
    private static String _modifierId = null;
    private static byte[] modifierIdBytes = null;
    /**
     * Chooses between the two invalidation paths in every on* hook; setSimulatedDic and
     * setUseDedicatedCacheInvalidation both write it.
     */
    private static boolean _usingDIC = false;

    /**
     * Upper half of the positive long range; with halfNegativeNanoCN (-MAX/2 - 1) it bounds the
     * wrap test in isRecentNanoTime.
     */
    private static long halfPositiveNanoCN = Long.MAX_VALUE / 2;
    private static long halfNegativeNanoCN = - halfPositiveNanoCN - 1;

    /**
     * With the default none, verifyMacroLock does nothing until setMacroLockVerification picks
     * another mode.
     */
    private static MacroLockVerification _macroLockVerification = MacroLockVerification.noneCN;

    private static boolean _simulatedDic = false;

    public static final String sharedLockPrefixCN = "SL.";

	private LockUtility() {}

	/**
	 * Returns true when checkTime is not earlier than previousTime, or when previousTime lies in
	 * the top half of the positive range and checkTime in the bottom half of the negative range,
	 * which is read as the counter having wrapped. Example: previous = Long.MAX_VALUE - 10 and
	 * check = Long.MIN_VALUE + 5 gives true; previous = 100 and check = 50 gives false.
	 */
	public static boolean isRecentNanoTime(long previousTime, long checkTime) {

		if (checkTime >= previousTime) return true;

		// handle wrap
		if (checkTime < halfNegativeNanoCN && previousTime > halfPositiveNanoCN) return true;

		return false;
	}

    /**
     * Takes the class id from the lockable's runtime class, creating one if needed, then uses the
     * int overload. Null arguments throw before any id is made.
     */
    static byte[] marshalKey(Lockable lockable, Serializable primaryKey) throws LockException {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }
        if (primaryKey == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "primaryKey"));
        }
        int classId = ClassIdManagerFactory.get().getOrCreateClassId(lockable.getClass());
        return marshalKey(classId, primaryKey);
    }

    /**
     * Result layout: bytes 0-3 hold the class id, bytes 4-7 the length of the serialized key, then
     * the key bytes. A key that serializes to 20 bytes gives a 28-byte array.
     */
    public static byte[] marshalKey(int classId, Serializable primaryKey) throws LockException {
        byte[] objBytes = Message.serialize(primaryKey);
        // header: class id followed by the size of the serialized key
        byte[] marshalKey = new byte[objBytes.length + marshalKeyHeaderCN];
        int size = objBytes.length;
        Message.intToBytes(marshalKey, classId, 0, classIdLastBytePosCN);
        Message.intToBytes(marshalKey, size, objectSizePosCN, objectSizeLastBytePosCN);
        System.arraycopy(objBytes, 0, marshalKey, objectPosCN, size);
        return marshalKey;
    }

    /**
     * Deserializes from byte 8 to the end of the array. The class id and the stored size are not
     * read, so the array must hold no trailing bytes.
     */
    public static Serializable unmarshalPrimaryKey(byte[] marshalledKey) throws LockException {
        return (Serializable)Message.deserialize(marshalledKey, objectPosCN, marshalledKey.length - objectPosCN);
    }

    /**
     * Builds a key of the same length as the lockable's own marshalled key. Only the first four
     * bytes change, to a class id registered under "SL." plus the class name, so the shared lock
     * and the real object never collide for the same primary key.
     */
    static byte[] marshalKeyForSharedLock(Lockable lockable) throws LockException {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }
        // this might force a serialization
        byte[] realMarshalKey = lockable.getMarshalledKey();
        // the prefix keeps the shared lock class id apart from the real Lockable class id
        String sharedLockName = sharedLockPrefixCN + lockable.getClass().getName();
        int classId = ClassIdManagerFactory.get().getOrCreateClassId(sharedLockName);
        byte[] sharedMarshalKey = new byte[realMarshalKey.length];
        Message.intToBytes(sharedMarshalKey, classId, 0, classIdLastBytePosCN);
        // Copies from byte 4 onward, which carries over both the size field and the serialized key
        // unchanged.
        int size = realMarshalKey.length - objectSizePosCN;
        System.arraycopy(realMarshalKey, objectSizePosCN, sharedMarshalKey, objectSizePosCN, size);
        return sharedMarshalKey;
    }

    /**
     * Read maps to 0 and write to 1. Any other LockType value throws LockContractException.
     */
    public static byte lockTypeToByte(LockType lockType) throws LockException {
        switch (lockType.value) {
            case LockType.readEnumValCN: return readLockCN;
            case LockType.writeEnumValCN: return writeLockCN;
        }
        throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN, "lockType", lockType.toString()));
    }

    /**
     * Unlike lockTypeToByte, an unknown byte returns null instead of throwing, so callers must
     * check the result.
     */
    public static LockType lockTypeFromByte(byte typeByte) {
        switch (typeByte) {
            case readLockCN: return LockType.readCN;
            case writeLockCN: return LockType.writeCN;
        }
        return null;
    }

    /**
     * Builds three text blocks, one line per entry indented by two tabs: explicit session locks,
     * shared locks and implicit locks. Each collection is copied into a list before iteration. A
     * pending wait selects the infinite-wait message; otherwise the locks message is used when any
     * block has text. With no locks and no wait, or after any Throwable, it returns null.
     */
    public static String displaySessionLocks(EpiSession session) {

        try {
            StringBuffer sessionLockBuf = new StringBuffer();
            StringBuffer sharedLockBuf = new StringBuffer();
            StringBuffer implicitLockBuf = new StringBuffer();

            InnerLock waitForLock = (InnerLock)session.getWaitForLock();
            List sessionLocks = null;

            Collection origCol = session.getSessionLocks();
            if (origCol != null && origCol.size() > 0) {
            	sessionLocks = new ArrayList(origCol);
                int n = sessionLocks.size();
                for (int j=0; j<n; ++j) {
                    Lockable lockable = (Lockable)sessionLocks.get(j);
                    sessionLockBuf.append("\n\t\t" + ((InnerLock)lockable.getLock()).display());
                }
            }

            origCol = session.getSharedLocks();
            if (origCol != null && origCol.size() > 0) {
            	sessionLocks = new ArrayList(origCol);
                int n = sessionLocks.size();
                for (int j=0; j<n; ++j) {
                    Lockable lockable = (Lockable)sessionLocks.get(j);
                    // Shared-lock entries show the SharedLock held by the lockable's LocalLock,
                    // not the lock itself.
                    SharedLock sharedLock = ((LocalLock)lockable.getLock()).getSharedLock();
                    sharedLockBuf.append("\n\t\t" + sharedLock.display());
                }
            }

            origCol = session.getImplicitLocks();
            if (origCol != null && origCol.size() > 0) {
            	sessionLocks = new ArrayList(origCol);
                int n = sessionLocks.size();
                for (int j=0; j<n; ++j) {
                    Lockable lockable = (Lockable)sessionLocks.get(j);
                   implicitLockBuf.append("\n\t\t" + ((InnerLock)lockable.getLock()).display());
                }
            }

            // A pending wait is reported even when all three blocks are empty.
            if (waitForLock != null)
                return Msg.def.get(Msg.sessionInfiniteWaitCN, session.toString(),
                        waitForLock.display(), sessionLockBuf.toString(), sharedLockBuf.toString(), implicitLockBuf.toString());

            else if (sessionLockBuf.length() > 0 || sharedLockBuf.length() > 0 || implicitLockBuf.length() > 0)
                return Msg.def.get(Msg.sessionLocksCN, session.toString(), sessionLockBuf.toString(), sharedLockBuf.toString(), implicitLockBuf.toString());

        } catch(Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Pads with spaces or truncates to exactly len characters, treating null as "". For example,
     * ("ab", 5) gives "ab   " and ("abcdef", 3) gives "abc". A negative len makes substring throw.
     */
    public static String fixToString(String value, int len) {
        if (value == null) value = "";
        int diff = len - value.length();
        if (diff < 0) {
            return value.substring(0, len);
        }
        else if (diff > 0) {
            StringBuffer buf = new StringBuffer(value);
            // The do-while appends diff spaces: for diff 3 it appends, decrements to 2 and 1, then
            // stops at 0.
            do {
                buf.append(' ');
            } while (0 < --diff);
            return buf.toString();
        }
        else
            return value;
    }

    /**
     * Gets the modifierId.
     * <p>
     * A value of <code>null</code> is returned if it was not set.
     */
    public static String getModifierId() {
        return _modifierId;
    }

    /**
     * The length-prefixed bytes built by setModifierId; null until a non-null id has been set.
     */
    public static byte[] getModifierIdForSocket() {
        return modifierIdBytes;
    }

    public static void setUseDedicatedCacheInvalidation(boolean val) {
        _usingDIC = val;
    }

    /**
     * Sets the modifierId and its length-prefixed byte form used for sockets.
     */
    public static void setModifierId(String val) throws LockException {
        _modifierId = val;
        if (_modifierId != null) {
            // getBytes() uses the platform default charset, so the prefix counts bytes. A 5-byte
            // id yields a 9-byte array, with the id starting at index 4.
            byte[] jmvIdBytes = _modifierId.getBytes();
            modifierIdBytes = new byte[jmvIdBytes.length + 4];

            Message.intToBytes(modifierIdBytes, jmvIdBytes.length);
            System.arraycopy(jmvIdBytes, 0, modifierIdBytes, 4, jmvIdBytes.length);
        }
    }

    public static void setMacroLockVerification(MacroLockVerification val) {
        _macroLockVerification = val;
    }

    /**
     * Returns this process's id only in dedicated mode, otherwise null.
     */
    public static String onCreate(PersistentInv obj, EpiSessionContext session) {
        if (!_usingDIC) return null;

        return _modifierId;
    }

    public static boolean useDedicatedCIM() {
        return _usingDIC;
    }

    /**
     * Recording the object as read lets onGetAtr in the same session skip the refresh.
     */
    public static void onLoad(PersistentInv obj, EpiSessionContext session) {
        if (!_usingDIC) return;

        session.addReadObject(obj);
    }

    /**
     * Decides whether an attribute read must refresh the object first. It returns early when the
     * object was last modified here, was already read in this session, or is locked for write or
     * shared locally. It also returns early under the macro lock rule below. Otherwise it
     * refreshes and records the object as read, so later reads in the session skip it.
     */
    public static void onGetAtr(PersistentInv obj, EpiSessionContext session) {
        if (!_usingDIC) return;

        if (isLocalNoCheck(obj)) return;
        if (session.hasReadObject(obj)) return;
        if (isLocallyLocked(obj)) return;

        PersistentInv macroLock = obj.getRawMacroLock_();

        // skip the refresh when the macro lock is local or locally locked and not newer than the object
        if (macroLock != null && macroLock != obj && macroLock.getRefreshTm_() <= obj.getRefreshTm_() && (isSafeLocalNoCheck(macroLock, session)||isLocallyLocked(macroLock))) {
            return;
        }
        obj.refresh(true);
        session.addReadObject(obj);
    }

    /**
     * The traditional path registers invalidation with a null modifier id and the remove flag set.
     * The dedicated path first falls back to the previous modifier id when none is passed.
     */
    public static void onRemove(PersistentInv obj, EpiSessionContext session, String lastModifierId) {
        Transaction xa = session.getTransaction();
        if (!_usingDIC) {   // traditional clustering Invalidation

            xa.registerForInvalidation(null, obj, true);
            verifyMacroLock(obj, session);

        } else {

            // A local last modifier leaves the object cached. Otherwise it leaves the session's
            // read set, and a distinct remote macro lock is stamped with this process's id.
            if (lastModifierId == null)
                lastModifierId = obj.getPreviousLastModifierId_();
            if (isLocal(lastModifierId)) {
                // leave in read cache
            } else {
                session.removeReadObject(obj);

                PersistentInv macroLock = obj.getMacroLock_();
                // The invalidation is registered under the old modifier id, and only when one is
                // known. Macro lock verification runs on both paths.
                if (macroLock != null && macroLock != obj && !isLocal(macroLock)) {
                    macroLock.setLastModifierId_(_modifierId);
                }

                // Register with Transaction for invalidation
                if (lastModifierId != null) xa.registerForInvalidation(lastModifierId, obj, true);
            }
            verifyMacroLock(obj, session);
        }
    }

    /**
     * Same shape as onRemove with the remove flag false. It returns this process's id only when
     * dedicated mode finds a remote last modifier, so the object is now modified here; otherwise
     * it returns null.
     */
    public static String onSetAtr(PersistentInv obj, EpiSessionContext session, String lastModifierId, boolean needRefresh) {
        Transaction xa = session.getTransaction();
        if (!_usingDIC) {   // traditional clustering Invalidation

            xa.registerForInvalidation(null, obj, false);
            verifyMacroLock(obj, session);
            return null;
        }


        String newModifierId = null;
        if (lastModifierId == null)
            lastModifierId = obj.getPreviousLastModifierId_();
        // Only a remote last modifier needs onChange, macro lock stamping and invalidation.
        if (isLocal(lastModifierId)) {
            // leave in read cache
        } else {
            newModifierId = _modifierId;

            onChange(obj, session, needRefresh);

            PersistentInv macroLock = obj.getMacroLock_();
            if (macroLock != null && macroLock != obj && !isLocal(macroLock)) {
                macroLock.setLastModifierId_(_modifierId);
            }

            // Register with Transaction for invalidation
            if (lastModifierId != null) xa.registerForInvalidation(lastModifierId, obj, false);
        }
        verifyMacroLock(obj, session);
        return newModifierId;
    }

	/**
	 * Called only from onSetAtr after the last modifier was found remote, so unlike onGetAtr it
	 * does not check whether the object itself is local.
	 */
	private static void onChange(PersistentInv obj, EpiSessionContext session, boolean needRefresh) {

                // When removeReadObject returns true, the method stops without any refresh check.
                if (session.removeReadObject(obj)) return;

                // The refresh check then uses the same lock and macro lock skip rules as onGetAtr.
                if (needRefresh) {
                    if (isLocallyLocked(obj)) return;

                    PersistentInv macroLock = obj.getRawMacroLock_();
                    if (macroLock != null && macroLock != obj && macroLock.getRefreshTm_() <= obj.getRefreshTm_() && (isSafeLocalNoCheck(macroLock, session)||isLocallyLocked(macroLock))) {
                        return;
                    }
                    obj.refresh(true);
                }
	}

    /**
     * Unwraps a SharedLock to its real object and handles only PersistentInv. It then clears the
     * relevant session's read set and invalidates the object unless this process modified it last.
     * A ConcurrentUpdateException is logged as a warning, not rethrown.
     */
    public static void onLock(Lockable lockable, EpiSession session) {
        if (!_usingDIC) return;

        if (lockable instanceof SharedLock) lockable = ((SharedLock)lockable).getRealLockable();
        if (!(lockable instanceof PersistentInv)) return;

        PersistentInv obj = (PersistentInv)lockable;

        // For a shared session the read set of the thread's current real session is cleared; any
        // other session must be an EpiSessionContext, or the cast fails.
        if (session instanceof EpiSharedSession) {
            // clear the read objects of the current real session
            EpiSessionContext.getCurrentSession().clearReadObjects();
        }
        else
            ((EpiSessionContext)session).clearReadObjects();
        if (!isLocalNoCheck(obj)) {
            try {
                obj.invalidate(false, System.currentTimeMillis());
            }
            catch(ConcurrentUpdateException cue) {
            	if (log.canLogWarning())
                	log.warning(cue.getMessage(), cue);
            }
        }
    }

    public static void cleanSessionOnLock(EpiSession session) {
        if (!_usingDIC) return;

        if (session instanceof EpiSharedSession) {
            // clear the read objects of the current real session
            EpiSessionContext.getCurrentSession().clearReadObjects();
        }
        else
            ((EpiSessionContext)session).clearReadObjects();
    }

    /**
     * Invalidation half of onLock without clearing any session's read set; cleanSessionOnLock does
     * the clearing half alone.
     */
    public static void onLock(Lockable lockable) {
        if (!_usingDIC) return;

        if (lockable instanceof SharedLock) lockable = ((SharedLock)lockable).getRealLockable();
        if (!(lockable instanceof PersistentInv)) return;

        PersistentInv obj = (PersistentInv)lockable;

        if (!isLocalNoCheck(obj)) {
            try {
                obj.invalidate(false, System.currentTimeMillis());
            }
            catch(ConcurrentUpdateException cue) {
            	if (log.canLogWarning())
                	log.warning(cue.getMessage(), cue);
            }
        }
    }

    /**
     * Only simulated mode calls CacheUtility.simInvalidate each time a session is set.
     */
    public static void onSessionSet(EpiSessionContext session) {
        if (!_usingDIC) return;

        if (_simulatedDic) CacheUtility.simInvalidate();
    }

    /**
     * Clearing the read set makes the session check freshness again the next time it is used.
     */
    public static void onSessionUnset(EpiSessionContext session) {
        if (!_usingDIC) return;

        session.clearReadObjects();
    }

    /**
     * Read-mostly queries always register with a null modifier id, whatever the invalidation mode;
     * onReadMostlyRemove differs only in the remove flag.
     */
    public static void onReadMostlySetAtr(PersistentQuery obj, EpiSessionContext session) {
        Transaction xa = session.getTransaction();
        xa.registerForInvalidation(null, obj, false);
    }

    public static void onReadMostlyRemove(PersistentQuery obj, EpiSessionContext session) {
        Transaction xa = session.getTransaction();
        xa.registerForInvalidation(null, obj, true);
    }

    /**
     * When a mode other than none is set and the object has a macro lock the session does not own,
     * the mode selects a warning log, an error log or an InvalidMacroLockException. Here the macro
     * lock may be the object itself.
     */
    private static void verifyMacroLock(PersistentInv obj, EpiSessionContext session) {
        if (_macroLockVerification != MacroLockVerification.noneCN) {
            PersistentInv macroLock = obj.getMacroLock_();
            // Ownership means this session holds the write lock or a shared lock depth above zero.
            if (macroLock != null && !isOwner(session, macroLock)) {
                switch (_macroLockVerification.value) {
                    case MacroLockVerification.warningEnumValCN:
                    	if (log.canLogWarning())
                        	log.warning(Msg.def.get(Msg.errInvalidMacroLockCN, obj.toString(), macroLock.toString(), session.toString()));
                        break;
                    case MacroLockVerification.errorEnumValCN:
	                    if (log.canLogError())
    	                    log.error(Msg.def.get(Msg.errInvalidMacroLockCN, obj.toString(), macroLock.toString(), session.toString()));
                        break;
                    case MacroLockVerification.exceptionEnumValCN:
                        throw new InvalidMacroLockException(Msg.def.get(Msg.errInvalidMacroLockCN, obj.toString(), macroLock.toString(), session.toString()));
                    default:
                }
            }
        }
    }
    /**
     * The raw and session-aware getters feed the same comparison as isLocal(PersistentInv); only
     * the source of the id differs.
     */
    private static boolean isLocalNoCheck(PersistentInv obj) {
        return isLocal(obj.getRawLastModifierId_());
    }
    private static boolean isSafeLocalNoCheck(PersistentInv obj, EpiSessionContext session) {
        return isLocal(obj.getSafeRawLastModifierId_(session));
    }
    private static boolean isLocal(PersistentInv obj) {
        return isLocal(obj.getLastModifierId_());
    }
    /**
     * A null id is never local; while _modifierId is null, equals returns false for every id.
     */
    private static boolean isLocal(String modifierId) {
        return (modifierId != null) && modifierId.equals(_modifierId);
    }
    /**
     * Any write lock or shared lock counts, whichever session holds it, unlike isOwner, which
     * checks one session.
     */
    private static boolean isLocallyLocked(Lockable obj) {
        LocalLock ll = (LocalLock)obj.getLock();
        return ll.isLockedForWrite()|| ll.isSharedLocked();
    }
    private static boolean isOwner(EpiSessionContext session, Lockable obj) {
        LocalLock localLock = (LocalLock)obj.getLock();
        return localLock.isLockedBySessionForWrite(session) || (localLock.getSharedLockDepth(session) > 0);
    }

    static {
        // Setting the system property mellano.epi.lock.simulatedDic to true turns on simulated mode
        // when the class loads.
        if (Boolean.getBoolean("mellano.epi.lock.simulatedDic")) setSimulatedDic(true);
    }

    /**
     * Switches both flags together and sets the fixed id "server1", or clears the id when turned
     * off. Failures from setModifierId are logged, not thrown.
     */
    private static void setSimulatedDic(boolean val) {
        _usingDIC = val;
        _simulatedDic = val;
        try {
            if (val) {
                setModifierId("server1");
            } else {
                setModifierId(null);
            }
        } catch(Exception e) {
        	if (log.canLogError())
            	log.error(e.getLocalizedMessage(), e);
        }
    }

    public static final Comparator sessionComparatorCN = new LockOwnerComparator();

    /**
     * Orders sessions by numeric session id. Equal ids are ordered by lock manager id, with null
     * before non-null and two nulls equal. For example, equal ids with "A" against null compare as
     * 1.
     */
    public static class LockOwnerComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            EpiSession s1 = (EpiSession)o1;
            EpiSession s2 = (EpiSession)o2;

            int id1 = s1.getSessionId().getId();
            int id2 = s2.getSessionId().getId();
            if (id1 == id2) {
                String dlm1 = s1.getLockManagerId();
                String dlm2 = s2.getLockManagerId();
                if (dlm1 != null) return (dlm2 == null) ? 1 : dlm1.compareTo(dlm2);
                if (dlm2 != null) return -1;
            }
            return id1 - id2;
        }
    }
}
