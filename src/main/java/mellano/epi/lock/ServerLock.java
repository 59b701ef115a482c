/*
 * Implements a server-side read/write lock for one lockable that queues remote lock requests
 * instead of blocking threads. It hands queued requests back to the caller once an unlock makes
 * them grantable or expired. remoteLock grants at once through checkReadLock/checkWriteLock, or
 * puts the messenger in the write or read queue and answers waitingCN. unlock and unlockAll
 * release holds under this object's monitor, then call notifyInfiniteWaiting, which serves queued
 * writers first and then drains the read queue. Each processed request, with its status set, is
 * appended to the caller's list. Static volatile counters shared by every ServerLock gather
 * statistics while hasStatistics is set.
 */
package mellano.epi.lock;

import mellano.epi.lock.server.ServerLockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Internal implementation of durable lock at the Lock services server side.
 */
@SuppressWarnings("rawtypes")
public final class ServerLock extends InnerLock {
    private  final static Log log = LogManagerFactory.get().find(Lock.class);
	/**
	 * Column width used to pad each counter in the statistics report.
	 */
	private final static int fieldLenCN = Integer.parseInt(Msg.def.get(Msg.serverLockStatsLenCN));
    // lock statistics
    private static volatile int lockCntr = 0;
    private static volatile int unlockCntr = 0;
    private static volatile int waitedLockCntr = 0;
    private static volatile int currWaitingLockCntr = 0;
    private static volatile int failedLock = 0;	

    /**
     * Write requests are kept in arrival order, and notifyInfiniteWaiting serves the first live
     * one from the head.
     */
    private final LinkedList waitingWriteRequests = new LinkedList(); // <ServerLockMessage>
    private final LinkedList waitingReadRequests = new LinkedList(); // <ServerLockMessage>
    /**
     * Last session that released the write lock; at grant time request.invalidate is told whether
     * the new owner is that same session.
     */
    private EpiSession prevWriteSession = null;
	/**
	 * Request id of the messenger that obtained the current write hold, -1 when no writer; shown
	 * by display and getRemoteSessionId.
	 */
	private int origRemoteSessionId = -1;

    public ServerLock(ServerLockable lockable) {
        super(lockable);
    }

    /**
     * Formats every counter padded to fieldLenCN; with reset true the counters are zeroed only
     * after the report string has been built from them.
     */
    public static String getStatistics(boolean reset) {
    	if (hasStatistics) {
    		StringBuffer buf = new StringBuffer(Msg.def.get(Msg.serverLockStatsHeaderCN));
    		buf.append(Msg.def.get(Msg.serverLockStatsBodyCN, 
    				LockUtility.fixToString(String.valueOf(lockCntr), fieldLenCN), 
    				LockUtility.fixToString(String.valueOf(waitedLockCntr), fieldLenCN), 
    				LockUtility.fixToString(String.valueOf(currWaitingLockCntr), fieldLenCN), 
    				LockUtility.fixToString(String.valueOf(failedLock), fieldLenCN), 
    				LockUtility.fixToString(String.valueOf(unlockCntr), fieldLenCN)));
    		if (reset) {
    			lockCntr = 0;
        		unlockCntr = 0;
        		waitedLockCntr = 0;
        		currWaitingLockCntr = 0;
        		failedLock = 0;
    		}
    		return buf.toString();
    	} else {
    		return Msg.def.get(Msg.emptyStatisticsCN);
    	}
    }
    
    @Override
    String getLockableKey() {
        return lockable.toString();
    }

    /**
     * Drops a queued request from the write queue first, then the read queue; returns true if it
     * was found in either.
     */
    public boolean stopWaiting(ServerMessenger request) {
        synchronized (this) {
            if (waitingWriteRequests.remove(request)) 
            	return true;

            return waitingReadRequests.remove(request);
        }
    }

