/*
 * Keeps a lock that several sessions may hold at once, with a per-session reentrant depth, over a
 * real lockable. Equality and hash delegate to that lockable. lock waits on this object's monitor
 * until the lock is free or isSharedLockOwner accepts the session against the current owners, then
 * records the owner. unlock and unlockAll lower or drop the owner entry, clear isLocked when the
 * last owner leaves, and notifyAll any waiters. ownLock is a LocalLock or RemoteLock built over
 * this object, chosen to match the lock it was created from.
 */
package mellano.epi.lock;

import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.SessionStatus;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class SharedLock implements Lockable {
	private  final static Log log = LogManagerFactory.get().find(SharedLock.class);
	// statistics counters
	static volatile int shUnlockCntr = 0;
	static volatile int shWaitedLockCntr = 0;
	static volatile int shStartLockCntr = 0;
	static volatile int shFinishLockCntr = 0;
	static volatile int shFailedLock = 0;

	public final static String classNameCN = "SL.";
	final static EpiSharedSession sharedSession = EpiSharedSession.createShareSession();
	/**
	 * Counted so that unlock calls notifyAll only when a thread is waiting.
	 */
	private int hasRequest = 0;					// number of requests waiting on this lock
	/**
	 * Maps each owning session to its reentrant depth; a session with no entry holds nothing.
	 */
	private final Map<EpiSession, MutableInteger> owners = new ConcurrentHashMap<EpiSession, MutableInteger>();
	private final Lockable realLockable;
	private final LocalLock ownLock;
	private boolean isLocked = false;
	/**
	 * Marshalled key built on first use and cached; being transient, it is rebuilt after
	 * deserialization.
	 */
	private transient byte[] _lockKey = null;
	protected String lockableName = null;
	

	SharedLock(LocalLock lock) {
		realLockable = lock.lockable;
		// RemoteLock is a subtype of LocalLock, so it must be tested to pick the remote variant.
		if (lock instanceof RemoteLock)
			ownLock = new RemoteLock(this);
		else
			ownLock = new LocalLock(this);
	}
	
	Lockable getRealLockable() {
		return realLockable;
	}
	
	@Override
	public int hashCode() {
		return realLockable.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || ! (obj instanceof SharedLock))  return false;
		return realLockable.equals(((SharedLock)obj).realLockable);  
	}

	@Override
    public String toString() {
		// The name is built on first call and cached.
		if (lockableName == null)
			lockableName =  Msg.def.get(Msg.sharedLockNameCN, realLockable.toString());
		return lockableName;
    }
	@Override
	public byte[] getMarshalledKey() {
		if (_lockKey == null) {
			try {
				_lockKey = LockUtility.marshalKeyForSharedLock (realLockable);
			} catch (LockException e) {
				// The checked marshalling failure is rethrown unchecked because the interface
				// method declares no exception.
				throw new LockContractException(e.getMessage(), e);
			}
		}					
		return _lockKey;
	}
	
	@Override
	public Lock getLock() {
		return ownLock;
	}
	
	public final boolean isLocked() {
		synchronized (this) {
			return isLocked;
		}
	}

	/**
	 * An existing owner only raises its depth. Otherwise msecs 0 fails at once; a negative msecs
	 * waits in 60-second slices with no deadline. A positive msecs is reduced by time spent
	 * waiting, e.g. 500 with a wake after 200 leaves 300; at 0 the wait fails.
	 */
	synchronized void lock(EpiSession session, int msecs) throws LockException {
        MutableInteger depth = owners.get(session);
        if (InnerLock.hasStatistics) shStartLockCntr++;
        try {
        	if (depth == null) {
                // A live key-set view, so each recheck sees owners removed by unlocks.
                final Set<EpiSession> sessions = owners.keySet();
                for (;;) {
                    if (!isLocked || session.isSharedLockOwner(sessions))
                        break; // granted

                    if (msecs != 0) {
                        hasRequest++;
                        if (InnerLock.hasStatistics) shWaitedLockCntr++;
                        try {
                            if (msecs < 0) 
                                wait(60000L);
                            else {
                                long start = System.currentTimeMillis();
                                wait(msecs);
                                msecs -= System.currentTimeMillis() - start;
                                if(msecs < 0) msecs = 0;
                            }
                        } catch(InterruptedException ex) {
                            if (InnerLock.hasStatistics) {
                                shFailedLock++;
                			}
                            throw new LockInterruptedException(Msg.def.get(
                                Msg.expInterruptedWaitCN, 
                                Thread.currentThread().getName(), 
                                toString()
                                ), 
                                ex
                            );
                        } finally {
                            hasRequest--;
                        }
                    }
                    
                    // After every pass the session must still be active, or the wait ends with an
                    // exception.
                    if (session.getSessionStatus() != SessionStatus.activeCN) {
                        if (InnerLock.hasStatistics) {
                            shFailedLock++;
            			}
                        throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(
                            mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()
                            )
                        );
                    }

                    // At warning level each current owner is checked through isValidOwner before
                    // the failure is thrown.
                    if (msecs == 0) {
                        if (log.canLogWarning()) {
                            for (EpiSession sess : sessions) 
                                InnerLock.isValidOwner(sess);
                        }
                        if (InnerLock.hasStatistics) {
                            shFailedLock++;
            			}
                        throw new LockNotAvailableException(Msg.def.get(
                            Msg.expSharedLockFailedCN, session.toString(), toString()
                            ), session, realLockable
                        );
                    }
                }
                
                // First acquisition: mark locked, start the depth at 1 and list the lockable among
                // the session's shared locks.
                isLocked = true;
                owners.put(session, new MutableInteger(1));
                session.getSharedLocks().add(realLockable);
            } else depth.inc();
        } finally {
        	// Counted in finally, so failures also count as finished.
        	if (InnerLock.hasStatistics) shFinishLockCntr++;
        }
	}

	synchronized void unlock(EpiSession session) {
		MutableInteger depth = owners.get(session);
		if (depth == null) {
			throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN, toString(),
					LockType.writeCN.toString(), session.toString()));
		}

		depth.decr();
		if (InnerLock.hasStatistics) shUnlockCntr++;
		// Only the last release removes the owner and may free the lock for waiters.
		if (depth.intValue() == 0) {
			owners.remove(session);
			session.getSharedLocks().remove(realLockable);
			// Cleared as soon as no owner remains; waiters are woken to recheck.
			if (owners.isEmpty())
				isLocked = false;
			if(hasRequest>0) { 
				notifyAll();
			}	
		}
	}
	
	synchronized int unlockAll(EpiSession session) {
		// Removes the whole depth in one step and returns it, e.g. 3 nested locks yield 3.
		MutableInteger depth = owners.remove(session);
		if (depth == null) {
			throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN, toString(),
					LockType.writeCN.toString(), session.toString()));
		}

		session.getSharedLocks().remove(realLockable);
		if (owners.isEmpty())
			isLocked = false;
		if(hasRequest>0) { 
			notifyAll();
		}	
		if (InnerLock.hasStatistics) shUnlockCntr += depth.intValue();
		return depth.intValue();
	}
	
	synchronized int getDepth(EpiSession session) {
		MutableInteger depth = owners.get(session);
		if (depth == null)
			return 0;

		return depth.intValue();
	}
	
	synchronized Set<EpiSession> getOwners() {
		// The result is a read-only view of the live key set, not a snapshot.
		return Collections.unmodifiableSet(owners.keySet());
	}
	
	static EpiSession getSharedSession() {
		return sharedSession;
	}

	/**
	 * Combines the real lock's display, this lock's display and each owner's session id in angle
	 * brackets.
	 */
	public String display () {
    	StringBuffer buf = new StringBuffer();
    	Set<EpiSession> sessions = getOwners();
    	for (EpiSession sess : sessions) {
    		buf.append('<').append(sess.getSessionId().getId()).append('>');
    	}
		return Msg.def.get	(Msg.sharedLockDisplayCN, 
			   ((InnerLock)realLockable.getLock()).display(), ownLock.display(), buf.toString()
			);
	}
}
