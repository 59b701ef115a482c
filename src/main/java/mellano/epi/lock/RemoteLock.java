package mellano.epi.lock;

import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSession;

/**
 * A special kind of lock which is used for remote entities.
 * This lock differs from ordinary lock in the way the read-write
 * lock transitions are forced, in order to avoid deadlocks.
 *
 */
final class RemoteLock extends LocalLock {

	private final static Log log = LogManagerFactory.get().find(Lock.class);

	/**
	 * The first session which tried to lock a read/write lock.
	 */
	EpiSession firstRequestor = null;
	Thread firstRequestorThread = null;
	int firstLockDepth = 0;

	boolean isDelayedUnlocking = false;
	/**
	 * Copied from the static value once per lock. A later setUnfairLockTimes call only reaches
	 * this lock when its budget is reset.
	 */
	int unfairCurrentLocks = unfairLockTimes;

	/**
	 * Whether unlocking may be delayed.
	 */
	static boolean delayUnlock = false;

	static int unfairLockTimes = 0;

	/**
	 * Creates an initial status lock.
	 * @param lockable
	 */
	RemoteLock(Lockable lockable) {
		super(lockable);
	}

	/**
	 * @see mellano.epi.lock.LocalLock#isFree()
	 */
	public synchronized boolean isFree(){
		// A registered but not yet granted request keeps the lock busy.
		return super.isFree() && firstLockDepth == 0;
	}

	/** Returns a readable representation of this lock. */
	public String toString() {
		// The detailed state is shown only when debug logging is enabled.
		if (log.canLogDebug()) return display();
		else return super.toString();
	}

	/**
	 * @see mellano.epi.lock.LocalLock#display()
	 */
	public String display() {
		if (log.canLogDebug()) {
			// Each field is read once, so its null check and its use see the same value even
			// though this method is not synchronized.
			final EpiSession writer = this.transactionalWriter_;
			final EpiSession requestor = this.firstRequestor;

			final StringBuffer buff = new StringBuffer(super.display());
			buff.append(" TL - " + (writer == null ? "null" :
					writer.toString()));
			buff.append("; ULs - " + unfairCurrentLocks);
			buff.append("; FRS - " + (requestor == null ? "null" :
					requestor.toString()));
			buff.append("/" + this.firstLockDepth);
			buff.append("; FRT - " + this.firstRequestorThread + ";");

			return buff.toString();
		}
		else return super.display();
	}

	/**
	 * Set unfair remote lock
	 */
	static void setUnfairLockTimes(int unfairLocks) {
		unfairLockTimes = unfairLocks;
		// Any positive count enables delayed unlocking; zero or a negative count disables it.
		if(unfairLockTimes > 0) {
			delayUnlock = true;
		} else {
			delayUnlock = false;
		}
	}
	
	static int getUnfairLockTimes() {
		return unfairLockTimes;
	}

	/**
	 * Checks if this lock could be modified by the specified session.
	 * @param session The session to be checked.
	 * @return <code>true</code> if the session may perform
	 *         modification operations on this lock.
	 */
	boolean isModifiable(EpiSession session) {
		// No modification is allowed while a transactional writer or a pending first request
		// exists.
		if ((this.transactionalWriter_ == null) && (this.firstRequestor == null)) {
			if (this.activeWriter_ != null) return this.activeWriter_.equals(session);
			else return this.activeReaders_ == 0;
		} else return false;
	}

