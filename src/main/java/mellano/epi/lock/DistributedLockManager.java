/*
 * Manages read and write locks that sessions hold on lockable objects across a cluster, and sends
 * commit-time cache invalidations. Each lockable carries a RemoteLock that records its local
 * holders. The lock server is contacted through RemoteLockManager only when RemoteLock reports a
 * first lock request or a release that needs the server, so nested and repeated locks stay local.
 * Each session supplies one reusable Request, which every remote call fills in and then refreshes
 * in a finally block. Unlocks are counted between startUnlock and finishUnlock under the
 * recoveryCallbacks monitor, so they wait while a recovery is running. start() reads the startup
 * map and builds the remote manager, task queue and callbacks, and stop() tears them down and
 * frees every local lock.
 */
package mellano.epi.lock;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.datamanager.Transaction;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.client.ClientCacheInvAgent;
import mellano.epi.lock.client.ClientSocketReceiver;
import mellano.epi.lock.message.CacheInvMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.RemoteMethod;
import mellano.epi.lock.recovery.RecoveryCallback;
import mellano.epi.lock.recovery.RecoveryCallbackHandler;
import mellano.epi.lock.util.IndirectWorkerTaskQueue;
import mellano.epi.lock.util.ObjectPool;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketReceiver;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.lock.util.TaskQueueType;
import mellano.epi.lock.util.ThreadPoolDelegator;
import mellano.epi.lock.util.WorkerTaskQueue;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.CommunicationBlocker;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementRuntimeException;
import mellano.epi.management.Registerable;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.EpiThread;
import mellano.epi.session.SessionCallback;
import mellano.epi.session.SessionStatus;
import mellano.epi.session.tracking.LockTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.session.tracking.UnlockTraceType;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The DistributedLockManager class is responsible for managing the memory locks
 * in the Data Manager cluster. A lock can be placed by a lockable object in
 * order to notify other instances of the Data Manager that it's involved in a
 * critical data manipulation operation.<br>
 * The locks in the DistributedLockManager are always held by EpiSessions.<br>
 * On commit, the other instances of the Data Manager are notified about
 * modified and removed objects. This is called CacheInvalidation.<br>
 * <p>
 * The MacroLockVerification controls the way that the macro lock can be verified.
 * <p>
 * The UnfairLockTimes controls how the lock manager behaves in the case of
 * more than one lock request in a very small duration. If 0, the unfair lock
 * is turned off.
 * <p>
 * The default CacheInv strategy of Data Manager is globalCN.
 * 
 * @see CacheInvalidationType
 * @see MacroLockVerification
 */

public class DistributedLockManager extends DistributedLockConfiguration implements LockManager, DistributedLockManagerMBean, Registerable, SessionCallback, RecoveryCallbackHandler, CommunicationBlocker {

    /**
     * One logger shared by all instances; each call is guarded by a canLogX check so the message
     * text is only built when that level is enabled.
     */
    private static final Log log = LogManagerFactory.get().find(DistributedLockManager.class);
  
    /**
     *  Flag that indicates if Lock Manager is shutdown or not
     */    
    protected volatile boolean isShutdownFlag = true;
    /**
     *  Flag that indicates if Lock Manager is terminated gracefully or not
     */    
    protected volatile boolean isGracefullShutdown = true;
    /**
     *  Flag that indicates if Lock Manager is in startup mode
     */    
    private volatile boolean isStartupMode = true;
    /**
     * Built by initTaskQueue() from remoteManager, so it stays null until start() has created the
     * remote manager; the worker setters and the display methods dereference it.
     */
    TaskQueue globalQueue = null;
    /**
     * Created in start() and reached through getRemoteManager() by every lock, unlock, invalidate
     * and query call that goes to the server.
     */
    private RemoteLockManager remoteManager = null;
    /**
     * Default of 3, replaced by the PooledNormalSockets startup entry when present.
     */
    private short numNormalSockets = 3;
    /**
     * Stays 0 when cache invalidation is off and PooledCacheInvSockets is absent; start() raises
     * it to 2 when invalidation is on and no count is given.
     */
    private short numCIMSockets = 0;
    /**
     * Zero unless UnfairLockTimes is configured; start() always passes the final value on to
     * RemoteLock.setUnfairLockTimes.
     */
    private int unfairLockTimes = 0;
    /**
     * Becomes false only when CacheInvType is noneCN; it turns invalidate() into a no-op and keeps
     * this manager from being installed as the commit callback.
     */
    private boolean useCacheInv = true;
    /**
     * In integratedDedicatedCN mode, invalidate() merges the dedicated holders into the global one
     * before sending.
     */
    private CacheInvalidationType cacheInvType = CacheInvalidationType.globalCN;
    private MacroLockVerification macroLockVerification = MacroLockVerification.noneCN;
    /**
     * Default of 5000, replaced by a Short CacheInvRange entry; it is only reported through
     * getCompletedMessageRange().
     */
    private short cimRange = 5000;
    /**
     * Also serves as the monitor for isRecovering and currUnlocks, so recovery start and finish
     * and the unlock counting all synchronize on this one list.
     */
    private final List recoveryCallbacks = new ArrayList();
    /**
     * Number of unlocks that have passed startUnlock and not yet reached finishUnlock; it is read
     * and written only while holding the recoveryCallbacks monitor.
     */
    private int currUnlocks = 0;
    /**
     * While true, startUnlock makes new unlocks wait on recoveryCallbacks until finishRecovery
     * clears the flag and calls notifyAll.
     */
    private boolean isRecovering = false;
    /**
     * Replaced by the class named in CacheInvClass; start() only loads that class and does not
     * instantiate it.
     */
    private Class cimClass = ClientCacheInvAgent.class;
    /**
     * Time of the last heartbeat sent; it starts at 0, so the first scheduled task always sends
     * one. It is read and written under the monitor of this.
     */
    private long heartbeatStart = 0;
    /**
     * Stays null unless CommunicationActivator holds a non-blank name after trimming.
     */
    private String activationServiceName = null;
    /**
     * Assigned in start(), either a plain ModifierIdFactory or an instance of the class named in
     * ModifierIdFactory; getModifierIdFactory() needs start() to have run first.
     */
    private ModifierIdFactory modifierIdFactory = null;
    /**
     * Default of 2, replaced by a DBHeartbeatCounter Integer entry.
     */
    private int dbHeartbeatCounter = 2;

    /**
     * The real constructor of DistributedLockManager.
     */
    public DistributedLockManager(HashMap startupMap) throws ManagementException {
        // The map is kept by the configuration superclass and parsed later in start();
        // construction itself contacts nothing.
        super(startupMap);
    }