    /**
     * try to lock. 
     * Returns <code>grantedCN</code> if success, <code>waitingCN</code> if the request
     * was queued, <code>lockedCN</code> if locked by another session.
     * 
     * @param lockType
     * @param session
     * @param request
     * @return status of the lock request
     */
    public final LockStatus remoteLock(LockType lockType, EpiSession session, ServerMessenger request) {
        // An invalid session is refused before the lock counter is bumped.
        if (! session.isValidSession())
            return LockStatus.lockedCN;

		if (hasStatistics) lockCntr++;

        // The expiration is an absolute time in milliseconds: 0 means do not wait, a positive past
        // time (e.g. 1000 with now at 2000) also fails, and a negative value queues with no
        // deadline.
        long remainedTime = request.getExpirationTime();
        long currTm;
        EpiSession previousSession = null;
        switch(lockType.value) {
            case LockType.readEnumValCN:
                synchronized (this) {
                    // previousSession is read inside the monitor so it matches the state at the
                    // moment of grant.
                    if (checkReadLock(session))
                        previousSession = prevWriteSession;
                    else {
                        // start waiting
                        currTm = System.currentTimeMillis();
                        if (remainedTime == 0) {
							if (hasStatistics) failedLock++;

							return LockStatus.lockedCN;
						} else if ((remainedTime > 0) && (remainedTime <= currTm)) {
							if (hasStatistics) failedLock++;

							return LockStatus.lockedCN;
                        }
                        // The request is answered later, when an unlock runs
                        // notifyInfiniteWaiting; startLockWaiting records when queuing began.
                        waitingReadRequests.add(request);
                        request.startLockWaiting(currTm);
						if (hasStatistics) currWaitingLockCntr++;
                        return LockStatus.waitingCN;
                    }
                }
                // Leaves the switch and joins the shared grant path at the end of the method.
                break;

            case LockType.writeEnumValCN:
                synchronized (this) {
                    if (checkWriteLock(session)) {
                        previousSession = prevWriteSession;
                        // Remember which remote request holds the write lock.
                        origRemoteSessionId = request.getRequestId();
                    } else {
                        currTm = System.currentTimeMillis();
                        if (remainedTime == 0) {
							if (hasStatistics) failedLock++;
                        	
                        	return LockStatus.lockedCN;
                        } else if ((remainedTime > 0) && (remainedTime <= currTm)) {
							if (hasStatistics) failedLock++;
                        	
                        	return LockStatus.lockedCN;
                        }
                        waitingWriteRequests.add(request);
                        request.startLockWaiting(currTm);
						if (hasStatistics) currWaitingLockCntr++;
                        return LockStatus.waitingCN;
                    }
                }
                // invalidate is called outside the monitor; its argument is true when the same
                // session was the last writer to release.
                request.invalidate(session.equals(previousSession));
                return LockStatus.grantedCN;

            default:
                // Unknown lock types return a status here, whereas unlock throws for them.
                return LockStatus.inconsistencyCN;
        }
        request.invalidate(session.equals(previousSession));
        return LockStatus.grantedCN;
    }
    
	 /**
	  * Switch between one session to another session
	  * 
	  * session to switch to is locked by calling thread. 
	  * @param lockType
	  * @param newSession
	  * @param prevSession
	  * @return grantedCN if the owner was switched, lockedCN otherwise
	  */
    public final LockStatus switchOwner(LockType lockType, EpiSession newSession, EpiSession prevSession) {
		// The write case has no break: if prevSession is not the active writer, its read hold is switched
		// instead.
		switch (lockType.value) {
		case LockType.writeEnumValCN:
			synchronized (this) {
				// The write hold moves only when prevSession is the current writer; the depth
				// becomes 1 whatever writeHolds_ was, e.g. 3 holds become 1.
				if ((activeWriter_ != null) && activeWriter_.equals(prevSession)) {
					removeLockFromSession(prevSession);
					activeWriter_ = newSession;
					writeHolds_ = 1;
					addLockToSession (newSession);
					return LockStatus.grantedCN;
				}
			}
			// not the writer: falls through to switching a read lock
		case LockType.readEnumValCN:
			synchronized (this) {
				// prevSession's read count is dropped whatever it was, and newSession gets an
				// entry of 1, replacing any entry it already had.
				MutableInteger c = (MutableInteger) readers_.remove(prevSession);
				if (c == null)
					return LockStatus.lockedCN;

				removeLockFromSession(prevSession);
				// make a new record in readHolds table with 
				// the new session and a read count of 1
				readers_.put(newSession, new MutableInteger(1));
				addLockToSession(newSession);
			}
			return LockStatus.grantedCN;
			
		default:
			return LockStatus.lockedCN;
		}
    }