	/**
	 * Inner method to grant lock after it was waited for.
	 * @param lockType The type of the lock.
	 * @param session The first lock requestor.
	 */
	void postLock(LockType lockType, EpiSession session) {
        // Value 0 is handled as a read grant and 1 as a write grant; any other value is rejected.
        switch (lockType.value) {
			case LockType.readEnumValCN : {
				synchronized(this) {
					this.grantFirstReadLock(session);
				}
				break;
			}
			case LockType.writeEnumValCN : {
				synchronized(this) {
					this.grantFirstWriteLock(session);
				}
				break;
			}
			default : throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN
					, "lockType", lockType.toString()));

		}
	}

	/**
	 * Unregisters the first lock request, notifying all waiting threads.
	 * The first lock request should be registered no more.
	 * @param lockType The type of the lock the requestor was waiting for.
	 * @param session The session whose requestor should be removed.
	 */
	synchronized void unregisterFailedRequest(LockType lockType, EpiSession session) {
		// Only the thread that registered the request may withdraw it.
		if (Thread.currentThread().equals(this.firstRequestorThread)) {
			this.unsetRequest();
			this.notifyLockRequester(false);
		} else {
			throw new LockContractException(Msg.def.get(Msg.expRemoteFirstLockCN, session.toString()
					, String.valueOf(this.firstRequestor), lockType.toString()
					, this.getLockableKey()));
		}
	}

	boolean isFirstLockRequest() {
		return this.firstRequestor != null;
	}

	/**
	 * Should only be called on write locked cases.
	 */
	boolean unlockWriteLock(EpiSession session, boolean withDepth) {
		if (this.activeWriter_ == null) {
			throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN, this.getLockableKey()
					, LockType.writeCN.toString(), session.toString()));
		}
		if (!this.activeWriter_.equals(session)) {
			throw new NotLockedByRequestorException(Msg.def.get(Msg.expNotLockedByRequestorCN
					, LockType.writeCN.toString(), this.getLockableKey()
					, session.toString()));
		}

		int writeLockDepth = 0;
		if(withDepth) {
			// Without depth, every hold is released at once. With depth, one hold is released, so
			// 3 holds become 2.
			writeLockDepth = writeHolds_ - 1;
		}

		if (writeLockDepth == 0) {
			this.cleanWriteLock(session);
			//did we need to delay unlock
			if (delayUnlock) {
				// Delayed unlock: while requests are waiting and the budget lasts, the lock is
				// cleared but false is returned, so waiters are not woken. Instead, the next
				// caller of checkWriteLock or checkReadLock takes the lock directly. With
				// unfairLockTimes 3, three such releases count the budget down 2, 1, 0; the fourth
				// finds 0, resets it to 3 and returns true.
				if (this.lockRequests > 0 && unfairCurrentLocks > 0) {
					isDelayedUnlocking = true;
					unfairCurrentLocks--;
					//no need to notify threads or grant locks just yet
					return false;
				} else {
					unfairCurrentLocks = unfairLockTimes;
				}
			}
			if (log.canLogDebug()) {
				log.debug(writeUnlockedCN + getLockableKey() + this.toString());
			}
			return true;
		}
		else {
			writeHolds_ = writeLockDepth;

			if (log.canLogDebug()) {
				log.debug(writeUnlockedCN + getLockableKey() + this.toString());
			}
			return false;
		}
	}

	/**
	 * Should only be called on read locked cases.
	 */
	boolean unlockReadLock(EpiSession session, boolean withDepth) {
		MutableInteger holds = (MutableInteger)readers_.get(session);
		final int readLockDepth = holds == null ? 0 : holds.intValue();

		// A missing entry counts as depth 0. If nobody holds a read lock this is NotLocked,
		// otherwise NotLockedByRequestor.
		if (readLockDepth < 1) {
			if (readers_.isEmpty()) {
				throw new NotLockedException(Msg.def.get(Msg.expNotLockedCN
						, this.getLockableKey(), LockType.readCN.toString()
						, session.toString()));
			} else {
				throw new NotLockedByRequestorException(Msg.def.get(Msg.expNotLockedByRequestorCN
						, LockType.readCN.toString(), this.getLockableKey()
						, session.toString()));
			}
		}

		//-----------------------------//
		// Handle the unlock operation //
		//-----------------------------//
		boolean removeBySession = false;
		if(withDepth && readLockDepth-1 > 0) {
			// multiple read locks, decrement read lock
			activeReaders_--;
			holds.decr();
		} else {
			// either unlockBySession or single depth read lock
			final int totalReadLocks = activeReaders_ - readLockDepth;
			if (totalReadLocks == 0) {
				this.cleanReadLock(session);
				//did we need to delay unlock
				if (delayUnlock) {
					// Same delayed-unlock budget as the write path, applied when the last read
					// hold is released.
					if (this.lockRequests > 0 && unfairCurrentLocks > 0) {
						isDelayedUnlocking = true;
						unfairCurrentLocks--;
						//no need to notify threads or grant locks just yet
						return false;
					} else {
						unfairCurrentLocks = unfairLockTimes;
					}
				}
				return true;
			} else {
				readers_.remove(session);
				activeReaders_ = totalReadLocks;
				removeLockFromSession(session);
			}
		}
		return false;
	}

	boolean checkWriteLock(final EpiSession session) {
		if (this.firstRequestor != null) {
			/**
			 * if the first requestor is the session locking now:<br>
			 * increase the first request depth and grant the lock to the session.
			 */
			if (this.firstRequestor.equals(session)) {
				
				//make sure it's the same session but diff thread ------
				//wait until we can actually lock
				if(session instanceof EpiSharedSession) {
					try {
						//if first requestor isn't null then this lock might not
						//be next in line to get locked
						//so we keep waiting for lock till we get it
						do {
							waitForLock(session, LockType.writeCN, -1,false,false);
						} while (this.firstRequestor != null);
						
					} catch(Exception ex) { 
						throw new LockInterruptedException(Msg.def.get(
								Msg.expInterruptedWaitCN, Thread.currentThread().getName(), this.toString())
								, ex);
					}
				} else {
					//make sure it's the same session and the same thread
					if(firstRequestorThread.equals(Thread.currentThread())) {
						// A re-entrant request from the registering thread is counted before the
						// grant, so postLock grants it with the full depth.
						this.firstLockDepth++;
						return true;
					} else {
						throw new LockInconsistencyException(Msg.def.get(Msg.expSessionInconsistencyCN
								, session.toString()
								, Thread.currentThread().toString()
								, firstRequestorThread.toString()));
					}
				}
			} else {
				return false;
			}
		}
		if(this.activeWriter_ == null) {
			// A write lock needs no other transactional writer and no active readers.
			if ((this.transactionalWriter_ == null) || this.transactionalWriter_.equals(session)) {
				if(this.activeReaders_ == 0) {
					//okay for write lock if not delaying unlock
					if(isDelayedUnlocking) {
						this.newWriteLock(session, 1);
					} else {
						this.setRequest(session);
					}
					//succeeded
					return true;
				} 
			} else if(log.canLogWarning() && 
					(!(this.lockable instanceof Transactional) || 
					!((Transactional)this.lockable).isNew())) {
				//acquiring a lock in another transaction
				log.warning(Msg.def.get(Msg.warningImplicitWithoutExplicitCN
					, transactionalWriter_.toString()
					, this.getLockableKey(), session.toString()));
			}
		} else if(session.equals(activeWriter_)) {
			// add write lock
			this.addWriteLock(session);
			return true;
		}
		return false;
	}

	boolean checkReadLock(final EpiSession session) {
		if (this.firstRequestor != null) {
			/**
			 * if the first requestor is the session locking now:<br>
			 * increase the first request depth and grant the lock to the session.
			 */
			if (this.firstRequestor.equals(session)) {
				if(firstRequestorThread.equals(Thread.currentThread())) {
					this.firstLockDepth++;
					return true;
				} else {
					throw new LockInconsistencyException(Msg.def.get(Msg.expSessionInconsistencyCN
							, session.toString()
							, Thread.currentThread().toString()
							, firstRequestorThread.toString()));
				}
			} else {
				return false;
			}
		}

		// When readers already hold the lock, the session joins them without a new first request.
		if (this.readers_.isEmpty()) {
			if(this.transactionalWriter_ == null) {
				if(this.activeWriter_ == null) {
					//okay for read lock if not delaying unlock
					if(isDelayedUnlocking) {
						this.newReadLock(session, 1);
					} else {
						this.setRequest(session);
					}
					//succeeded
					return true;
				} //if not unlocking yet and writer lock held don't grant
			} else if(transactionalWriter_.equals(session)) {
				//Transaction is holding write lock can't acquire read
				throw new LockInconsistencyException(Msg.def.get(Msg.expSessionImplicitLockCN
					, LockType.readCN.toString(), this.getLockableKey()
					, session.toString()));
			}
			return false;
		} else {
			this.addReadLock(session);
			return true;
		}
	}

	/**
	 * Returns the lock owner.
	 * For remoting locks, the firstRequestor represents the real
	 * owner of the locks for various operations.
	 * @return The session which locked or requested the lock.
	 * @see mellano.epi.lock.LocalLock#getOwner()
	 */
	public EpiSession getOwner() {
		EpiSession lockOwner = super.getOwner();
		// Before the grant, the pending requestor is reported as the owner.
		if (lockOwner == null) lockOwner = this.firstRequestor;
		return lockOwner;
	}

	/**
	 * Adds a new read lock for the session, or increases the read
	 * lock depth for an existing session.
	 * @param session The session that wants a read lock.
	 */
	private void addReadLock(final EpiSession session) {
		MutableInteger holds = (MutableInteger)readers_.get(session);
		if(holds != null) {
			holds.inc();
			activeReaders_++;
		} else {
			this.newReadLock(session, 1);
		}

		//logging
		if(log.canLogDebug())
			log.debug(readLockedCN + getLockableKey()
				+ this.toString());
	}

	/**
	 * Grants a read lock to the session which has sent the first
	 * read lock request.
	 * @param session The session for which the first read lock request was registered.
	 */
	private void grantFirstReadLock(final EpiSession session) {
		//make sure that the grant of the lock by the first read requestor
		//is made by the first read requestor's thread
		if (Thread.currentThread().equals(this.firstRequestorThread)) {
			this.newReadLock(session, this.firstLockDepth);
			this.unsetRequest();
		} else {
			throw new LockContractException(Msg.def.get(Msg.expRemoteFirstLockCN, session.toString()
					, this.firstRequestor.toString(), LockType.readCN.toString()
					, this.getLockableKey()));
		}
	}

	/**
	 * Grants a write lock to the session which has sent the first
	 * write lock request.
	 * @param session The session for which the first write lock request was registered.
	 */
	private void grantFirstWriteLock(final EpiSession session) {
		//make sure that the grant of the lock by the first write requestor
		//is made by the first write requestor's thread
		if (Thread.currentThread().equals(this.firstRequestorThread)) {
			this.newWriteLock(session, this.firstLockDepth);
			this.unsetRequest();
			// notify only after the first request was unset!
			this.notifyLockRequester(true);
		} else {
			throw new LockContractException(Msg.def.get(Msg.expRemoteFirstLockCN, session.toString()
					, this.firstRequestor.toString(), LockType.writeCN.toString()
					, this.getLockableKey()));
		}
	}

	/**
	 * Creates a new write lock.
	 * @param lockDepth The lock depth to assign.
	 */
	private void newWriteLock(final EpiSession session, final int lockDepth) {
		activeWriter_ = session;
		writeHolds_ = lockDepth;

		this.addLockToSession(session);

		// Granting ends the delayed-unlock phase, so a later release can start a new one.
		if(delayUnlock) {
			isDelayedUnlocking = false;
		}

		//logging
		if (log.canLogDebug()) {
			log.debug(writeLockedCN + getLockableKey()
					+ this.toString());
		}
	}

	/**
	 * Increase the write depth of a write lock.
	 * @param session The session holding the write lock.
	 */
	private void addWriteLock(final EpiSession session) {
		writeHolds_++;

		if (log.canLogDebug()) {
			log.debug(writeLockedCN + getLockableKey()
					+ this.toString());
		}
	}

	/**
	 * Sets the first lock requestor.
	 * The first lock request is registered even if the session and even
	 * current thread may not always be the one who will eventually get the lock.
	 * This is required in order to avoid deadlocks caused by
	 * various cases of read-write-read-write races.
	 * @param session The session which would like to have the lock.
	 */
	private void setRequest(final EpiSession session) {
		this.firstRequestor = session;
		this.firstRequestorThread = Thread.currentThread();
		// The request itself counts as the first hold.
		this.firstLockDepth = 1;
	}

	/**
	 * Resets interim locking vars.
	 */
	private void unsetRequest() {
		this.firstRequestor = null;
		this.firstRequestorThread = null;
		this.firstLockDepth = 0;
	}
}
