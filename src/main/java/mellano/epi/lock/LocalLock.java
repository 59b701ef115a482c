/*
 * Implements a per-object lock with reentrant write holds, counted read holds and a separate
 * implicit write marker (transactionalWriter_) that blocks other sessions from locking explicitly.
 * Each of lock, implicitLock and implicitSafeLock splits its time budget into two phases. The
 * first lasts up to waitWithoutDeadlockDetection milliseconds and the second checks for deadlock
 * before every wait. waitForLock does the waiting on this object's monitor, and the unlock and
 * clean paths wake waiters through notifyLockRequester. Deadlock detection follows the chain from
 * a lock's owner to the lock that owner waits for, under one static monitor, while static volatile
 * counters feed getStatistics.
 */
package mellano.epi.lock;

import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.SessionStatus;
import mellano.epi.session.tracking.LockTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.session.tracking.UnlockTraceType;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Holds the lock's state, and provides synchronized lock and unlock methods.
 */
public class LocalLock extends InnerLock {

    /**
     * The logger is looked up under the Lock class, so this class's messages go to that category.
     */
    private static final Log      log                     = LogManagerFactory.get().find(Lock.class);
    /**
     * Column width used to pad every number that getStatistics prints.
     */
    private static final int      fieldLenCN              = Integer.parseInt(Msg.def.get(Msg.localLockStatsLenCN));
    /**
     * The exp* counters are raised by lock and unlock, and the xa* counters by the implicit
     * methods; getStatistics reads and resets all of them with plain ++ and assignments, often
     * outside any shared monitor.
     */
    private static volatile int   expUnlockCntr             = 0;
    private static volatile int   expStartLockCntr          = 0;
    private static volatile int   expFinishLockCntr         = 0;
    private static volatile int   expWaitedLockCntr         = 0;
    private static volatile int   expFailedLock             = 0;
    private static volatile int   xaUnlockCntr              = 0;
    private static volatile int   xaStartLockCntr           = 0;
    private static volatile int   xaFinishLockCntr          = 0;
    private static volatile int   xaWaitedLockCntr          = 0;
    private static volatile int   xaFailedLock              = 0;
    /**
     * Single static monitor that guards every session's wait-for link and deadlockId, so the graph
     * walked by isDeadlock cannot change during a walk.
     */
    private static final Object   deadlockMonitor          = new Object();
    /**
     * Has the value -1, which is also what isDeadlock returns when it finds no cycle.
     */
    protected static final int    deadlockFreeCN          = -1;
    static               int      deadlockId              = 0;
    /**
     * Null unless doTrackImplicitLocks was called. It then maps each implicitly locked LocalLock
     * to a LockWarning whose stack trace records where the implicit lock was taken, and it is
     * filled only while debug logging is on.
     */
    private static       Map      implicitLockTracker     = null;
    
    /**
     * Maximum time the lock will wait without deadlock detection.
     * After this time, deadlock detection will be executed.
     */
    static   int        waitWithoutDeadlockDetection = 60000;
    /**
     * Session holding the implicit lock, or null. It is kept apart from activeWriter_, so a
     * session may hold it with or without the explicit write lock; implicitSafeLock sets both.
     */
    EpiSession  transactionalWriter_ = null;
    /**
     * Created on the first getSharedLock call; every access goes through the readers_ monitor, not
     * this object's.
     */
    private    SharedLock sharedLock = null;
    
    /**
     * A new lock keyed by a lockable object
     */
    LocalLock(Lockable lockable) {
        super(lockable);
    }

