package mellano.epi.lock;

import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.session.EpiSession;
import mellano.epi.session.SessionStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 
 * Encapsulates the low level locking code for a particular resource.
 * <p>
 * In the case where a lock has been acquired, the InnerLock as well as the
 * session maintain a reference to the lockable object so that they will be
 * able to locate the lock as needed.
 *
 */
@SuppressWarnings("unchecked")
abstract class InnerLock implements Lock {

	private final static Log log = LogManagerFactory.get().find(Lock.class);

	/**
	 * Message texts are resolved once, when the class is loaded.
	 */
	static final String readLockedCN = Msg.def.get(Msg.lockReadMsgCN);
	static final String writeLockedCN = Msg.def.get(Msg.lockWriteMsgCN);
	static final String readUnlockedCN = Msg.def.get(Msg.unlockReadMsgCN);
	static final String writeUnlockedCN = Msg.def.get(Msg.unlockWriteMsgCN);
	static final String noReadLockCN = Msg.def.get(Msg.noReadLockMsgCN);
	static final String noWriteLockCN = Msg.def.get(Msg.noWriteLockMsgCN);

	static public boolean hasStatistics = false;

	/**
	 * Incremented per nested write acquire, decremented by depth unlocks, and 0 once the lock is
	 * released.
	 */
	int writeHolds_ = 0;
	// the nesting depth of the write lock held by activeWriter_

	int activeReaders_ = 0;         // the total number of read locks held, summed over all sessions

	EpiSession activeWriter_ = null; // the session currently holding writeLock

	/** a Map of all sessions that hold readLock with one or more nesting level */
	final Map readers_ = new HashMap(1);

	/** the object on which this lock works */
	final Lockable lockable;

	/**
	 * When this is 0, notifyLockRequester sends no notification.
	 */
	int lockRequests = 0;   // currently number of threads waiting 
	// to acquire a lock

	private InnerLock() {
		lockable = null;
	}

	InnerLock(Lockable lockable) {
		this.lockable = lockable;
	}


	public boolean isFree() {
		return !isLocked();
	}

	public String toString() {
		if (log.canLogDebug()) return display();
		return Msg.def.get(Msg.localLockDisplayCN, getClass().getName(), getLockableKey());
	}

	public String display() {
		// Reads the field once, so the null check and toString see the same value without taking
		// the monitor.
		EpiSession tmpSession = activeWriter_;
		return Msg.def.get(Msg.localLockDebugDisplayCN, getLockableKey(),
				(tmpSession == null ? "none" : tmpSession.toString()),
				"" + writeHolds_, "" + activeReaders_, "" + lockRequests);
	}

	/**
	 * Provide the key of the Lockable.  This includes the class name of the lockable
	 * concatenated with the lockable's primary key (or marshalled key).  For shared
	 * locks, getLockableKey will be the lock's own string representation.
	 */
	String getLockableKey() {
		StringBuffer buf = new StringBuffer();
		// A SharedLock is identified by its own string form rather than by class and key.
		if (lockable instanceof SharedLock) {
			buf.append(lockable.toString());
		} else {
			buf.append(lockable.getClass().getName()).append('@');
			if (lockable instanceof BusinessObject) {
				buf.append(((BusinessObject) lockable).getPrimaryKey());
			} else {
				buf.append(lockable.getMarshalledKey());
			}
		}
		return buf.toString();
	}

	/**
	 * Returns true if the given session holds either the write lock or
	 * a read lock on this InnerLock.
	 */
	final synchronized boolean isLockedBySession(EpiSession session) {
		// && binds tighter than ||, so this is true for the current writer or for any read entry.
		return (activeWriter_ != null && session.equals(activeWriter_) 
				|| readers_.containsKey(session));
	}

	final synchronized boolean isLockedBySessionForWrite(EpiSession session) {
		return (activeWriter_ != null && session.equals(activeWriter_));
	}