    /**
     * Lock the lockable object.
     * <p>
     * The lock server will be called only when this is the first lock
     * request for the lock.<br>
     *
     * @param session is the session making the lock.
     * @param lockable is the object to be locked.
     * @param lockType defines if the lock is to be a read or write lock.
     * @param msecs defines the expected time the request will live, in mSec.
     */
    @Override
    public void lock(EpiSession session, Lockable lockable, LockType lockType, int msecs) throws LockException {
        // The session must be active, and the lockable and lock type must be non-null; each is
        // checked before any lock state changes, so a rejected call leaves nothing to roll back.
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (session.getSessionStatus() != SessionStatus.activeCN)
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        if (lockType == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockType"));
        // The lock must be a RemoteLock, as createLock() produces; any other Lock implementation
        // fails this cast.
        RemoteLock lock = (RemoteLock) lockable.getLock();
        // The local acquisition happens first, and the time it returns is the budget that remains
        // for the server round trip.
        int remainedTime = lock.lock(lockType, session, msecs);
        // Only a first request for this lock goes to the server; a nested or already granted lock
        // is settled entirely by the local lock call above.
        if (lock.isFirstLockRequest()) {
            // Stays true unless the remote lock, postLock and onLock all complete, so an exception
            // from any of them makes the finally block unregister the local request.
            boolean hasLockFailure = true;
            Request request = session.getLockRequest();
            try {
                request.setLockInfo(null, lockable, lockType);
                // If the server call throws, postLock is never reached and the local registration
                // is undone in the finally block.
                getRemoteManager().remoteLock(request, remainedTime);
                lock.postLock(lockType, session);
                LockUtility.onLock(lockable, session);
                hasLockFailure = false;
            } finally {
                // The session's shared Request is reset whether the remote call succeeded or
                // threw, so the next call on this session starts from a clean request.
                request.refresh();
                if (hasLockFailure)
                    lock.unregisterFailedRequest(lockType, session);
            }
        }
        // Tracing applies only to EpiSessionContext sessions; other EpiSession implementations are
        // locked without a trace.
        if (session instanceof EpiSessionContext) {
            TraceUtility.traceLockRequest(session, LockTraceType.ELCN, lockType, lockable);
        }
    }

    @Override
    public void lock(EpiSession session, Collection lockables, LockType lockType, int msecs) throws LockException {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (session.getSessionStatus() != SessionStatus.activeCN)
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
        if (lockables == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockables"));
        // An empty collection returns before lockType is checked, so an empty collection with a
        // null lock type does not throw.
        if (lockables.isEmpty()) {
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningEmptyListCN, "lock()"));
            return;
        }
        if (lockType == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockType"));
        // These are the session's own scratch collections; the finally block clears both, so they
        // are empty for the next lock call on the same session.
        Collection localLocks = session.getRequestedLocalLocks();
        Collection remoteLocks = session.getRequestedRemoteLocks();
        Request request = session.getLockRequest();
        boolean hasLockFailure = true;
        int remainedTime = 0;
        try {
            Lockable lockable;
            RemoteLock lock;
            Iterator i = lockables.iterator();
            while (i.hasNext()) {
                lockable = (Lockable) i.next();
                // Null entries are skipped and add nothing to the time budget or to either list.
                if (lockable != null) {
                    lock = (RemoteLock) lockable.getLock();
                    // The time returned by every lock is added up, whether that lock turns out to
                    // be local, remote or a repeat of an earlier entry.
                    remainedTime += lock.lock(lockType, session, msecs);
                    // A lockable that is already in remoteLocks appeared earlier in the input; it
                    // still took a local lock above but is not listed a second time.
                    if (remoteLocks.contains(lockable))
                        continue; // It's a double lock
                    if (lock.isFirstLockRequest())
                        remoteLocks.add(lockable);
                    else
                        localLocks.add(lockable);
                }
            }
            // The server receives the average remaining time per remote lock: two remote locks
            // returning 400 and 600 give 1000 / 2 = 500. When msecs is zero or negative, it is
            // passed through unchanged.
            int remoteLocksSize = remoteLocks.size();
            if (remoteLocksSize > 0) {
                if (msecs > 0)
                    remainedTime /= remoteLocksSize;
                else
                    remainedTime = msecs;
                // All first-time locks go to the server in one batched request rather than one
                // request per lockable.
                request.setLockInfo(remoteLocks, null, lockType);
                getRemoteManager().remoteLock(request, remainedTime);
                // postLock and onLock run only after the whole batch was granted; if the server
                // call throws, none of them run.
                i = remoteLocks.iterator();
                while (i.hasNext()) {
                    lockable = (Lockable) i.next();
                    lock = (RemoteLock) lockable.getLock();
                    lock.postLock(lockType, session);
                    LockUtility.onLock(lockable);
                }
                LockUtility.cleanSessionOnLock(session);
            }
            // Reached only after every step succeeded; otherwise the finally block rolls back both
            // the local and the remote lists.
            hasLockFailure = false;
        } finally {
            request.refresh();
            // Remote entries never got a server grant, so they are only unregistered; local
            // entries are really held and are released through the normal unlock path.
            if (hasLockFailure)
                unlockFailedLocks(session, localLocks, remoteLocks, lockType);
            localLocks.clear();
            remoteLocks.clear();
        }
        if (session instanceof EpiSessionContext) {
            TraceUtility.traceLockRequest(session, LockTraceType.ELCCN, lockType, lockables);
        }
    }

    @Override
    public void unlock(EpiSession session, Lockable lockable, LockType lockType) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        // Only write unlocks are checked against session.canUnlock; a refused write unlock is
        // logged at info level and returns without an exception, while read unlocks always
        // proceed.
        if (lockType == LockType.writeCN && !session.canUnlock(lockable)) {
            if (log.canLogInfo())
                log.info(Msg.def.get(Msg.warningDelayedXAUnlockCN, session.toString(), lockable.toString()));
            return;
        }
        Request request = session.getLockRequest();
        // Called before the try block because startUnlock already calls finishUnlock itself when
        // it throws; after it returns, the finally block below keeps the count balanced.
        startUnlock(request);
        try {
            RemoteLock remoteLock = (RemoteLock) lockable.getLock();
            // A true result means the local release requires the server to be told; otherwise only
            // local state changed.
            if (remoteLock.unlock(lockType, session)) {
                try {
                    request.setLockInfo(null, lockable, lockType);
                    getRemoteManager().remoteUnlock(request);
                } catch (LockException le) {
                    // The checked LockException is wrapped in the unchecked LockContractException,
                    // which this unlock signature can throw.
                    throw new LockContractException(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "unlock()", le.getMessage()), le);
                } finally {
                    request.refresh();
                }
            }
        } finally {
            finishUnlock();
        }
        if (session instanceof EpiSessionContext) {
            TraceUtility.traceUnlockRequest(session, UnlockTraceType.EUCN, lockType, lockable);
        }
    }

    @Override
    public void unlock(EpiSession session, Collection lockables, LockType lockType) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (lockables == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockables"));
        // An empty collection is logged at debug level and ignored, before the delayed-unlock
        // check runs.
        if (lockables.isEmpty()) {
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningEmptyListCN, "unlock()"));
            return;
        }
        // The delayed-unlock check covers the collection as a whole; when it refuses, nothing is
        // unlocked, and the non-null entries are logged separated by tabs.
        if (lockType == LockType.writeCN && !session.canUnlock(lockables)) {
            if (log.canLogInfo()) {
                StringBuffer buf = new StringBuffer();
                Iterator i = lockables.iterator();
                while (i.hasNext()) {
                    Lockable lockable = (Lockable) i.next();
                    if (lockable != null)
                        buf.append(lockable.toString()).append('\t');
                }
                log.info(Msg.def.get(Msg.warningDelayedXAUnlockCN, session.toString(), buf.toString()));
            }
            return;
        }
        Request request = session.getLockRequest();
        startUnlock(request);
        try {
            // The session's requested-remote-locks collection is passed in as the scratch list;
            // unlockWithoutCheck fills it and clears it after the server call.
            unlockWithoutCheck(session, request, lockables, session.getRequestedRemoteLocks(), lockType);
        } finally {
            finishUnlock();
        }
        if (session instanceof EpiSessionContext) {
            TraceUtility.traceUnlockRequest(session, UnlockTraceType.EUCCN, lockType, lockables);
        }
    }

    @Override
    public void invalidate(EpiSession session, CommitNotificationHolder globalHolder, Collection dedicatedHolders) {
        // With cache invalidation off, commits send nothing to other servers.
        if (useCacheInv) {
            // The method returns early only when both the global and the dedicated holders are
            // empty; an empty global holder with dedicated holders still sends.
            if (globalHolder.isEmpty()) {
                if (dedicatedHolders.isEmpty())
                    return;
            } else {
                // In integrated mode, the dedicated modifications and removals are added to the
                // lists returned by globalHolder, and the dedicated collection is then emptied, so
                // a single global notice carries everything. With an empty global holder, no merge
                // happens and the dedicated holders go out separately.
                if (!dedicatedHolders.isEmpty() && cacheInvType == CacheInvalidationType.integratedDedicatedCN) {
                    List globalMods = globalHolder.getModifiedObjects();
                    List globalDels = globalHolder.getRemovedObjects();
                    Iterator it = dedicatedHolders.iterator();
                    while (it.hasNext()) {
                        CommitNotificationHolder cnh = (CommitNotificationHolder) it.next();
                        globalMods.addAll(cnh.getModifiedObjects());
                        globalDels.addAll(cnh.getRemovedObjects());
                    }
                    dedicatedHolders.clear();
                }
            }
            Request request = session.getLockRequest();
            try {
                // The request is marked preSendCN before handing it to the remote manager; the
                // finally block refreshes it afterwards.
                request.setRequestStatus(RequestStatus.preSendCN);
                getRemoteManager().remoteInvalidate(request, globalHolder, dedicatedHolders);
            } catch (LockException le) {
                // The failure is wrapped unchecked, because invalidate cannot throw LockException.
                throw new LockContractException(le.getMessage(), le);
            } finally {
                request.refresh();
            }
        }
    }

    @Override
    public void unlockAll(final EpiSession session) {
        if (session == null)
            throw new LockContractException(Msg.def.get(Msg.expSessionIsNullCN));
        // Releases every lock the session holds; the null lock type is handed to
        // RemoteLock.unlockAll for each lock.
        unlockAll(session, session.getSessionLocks(), null);
    }

    @Override
    public void unlockAll(final EpiSession session, final Collection lockables, final LockType lockType) {
        if (session == null)
            throw new LockContractException(Msg.def.get(Msg.expSessionIsNullCN));
        // A null or empty collection is a no-op; it does not even start an unlock count.
        if (lockables == null || lockables.isEmpty())
            return;
        // The loop works over a copy, so it is unaffected if unlocking alters the source
        // collection; the copy is also what gets traced.
        List copiedList = new ArrayList(lockables);
        ArrayList readLocks = new ArrayList();
        ArrayList writeLocks = new ArrayList();
        LockContractException chainingExp = null;
        Request request = session.getLockRequest();
        startUnlock(request);
        try {
            int n = copiedList.size();
            for (int i = 0; i < n; i++) {
                final Lockable lockable = (Lockable) copiedList.get(i);
                if (lockable == null)
                    continue;
                try {
                    RemoteLock remoteLock = (RemoteLock) lockable.getLock();
                    // A non-null result chooses whether this lockable joins the write batch or the
                    // read batch sent to the server; a null result needs no server call.
                    LockType unlockedType = remoteLock.unlockAll(session, lockType);
                    if (unlockedType != null) {
                        if (unlockedType == LockType.writeCN)
                            writeLocks.add(lockable);
                        else
                            readLocks.add(lockable);
                    }
                } catch (LockContractException le) {
                    // Failures are chained onto each other and the loop goes on, so one bad lock
                    // does not keep the remaining locks from being released.
                    chainingExp = new LockContractException(le.getMessage(), chainingExp);
                }
            }
            // Write releases and read releases go to the server as two separate batched calls; a
            // failure of the first is chained and the second is still attempted.
            if (!writeLocks.isEmpty())
                try {
                    request.setLockInfo(writeLocks, null, LockType.writeCN);
                    getRemoteManager().remoteUnlock(request);
                } catch (LockException ex) {
                    chainingExp = new LockContractException(ex.getMessage(), chainingExp);
                } finally {
                    request.refresh();
                }
            if (!readLocks.isEmpty())
                try {
                    request.setLockInfo(readLocks, null, LockType.readCN);
                    getRemoteManager().remoteUnlock(request);
                } catch (LockException ex) {
                    chainingExp = new LockContractException(ex.getMessage(), chainingExp);
                } finally {
                    request.refresh();
                }
        } finally {
            finishUnlock();
        }
        // All collected failures are thrown together after finishUnlock, wrapped once more with
        // this method's name; in that case no trace is written.
        if (chainingExp != null)
            throw new LockContractException(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "unlockAll()", chainingExp.getMessage()), chainingExp);
        if (session instanceof EpiSessionContext) {
            TraceUtility.traceUnlockRequest(session, UnlockTraceType.EUACN, lockType, copiedList);
        }
    }

    @Override
    public Request getVerifyRequest(final EpiSession session) throws LockException {
        // This manager has no verify request and always returns null.
        return null;
    }

    @Override
    public void waitForResponse(final Request request) throws LockException {
    }

    /**
     * isLocked <P>
     * 
     * @return true if the lockable object is locked, false is it is not.
     */
    @Override
    public boolean isLocked(Lockable lockable, LockType lockType) {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        // A lock held locally answers true without contacting the server; only a lock that is not
        // held locally is checked remotely.
        if (!((RemoteLock) lockable.getLock()).isLocked(lockType)) {
            // Uses the current thread's session request, so a session must be bound to the calling
            // thread.
            Request request = EpiSessionContext.getCurrentSession().getLockRequest();
            try {
                request.setLockInfo(null, lockable, lockType);
                return getRemoteManager().remoteIsLocked(request);
            } catch (LockException le) {
                // A server error is logged, and control then falls through to the final return, so
                // the method reports true.
                if (log.canLogError())
                    log.error(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "isLocked()", le.getMessage()), le);
            } finally {
                request.refresh();
            }
        }
        return true;
    }

    /**
     * isLocked <P>
     * 
     * @return true if the lockable object is locked, false is it is not.
     */
    @Override
    public boolean isLocked(final Lockable lockable) {
        // The null lock type is passed straight to the local check and to the server request.
        return isLocked(lockable, null);
    }

    /**
     * isOwner <P>
     * 
     * @return true if the lock of the lockable is held by the session.
     */
    @Override
    public boolean isOwner(final EpiSession session, final Lockable lockable, final LockType lockType) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        // Ownership is decided from local lock state only; the server is never asked.
        return ((RemoteLock) lockable.getLock()).isLockedBySession(lockType, session);
    }

    @Override
    public boolean isOwner(final EpiSession session, final Lockable lockable) {
        return isOwner(session, lockable, null);
    }

    @Override
    public int getLockDepth(final EpiSession session, final Lockable lockable, final LockType lockType) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        // The depth is read from the local RemoteLock only, for the given type and session.
        return ((RemoteLock) lockable.getLock()).getLockDepth(lockType, session);
    }

    /**
     * getLockedObjects.<br>
     * It uses the session's locks, filtered by the lock type when given.<br>
     * 
     */
    @Override
    public Collection getLockedObjects(final EpiSession session, final LockType lockType) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expSessionIsNullCN));
        // Works on a copy of the session's locks; a LinkedList allows cheap removal through the
        // iterator while filtering.
        List copiedList = new LinkedList(session.getSessionLocks());
        if (lockType != null) {
            Iterator iterator = copiedList.iterator();
            Lockable lockable;
            RemoteLock remoteLock;
            while (iterator.hasNext()) {
                lockable = (Lockable) iterator.next();
                remoteLock = (RemoteLock) lockable.getLock();
                // With a non-null type, entries whose lock is not locked in that type are dropped
                // from the copy.
                if (!remoteLock.isLocked(lockType)) {
                    iterator.remove();
                }
            }
        }
        // The caller gets a read-only snapshot; later lock changes are not reflected in it.
        return Collections.unmodifiableCollection(copiedList);
    }

    @Override
    public Collection getLockedObjects(final EpiSession session) {
        return getLockedObjects(session, null);
    }

    @Override
    public EpiSessionContext getWriteOwner(final Lockable lockable) {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        EpiSession owner = ((RemoteLock) lockable.getLock()).getWriteOwner();
        // An owner that is not an EpiSessionContext is reported as null rather than cast.
        if (owner != null && EpiSessionContext.class.isAssignableFrom(owner.getClass()))
            return (EpiSessionContext) owner;
        return null;
    }

    /**
     * forcefulUnlock releases the write lock held on a specified lockable. If
     * the lock has a local write owner, it is unlocked inside the calling
     * server. Otherwise the lock server may be called.
     * 
     * @param lockable is the lockable whom its lock is to be unlocked.
     * @param callLockServer is a flag determining if, when no local owner is
     *        found, the lock server should be called.
     * @throws LockException is thrown if lock server is called and error
     *         happens.
     */
    @Override
    public void forcefulUnlock(final Lockable lockable, final boolean callLockServer) throws LockException {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        RemoteLock lock = (RemoteLock) lockable.getLock();
        EpiSession owner = lock.getWriteOwner();
        // With a local write owner, that session performs the unlock and the server is never
        // called, whatever callLockServer says.
        if (owner != null) {
            owner.forcefulUnlock(lockable, false);
            return;
        }
        if (callLockServer) {
            // Requires a current session on the calling thread, since its request carries the
            // server call.
            Request request = EpiSessionContext.getCurrentSession().getLockRequest();
            try {
                request.setLockInfo(null, lockable, LockType.writeCN);
                getRemoteManager().remoteForcefulUnlock(request);
            } finally {
                request.refresh();
            }
        }
    }

    /**
     * getLockOwner finds the owner of write lock on a specified lockable. If the
     * callLockServer flag is set, and it fails to find the owner inside the
     * calling server, it forwards the request to the lock server.
     * 
     * @param lockable is the lockable whom its lock is to be discovered for the
     *        owner.
     * @param takeThreadStack is passed to the lock server.
     * @param saveAllLocks is passed to the lock server.
     * @param callLockServer is a flag determining if in the case of local
     *        get failure the lock server should be called.
     * @throws LockException is thrown if lock server is called and error
     *         happens.
     */
    @Override
    public EpiSession getLockOwner(final Lockable lockable, final boolean takeThreadStack, final boolean saveAllLocks, final boolean callLockServer) throws LockException {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        RemoteLock lock;
        lock = (RemoteLock) lockable.getLock();
        EpiSession owner = lock.getWriteOwner();
        // The server is asked only when no local write owner exists and callLockServer is set.
        if (owner == null && callLockServer) {
            Request request = EpiSessionContext.getCurrentSession().getLockRequest();
            try {
                request.setLockInfo(null, lockable, LockType.writeCN);
                Set col = getRemoteManager().remoteGetLockOwner(request, takeThreadStack, saveAllLocks);
                // Only the first element of the returned set is used; a null or empty set leaves
                // the owner null.
                if (col != null && !col.isEmpty())
                    owner = (EpiSession) col.iterator().next();
            } finally {
                request.refresh();
            }
        }
        return owner;
    }

    @Override
    public EpiSessionContext[] getWriteOwners(final Lockable lockable) {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        RemoteLock lock = (RemoteLock) lockable.getLock();
        EpiSession owner = lock.getWriteOwner();
        EpiSessionContext[] sessions;
        Collection owners = null;
        // With a shared lock manager, the shared owners are listed after the write owner. The
        // write owner goes first only when it is an EpiSessionContext and not already among them.
        // For example, shared owners {A, B} with write owner C give [C, A, B], while write owner A
        // gives just A and B in the set's order.
        if (SharedLockManagerFactory.isSet()) {
            owners = SharedLockManagerFactory.get().getSharedLockOwners(lockable);
            int i = 0;
            if (owner != null && !owners.contains(owner) && EpiSessionContext.class.isAssignableFrom(owner.getClass())) {
                sessions = new EpiSessionContext[owners.size() + 1];
                sessions[0] = (EpiSessionContext) owner;
                i++;
            } else
                sessions = new EpiSessionContext[owners.size()];
            Iterator it = owners.iterator();
            while (it.hasNext()) {
                sessions[i] = (EpiSessionContext) it.next();
                i++;
            }
        } else if (owner != null) {
            sessions = new EpiSessionContext[1];
            sessions[0] = (EpiSessionContext) owner;
        } else {
            sessions = new EpiSessionContext[0];
        }
        return sessions;
    }

    @Override
    public EpiSessionContext[] getReadOwners(final Lockable lockable) {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        RemoteLock lock = (RemoteLock) lockable.getLock();
        Collection owners = lock.getReadOwners();
        // The array is sized from the read-owner collection, and each entry is cast to
        // EpiSessionContext.
        EpiSessionContext[] sessions = new EpiSessionContext[owners.size()];
        int i = 0;
        Iterator it = owners.iterator();
        while (it.hasNext()) {
            sessions[i] = (EpiSessionContext) it.next();
            i++;
        }
        return sessions;
    }

    @Override
    public byte[] marshalKey(final Lockable lockable, final Serializable primaryKey) throws LockException {
        // Key marshalling is delegated wholly to LockUtility.
        return LockUtility.marshalKey(lockable, primaryKey);
    }

    @Override
    public Lock createLock(final Lockable lockable) {
        // Every lockable gets a RemoteLock here, which is what the RemoteLock casts throughout
        // this class depend on.
        return new RemoteLock(lockable);
    }

    @Override
    public void add(final EpiSessionContext sessionCtx) {
    }

    @Override
    public void reset(final EpiSessionContext sessionCtx) {
        try {
            // Releases all of the session's locks; any failure is logged at error level and not
            // rethrown, so resetting a session does not fail.
            unlockAll(sessionCtx);
        } catch (Exception le) {
            if (log.canLogError())
                log.error(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "reset()", le.getMessage()), le);
        }
    }

    @Override
    public void remove(final EpiSessionContext sessionCtx) {
        // After shutdown, stop() has already freed locks through freeAllApplicationLocks, so
        // removal is only logged.
        if (isShutdown()) {
            if (log.canLogInfo())
                log.info(Msg.def.get(Msg.infoRemoveSessionStopCN, sessionCtx.toString(), toString()));
            return;
        }
        try {
            // Throwable is caught so that removing a session never propagates a lock failure; the
            // failure is logged instead.
            unlockAll(sessionCtx);
        } catch (Throwable le) {
            if (log.canLogError())
                log.error(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "remove()", le.getMessage()), le);
        }
    }

    @Override
    public void register() throws ManagementException {
        try {
            // Installs this manager as the LockManager singleton; a second registration fails and
            // is rethrown as a ManagementException.
            LockManagerFactory.set(this);
        } catch (SingletonAlreadySetException e) {
            throw new ManagementException(e.getMessage(), e);
        }
    }

    /**
     * getDBHeartbeatCounter
     */
    @Override
    public int getDBHeartbeatCounter() {
        return dbHeartbeatCounter;
    }

    /**
     * getDBHeartbeatPeriod
     */
    @Override
    public long getDBHeartbeatPeriod() {
        // Delegates to the remote manager, so it needs start() to have created one.
        return getRemoteManager().getDBHeartbeatPeriod();
    }

    /**
     * getPooledNormalSockets
     */
    @Override
    public short getPooledNormalSockets() {
        return numNormalSockets;
    }

    /**
     * getPooledCacheInvSockets
     */
    @Override
    public short getPooledCacheInvSockets() {
        return numCIMSockets;
    }

    /**
     * getUnfairLockTimes. The default value is zero.
     */
    @Override
    public int getUnfairLockTimes() {
        return unfairLockTimes;
    }

    /**
     * getCacheInvalidationType. The default is globalCN.
     */
    @Override
    public CacheInvalidationType getCacheInvalidationType() {
        return cacheInvType;
    }

    /**
     * getUseCacheInvalidation
     */
    @Override
    public boolean getUseCacheInvalidation() {
        return useCacheInv;
    }

    /**
     * getMacroLockVerification
     */
    @Override
    public MacroLockVerification getMacroLockVerification() {
        return macroLockVerification;
    }

    /**
     * setMacroLockVerification. The default is none.
     */
    @Override
    public void setMacroLockVerification(final MacroLockVerification val) {
        macroLockVerification = val;
        LockUtility.setMacroLockVerification(val);
    }

    /**
     * displayCIMAgent
     */
    @Override
    public String displayCIMAgent() {
        // Shows the cache invalidation agent held by the remote manager.
        return getRemoteManager().getCacheInvAgent().display();
    }

    /**
     * Returns the configured cache invalidation message range.
     */
    @Override
    public short getCompletedMessageRange() {
        return cimRange;
    }

    /**
     * getWaitWithoutDeadlockDetection.
     */
    @Override
    public int getWaitWithoutDeadlockDetection() {
        // The setting is a static field of LocalLock, so it is shared by all lock managers in the
        // process.
        return LocalLock.waitWithoutDeadlockDetection;
    }

    /**
     * setWaitWithoutDeadlockDetection.
     */
    @Override
    public void setWaitWithoutDeadlockDetection(int tm) {
        // Unlike start(), which ignores non-positive values, this setter stores any value,
        // including zero or a negative number.
        LocalLock.waitWithoutDeadlockDetection = tm;
    }

    @Override
    public int getLockServerPort() {
        return (getRemoteManager()).getLockServerPort();
    }

    @Override
    public String getLockServerHost() {
        return (getRemoteManager()).getLockServerHost();
    }

    /**
     * getServerBackupId
     */
    @Override
    public int getServerBackupId() {
        return (getRemoteManager()).getServerBackupId();
    }

    /**
     * getLocalModifierId
     */
    @Override
    public String getLocalModifierId() {
        return LockUtility.getModifierId();
    }

    /**
     * getModifierIdFactory
     */
    @Override
    public String getModifierIdFactory() {
        // Reports the factory class name and needs start() to have set the factory.
        return modifierIdFactory.getClass().getName();
    }

    /**
     * Displays the task queue statistics.
     */
    @Override
    public String displayTaskQueue() {
        // Returns the queue statistics without resetting them.
        return globalQueue.getStatistics(false, true);
    }

    @Override
    public String displayAllLocks() {
        return displayAllLocks(false);
    }

    @Override
    public String displayAllLocks(final boolean showLockables) {
        StringBuffer buff = new StringBuffer();
        Collection sessions = EpiSessionContext.getAllSessions();
        // Counts only sessions for which LockUtility returns a non-null display, that is, sessions
        // with something to show.
        int lockSessions = 0;
        String disp;
        EpiSession session;
        Iterator i = sessions.iterator();
        while (i.hasNext()) {
            session = (EpiSession) i.next();
            disp = LockUtility.displaySessionLocks(session);
            if (disp != null) {
                lockSessions++;
                buff.append(disp);
            }
        }
        // Shared locks are appended after the per-session output when a shared lock manager
        // exists.
        if (SharedLockManagerFactory.isSet())
            buff.append(SharedLockManagerFactory.get().displayAllLocks());
        return Msg.def.get(Msg.displayClientLocksCN, toString(), lockSessions + "", buff.toString());
    }

    /**
     * sendErrorMessage
     * 
     * @param errorMessage message passed to other servers.
     */
    @Override
    public void sendErrorMessage(final String errorMessage) {
        getRemoteManager().sendErrorMessage(errorMessage);
    }

    /**
     * addStatistics
     * 
     * @param reportStream is the stream to send statistics through.
     * @param context is the statistics context.
     */
    @Override
    public void addStatistics(final PrintStream reportStream, final StatisticsContext context) {
        // Nothing is printed when statistics are off; otherwise statistics are printed and the
        // counters reset.
        if (getStatisticsLevel() != StatisticsLevel.noneCN) {
            reportStream.println(getStatistics(true));
        }
    }

    /**
     * activate
     * 
     * @throws ManagementException
     */
    @Override
    public void activateCommunication() throws ManagementException {
        // Uses the field directly, so start() must have created the remote manager before
        // activation.
        remoteManager.activateLockCommunication();
    }

    /**
     * getBlockerServiceName<P>
     */
    @Override
    public String getBlockerServiceName() {
        return activationServiceName;
    }

    /**
     * startRecovery
     */
    @Override
    public void startRecovery(final RemoteProcess recoveringProcess) {
        // The flag is set under the monitor that startUnlock also uses, so unlocks that arrive
        // later wait. The callbacks run while that monitor is held.
        synchronized (recoveryCallbacks) {
            isRecovering = true;
            // Notify all callbacks.
            Iterator i = recoveryCallbacks.iterator();
            while (i.hasNext()) {
                RecoveryCallback callback = (RecoveryCallback) i.next();
                callback.startRecovery(recoveringProcess);
            }
            if (log.canLogInfo())
                log.info(Msg.def.get(Msg.infoDLMRecoveryStartCN));
        }
    }

    /**
     * finishRecovery<P>
     */
    @Override
    public void finishRecovery(final RemoteProcess recoveringProcess, final boolean recoveryStatus) {
        // Clearing the flag and calling notifyAll under the same monitor wakes every unlock that
        // is waiting in startUnlock. Those unlocks re-check the flag once finishRecovery releases
        // the monitor.
        synchronized (recoveryCallbacks) {
            if (log.canLogInfo())
                log.info(Msg.def.get(Msg.infoDLMRecoveryEndCN));
            isRecovering = false;
            // Notify all callbacks.
            Iterator i = recoveryCallbacks.iterator();
            while (i.hasNext()) {
                RecoveryCallback callback = (RecoveryCallback) i.next();
                callback.finishRecovery(recoveringProcess, recoveryStatus);
            }
            recoveryCallbacks.notifyAll();
        }
    }

    /**
     * addRecoveryCallback<P>
     */
    @Override
    public void addRecoveryCallback(final RecoveryCallback recoveryCallback) {
        synchronized (recoveryCallbacks) {
            // A callback that is already registered is not added again, so each registered
            // callback is notified once per recovery event.
            if (recoveryCallbacks.contains(recoveryCallback))
                return;
            recoveryCallbacks.add(recoveryCallback);
        }
    }

    /**
     * removeRecoveryCallback<P>
     */
    @Override
    public boolean removeRecoveryCallback(final RecoveryCallback recoveryCallback) {
        synchronized (recoveryCallbacks) {
            // Returns whether the callback was registered before this call.
            return recoveryCallbacks.remove(recoveryCallback);
        }
    }

    /**
     * getCacheInvAgentClass
     */
    public Class getCacheInvAgentClass() {
        return cimClass;
    }

    /**
     * Configuration is parsed under the monitor of this. The remote manager, the task queue and
     * the callbacks are then set up in that order, because the queue is built from remoteManager.
     * Any exception, including an unknown enum name or class name, is rethrown as a
     * ManagementRuntimeException.
     */
    @Override
    protected void start() {
        try {
            synchronized (this) {
                super.start();
                String strObj = (String) startupMap.get("CacheInvType");
                if (strObj != null) {
                    // valueOf throws for an unknown name, and that failure reaches the catch block
                    // and aborts start.
                    cacheInvType = CacheInvalidationType.valueOf(strObj);
                    if (cacheInvType == CacheInvalidationType.noneCN)
                        useCacheInv = false;
                    else if (cacheInvType == CacheInvalidationType.independentDedicatedCN) {
                        LockUtility.setUseDedicatedCacheInvalidation(true);
                    } else if (cacheInvType == CacheInvalidationType.integratedDedicatedCN) {
                        LockUtility.setUseDedicatedCacheInvalidation(true);
                    }
                }
                strObj = (String) startupMap.get("MacroLockVerification");
                if (strObj != null)
                    setMacroLockVerification(MacroLockVerification.valueOf(strObj));
                Integer useDDObj = (Integer) startupMap.get("WaitWithoutDeadlockDetection");
                if (useDDObj != null) {
                    int tm = useDDObj.intValue();
                    // Zero or negative values are ignored, and the LocalLock default stays.
                    if (tm > 0)
                        LocalLock.waitWithoutDeadlockDetection = tm;
                }
                Integer dbHCounter = (Integer) startupMap.get("DBHeartbeatCounter");
                if (dbHCounter != null)
                    dbHeartbeatCounter = dbHCounter.intValue();
                // The entry must be a Short; an Integer here fails the cast and aborts start.
                Short shortObj = (Short) startupMap.get("CacheInvRange");
                if (shortObj != null)
                    cimRange = shortObj.shortValue();
                String cimClassName = (String) startupMap.get("CacheInvClass");
                if (cimClassName != null) {
                    // The class is loaded by name but not instantiated here.
                    cimClass = Class.forName(cimClassName.trim());
                }
                shortObj = (Short) startupMap.get("PooledNormalSockets");
                if (shortObj != null)
                    numNormalSockets = shortObj.shortValue();
                // CacheInvType was parsed above, so useCacheInv already has its final value when
                // the default of 2 is chosen.
                shortObj = (Short) startupMap.get("PooledCacheInvSockets");
                if (shortObj != null)
                    numCIMSockets = shortObj.shortValue();
                else if (useCacheInv)
                    numCIMSockets = 2;
                Integer delayTimes = (Integer) startupMap.get("UnfairLockTimes");
                if (delayTimes != null) {
                    unfairLockTimes = delayTimes.intValue();
                }
                // Pushed to RemoteLock even when the entry is absent, so the zero default is
                // applied explicitly.
                RemoteLock.setUnfairLockTimes(unfairLockTimes);
                // The minimum waiting time for requests comes from the configured message response
                // wait.
                Request.setMinWaitingTime(getMsgResponseWaitMsecs());
                //				Provide the communication protection mechanism.
                String name = (String) startupMap.get("CommunicationActivator");
                if (name != null) {
                    name = name.trim();
                    if (name.length() > 0)
                        activationServiceName = name;
                }
                strObj = (String) startupMap.get("ModifierIdFactory");
                if (strObj == null) {
                    modifierIdFactory = new ModifierIdFactory();
                } else {
                    // A custom factory is created through its no-argument constructor and must be
                    // a ModifierIdFactory.
                    Class factoryCls = Class.forName(strObj.trim());
                    modifierIdFactory = (ModifierIdFactory) factoryCls.newInstance();
                }
                // The local modifier id is generated once at startup and stored in LockUtility.
                LockUtility.setModifierId(modifierIdFactory.generateId());
            }
            // Must exist before initTaskQueue(), which passes remoteManager to every queue type it
            // builds.
            remoteManager = new RemoteLockManager(this);
            initTaskQueue();
            remoteManager.initialize();
            EpiSessionContext.addCallbackHandler(this);
            // This manager becomes the transaction commit callback only when cache invalidation is
            // enabled.
            if (useCacheInv)
                Transaction.setCommitCallback(this);
            // Each start installs a new SharedLockManager singleton that is tied to this manager.
            SharedLockManagerFactory.set(new SharedLockManager(this));
        } catch (Exception ex) {
            throw new ManagementRuntimeException(Msg.def.get(Msg.expServiceInitCN, toString()), ex);
        } finally {
            // Startup mode ends even when start fails, so isStartup() reports false afterwards
            // either way.
            isStartupMode = false;
        }
    }

    public void terminate(final boolean shutdownType) {
        // The flag is read by stop() to choose between a graceful shutdown and a forced
        // termination of the remote manager.
        isGracefullShutdown = shutdownType;
        stopService();
    }

    @Override
    protected void stop() {
        synchronized (this) {
            if (!isShutdown()) {
                if (log.canLogInfo()) {
                    log.info(Msg.def.get(Msg.infoShutdownServiceCN, toString()));
                }
                // The flag is set before teardown, so concurrent remove() calls and new unlocks,
                // which check it, back off.
                setIsShutdown(true);
            }
            EpiSessionContext.removeCallbackHandler(this);
            // Clearing the commit callback stops further invalidations from commits.
            Transaction.setCommitCallback(null);
            if (isGracefullShutdown) {
                remoteManager.shutdown();
            } else {
                remoteManager.terminate(true);
            }
            if (globalQueue != null)
                globalQueue.terminate();
            // After the remote manager is stopped, locks are released locally only; active
            // transactions are marked for rollback.
            freeAllApplicationLocks(null);
            Request.stopAllRequests();
        }
    }

    /**
     * initTaskQueue.
     * Depends on parameter value, we initialize the queue.
     * <P>
     */
    @Override
    protected void initTaskQueue() throws SingletonAlreadySetException {
        // The three supported kinds build a direct worker queue, an indirect worker queue or a
        // delegator to the system thread pool; any other value throws.
        TaskQueueType tp = getTaskProcessing();
        if (tp == TaskQueueType.directCN) {
            globalQueue = new WorkerTaskQueue(remoteManager, minWorkers, maxWorkers, keepAlive, queueCapacity);
        } else if (tp == TaskQueueType.indirectCN) {
            globalQueue = new IndirectWorkerTaskQueue(remoteManager, minWorkers, maxWorkers, keepAlive, queueCapacity);
        } else if (tp == TaskQueueType.systemPoolCN) {
            globalQueue = new ThreadPoolDelegator(remoteManager, getThreadPool());
        } else {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errorUnsupportedTaskQueueTypeCN, String.valueOf(tp), toString()));
        }
    }

    @Override
    public void setMaxWorkers(short maxNum) {
        // Ignored when the system thread pool is used; otherwise the queue is cast to ObjectPool
        // to change its limit.
        if (!useThreadPool()) {
            this.maxWorkers = maxNum;
            ((ObjectPool) globalQueue).setMaxObjNumber(maxNum);
        }
    }

    @Override
    public void setQueueCapacity(int value) {
        // A capacity of zero or less is ignored, as is any change while the system thread pool is
        // used.
        if (!useThreadPool() && value > 0) {
            this.queueCapacity = value;
            globalQueue.setQueueCapacity(value);
        }
    }

    @Override
    public void setKeepAliveTime(long keepAliveTime) {
        // Ignored when the system thread pool is used.
        if (!useThreadPool()) {
            this.keepAlive = keepAliveTime;
            globalQueue.setKeepAliveTime(keepAliveTime);
        }
    }

    /**
     * initClassIdManager
     */
    @Override
    protected ClassIdManager initClassIdManager() throws LockException, SingletonAlreadySetException {
        // Class ids are resolved from the startup map by string.
        return new StaticClassIdManagerByString(startupMap, true);
    }

    /**
     * setMessengerConfigurator<P>
     */
    @Override
    protected void setMessengerConfigurator() {
        ClientSocketReceiver.setMessengerConfigurator(this);
    }

    /**
     * shutdown
     */
    @Override
    protected void shutdown() {
        // Does nothing once the manager is shut down.
        if (isShutdown())
            return;
        stopService();
    }

    /**
     * startLockRecovery.
     * 
     * @return false when shut down, otherwise the result of alerting the
     *         remote manager.
     */
    public boolean startLockRecovery() {
        if (isShutdown())
            return false;
        // The warning carries the caller's stack trace; the remote manager is then alerted with a
        // LockException built from that same text.
        String errMsg = Msg.def.get(Msg.warningTestFucntionCN, "LockManager.startLockRecovery()", EpiThread.displayStackTrace());
        log.warning(errMsg);
        return remoteManager.alert(new LockException(errMsg));
    }

    /**
     * remoteMethodCall<P>
     */
    public void remoteMethodCall(final RemoteMethod remoteMethodObj) throws LockException {
        // Sends the method call with the message taken from the current session's lock request.
        Request request = EpiSessionContext.getCurrentSession().getLockRequest();
        (remoteManager).remoteMethodCall(remoteMethodObj, request.getMessage());
    }

    /**
     * isLockedLocally
     */
    public boolean isLockedLocally(final Lockable lockable, final LockType lockType) {
        if (lockable == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lockable"));
        // Checks local lock state only and never contacts the server.
        return ((RemoteLock) lockable.getLock()).isLocked(lockType);
    }

    /**
     * getStatistics<P>
     */
    @Override
    public String getStatistics(final boolean reset) {
        // When the level is noneCN, the empty-statistics text is returned. Otherwise each section
        // is added only if its class-wide flag is set, and reset is passed to every section.
        if (getStatisticsLevel() == StatisticsLevel.noneCN)
            return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN);
        StringBuffer buf = new StringBuffer();
        if (MessageAgent.hasStatistics)
            buf.append('\n').append(MessageAgent.displayClientStatistics(reset));
        if (CacheInvMessage.hasStatistics)
            buf.append('\n').append(ClientCacheInvAgent.displayClientStatistics(reset));
        if (TaskQueue.hasStatistics)
            buf.append('\n').append(globalQueue.getStatistics(reset, false));
        if (InnerLock.hasStatistics)
            buf.append('\n').append(LocalLock.getStatistics(reset));
        if (SocketReceiver.hasStatistics)
            buf.append('\n').append((getRemoteManager()).getStatistics(reset));
        return Msg.def.get(Msg.remoteProcessStatsCN, toString(), buf.toString());
    }

    /**
     * isStartup
     */
    public boolean isStartup() {
        return isStartupMode;
    }

    /**
     * isShutdown
     */
    @Override
    public boolean isShutdown() {
        return isShutdownFlag;
    }

    /**
     * setIsShutdown<P>
     */
    @Override
    protected void setIsShutdown(final boolean flag) {
        this.isShutdownFlag = flag;
    }

    /**
     * doScheduledTask. Sends a heartbeat when a full period has passed since
     * the last one, otherwise logs a warning.<br>
     */
    @Override
    protected void doScheduledTask() {
        // The heartbeat is sent when at least a full period, less 100 ms of tolerance, has passed
        // since the last one. With a period of 10000 and the last send at 50000, a call at 59950
        // gives 59950 - 60000 = -50, which is above -100, so it sends. A call at 59800 gives -200
        // and logs a warning that it is 200 ms early.
        if (!isShutdown()) {
            long passedTm = getPeriod();
            long currTm = System.currentTimeMillis();
            // The check and the update of heartbeatStart happen under one lock, so two overlapping
            // calls cannot both send.
            synchronized (this) {
                passedTm = currTm - (passedTm + heartbeatStart);
                if (passedTm > -100)
                    heartbeatStart = currTm;
            }
            if (passedTm > -100)
                remoteManager.sendHeartbeat();
            else if (log.canLogWarning())
                log.warning(Msg.def.get(Msg.warningEarlyHeartbeatTaskCN, (passedTm * -1) + "", getPeriod() + ""));
        }
    }

    /**
     * Frees user's application locks.
     * 
     * @param remoteMng is not used.
     */
    protected void freeAllApplicationLocks(RemoteLockManager remoteMng) {
        //			Free local Shared locks.
        if (SharedLockManagerFactory.isSet())
            SharedLockManagerFactory.get().freeAllSharedLocks();
        //			Mark active transactions for rollback and clean up all session locks.
        List sessions = new ArrayList(EpiSessionContext.getAllSessions());
        // Works on a copy of all sessions. Each active transaction is marked rollback-only, and a
        // failure there is logged and does not skip that session's unlocks.
        EpiSessionContext session;
        Transaction tran;
        int s = sessions.size();
        for (int i = 0; i < s; i++) {
            session = (EpiSessionContext) sessions.get(i);
            try {
                tran = session.getTransaction();
                if (tran.isActive())
                    tran.setRollbackOnly();
            } catch (Exception ex) {
                if (log.canLogWarning())
                    log.warning(ex.getMessage(), ex);
            }
            // Each lock is released with unlockAll on the local RemoteLock only; no request goes
            // to the server.
            List copiedList = new ArrayList(session.getSessionLocks());
            int n = copiedList.size();
            for (int j = 0; j < n; j++) {
                Lockable lockable = (Lockable) copiedList.get(j);
                RemoteLock lock = (RemoteLock) lockable.getLock();
                try {
                    lock.unlockAll(session, null);
                } catch (LockContractException le) {
                    if (log.canLogWarning())
                        log.warning(Msg.def.get(Msg.lockClientWarningCN) + le.getMessage(), le);
                }
            }
        }
    }

    /**
     * Every lockable is released locally first, and local failures are collected instead of
     * stopping the loop. Entries that need the server are then sent in one batch, and a failure is
     * reported with both the local errors and the remote cause.
     */
    private void unlockWithoutCheck(final EpiSession session, final Request request, final Collection lockables, final Collection remoteUnlocks, final LockType lockType) {
        ArrayList errors = null;
        ArrayList failedObjs = null;
        StringBuffer failedObjStr = null;
        Iterator i = lockables.iterator();
        while (i.hasNext()) {
            Lockable lockable = (Lockable) i.next();
            if (lockable == null)
                continue;
            boolean doRemoteUnlock = false;
            try {
                RemoteLock remoteLock = (RemoteLock) lockable.getLock();
                // Any Throwable from a local release is recorded with its lockable, and
                // doRemoteUnlock stays false for that entry.
                doRemoteUnlock = remoteLock.unlock(lockType, session);
            } catch (Throwable ex) {
                if (errors == null) {
                    errors = new ArrayList();
                    failedObjs = new ArrayList();
                    failedObjStr = new StringBuffer();
                }
                errors.add(ex);
                failedObjs.add(lockable);
                failedObjStr.append('\n').append(lockable.toString());
            }
            if (doRemoteUnlock)
                remoteUnlocks.add(lockable);
        }
        if (!remoteUnlocks.isEmpty()) {
            try {
                request.setLockInfo(remoteUnlocks, null, lockType);
                getRemoteManager().remoteUnlock(request);
            } catch (Throwable le) {
                // When local errors exist as well, the remote failure becomes the cause of a
                // CorruptedUnlockRequestException that lists the failed objects; otherwise it is
                // wrapped as a LockContractException.
                if (errors != null)
                    throw new CorruptedUnlockRequestException(errors, failedObjs, Msg.def.get(Msg.expInvalidUnlocksCN, session.toString(), lockType.toString(), failedObjStr.toString()), le);
                else
                    throw new LockContractException(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), "unlock()", le.getMessage()), le);
            } finally {
                request.refresh();
                // The scratch list is emptied whether or not the server call succeeded, so the
                // session's collection is clean afterwards.
                remoteUnlocks.clear();
            }
        }
        // Local failures are still reported when no server call was needed or when the server call
        // succeeded.
        if (errors != null)
            throw new CorruptedUnlockRequestException(errors, failedObjs, Msg.def.get(Msg.expInvalidUnlocksCN, session.toString(), lockType.toString(), failedObjStr.toString()));
    }

    /**
     * Cleans up after a failed batch lock. Remote entries are only unregistered, since the server
     * never granted them. Local entries are released through the counted unlock path, with the
     * now-empty remoteLocks collection reused as scratch.
     */
    private void unlockFailedLocks(final EpiSession session, final Collection localLocks, final Collection remoteLocks, final LockType lockType) {
        // First clean remote locks from own lists
        Lockable lockable;
        Iterator j = remoteLocks.iterator();
        while (j.hasNext()) {
            lockable = (Lockable) j.next();
            RemoteLock lock = (RemoteLock) lockable.getLock();
            lock.unregisterFailedRequest(lockType, session);
        }
        remoteLocks.clear();
        if (!localLocks.isEmpty()) {
            Request request = session.getLockRequest();
            startUnlock(request);
            try {
                unlockWithoutCheck(session, request, localLocks, remoteLocks, lockType);
            } finally {
                finishUnlock();
            }
        }
        localLocks.clear();
    }

    /**
     * Package-private access point for the remote manager; it returns null before start().
     */
    RemoteLockManager getRemoteManager() {
        return remoteManager;
    }

    /**
     * startUnlock. It increments the counting unlock requests and delays unlocking
     * in the case of awareness of recovery.
     */
    void startUnlock(final Request request) throws LockInterruptedException {
        // While a recovery runs, and the manager is not shut down, the caller waits on the monitor
        // in 60-second steps. Each step first checks whether the process is shutting down. Thread
        // interruption is blocked during the wait and unblocked afterwards, even when an exception
        // is thrown.
        synchronized (recoveryCallbacks) {
            if (isRecovering && !isShutdown()) {
                EpiThread.blockThreadInterruption(true);
                try {
                    do {
                            if (Bootstrap.isInShutdown())
                                throw new LockInterruptedException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.staShuttingDownServicesCN));
                        if (log.canLogInfo())
                            log.info(Msg.def.get(Msg.infoUnlockDelayCN));
                        try {
                            // wait releases the recoveryCallbacks monitor, which lets
                            // finishRecovery enter, clear the flag and call notifyAll.
                            recoveryCallbacks.wait(60000);
                        } catch (InterruptedException ex) {
                            throw new LockInterruptedException(ex.getLocalizedMessage(), ex);
                        }
                    } while (isRecovering && !isShutdown());
                } finally {
                    EpiThread.blockThreadInterruption(false);
                }
            }
            // The count is raised only after any recovery wait, so a waiting unlock is not counted
            // as in progress.
            currUnlocks++;
        }
        // A terminated request or a shut-down manager undoes the count before throwing, which is
        // why callers invoke startUnlock outside their try/finally blocks.
        if (request.getRequestStatus() == RequestStatus.terminatedCN) {
            finishUnlock();
            throw new LockInterruptedException(Msg.def.get(Msg.expTerminatedSessionCN, String.valueOf(request.getRequestSession())));
        }
        if (isShutdown()) {
            finishUnlock();
            throw new LockInterruptedException(Msg.def.get(Msg.infoShutdownServiceCN, toString()));
        }
    }

    /**
     * finishUnlock. It decreases the number of counted unlock requests.
     */
    void finishUnlock() {
        synchronized (recoveryCallbacks) {
            // Must be called once for each startUnlock that returned normally; otherwise the
            // in-progress count drifts.
            currUnlocks--;
        }
    }

    /**
     * getCurrentUnlockRequest<P>
     */
    int getCurrentUnlockRequest() {
        // Reads the in-progress unlock count under the same monitor that changes it.
        synchronized (recoveryCallbacks) {
            return currUnlocks;
        }
    }

    /**
     * Releases all of a session's locks locally without contacting the server. It works on copies
     * of both lists, logs each failure and goes on.
     */
    void locallyUnlocks(final EpiSession session) {
        ArrayList allLocks = new ArrayList(session.getSessionLocks());
        int i = 0;
        int n = allLocks.size();
        for (; i < n; i++) {
            Lockable lockable = (Lockable) allLocks.get(i);
            if (lockable != null)
                try {
                    RemoteLock lock = (RemoteLock) lockable.getLock();
                    lock.unlockAll(session, null);
                } catch (LockContractException le) {
                    if (log.canLogError()) {
                        log.error(le.getLocalizedMessage(), le);
                    }
                }
        }
        allLocks = new ArrayList(session.getSharedLocks());
        i = 0;
        int s = allLocks.size();
        for (; i < s; i++) {
            Lockable obj = (Lockable) allLocks.get(i);
            if (obj != null) {
                LocalLock llock = (LocalLock) obj.getLock();
                SharedLock lock = llock.getSharedLock();
                try {
                    // A shared lock reports how many levels the session held, and the local write
                    // lock owned by the shared session is released that many times; a depth of 3
                    // gives three write unlocks.
                    int depth = lock.unlockAll(session);
                    for (int j = 0; j < depth; j++)
                        llock.unlock(LockType.writeCN, SharedLock.sharedSession);
                } catch (LockContractException le) {
                    if (log.canLogError())
                        log.error(le.getLocalizedMessage(), le);
                }
            }
        }
        // The session's request is removed last, after all of its locks are released.
        Request.removeRequest(session.getLockRequest());
    }
}