    /**
     * lock call using this
     */
    final int lock(LockType lockType, EpiSession session, int msecs) throws LockException {
        // Splits msecs so that remainedTime is the first phase without deadlock detection and
        // msecs is left for the second phase. For 90000 the phases are 60000 and 30000, and for
        // 5000 they are 5000 and 0, so the request fails after 5000. For 0 the first failed check
        // throws at once. A negative value stays negative, so after 60000 the wait continues
        // without limit but with detection.
        int remainedTime = msecs;

        if (msecs<0) {
            remainedTime = waitWithoutDeadlockDetection;
        } else {
            if (msecs>waitWithoutDeadlockDetection) {
                remainedTime = waitWithoutDeadlockDetection;
                msecs -= remainedTime;
            } else {
                msecs = 0;
            }
        }
        // When a phase returns 0, the loop switches to detection and loads the second-phase
        // budget; if that budget is 0, the next waitForLock call throws LockNotAvailableException.
        boolean detectDeadlock = false;

        switch (lockType.value) {
        case LockType.readEnumValCN:
            // lockRequests counts threads inside the wait loop and is lowered in finally, also
            // when waitForLock throws.
            synchronized (this) {
                lockRequests++;
                try {
                    while (!checkReadLock(session)) {
                        remainedTime = waitForLock(session, lockType, remainedTime, detectDeadlock, false);
                        if (remainedTime==0 && !detectDeadlock) {
                            detectDeadlock = true;
                            remainedTime = msecs;
                        }
                    }
                } finally { lockRequests--; }
            }
            break;
        case LockType.writeEnumValCN:
            synchronized (this) {
                lockRequests++;
                // Only write requests raise the start and finish counters, and the finish count
                // also covers attempts that end in an exception.
                if (hasStatistics) {expStartLockCntr++;}
                try {
                    while (!checkWriteLock(session)) {
                        remainedTime = waitForLock(session, lockType, remainedTime, detectDeadlock, false);
                        if (remainedTime==0 && !detectDeadlock) {
                            detectDeadlock = true;
                            remainedTime = msecs;
                        }
                    }
                } finally { lockRequests--; if (hasStatistics) {expFinishLockCntr++;} }
            }
            break;
        default:
            // Any lock type other than read or write is a contract error.
            throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN,"lockType", lockType.toString()));
        }
        // Returns the unused budget. In phase two that is the phase's leftover; in phase one it is
        // the unused part plus the untouched phase-two budget. For example, 90000 granted after
        // 10000 returns 50000 + 30000 = 80000, and a negative budget comes back unchanged.
        if (detectDeadlock) {
            msecs = remainedTime;
        } else if (msecs>=0) {
            msecs += remainedTime;
        }
        return msecs;
    }

    /**
     * Returns false without waiting if the session already holds the implicit lock. Otherwise it
     * waits with the same two-phase budget as lock until isModifiable allows it, so it can join
     * this session's own explicit write lock but not any active reader. It reports no remaining
     * time.
     */
    public final boolean implicitLock(EpiSession session, int msecs) throws LockException {
        int remainedTime = msecs;

        if (msecs<0) {
            remainedTime = waitWithoutDeadlockDetection;
        } else {
            if (msecs>waitWithoutDeadlockDetection) {
                remainedTime = waitWithoutDeadlockDetection;
                msecs -= remainedTime;
            } else {
                msecs = 0;
            }
        }
        boolean detectDeadlock = false;
        synchronized (this) {
            if (!session.equals(transactionalWriter_)) {
                lockRequests++;
                if (hasStatistics) { xaStartLockCntr++; }
                try {
                    while (!isModifiable(session)) {
                        remainedTime = waitForLock(session, LockType.writeCN, remainedTime, detectDeadlock, true);
                        if (remainedTime==0 && !detectDeadlock) {
                            detectDeadlock = true;
                            remainedTime = msecs;
                        }
                    }
                    transactionalWriter_ = session;
                    // The stack is kept only when tracking and debug logging are both on, so
                    // checkWriteLock can later show where a blocking implicit lock was taken.
                    if (log.canLogDebug() && implicitLockTracker!=null) {
                        implicitLockTracker.put(this, new LockWarning());
                    }
                    TraceUtility.traceLockRequest(session, LockTraceType.ILCN, LockType.writeCN, lockable);
                    return true;
                } finally { lockRequests--; if (hasStatistics) { xaFinishLockCntr++; } }
            } else {
                return false;
            }
        }
    }

    /**
     * A session that does not hold the implicit lock gets LockContractException; tracing and the
     * counter run after the monitor is released.
     */
    public final void implicitUnlock(EpiSession session) {
        synchronized (this) {
            if (session.equals(transactionalWriter_)) {
                transactionalWriter_ = null;
                if (log.canLogDebug() && implicitLockTracker!=null) {
                    implicitLockTracker.remove(this);
                }
                notifyLockRequester(false);
            } else {
                throw new LockContractException(Msg.def.get(Msg.expNotLockedCN,
                              getLockableKey(), LockType.writeCN.toString(),
                              session.toString()));
            }
        }
        TraceUtility.traceUnlockRequest(session, UnlockTraceType.IUCN, LockType.writeCN, lockable);
        if (hasStatistics) { xaUnlockCntr++; }
    }

    /**
     * Starts recording where implicit locks are taken, for debug diagnostics.
     */
    static void doTrackImplicitLocks() {
        // A concurrent map is needed because each LocalLock puts and removes entries under its own
        // monitor, so different threads write to it at once.
        implicitLockTracker = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    }
    
    /**
     * Lazy creation under the readers_ monitor ensures two callers cannot each create a SharedLock
     * for this lock.
     */
    final SharedLock getSharedLock() {
        synchronized (readers_){
            if (sharedLock==null) {
                sharedLock = new SharedLock(this);
            }
        }
        return sharedLock;
    }

    /**
     * Takes the field under readers_ and queries the SharedLock outside that monitor; the result
     * is false when none was ever created.
     */
    final boolean isSharedLocked() {
        SharedLock sl;
        synchronized (readers_){
            sl = sharedLock;
        }
        return sl!=null? sl.isLocked(): false;
    }

    /**
     * Same snapshot pattern as isSharedLocked, giving depth 0 when no SharedLock exists.
     */
    final int getSharedLockDepth(EpiSession session) {
        SharedLock sl;
        synchronized (readers_){
            sl = sharedLock;
        }
        return sl!=null? sl.getDepth(session): 0;
    }

    /**
     * Allows modification only when no implicit lock is held and either this session is the
     * explicit writer or nobody holds a write or read lock; a read hold blocks it even when the
     * only reader is this session.
     */
    boolean isModifiable(EpiSession session) {
        if ( transactionalWriter_==null ) {
            if ( activeWriter_ != null ) {
                return activeWriter_.equals(session) ? true: false;
            } else {
                return activeReaders_ == 0;
            }
        }
        return false;
    }

    /**
     * Like implicitLock, but it acquires through checkWriteLock, so success also takes or
     * re-enters the explicit write lock before marking the session as implicit holder. It skips
     * tracking and tracing and returns false when the session already holds the implicit lock.
     */
    final boolean implicitSafeLock(EpiSession session, int msecs) throws LockException {
        int remainedTime = msecs;

        if (msecs<0) {
            remainedTime = waitWithoutDeadlockDetection;
        } else {
            if (msecs>waitWithoutDeadlockDetection) {
                remainedTime = waitWithoutDeadlockDetection;
                msecs -= remainedTime;
            } else {
                msecs = 0;
            }
        }
        boolean detectDeadlock = false;
        synchronized (this) {
            if (!session.equals(transactionalWriter_)) {
                lockRequests++;
                if (hasStatistics) { xaStartLockCntr++; }
                try {
                    while (!checkWriteLock(session)) {
                        remainedTime = waitForLock(session, LockType.writeCN, remainedTime, detectDeadlock, true);
                        if (remainedTime==0 && !detectDeadlock) {
                            detectDeadlock = true;
                            remainedTime = msecs;
                        }
                    }
                    transactionalWriter_ = session;
                } finally { lockRequests--; if (hasStatistics) { xaFinishLockCntr++; } }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the implicit holder and releases the write hold that implicitSafeLock took; waiters
     * are woken and the counter raised only when unlockWriteLock reports true.
     */
    final boolean implicitSafeUnlock(EpiSession session) {
        boolean res = false;
        synchronized (this) {
            if (session.equals(transactionalWriter_)) {
                transactionalWriter_ = null;
                res = unlockWriteLock(session, true);
                if (res) {
                    notifyLockRequester(false);
                    if (hasStatistics) { xaUnlockCntr++; }
                }
            } else {
                throw new LockContractException(Msg.def.get(Msg.expNotLockedCN,
                              getLockableKey(), LockType.writeCN.toString(),
                              session.toString()));
            }
        }
        return res;
    }

    /**
     * Both branches pass true to the parent unlock methods, whereas unlockAll passes false. The
     * write counter is raised before the monitor is taken, whether or not the unlock succeeds.
     */
    final boolean unlock(LockType lockType, EpiSession session) {
        boolean res = false;
        switch (lockType.value) {
        case LockType.readEnumValCN:
            synchronized (this) {
                res = unlockReadLock(session, true);
            }
            break;
        case LockType.writeEnumValCN:
            if (hasStatistics) {expUnlockCntr++;}
            synchronized (this){
                res = unlockWriteLock(session, true);
            }
            break;
        default:
            throw new LockContractException(Msg.def.get(Msg.expInvalidArgCN, "lockType", lockType.toString()));
        }
        return res;
    }

    /**
     * A null lockType means either kind, and the write lock is tried first. Returns the type
     * released, or null when the unlock call reports false, and throws after leaving the monitor
     * when the session held none of the requested kind.
     */
    final LockType unlockAll(EpiSession session, LockType lockType) {
        LockType unlockType        = null;
        boolean  isOwner         = false;

        synchronized (this) {
            if ( (lockType==null||lockType==LockType.writeCN) &&
                 activeWriter_!=null &&
                 session.equals(activeWriter_) ) {
                isOwner = true;
                // Captured first so the statistics can credit every hold at once, since
                // cleanWriteLock sets writeHolds_ to 0.
                int holds = writeHolds_;
                if ( unlockWriteLock(session, false) ) {
                    if (hasStatistics) {expUnlockCntr += holds;}
                    unlockType = LockType.writeCN;
                }
            } else {
                if ( (lockType==null||lockType==LockType.readCN) &&
                     readers_.containsKey(session) ) {
                    isOwner = true;
                    if ( unlockReadLock(session, false) ) {
                        unlockType = LockType.readCN;
                    }
                }
            }
        }
        if (!isOwner) {
            throw new LockContractException(Msg.def.get(Msg.expUnlockAllCN,
                              session.toString(), getLockableKey()));
        }
        return unlockType;
    }



    /**
     * Callers must hold this object's monitor, because wait is used. A positive budget waits at
     * most 60000 per call and subtracts the measured time, clamped at 0, while a negative budget
     * waits 60000 and is returned unchanged. Early wake-ups go back to the caller's loop, which
     * checks the lock again.
     */
    final int waitForLock(EpiSession session, LockType lockType, int msecs, boolean detectDeadlock, boolean isXa) throws LockException {
        if ( session.getSessionStatus() != SessionStatus.activeCN ) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN,
                  session.toString()));
        }
        // The budget is spent: isValidOwner runs, the failure is counted, and the exception names
        // the current owners.
        if (msecs==0) {
            isValidOwner();

            if (hasStatistics) {
                if (isXa) {
                    xaFailedLock++;
                } else {
                    expFailedLock++;
                }
            }
            throw new LockNotAvailableException(Msg.def.get(Msg.expWriteLockFailedCN,
                      session.toString(), getLockableKey(), displayOwners()),session, getLockable());
        } else {
            int st = -1;
            try {
                if (hasStatistics) {
                    if (isXa) {
                        xaWaitedLockCntr++;
                    } else {
                        expWaitedLockCntr++;
                    }
                }
                // The cycle check and registering this lock as the session's wait target happen in
                // one deadlockMonitor block, so a concurrent walk sees either the cycle or the
                // link. Only waiters in detection mode register, so chains through first-phase
                // waiters are not followed.
                if (detectDeadlock) {
                    synchronized (deadlockMonitor) {
                        st = isDeadlock(session);
                        if (st == -1) {
                            session.setWaitForLock(this);
                        }
                    }
                    // The cycle id and the chain text gathered by isDeadlock go into the
                    // exception.
                    if (st!=-1) {
                        isValidOwner();

                        if (hasStatistics) {
                            if (isXa) {
                                xaFailedLock++;
                            } else {
                                expFailedLock++;
                            }
                        }
                        throw new LockDeadlockException(Msg.def.get(Msg.expDeadlockCN,
                              session.toString(), getLockableKey(),
                              getOwner().toString(), String.valueOf(st),
                              session.getDeadlockDetectionInfo()), session, getLockable());
                    }

                    try {
                        if (msecs>0) {
                            long start = System.currentTimeMillis();
                            // A second phase can exceed 60000, such as 140000 from a 200000
                            // request. It then waits 60000 and returns 80000, and the caller's
                            // loop runs detection again before the next wait.
                            if (msecs>60000) {
                                wait((long)60000);
                            } else {
                                wait((long)msecs);
                            }
                            msecs -= (int)(System.currentTimeMillis()-start);
                            if (msecs<0) {msecs = 0;}
                        } else {
                            wait((long)60000);
                        }
                    } finally {
                        // The wait-for link is removed even on interrupt, under the same monitor
                        // that set it.
                        synchronized (deadlockMonitor) {
                            session.setWaitForLock(null);
                        }
                        // Info found after waking was added by a detection walk that passed
                        // through this session, for example as an owner in another session's
                        // cycle, and it is logged with a stack trace.
                        String ddStr = session.getDeadlockDetectionInfo();
                        if (ddStr!=null && log.canLogWarning()) {
                            Throwable t = new LockWarning(Msg.def.get(Msg.infoDeadlockStackCN,
                                session.toString(), getLockableKey(),ddStr));
                            log.warning(getStackStr(t));
                        }
                    }
                } else {
                    if (msecs>0) {
                        long start = System.currentTimeMillis();
                        if (msecs>60000) {
                            wait((long)60000);
                        } else {
                            wait((long)msecs);
                        }
                        msecs -= (int)(System.currentTimeMillis()-start);
                        if (msecs<0) {msecs = 0;}
                    } else {
                        wait((long)60000);
                    }
                }
            } catch (InterruptedException ex) {
                // On interrupt, notifyLockRequester(false) runs before the failure is counted, and
                // the InterruptedException becomes the cause of LockInterruptedException.
                notifyLockRequester(false);
                if (hasStatistics) {
                    if (isXa) {
                        xaFailedLock++;
                    } else {
                        expFailedLock++;
                    }
                }
                throw new LockInterruptedException(Msg.def.get(Msg.expInterruptedWaitCN,
                      Thread.currentThread().getName(), toString()), ex);
            }
        }
        return msecs;
    }



    /**
     * Grants or re-enters the explicit write lock for session, and false tells the caller to wait.
     */
    @Override
    boolean checkWriteLock(EpiSession session) {
        if ( activeWriter_ == null ) {
            // Another session's implicit lock blocks the write. The debug log shows both stacks
            // when tracked, and the warning is skipped for Transactional lockables that are new.
            if ( transactionalWriter_!=null && !transactionalWriter_.equals(session) ) {
                if (implicitLockTracker!=null && log.canLogDebug()) {
                    Throwable t = (Throwable)implicitLockTracker.get(this);
                    if (t!=null) {
                        Throwable newT = new LockWarning();
                        log.debug("Explicit lock at\n" + getStackStr(newT)+
                                 "\n\n Failed because implicit lock at\n"+
                                 getStackStr(t));
                    }
                }

                if (log.canLogWarning()) {
                    if (lockable instanceof Transactional) {
                        // no warning for a newly created object
                        if (!((Transactional)lockable).isNew()) {
                            log.warning(Msg.def.get(Msg.warningImplicitWithoutExplicitCN,
                                transactionalWriter_.toString(), getLockableKey(), session.toString()));
                        }
                    } else {
                        log.warning(Msg.def.get(Msg.warningImplicitWithoutExplicitCN,
                            transactionalWriter_.toString(), getLockableKey(), session.toString()));
                    }
                }
            } else if ( activeReaders_ == 0 ) {
                // Reached when there is no implicit lock or the session holds it itself. Only this
                // first acquisition registers the lock with the session.
                activeWriter_ = session;
                writeHolds_ ++;
                addLockToSession(session);
                if ( log.canLogDebug() ) {
                    log.debug(writeLockedCN + getLockableKey() + toString());
                }
                return true;
            }
        } else if ( session.equals(activeWriter_) ) {  // reentrant lock
            // Reentry just adds a hold, and cleanWriteLock later drops all of them at once.
            writeHolds_ ++;
            if ( log.canLogDebug() ) {
                log.debug(writeLockedCN + getLockableKey() + toString());
            }
            return true;
        }
        return false;
    }

    @Override
    boolean checkReadLock(EpiSession session) {
        // With no registered readers, a read is granted only if nobody holds the write or implicit
        // lock. Once any reader is registered, every request is granted without looking at
        // writers.
        if ( readers_.isEmpty() ) {
            if ( transactionalWriter_ == null ) {
                if ( activeWriter_ == null ) {
                    newReadLock(session, 1);
                    if ( log.canLogDebug() ) {
                        log.debug(readLockedCN + getLockableKey() + toString());
                    }
                    return true;
                }
            } else {
                // The implicit holder asking to read gets an exception instead of false, which
                // would leave it waiting on its own implicit lock.
                if (transactionalWriter_.equals(session)) {
                    throw new LockInconsistencyException(Msg.def.get(Msg.expSessionImplicitLockCN,
                                LockType.readCN.toString(), getLockableKey(), session.toString()));
                }
            }
        } else {
            // readers_ maps each session to its MutableInteger hold count, and activeReaders_ is
            // the total over all sessions.
            MutableInteger c = (MutableInteger)readers_.get(session);
            if ( c != null ) {
                c.inc();
                ++activeReaders_;
            } else {
                newReadLock(session, 1);
            }
            if ( log.canLogDebug() ) {
                log.debug(readLockedCN + getLockableKey() + toString());
            }
            return true;
        }
        return false;
    }


    //call for synch (this) in parent
    @Override
    final void cleanWriteLock(EpiSession session) {
        // Drops all write holds, unlinks the lock from the session and wakes waiters with true.
        writeHolds_ = 0;
        activeWriter_ = null;
        removeLockFromSession(session);
        notifyLockRequester(true);
    }

    //call for synch (this) in parent
    @Override
    final void cleanReadLock(EpiSession session) {
        // Clears every reader entry and the total, not just this session's, then unlinks and wakes
        // waiters in the same way.
        readers_.clear();
        activeReaders_ = 0;
        removeLockFromSession(session);
        notifyLockRequester(true);
    }

    //call for synch (deadlockMonitor) in parent
    final int isDeadlock(EpiSession session) {
        // Walks from this lock's owner to the lock that owner waits for, until it reaches the
        // requesting session, which is a cycle. For example, A holds L1 and waits for L2 while B
        // holds L2 and requests L1: L1.isDeadlock(B) finds owner A, follows A to L2, and there the
        // owner is B, so an id is returned.
        EpiSession owner = getOwner();
        if (owner!=null) {
            if (owner.equals(session)) {
                // Ids wrap from Integer.MAX_VALUE - 1 back to 0, so a returned id is never -1.
                deadlockId = (deadlockId+1)%Integer.MAX_VALUE;
                return deadlockId;
            } else {
                LocalLock lock = (LocalLock)owner.getWaitForLock();
                if (lock!=null) {
                    int id = lock.isDeadlock(session);
                    if (id!=-1) {
                        // As the recursion unwinds, each owner on the chain records the id, and
                        // the requesting session records one line per link.
                        owner.addDeadlockDetectionInfo(id);
                        session.addDeadlockDetectionInfo(Msg.def.get(Msg.deadlockChainInfoCN,
                              owner.toString(), lock.getLockableKey(), lock.getOwner().toString()));
                        return id;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public EpiSession getOwner() {
        // The explicit writer comes first, then the implicit holder; readers never count, so the
        // result may be null.
        return activeWriter_ == null ? transactionalWriter_: activeWriter_;
    }

    /**
     * Empty when only readers hold the lock or nobody does.
     */
    String displayOwners() {
        if ( activeWriter_ != null ) {
            return Msg.def.get(Msg.writeOwnerInfoCN, activeWriter_.toString());
        } else if ( transactionalWriter_ != null ) {
            return Msg.def.get(Msg.tranOwnerInfoCN, transactionalWriter_.toString());
        } else {
            return "";
        }
    }

    /**
     * Renders a throwable's stack trace as a string for the log.
     */
    private static String getStackStr(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static String getStatistics(boolean reset) {
        if (hasStatistics) {
            StringBuffer buf = new StringBuffer(Msg.def.get(Msg.localLockStatsHeaderCN));

            // Clamped because the counters change without a shared lock. If a reset zeroes start
            // while a lock is in flight, finish later becomes 1 and the difference is -1, which is
            // shown as 0.
            int currWait = expStartLockCntr - expFinishLockCntr;
            if (currWait<0) { currWait = 0; }
            // Failed attempts also pass through the finish increment, so they are subtracted to
            // leave successes.
            int succLocks = expFinishLockCntr -  expFailedLock;
            buf.append(Msg.def.get
                       (Msg.expLockStatsBodyCN,
                        LockUtility.fixToString(String.valueOf(succLocks),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(expWaitedLockCntr),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(currWait),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(expFailedLock),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(expUnlockCntr),fieldLenCN)));

            currWait = xaStartLockCntr - xaFinishLockCntr;
            if (currWait<0) { currWait = 0; }
            succLocks = xaFinishLockCntr -  xaFailedLock;
            buf.append(Msg.def.get
                       (Msg.xaLockStatsBodyCN,
                        LockUtility.fixToString(String.valueOf(succLocks),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(xaWaitedLockCntr),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(currWait),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(xaFailedLock),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(xaUnlockCntr),fieldLenCN)));

            currWait = SharedLock.shStartLockCntr - SharedLock.shFinishLockCntr;
            if (currWait<0) { currWait = 0; }
            succLocks = SharedLock.shFinishLockCntr -  SharedLock.shFailedLock;
            buf.append(Msg.def.get
                       (Msg.sharedLockStatsBodyCN,
                        LockUtility.fixToString(String.valueOf(succLocks),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(SharedLock.shWaitedLockCntr),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(currWait),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(SharedLock.shFailedLock),fieldLenCN),
                        LockUtility.fixToString(String.valueOf(SharedLock.shUnlockCntr),fieldLenCN)));

            // The fields are zeroed one by one without a lock, so increments landing between the
            // reads above and these writes are lost.
            if (reset) {
                expUnlockCntr = 0;
                expStartLockCntr = 0;
                expFinishLockCntr = 0;
                expWaitedLockCntr = 0;
                expFailedLock = 0;
                xaUnlockCntr = 0;
                xaStartLockCntr = 0;
                xaFinishLockCntr = 0;
                xaWaitedLockCntr = 0;
                xaFailedLock = 0;
                SharedLock.shUnlockCntr = 0;
                SharedLock.shStartLockCntr = 0;
                SharedLock.shFinishLockCntr = 0;
                SharedLock.shFailedLock = 0;
                SharedLock.shWaitedLockCntr = 0;
            }
            return buf.toString();
        } else {
            return Msg.def.get(Msg.emptyStatisticsCN);
        }
    }
}
