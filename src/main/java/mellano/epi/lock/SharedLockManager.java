/*
 * Manages shared locks: several sessions can each hold a Lockable's SharedLock at the same time,
 * while one designated shared session holds that SharedLock as a write lock in the underlying
 * LockManager. Each acquire first takes the shared session's write hold through the LockManager
 * and then records the requesting session on the SharedLock. Each release undoes both, so every
 * nested hold a session has is matched by one nested hold of the shared session. The manager
 * registers as a session callback, which lets a session's shared locks be released when its
 * context is reset or removed. Queries read per-session depth and owners from the SharedLock and
 * ask the LockManager whether the shared session holds it, forwarding some requests to a remote
 * manager when the LockManager is distributed.
 */
package mellano.epi.lock;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.SessionCallback;
import mellano.epi.session.tracking.LockTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.session.tracking.UnlockTraceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SharedLockManager implements SessionCallback {
    private static final Log log = LogManagerFactory.get().find(
            SharedLockManager.class);

    /**
     * Underlying lock manager in which the shared session's write holds on each SharedLock are
     * taken and released.
     */
    private final LockManager mng;

    /**
     * Registers with the session context at construction, so the context can call reset and remove
     * below.
     */
    SharedLockManager(LockManager lockMng) {
        mng = lockMng;
        EpiSessionContext.addCallbackHandler(this);
    }

    /**
     * A new session context needs no setup here; shared locks are only recorded when sharedLock is
     * called.
     */
    public void add(EpiSessionContext sessionCtx) {
    }

    /**
     * Releases the shared locks listed for the session, both the session's own holds and the
     * matching holds of the shared session.
     */
    public void reset(EpiSessionContext sessionCtx) {
        sharedUnlockAll(sessionCtx);
    }

    /**
     * Same release as reset, so a removed session keeps no shared lock in its name.
     */
    public void remove(EpiSessionContext sessionCtx) {
        sharedUnlockAll(sessionCtx);
    }

    /**
     * Acquires a shared lock for a Lockable object.
     */
    public void sharedLock(final EpiSession session, final Lockable lockable,
            int msecs) throws LockException {
        // Checks run in this order before any lock is touched: null session, terminated session,
        // then null lockable.
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }
        if (!session.isValidSession()) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session
                    .toString()));
        }
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        // The cast assumes the Lockable's lock is a LocalLock; any other implementation fails with
        // ClassCastException.
        SharedLock lock = ((LocalLock) lockable.getLock()).getSharedLock();
        long tm = System.currentTimeMillis();
        // Step one: the shared session takes a write hold on the SharedLock, waiting up to msecs;
        // if this throws, nothing has been taken yet.
        mng.lock(SharedLock.sharedSession, lock, LockType.writeCN, msecs);
        // Only a positive budget is reduced, so the per-session lock gets what is left: msecs 500
        // and a 120 ms wait leave 380, and a wait longer than 500 clamps to 0. Zero or negative
        // budgets pass through unchanged.
        if (msecs > 0) {
            msecs -= (int) (System.currentTimeMillis() - tm);
            if (msecs < 0) {
                msecs = 0;
            }
        }
        // isLocked stays false if lock.lock throws, so the finally undoes step one and the shared
        // session's hold does not outlive a failed request.
        boolean isLocked = false;
        try {
            lock.lock(session, msecs);
            isLocked = true;
        } finally {
            if (!isLocked) {
                // release the shared session's lock taken above
                mng.unlock(SharedLock.sharedSession, lock, LockType.writeCN);
            }
        }

        // Tracing happens only after both steps succeed.
        TraceUtility.traceLockRequest(session, LockTraceType.SLCN,
                LockType.writeCN, lockable);
    }

    /**
     * Acquires shared locks for a set of Lockable objects.
     * The shared session first locks all SharedLocks in one bulk, then
     * each SharedLock is locked for the given session; on failure all
     * acquired locks are released.
     */
    public void sharedLock(final EpiSession session,
            final Collection lockables, int msecs) throws LockException {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }
        if (!session.isValidSession()) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session
                    .toString()));
        }
        if (lockables == null) {
            throw new EpiIllegalArgumentException(
                    Msg.def.get(Msg.expNullArgCN, "lockables"));
        }
        // An empty collection is a no-op, logged only at debug level and not traced.
        if (lockables.isEmpty()) {
            // soft warning, no need to trouble user
            if (log.canLogDebug()) {
                log.debug(Msg.def.get(Msg.warningEmptyListCN, "sharedLock()"));
            }
            return;
        }

        // fill locks
        List sharedLocks = new ArrayList(lockables.size());
        // Null elements are skipped; duplicates are kept, so a Lockable listed twice appears twice
        // in the list passed to both locking steps.
        Iterator iter = lockables.iterator();
        while (iter.hasNext()) {
            final Lockable obj = (Lockable) iter.next();
            if (obj != null) {
                SharedLock lock = ((LocalLock) obj.getLock()).getSharedLock();
                sharedLocks.add(lock);
            }
        }

        // lock all shared locks in one bulk for the shared session
        long tm = System.currentTimeMillis();
        // If the bulk lock throws, nothing below runs and no per-session lock has been taken.
        mng.lock(SharedLock.sharedSession, sharedLocks, LockType.writeCN,
                msecs);

        // reduce total time for all sharedLock() operations by time of previous bulk locking
        if (msecs > 0) {
            msecs -= (int) (System.currentTimeMillis() - tm);
            if (msecs < 0) {
                msecs = 0;
            }
        }

        // lock all already prelocked SharedLocks
        int s = sharedLocks.size();
        // newLocks records, in order, only the SharedLocks this session actually acquired, so a
        // failure can release exactly those.
        ArrayList newLocks = new ArrayList(s);
        boolean lockStatus = false;
        try {
            // lock SharedLock by SharedLock
            if (msecs > 0) {
                for (int k = 0; k < s; k++) {
                    SharedLock lock = (SharedLock) sharedLocks.get(k);
                    tm = System.currentTimeMillis();
                    lock.lock(session, msecs);
                    // reduce total time for all sharedLock() operations by time of every lock()
                    msecs -= (int) (System.currentTimeMillis() - tm);
                    if (msecs < 0) {
                        msecs = 0;
                    }
                    newLocks.add(lock);
                }
            } else {
                // A zero or negative budget is passed unchanged to every per-lock call.
                for (int k = 0; k < s; k++) {
                    SharedLock lock = (SharedLock) sharedLocks.get(k);
                    lock.lock(session, msecs);
                    newLocks.add(lock);
                }
            }
            // ultimate success!
            lockStatus = true;
            iter = lockables.iterator();
            while (iter.hasNext()) {
                final Lockable obj = (Lockable) iter.next();
            }
        } finally {
            // On failure the session's holds acquired so far are released first, then the shared
            // session's bulk hold on every collected SharedLock, including those this session
            // never reached.
            if (!lockStatus) {
                // unlock all SharedLocks acquired so far
                s = newLocks.size();
                for (int k = 0; k < s; k++) {
                    SharedLock lock = (SharedLock) newLocks.get(k);
                    lock.unlock(session);
                }
                mng.unlock(SharedLock.sharedSession, sharedLocks,
                        LockType.writeCN);
            }
        }

        // Tracing happens only when every SharedLock was acquired.
        TraceUtility.traceLockRequest(session, LockTraceType.SLCCN,
                LockType.writeCN, lockables);
    }

    /**
     * Unlocks a shared lock for a Lockable object that belongs to a given session.
     */
    public void sharedUnlock(final EpiSession session, final Lockable lockable) {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }
        if (!session.isValidSession()) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session
                    .toString()));
        }
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        // Releases in reverse order of acquisition: the session's hold first, then one nested hold
        // of the shared session. If lock.unlock throws, the shared session's hold stays in place.
        SharedLock lock = ((LocalLock) lockable.getLock()).getSharedLock();
        lock.unlock(session);
        mng.unlock(SharedLock.sharedSession, lock, LockType.writeCN);

        TraceUtility.traceUnlockRequest(session, UnlockTraceType.SUCN,
                LockType.writeCN, lockable);
    }

    /**
     * Unlocks shared locks for a set of Lockable objects that belong to a given session.
     */
    public void sharedUnlock(final EpiSession session,
            final Collection lockables) {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }
        if (!session.isValidSession()) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session
                    .toString()));
        }
        if (lockables == null) {
            throw new EpiIllegalArgumentException(
                    Msg.def.get(Msg.expNullArgCN, "lockables"));
        }
        if (lockables.isEmpty()) {
            if (log.canLogDebug()) {
                log.debug(Msg.def.get(Msg.warningEmptyListCN, "sharedUnlock()"));
            }
            return;
        }

        // unlocks collects only SharedLocks the session released successfully; the finally makes
        // the shared session release one hold on each of them even when a later step throws.
        List unlocks = new ArrayList(lockables.size());
        ArrayList errors = null;
        ArrayList failedObjs = null;
        StringBuffer failedObjStr = null;
        try {
            Iterator iter = lockables.iterator();
            while (iter.hasNext()) {
                final Lockable obj = (Lockable) iter.next();
                if (obj != null) {
                    SharedLock lock = ((LocalLock) obj.getLock())
                            .getSharedLock();

                    // A failure on one object does not stop the rest: the exception, the object
                    // and its text are gathered and the loop goes on. The three accumulators are
                    // created together on the first failure.
                    try {
                        lock.unlock(session);
                        unlocks.add(lock);
                    } catch (Throwable ex) {
                        if (errors == null) {
                            errors = new ArrayList();
                            failedObjs = new ArrayList();
                            failedObjStr = new StringBuffer();
                        }
                        errors.add(ex);
                        failedObjs.add(obj);
                        failedObjStr.append('\n').append(obj.toString());
                    }
                }
            }
        } finally {
            mng.unlock(SharedLock.sharedSession, unlocks, LockType.writeCN);
        }
        // Failures are reported together in one CorruptedUnlockRequestException after the
        // shared-session holds are released; tracing is skipped in that case.
        if (errors != null) {
            throw new CorruptedUnlockRequestException(errors, failedObjs, Msg
                    .def.get(Msg.expInvalidUnlocksCN, session.toString(), "shared", failedObjStr
                            .toString()));
        }

        TraceUtility.traceUnlockRequest(session, UnlockTraceType.SUCCN,
                LockType.writeCN, lockables);
    }

    /**
     * Returns the shared locks associated with a session.
     */
    public Collection getSharedLocks(EpiSession session) {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "session"));
        }

        // Returns a read-only copy of the session's list, so later changes to the session's locks
        // do not show in the result.
        return Collections.unmodifiableCollection(new ArrayList(session
                .getSharedLocks()));
    }

    /**
     * Returns the number of times a session has acquired the shared lock for a Lockable object.
     */
    public int getSharedLockDepth(EpiSession session, Lockable lockable) {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        // Depth comes from the SharedLock's own per-session count; the session is not checked
        // here.
        SharedLock slock = ((LocalLock) lockable.getLock()).getSharedLock();
        return slock.getDepth(session);
    }

    /**
     * Checks whether a Lockable object is shared locked at the moment.
     */
    public boolean isSharedLocked(Lockable lockable) {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        // A Lockable counts as shared locked when the shared session owns its SharedLock in the
        // LockManager.
        return mng.isOwner(SharedLock.sharedSession,
                ((LocalLock) lockable.getLock()).getSharedLock());
    }

    /**
     * Checks whether a session owns a shared lock for a Lockable object.
     */
    public boolean isSharedLockOwner(EpiSession session, Lockable lockable) {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        SharedLock slock = ((LocalLock) lockable.getLock()).getSharedLock();
        // Owning means a depth of at least one on the SharedLock.
        if (slock.getDepth(session) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Forcefully unlocks a shared lock for a Lockable object.
     */
    public void forcefulUnlock(Lockable lockable, boolean callLockServer)
            throws LockException {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        SharedLock slock = ((LocalLock) lockable.getLock()).getSharedLock();

        // Owners are copied into a TreeSet ordered by the session comparator, giving a fixed order
        // and collapsing sessions the comparator treats as equal.
        TreeSet owners = new TreeSet(LockUtility.sessionComparatorCN);
        owners.addAll(slock.getOwners());

        // Remote forwarding happens only when there is no local owner, callLockServer is set and
        // the manager is distributed; with no local owner and callLockServer false, the loop below
        // sees an empty set and nothing is unlocked.
        if (owners.isEmpty() && callLockServer) { // lock not found on this VM
            if (mng instanceof DistributedLockManager) {
                // ask the remote manager to forcefully unlock it
                DistributedLockManager dlm = (DistributedLockManager) mng;

                // The current session's Request carries the lock info to the remote manager;
                // refresh runs in the finally even when the remote call throws.
                Request request = EpiSessionContext.getCurrentSession()
                        .getLockRequest();
                try {
                    request.setLockInfo(null, slock, LockType.writeCN);
                    dlm.getRemoteManager().remoteForcefulUnlock(request);
                } finally {
                    request.refresh();
                }
            }
        } else {
            // Each local owner session is asked to forcefully unlock the Lockable itself.
            Iterator iter2 = owners.iterator();
            while (iter2.hasNext()) {
                ((EpiSession) iter2.next()).forcefulUnlock(lockable, true);
            }
        }
    }

    /**
     * Returns owner-session for a Lockable object.
     */
    public Set<EpiSession> getLockOwners(Lockable lockable, boolean takeThreadStack,
            boolean saveAllLocks, boolean callLockServer)
            throws LockException {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        SharedLock slock = ((LocalLock) lockable.getLock()).getSharedLock();
        Collection localLocks = slock.getOwners();

        // Returns null, not an empty set, when there is no local owner and no remote query is
        // made.
        if (localLocks.isEmpty()) { // lock not found on this VM
            if (callLockServer && mng instanceof DistributedLockManager) {
                // ask the remote manager for the owners (if any)
                DistributedLockManager dlm = (DistributedLockManager) mng;

                Request request = EpiSessionContext.getCurrentSession()
                        .getLockRequest();
                try {
                    request.setLockInfo(null, slock, LockType.writeCN);
                    return dlm.getRemoteManager().remoteGetLockOwner(request,
                            takeThreadStack, saveAllLocks);
                } finally {
                    request.refresh();
                }
            }
            return null;
        }

        // Local owners are returned as a new sorted set; takeThreadStack and saveAllLocks are used
        // only for the remote query.
        TreeSet<EpiSession> owners = new TreeSet<EpiSession>(LockUtility.sessionComparatorCN);
        owners.addAll(localLocks);

        return owners;
    }

    /**
     * Returns owner-sessions for a shared lock for a Lockable object.
     */
    public Collection getSharedLockOwners(Lockable lockable) {
        if (lockable == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        }

        SharedLock slock = ((LocalLock) lockable.getLock()).getSharedLock();
        // Returns the SharedLock's owner collection without copying it here.
        return slock.getOwners();
    }

    /**
     * Unlocks all shared locks acquired by a session.
     */
    public void sharedUnlockAll(EpiSession session) {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }

        // The session's shared-lock list is passed on and read below as a collection of Lockable
        // objects.
        sharedUnlockAll(session, session.getSharedLocks());
    }

    /**
     * Unlocks shared locks acquired by a session.
     */
    public void sharedUnlockAll(EpiSession session, Collection lockables) {
        if (session == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        }

        // A null or empty collection is a no-op and is not traced.
        if ((lockables == null) || (lockables.isEmpty())) {
            return;
        }

        // Iterates a copy of the given collection.
        List sharedLocks = new ArrayList(lockables);
        int s = sharedLocks.size();

        List unlocks = new ArrayList(s);

        LockContractException chainedExp = null;
        EpiSession sharedSession = SharedLock.sharedSession;
        try {
            for (int idx = 0; idx < s; idx++) {
                final Lockable obj = (Lockable) sharedLocks.get(idx);
                if (obj != null) {
                    SharedLock lock = ((LocalLock) obj.getLock())
                            .getSharedLock();
                    try {
                        // unlockAll drops all of the session's nested holds and returns their
                        // count; the shared session holds one write hold per nested hold, so depth
                        // minus one are released here and the last one by the bulk unlock in the
                        // finally. For depth 3: two releases in this loop, one in the finally.
                        int depth = lock.unlockAll(session);

                        for (int j = 1; j < depth; j++) {
                            // release the extra nested locks of the shared session
                            mng.unlock(sharedSession, lock, LockType.writeCN);
                        }
                        unlocks.add(lock);
                    } catch ( LockContractException le ) {
                    	// Each LockContractException is wrapped around the previous one, building
                    	// a chain; the loop goes on and the chain is thrown after every object has
                    	// been tried.
                    	chainedExp = new LockContractException( le.getMessage(), chainedExp );
                    }
                }
            }
            
            if ( chainedExp != null )
            	throw chainedExp;
        } finally {
            // Releases the last shared-session hold of each successfully unlocked lock even when
            // the chain is thrown; tracing is skipped in that case.
            mng.unlock(sharedSession, unlocks, LockType.writeCN);
        }
        TraceUtility.traceUnlockRequest(session, UnlockTraceType.SUACN,
                LockType.writeCN, sharedLocks);

    }

    /**
     * Clears the shared lock lists of all sessions.
     */
    void freeAllSharedLocks() {

        // free all sharedLocks for all sessions
        Collection sessions = EpiSessionContext.getAllSessions();
        // Only the sessions' lists are cleared; the SharedLocks and the shared session's holds in
        // the LockManager are not touched here.
        Iterator iter = sessions.iterator();
        while (iter.hasNext()) {
            EpiSession session = (EpiSession) iter.next();
            session.getSharedLocks().clear();
        }
    }

    /**
     * @return a string representing the complete set of shared locks.
     */
    public String displayAllLocks() {
        StringBuffer disp = new StringBuffer();

        // get all locks held by the shared session
        Collection origCol = SharedLock.sharedSession.getSessionLocks();
        // Each entry in the shared session's lock list is a SharedLock, printed on its own
        // indented line.
        if ((origCol != null) && (origCol.size() > 0)) {

            ArrayList sessionLocks = new ArrayList(origCol);
            int n = sessionLocks.size();
            for (int idx = 0; idx < n; idx++) {
                SharedLock sl = (SharedLock) sessionLocks.get(idx); // lock
                disp.append("\n\t\t" + sl.display());
            }
        }

        // Formatted through the session-locks message with the shared session's name; empty
        // strings fill the other two slots.
        return Msg.def.get(Msg.sessionLocksCN,
                SharedLock.sharedSession.toString(), "",
                disp.toString(), "");
    }

    /**
     * @return all currently held SharedLocks
     */
    public Collection getAllSharedLocks() {
        EpiSession sharedSession = SharedLock.sharedSession;
        // Returns the shared session's lock collection itself, without a copy.
        return sharedSession.getSessionLocks();
    }
}