    /**
     * Releases one hold of the given type; on success queued requests that can now proceed are
     * added to requests, and false is returned when the underlying release reports failure.
     */
    public final boolean unlock(LockType lockType, EpiSession session, List requests) {
        if (hasStatistics) unlockCntr++;
        switch(lockType.value) {
            case LockType.readEnumValCN:
                synchronized (this) {
                    if(unlockReadLock(session, true)) {
                        isNotRequested(session, requests);
                        return true;
                    } else 
                        return false;
                } 
            case LockType.writeEnumValCN:
                synchronized (this) {
                    if(unlockWriteLock(session, true)) {
                        isNotRequested(session, requests);
						// Recorded so the next write grant can tell whether the same session takes
						// the lock again.
						prevWriteSession = session;
                        return true;
                    } else 
                        return false;
                } 
            default:
                // An unknown lock type is a contract error for the caller.
                throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN, "lockType", lockType.toString()));
        }       
    }
    
    /**
     * Unlocks all the holds the given session has on this lock.
     * 
     * @param 	session
     * @param 	requests	receives the waiting requests processed by the unlock
     * @return 	Number of unlocks
     */
    public final int unlockAll(EpiSession session, List requests) {
        // The writer check comes first, so for the active writer only write holds are released;
        // e.g. writeHolds_ 2 returns 2 and adds 2 to unlockCntr.
        int depth = 0;
        
		synchronized (this) {
			MutableInteger c;
			if ((activeWriter_ != null) && session.equals(activeWriter_)) {
				depth = writeHolds_;
				unlockWriteLock(session, false);
				prevWriteSession = session;
			} else {
				c = (MutableInteger) readers_.get(session);
				if (c != null) {
					depth = c.intValue();
					unlockReadLock(session, false);
				}
			}
			// A depth of 0 means the session held neither a write nor a read hold, and nothing was
			// released.
			if(depth == 0) {
				throw new LockContractException(Msg.def.get(Msg.expUnlockAllCN, session.toString(), getLockableKey()));
			}
            if (hasStatistics) unlockCntr += depth;
            isNotRequested(session, requests);
		}
		return depth;
    }

    @Override
    public String display() {
        // activeWriter_ is read once without the monitor so the null test and toString use the
        // same value.
        EpiSession tmpSession = activeWriter_;
        String disp = Msg.def.get(Msg.localLockDebugDisplayCN,
                getLockableKey(),
                tmpSession == null ? "none" : (tmpSession.toString() + "::[" + origRemoteSessionId + "]"),
                "" + writeHolds_,
                "" + activeReaders_,
                "" + (lockRequests + waitingWriteRequests.size() + waitingReadRequests.size())
        );
        if (log.canLogDebug()) {
	        StringBuffer buff = new StringBuffer(disp);
	        buff.append("\nWAITING WRITE REQUESTS: ");
	        // The queues are changed only under this monitor, so they are iterated under it too.
	        synchronized (this) {
		        for (Iterator writeIt = waitingWriteRequests.iterator(); writeIt.hasNext(); ) {
		        	buff.append(writeIt.next().toString() + "; ");
		        }
		        buff.append("\nWAITING READ REQUESTS: ");
		        for (Iterator readIt = waitingReadRequests.iterator(); readIt.hasNext(); ) {
		        	buff.append(readIt.next().toString() + "; ");
		        }
	        }
	        return buff.toString();
        } 
        return disp;
    }
    
	public final int getRemoteSessionId () {
		return origRemoteSessionId;
	}
    
    /**
     * Sets the internal variables to 0/null
     */
    @Override
    final void cleanWriteLock(EpiSession session) {
        // Clearing origRemoteSessionId keeps display and getRemoteSessionId from reporting a
        // writer that is gone.
        writeHolds_ = 0;
        activeWriter_ = null;
		origRemoteSessionId = -1;		
		removeLockFromSession(session);
    }

    @Override
    final void cleanReadLock(EpiSession session) {
        // Clears every reader entry, not only the given session's.
        readers_.clear();
        activeReaders_ = 0;
		removeLockFromSession(session);
    }

    /**
     * Obtain write lock. Assumes synch lock held. Returns false if it can't be
     * granted.
     * 
     * @param session
     *            calling session
     */
    @Override
    boolean checkWriteLock(EpiSession session) {
        // A new writer needs no writer and no readers; a session already reading is refused like
        // any other.
        if (activeWriter_ == null) {
            if (activeReaders_ == 0) {
                activeWriter_ = session;
                writeHolds_ ++;
				addLockToSession(session);	                    
                if (log.canLogDebug()) log.debug(writeLockedCN + getLockableKey() + this.toString());
                return true;
            }
        } else if (session.equals(activeWriter_)) { // reentrant acquire
            // Reentrant: the same session just raises the depth, e.g. from 1 to 2, and each level
            // needs its own unlock.
            writeHolds_++;
            if (log.canLogDebug()) log.debug(writeLockedCN + getLockableKey() + this.toString());
            return true;
        }
        return false;
    }

    @Override
    boolean checkReadLock(EpiSession session) {
        // With no readers, a reader is granted only if there is no writer.
        if (readers_.isEmpty()) {
            if (activeWriter_ == null) {
                newReadLock(session, 1);
                if (log.canLogDebug()) log.debug(readLockedCN + getLockableKey() + this.toString());
                return true;
            }
            return false;
        }
        // When readers are present the read is always granted; queued write requests do not hold
        // back a new reader here.
        MutableInteger c = (MutableInteger) readers_.get(session);
        if (c != null) {
            c.inc();
            activeReaders_ ++;
        } else {
            newReadLock(session, 1);
        }
        if (log.canLogDebug()) log.debug(readLockedCN + getLockableKey() + this.toString());
        return true;
    }

    @Override
    void notifyLockRequester(boolean notifyEverybody) {
    	// Wakes threads waiting on this monitor: one, or all when notifyEverybody is set.
    	if(notifyEverybody) notifyAll();
    	else notify(); 
    	
    }
    
    // --------------------- private methods -----------------------------------

    private void isNotRequested(EpiSession session, List requests) {
        // Only when no queued remote request was processed is a single local waiter woken, and
        // only if one is waiting.
        if (!notifyInfiniteWaiting(session, requests)) {
            if (lockRequests>0) notifyLockRequester(false);
        }
        
    }
    
    private boolean notifyInfiniteWaiting(EpiSession session, List requests) {
        // Write requests take priority; the read queue is served only when no live write request is
        // queued.
        if (!waitingWriteRequests.isEmpty()) {
            // While readers remain, the writers stay queued and the read queue is not served
            // either.
            if (activeReaders_ != 0)
                return false;
            ServerMessenger newLocker = null;
            long currTm = System.currentTimeMillis();
            for (Iterator it = waitingWriteRequests.iterator(); it.hasNext(); ) {
                ServerMessenger rq = (ServerMessenger) it.next();
                EpiSession rqSession = (EpiSession) rq.getRemoteProcess();
                long expTm = rq.getExpirationTime();
                // Expired or dead-session writers leave the queue with lockedCN and are returned
                // to the caller.
                if ( ((expTm > 0) && (expTm <= currTm)) || !rqSession.isValidSession()) {
                    it.remove();
                    rq.endLockWaiting(currTm);
                    if (hasStatistics) {
                    	failedLock ++;
                    	currWaitingLockCntr--;
                    	waitedLockCntr++;
                    }
                    rq.setLockStatus(LockStatus.lockedCN);
                    requests.add(rq);
                } else {
                    // After a winner is chosen, remaining live requests are looked at only if they
                    // come from the winner's session; others stay queued. Of two such requests the
                    // larger syncId wins, e.g. winner 5 and rq 7: the winner is marked lockedCN
                    // and rq takes its place without another write hold.
                    if (newLocker != null) {
						if (! rqSession.equals(activeWriter_)) 
							continue;
						// only same session messages are processed here
		                if (newLocker.getSyncId() > rq.getSyncId()) {
		                	// the winner in case of the same session requests is the youngest ServerLockMessage
		                	rq.setLockStatus(LockStatus.lockedCN);
		                } else {
		                	newLocker.setLockStatus(LockStatus.lockedCN);
		                	newLocker = rq;
		                	origRemoteSessionId = rq.getRequestId();
		                }
                    	if (hasStatistics) {
                        	failedLock ++;
                        	currWaitingLockCntr--;
                        	waitedLockCntr++;
                    	}
	                	rq.endLockWaiting(currTm);
	                    requests.add(rq);
	                    it.remove();
                    } else {
                        it.remove();
                    // No readers and no writer remain at this point, so a refusal means the lock
                    // state is inconsistent.
                    if (!checkWriteLock(rqSession))
                        throw new LockInconsistencyException(Msg.def.get
                                (Msg.expLockMustBeFreeCN, getLockableKey(), rqSession.toString(), LockType.writeCN.toString()));
                    
                        rq.endLockWaiting(currTm);                    
                        requests.add(rq);
            			if (hasStatistics) {
            				currWaitingLockCntr--;
            				waitedLockCntr++;
            			}
                        origRemoteSessionId = rq.getRequestId();
                        newLocker = rq;
                    }
                }
            }
            // A granted writer ends processing, so the read queue waits for the next unlock.
            if (newLocker != null) {
                newLocker.addLock(lockable, false);
                return true;
            }
        }
        // Reached only when no live write request was found.
        if (!waitingReadRequests.isEmpty()) {
            long currTm = System.currentTimeMillis();
            // The size is captured first because removeFirst shrinks the list; every read request
            // present is drained.
            final int n = waitingReadRequests.size();
            for (int i = 0; i < n; i++) {
                ServerMessenger rq = (ServerMessenger) waitingReadRequests.removeFirst();
                rq.endLockWaiting(currTm);                
                long expTm = rq.getExpirationTime();
                // Only the expiration is checked here, not whether the session is still valid.
                if ((expTm > 0) && (expTm <= currTm)) {
					if (hasStatistics) failedLock++;
                    rq.setLockStatus(LockStatus.lockedCN);
                    requests.add(rq);
                } else {
                    EpiSession rqSession = (EpiSession) rq.getRemoteProcess();
                    if (!checkReadLock(rqSession)) {					
                        throw new LockInconsistencyException(Msg.def.get
                                (Msg.expLockMustBeFreeCN, getLockableKey(), rqSession.toString(), LockType.readCN.toString()));
                    }
                    rq.addLock(lockable, false);
                    requests.add(rq);
                }
    			if (hasStatistics) {
                	currWaitingLockCntr--;
                	waitedLockCntr++;
    			}
            } 
            // Returns true once the read queue was drained, even if every request had expired.
            return true;
        }
        return false;
    }
    
}