	/**
	 *  Checks whether the session holds a lock of the given type;
	 *  a null lockType checks for any lock.
	 *  @see Lock#isLocked
	 */
	final boolean isLockedBySession(LockType lockType, EpiSession session) {
		if (lockType == null) return isLockedBySession(session);
		// Only values 0 and 1 are accepted; any other value throws LockContractException.
		switch (lockType.value) {
		case LockType.readEnumValCN: // read
			synchronized (this) {
				return readers_.containsKey(session);
			}
		case LockType.writeEnumValCN: // write
			synchronized (this) {
				return (activeWriter_ != null && session.equals(activeWriter_));
			}
		default:
			throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN,
					"lockType", lockType.toString()));
		}
	}

	/**
	 * If there is a write lock, return true.
	 * If there is no write lock but an active read lock, return true.
	 * Only if both writeLock and activeReaders are false, return false.
	 */
	public final boolean isLocked() {
		synchronized (this) { 
			return (activeWriter_ != null || activeReaders_ > 0);
		}
	}

	public final boolean isLockedForWrite() {
		synchronized (this) { 
			return (activeWriter_ != null);
		}
	}

	public final boolean isLocked(LockType lockType) {
		if (lockType == null) return isLocked();
		switch (lockType.value) {
		case LockType.readEnumValCN: // read
			synchronized (this) { 
				return (activeReaders_ > 0);
			}
		case LockType.writeEnumValCN: // write
			synchronized (this) { 
				return (activeWriter_ != null);
			}
		default:
			throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN,
					"lockType", lockType.toString()));
		}
	}

	/**
	 * A null lockType sums both depths. A session holding write depth 2 and read depth 1 gives 3.
	 */
	final int getLockDepth(LockType lockType, EpiSession session) {
		int locksNum = 0;
		if (lockType == null) {
			synchronized (this) {
				if (activeWriter_ != null && session.equals(activeWriter_)) {
					locksNum = writeHolds_;
				}
				MutableInteger numReaders = (MutableInteger) readers_.get(session);
				if (numReaders != null) {
					locksNum += numReaders.intValue();
				}
			}
		} else {
			switch (lockType.value) {
			case LockType.readEnumValCN: // read
				synchronized (this) {
					MutableInteger numReaders = (MutableInteger) readers_.get(session);
					if (numReaders != null) {
						locksNum = numReaders.intValue();
					}
				}
				break;
			case LockType.writeEnumValCN: // write
				synchronized (this) {
					if (activeWriter_ != null && session.equals(activeWriter_)) {
						locksNum = writeHolds_;
					}
				}
				break;
			default:
				throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN,
							       "lockType", lockType.toString()));
			}
		}
		return locksNum;
	}

	/**
	 * Returns an unmodifiable snapshot of the sessions currently holding
	 * a read lock.
	 */
	final synchronized Collection getReadOwners() {
		// The keys are copied under the monitor, so later changes to readers_ do not appear in the
		// result.
		return Collections.unmodifiableCollection(
						new HashSet(readers_.keySet()));
	}

	final synchronized EpiSession getWriteOwner() {
		return activeWriter_;
	}

	final Lockable getLockable() {
		return lockable; 
	}

	final void addLockToSession(EpiSession session) {
		// add returning false means the session already lists this lockable, so the two sides
		// disagree.
		if (!session.getSessionLocks().add(lockable)) {
			throw new LockInconsistencyException(Msg.def.get(Msg.expDuplicateSessionLockCN,
						session.toString(),
						getLockableKey(),
						lockable.toString()));
		}
	}

	final void removeLockFromSession(EpiSession session) {
		if (!session.getSessionLocks().remove(lockable)) {
			throw new LockInconsistencyException(Msg.def.get(Msg.expNotSessionLockCN,
						session.toString(),
						getLockableKey()));
		}
	}

	/**
	 * Not synchronized, so callers must hold this monitor. Otherwise notify/notifyAll throws
	 * IllegalMonitorStateException whenever lockRequests > 0. put replaces any existing entry for
	 * the session.
	 */
	final void newReadLock(EpiSession session, int lockDepth) {
		MutableInteger depth = new MutableInteger(lockDepth);
		readers_.put(session, depth);
		activeReaders_ += lockDepth;
		addLockToSession(session);

		// and anyone else queued waiting can detect a change
		// in this innerLock's acquisition status...
		notifyLockRequester(true);
	}

	abstract boolean checkWriteLock(EpiSession requestor);

	abstract boolean checkReadLock(EpiSession requestor);

	abstract void cleanWriteLock(EpiSession session);

	abstract void cleanReadLock(EpiSession session);

	/**
	 * Skips notification when nobody waits. notify wakes a single arbitrary waiter, and the caller
	 * must own this monitor.
	 */
	void notifyLockRequester(boolean notifyEverybody) {
		if (lockRequests > 0) {
			if (notifyEverybody) {
				notifyAll();
			} else {
				notify();
			}
		}
	}

	public EpiSession getOwner() {
		return activeWriter_;
	}

	/**
	 * Returns true only when the write lock is fully released. With writeHolds_ 3, a depth unlock
	 * leaves 2 and returns false, while a non-depth unlock drops to 0 and cleans up.
	 */
	boolean unlockWriteLock(EpiSession session, boolean withDepth) {
		if (activeWriter_ == null) {
			throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN,
						getLockableKey(),
						LockType.writeCN.toString(),
						session.toString()));
		} else if (!session.equals(activeWriter_)) {
			throw new NotLockedByRequestorException(
					Msg.def.get(Msg.expNotLockedByRequestorCN,
						LockType.writeCN.toString(),
						getLockableKey(),
						session.toString()));
		} else {
			if (withDepth) {
				--writeHolds_;
			} else {
				// if !withDepth, the whole write lock is released at once
				writeHolds_ = 0;
			}

			if ((writeHolds_ == 0)) {
				cleanWriteLock(session);
				if (log.canLogDebug()) {
					log.debug(writeUnlockedCN + getLockableKey() + toString());
				}
				return true;
			} else {
				if (log.canLogDebug()) {
					log.debug(writeUnlockedCN + getLockableKey() + toString());
				}
				return false;
			}
		}
	}

	boolean unlockReadLock(EpiSession session, boolean withDepth) {
		MutableInteger counter = (MutableInteger) readers_.get(session);
		int readLockDepth = (counter == null) ? 0 : counter.intValue();

		// With no readers at all this is NotLockedException. If other sessions hold read locks but
		// this one does not, it is NotLockedByRequestorException.
		if (readLockDepth < 1) {
			if (readers_.isEmpty()) {
				throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN,
							getLockableKey(),
							LockType.readCN.toString(),
							session.toString()));
			} else {
				throw new NotLockedByRequestorException(
						Msg.def.get(Msg.expNotLockedByRequestorCN,
							LockType.readCN.toString(),
							getLockableKey(),
							session.toString()));
			}
		} else {
			// A depth of 1 with withDepth also takes the full-removal path, since one more
			// decrement would leave it at 0.
			if (!withDepth || readLockDepth - 1 <= 0) {
				// we're going to get rid of this reader entirely in one fell swoop,
				// removing all of its read lock depth at once
				int totalReadLocks = activeReaders_ - readLockDepth;
				// Example: A holds depth 2, B holds depth 1 and activeReaders_ is 3. Fully
				// unlocking A gives 1, so only A's entry is dropped and false is returned.
				if (totalReadLocks == 0) {
					// no read locks remain, i.e. lock is totally free
					cleanReadLock(session);
					if (log.canLogDebug()) {
						log.debug(readUnlockedCN + getLockableKey() + toString());
					}
					return true;
				} else {
					// other sessions still hold read locks; drop only this
					// session's entry and subtract its depth from activeReaders_
					readers_.remove(session);
					activeReaders_ = totalReadLocks;
					removeLockFromSession(session);
					return false;
				}
			} else {
				// If this key has double/triple/etc. 
				// reads against it, having a depth > 1,
				// we decrement its depth value here. 
				--activeReaders_;
				counter.decr();
				return false;
			}
		}
	}

	/**
	 * A lock with no writer counts as validly owned.
	 */
	boolean isValidOwner() {
		return isValidOwner(getOwner());
	}

	/**
	 * Centralized Lock Service check wrt lock ownership validity because a session's
	 * status may be transitioning from active to closed. If we allow a closed session
	 * to acquire a lock, that lock is 'stuck';  it won't ever be available to
	 * interested clients.
	 * <p>
	 * A <code>null</code> owner is treated as valid.
	 */
	static boolean isValidOwner(EpiSession session) {
		if (session != null) {
			SessionStatus status = session.getSessionStatus();
			// Any status other than activeCN is invalid. The warning is logged only when the
			// session has displayable locks.
			if (status != SessionStatus.activeCN) {
				if (log.canLogWarning()) {
					// find out what locks are active on that session!
					String disp = LockUtility.displaySessionLocks(session);
					if (disp != null) {
						log.warning(Msg.def.get(Msg.invalidSessionCN, 
									session.toString(),
									status.toString(),
									disp));
					}
				}
				return false;
			}
		}
		return true;
	}

}
