package mellano.epi.lock.server;

import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockStatus;
import mellano.epi.lock.LockType;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.ExplicitLockMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.util.JdkCompatibilityHelper;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Server-side state of one client lock or unlock request. Instances are pooled per connection and
 * reused, so every per-request field must also be reset in refresh().
 */
public class ServerMessenger extends Messenger {
    private static final Log log = LogManagerFactory.get().find(ServerMessenger.class);

    private static final JdkCompatibilityHelper jdkHelper = JdkCompatibilityHelperFactory.get();

    /**
     * Unique request id associated with this request.
     */
    private int requestId = -1;
    /**
     * List for handling multiple lockables.
     */
    private final List lockables = new ArrayList();
    /**
     * Local lockable object.
     */
    private ServerLockable lockable = null;
    /**
     * Number of lockable objects.
     */
    private int objNum = 0;
    /**
     * List to keep locks to be released.
     */
    private final List utilList = new ArrayList();
    /**
     * Lockable type.
     */
    private LockType lockType = null;
    /**
     * Caller's lock status.
     */
    private LockStatus lockStatus = LockStatus.nullCN;
    /**
     * Object equality helper.
     */
    private final MessageComparator comparator;
    /**
     * Set when the client's socket was reported as not valid.
     */
    private boolean needCimId = false;
    /**
     * Keeps lockable's class Id.
     */
    private int classId = -1;
    /**
     * Expiration time if waiting, 0 if infinite or -1 if immediate.
     */
    private long waitTm = 0;
    /**
     * Synchronization Id for post processing.
     */
    private long syncId = -1;
    /**
     * Time, spent waiting for locks.
     */
    private long spentWaitingTm = 0;
    /**
     * The moment when waiting for locks started.
     */
    private long startWaitingTm = 0;
    /**
     * Response Message.
     */
    private Message responseMsg = null;
    /**
     * Reference to client's session context.
     */
    private LockServerSessionContext clientDLM;
    /**
     * Last cim id used with this lock request.
     */
    private short lastCIMid = Short.MIN_VALUE;
    /**
     * Last cim id time.
     */
    private long lastCIMidTime = 0L;

    /**
     * Constructor.
     *
     * @param rp - socket wrapper for its client.
     * @param mc - pool the Messenger object is associated with.
     * @param bufSize - the size of the Messenger buffer to allocate.
     */
    public ServerMessenger(RemoteProcess rp, MessengerContainer mc, int bufSize) {
        // The constructor casts remoteProcess, so it must be a LockServerSessionContext.
        super(rp, mc, bufSize);
        comparator = new MessageComparator(this);
        clientDLM = (LockServerSessionContext) remoteProcess;
    }

    //////////////////////////////////////////////////////////////////
    /////// These methods are called from the SocketReceiver ///////
    /////////////////////////////////////////////////////////////////

    /**
     * Runs the handler for the current message.
     */
    public void run() {
        try {
            MessageAgent.handleClientMessage(this);
        } catch (Throwable e) {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.lockServerErrorCN) +
                          Msg.def.get(Msg.expRequestFailureCN, remoteProcess.getProcessId(),
                                      remoteProcess.getRemoteProcessId(), e.getMessage()), e);
                // The stack trace is printed only when error logging is enabled.
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears and preps this object for reuse.
     *
     * @return Returns <CODE>true</CODE> if this object was not reused and <CODE>false</CODE> otherwise
     */
    public synchronized boolean refresh() {
        // Reset only when no one still owns the message. Otherwise the state is kept and false is
        // returned.
        if (messageOwners == 0) {
            // Clear messenger's fields
            lastCIMid = Short.MIN_VALUE;
            lastCIMidTime = 0L;
            objNum = 0;
            lockable = null;
            lockables.clear();
            utilList.clear();
            lockStatus = LockStatus.nullCN;
            lockType = null;
            classId = -1;
            requestId = -1;
            waitTm = 0;
            syncId = -1;
            spentWaitingTm = 0;
            startWaitingTm = 0;
            // The response message is kept for reuse and only cleared.
            if (responseMsg != null)
                responseMsg.refresh();
            return super.refresh();
        } else {
            return false;
        }
    }

    public void write(RemoteProcess rp, DataOutputStream dout) throws IOException {
        // Frame format: a 4-byte length followed by that many buffer bytes. A 20-byte message
        // writes 24 bytes.
        int sz = getSize();
        dout.writeInt(sz);
        dout.write(getMessage(), 0, sz);
        dout.flush();
    }

    ///////////////////////////////
    //// Getters and setters ///
    /////////////////////////////

    /**
     * Obtains requestId associated with this request.
     *
     * @return Requiest id.
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * Sets unique request id.
     *
     * @param newRequestId - request id for the current request.
     */
    public void setRequestId(int newRequestId) {
        // One request id per use. refresh() restores -1. Only a positive id blocks a second
        // assignment.
        if (requestId > 0)
            throw new LockContractException(Msg.def.get(Msg.expInvalidRequestIdCN, String.valueOf(newRequestId),
                                                        String.valueOf(requestId), String.valueOf(getMessageLogId())));
        requestId = newRequestId;
    }
    /**
     * Obtains synchronization id associated with this request.
     *
     * @return synchronization id.
     */
    public long getSyncId(){
        return syncId;
    }

    /**
     * Sets synchronization id associated with this request.
     *
     * @param id - synchronization id.
     */
    public void setSyncId(long id){
        // Same one-assignment rule as the request id.
        if(syncId > 0)
            throw new LockContractException(Msg.def.get(Msg.expInvalidSyncIdCN, String.valueOf(id),
                                                        String.valueOf(syncId), String.valueOf(getMessageLogId())));
        syncId = id;
    }

    public void startLockWaiting(long tm) {
        startWaitingTm = tm;
    }

    public void endLockWaiting(long tm) {
        // Time accumulates across several waits within one request. Example: a wait from 1000 to
        // 1250 adds 250.
        spentWaitingTm += (tm - startWaitingTm);
    }

    public long getWaitingTime() {
        return spentWaitingTm;
    }

    /**
     * Obtains lock type for this request.
     *
     * @return Lock type.
     */
    public LockType getLockType() {
        return lockType;
    }

    /**
     * Sets lock type for this request.
     *
     * @param type - lock type.
     */
    public void setLockType(LockType type) {
        lockType = type;
    }

    /**
     * Obtains lockable counter for this request.
     *
     * @return Number of lockables.
     */
    public int getLockableCounter() {
        return objNum;
    }

    /**
     * Sets lockable counter for this request.
     *
     * @param value - lockable counter.
     */
    public void setLockableCounter(int value) {
        objNum = value;
    }

    /**
     * List of obtained locks for current request.
     *
     * @return List of ServerLockable(s)
     */
    public List getServerLockables() {
        return lockables;
    }

    /**
     * Obtains most recent lockable for current request.
     *
     * @return ServerLockable
     */
    public ServerLockable getServerLockable() {
        return lockable;
    }

    /**
     * Extra list of locks to process after unlock.
     *
     * @return List of ServerLockable(s)
     */
    public List getUtilList() {
        return utilList;
    }

    /**
     * Obtains status for current lock request.
     *
     * @return Lock status.
     */
    public LockStatus getLockStatus() {
        return lockStatus;
    }

    /**
     * Sets status for current lock request.
     *
     * @param status - lock status.
     */
    public void setLockStatus(LockStatus status) {
        lockStatus = status;
    }

    /**
     * Obtains expiration time for the current request.
     *
     * @return Expiration time.
     */
    public long getExpirationTime() {
        return waitTm;
    }

    /**
     * Sets expiration time for the current request.
     *
     * @param tm - expiration time: negative = do not wait, 0 = wait infinitely
     * and greater than 0 = waiting time.
     */
    public void setExpirationTime(int tm) {
        // Converts a relative wait into an absolute deadline. With tm=500 at time 10000, the
        // deadline is 10500. Every negative tm maps to -1.
        if (tm > 0)
            waitTm = System.currentTimeMillis() + tm;
        else if (tm == 0)
            waitTm = 0;
        else
            waitTm = -1;
    }

    ///////////////////////////////
    //// Local methods //////////
    /////////////////////////////

    /**
     * Obtains lockable object by its key position within the message buffer,
     * class Id and pair size and position.
     *
     * @param pos - start position of the Lockable key.
     * @return Lockable object.
     * @throws LockException Is thrown in request to undeployed Lockable class.
     */
    public ServerLockable getLockable(int pos) throws LockException {
        // Also stores the result in the lockable field. The result may be null.
        ClassCache clsCache = setLockableKey(pos);
        lockable = clsCache.find(this);
        return lockable;
    }

    /**
     * Obtains current Lockable response message.
     *
     * @return Response message.
     */
    public Message getResponseMessage() {
        // Created on first use, then reused across refreshes.
        if (responseMsg == null)
            responseMsg = new Message(this);
        return responseMsg;
    }

    /**
     * Stop waiting and internal lock implementation.
     * Sets the given lock status, state and exception and
     * removes it from a list of waiting threads and
     * removes the specified request from the ones client is waiting for.
     *
     * @param newLocks - collects unlocked in a case of 'no wait' mode.
     * @return <CODE>true</CODE> if the lock is not waiting and <CODE>false</CODE>.
     */
    public synchronized boolean stopWaiting(List newLocks) {
        // Only acts when the lock confirms this request was waiting. Held locks are released
        // without waking other requests here. Instead, the requests they unblocked are handed to
        // the caller through newLocks.
        ServerLockable obj = lockable;
        if (obj != null && obj.lock.stopWaiting(this)) {
            lockStatus = LockStatus.lockedCN;
            clientDLM.removeRemoteLockRequest(this);
            cleanFailedRequest(false);
            releaseMessage(true);
            if (!utilList.isEmpty())
                newLocks.addAll(utilList);
            return true;
        } else
            return false;
    }

    /**
     * Stop waiting and internal lock implementation.
     * Sets the given lock status, state and exception and
     * removes it from a list of waiting threads and
     * removes the specified request from the ones client is waiting for.
     *
     * @return <CODE>true</CODE> if the lock is not waiting and <CODE>false</CODE>.
     */
    public synchronized boolean stopWaiting() {
        ServerLockable obj = lockable;
        if (obj != null && obj.lock.stopWaiting(this)) {
            lockStatus = LockStatus.lockedCN;
            clientDLM.removeRemoteLockRequest(this);
            // Unlike the variant above, this one wakes the unblocked requests itself.
            cleanFailedRequest(true);
            releaseMessage(true);
            return true;
        } else
            return false;
    }

    /**
     * Unlocks a lockable specified within this messenger.
     *
     * @param pos - start position of the Lockable key.
     */
    public synchronized void serverUnlock(int pos) {
        // Any count other than 1, including 0, takes the multi-key path. After unlocking, the
        // requests collected in utilList get their chance to continue.
        if (objNum == 1)
            singleUnlock(pos);
        else
            multiUnlock(pos);
        processRequests();
    }

    /**
     * Locks one or more lockables specified within this messenger.
     *
     * @param pos - start position of the Lockable key.
     */
    public synchronized void serverLock(int pos) {
        // The message is marked as in use before any locking, so refresh() cannot clear it while
        // the request is pending. sendLockResponse releases it.
        useMessage();
        needCimId = false;
        try {
            if (clientDLM.addRemoteLockRequest(this)) {
                if (objNum == 1)
                    singleLock((EpiSession) remoteProcess, pos);
                else
                    multiLock((EpiSession) remoteProcess, pos, objNum);
            } else
                lockStatus = LockStatus.expiredRequestCN;
        } catch (LockContractException lce) {
            lockStatus = lce.getErrorType();
            if (log.canLogError())
                log.error(lce.getMessage(), lce);
            lce.printStackTrace();
            return;
        } catch (Throwable e) {
            lockStatus = LockStatus.unknownErrorCN;
            if (log.canLogError())
                log.error(e.getMessage(), e);
            e.printStackTrace();
            return;
        } finally {
            // Runs even after the early returns in the catch blocks, so the client always gets a
            // reply unless the request is left waiting. An expired request is answered with
            // expiredRequestCN.
            if (lockStatus != LockStatus.waitingCN) {
                sendLockResponse();
            }
        }
    }

    /**
     * Marks that a CIM id is needed when the socket is reported as not valid.
     *
     * @param isValid - socket validity flag.
     */
    public void invalidate(boolean isValid) {
        if (!isValid)
            needCimId = true;
    }

    //////////////////////////////////////////
    //// Local locking utility methods //////
    ////////////////////////////////////////

    /*
     * Setup lockable key.
     */
    ClassCache setLockableKey(int pos) {
        // Key layout in the buffer: an int class id at pos, an int key size at pos+4, and the key
        // bytes from pos+8. For pos=10, the class id is at 10..13, the size at 14..17 and the key
        // starts at 18. The next key then starts at keyPosition + keySize.
        classId = getInt(pos);
        setKeySize(pos + 4);
        pos += 8;
        setKeyPosition(pos);
        ClassCache cc = null;
        // Any failure to resolve the class id, and a null result below, both become the same
        // LockContractException, so callers only handle one exception type.
        try {
            cc = ClassCache.findClassCache(classId);
        } catch (Throwable cne) {
            cne.printStackTrace();
            throw new LockContractException(Msg.def.get(Msg.expUnknownClassCN,
                                                        LockServerManagerFactory.get().toString(),
                                                        String.valueOf(classId)), cne);
        }
        if (cc == null) {
            throw new LockContractException(Msg.def.get(Msg.expUnknownClassCN,
                                                        LockServerManagerFactory.get().toString(),
                                                        String.valueOf(classId)));
        }

        return cc;
    }

    /**
     * Unlocks specified by the current request Lockable object or throw exception.
     *
     * @param pos - start position of the Lockable key.
     */
    void singleUnlock(int pos) {
        ClassCache clsCache = setLockableKey(pos);
        EpiSession session = (EpiSession) remoteProcess;
        lockable = clsCache.find(this);
        if (lockable == null)
            throw new LockContractException(Msg.def.get(Msg.expNotLockedCN,
                                                        Msg.def.get(Msg.ServerLockableNameCN, clsCache.className,
                                                                    Message.toString(getKeyBytes())),
                                                        LockType.writeCN.toString(),
                                                        session.toString()));
        // unlock appends the requests it unblocks to utilList, where processRequests picks them
        // up.
        lockable.lock.unlock(lockType, session, utilList);
    }

    /**
     * Unlocks specified set of Lockable objects and throws exception if at least one of them absent.
     * In a case when all locks were found, exceptions are thrown during unlocking attempt.
     * If there are multiple failures, they are chained into a single exception.
     *
     * @param pos - start position of the Lockable key.
     */
    void multiUnlock(int pos) {
        EpiSession session = (EpiSession) remoteProcess;
        int counter = 0;
        ClassCache clsCache = null;
        boolean unlockStatus = true;
        LockContractException le = null;
        // A key whose class cannot be resolved aborts at once. A missing lockable or a failed
        // unlock is collected instead, and the loop continues so that the remaining keys are still
        // unlocked.
        while (counter < objNum) {
            try {
                clsCache = setLockableKey(pos);
                lockable = clsCache.find(this);
            } catch (Throwable t) {
                String msg = t.getLocalizedMessage();
                if (msg == null)
                    msg = t.toString();
                throw new LockContractException(Msg.def.get(Msg.fatalUnlockLockServerCN, session.toString(),
                                                            session.getSessionStatus().toString(),
                                                            Message.toString(getKeyBytes()),
                                                            msg), t);
            }
            if (lockable == null)
                le = new LockContractException(Msg.def.get(Msg.expNotLockedCN,
                                                           Msg.def.get(Msg.ServerLockableNameCN, clsCache.className,
                                                                       Message.toString(getKeyBytes())),
                                                           LockType.writeCN.toString(),
                                                           session.toString()), le);
            else {
                try {
                    lockable.lock.unlock(lockType, session, utilList);
                } catch (LockContractException ex) {
                    String msg = ex.getLocalizedMessage();
                    if (msg == null)
                        msg = ex.toString();
                    if (le == null)
                        le = ex;
                    else
                        le = new LockContractException(msg, le);
                }
            }
            counter++;
            // Advance past the key bytes just read to the next class id.
            pos = keyPosition + keySize;
        }
        if (le != null) {
            throw le;
        }
    }

    /**
     * Locks a single key against remote end of the current session (req.session)
     * and keeps the resulting lock status.
     *
     * @param session      - owner of this request and lock.
     * @param pos          - start position of the Lockable key.
     */
    public synchronized void singleLock(EpiSession session, int pos) {
        ClassCache clsCache = setLockableKey(pos);
        // The result of findForLock is used without a null check.
        lockable = clsCache.findForLock(this);
        lockStatus = lockable.lock.remoteLock(lockType, session, this);
    }

    /**
     * Switches each lock owner from previousOwner to current,
     * or locks against remote end of the current session (req.session) if switching failed.
     * Stops at the first lock that is not granted.
     *
     * @param session           - owner of this request and lock.
     * @param pos               - start position of the Lockable key.
     * @param requestedObjCounter - number of objects in the request.
     * @param previousOwner     - previous lock owner.
     */
    public synchronized void multiLock(EpiSession session,
                                       int pos, int requestedObjCounter, EpiSession previousOwner) {
        int counter = 0;
        ClassCache clsCache = null;
        while (counter < requestedObjCounter) {
            // Handle a key.
            clsCache = setLockableKey(pos);
            lockable = clsCache.findForLock(this);
            // Lock and check if failed.
            lockStatus = lockable.lock.switchOwner(lockType, session, previousOwner);
            if (lockStatus == LockStatus.grantedCN) {
                if (log.canLogInfo())
                    log.info(Msg.def.get(Msg.recoverySwitchLockOwnerCN, lockable.toString(),
                                         previousOwner.toString(), session.toString()));
            } else {
                lockStatus = lockable.lock.remoteLock(lockType, session, this);
                if (lockStatus != LockStatus.grantedCN)
                    break;
            }
            lockables.add(lockable);
            // Move to the next key in case of a pair.
            counter++;
            pos = keyPosition + keySize;
        }
    }

    /**
     * Locks against remote end of the current session (req.session) for each requested key.
     * Stops at the first lock that is not granted.
     *
     * @param session           - owner of this request and lock.
     * @param pos               - start position of the Lockable key.
     * @param requestedObjCounter - number of objects in the request.
     */
    public synchronized void multiLock(EpiSession session, int pos, int requestedObjCounter) {
        int counter = 0;
        ClassCache clsCache = null;
        while (counter < requestedObjCounter) {
            // Handle a key.
            clsCache = setLockableKey(pos);
            lockable = clsCache.findForLock(this);
            // Lock and check if failed.
            lockStatus = lockable.lock.remoteLock(lockType, session, this);
            // Stops at the first key that is not granted, including one that is waiting. Only
            // granted locks go into lockables, and those are what cleanFailedRequest releases.
            if (lockStatus != LockStatus.grantedCN)
                break;
            lockables.add(lockable);
            // Move to the next key in case of a pair.
            counter++;
            pos = keyPosition + keySize;
        }
    }

    /**
     * Adds a lock to the list of locks obtained by messenger and sets granted status.
     *
     * @param obj - server lockable.
     */
    public synchronized void addLock(Lockable obj, boolean isValid) {
        // Called when a lock this request waited for is granted. An invalid client socket sets
        // needCimId.
        lockables.add(obj);
        if (!isValid)
            needCimId = true;
        lockStatus = LockStatus.grantedCN;
    }

    /**
     * Executes the next lock attempt for a combined non-blocking messages and sends the result if
     * the current lock is not in waiting.  Lock (messenger) status is the same as
     * for a previous lock (messenger), which means that all the previous locks were granted.
     * Either next lock is granted too and its status is returned to a client or the current
     * lock status is returned to a client.
     */
    public synchronized void nextLock() {
        boolean sendResponse = true;
        try {
            // Only a granted multi-key request continues. Otherwise the current status is sent as
            // it stands.
            if (lockStatus == LockStatus.grantedCN && objNum > 1) {
                // If this messenger waited on a key and addLock later granted it, that key is
                // already in lockables. Locking resumes after the key the buffer still points to.
                // Example: with 3 keys where the 2nd waited and was then granted, lockables holds
                // 2, so 1 key remains, starting at keyPosition + keySize.
                int remainedLocks = objNum - lockables.size();
                if (remainedLocks > 0)
                    multiLock((EpiSession) remoteProcess, keyPosition + keySize, remainedLocks);
            }
        } catch (LockContractException lce) {
            lockStatus = lce.getErrorType();
            if (log.canLogError())
                log.error(lce.getMessage(), lce);
            return;
        } catch (Throwable e) {
            lockStatus = LockStatus.unknownErrorCN;
            if (log.canLogError())
                log.error(e.getMessage(), e);
            return;
        } finally {
            if (lockStatus != LockStatus.waitingCN) {
                sendLockResponse();
            }
        }
    }

    /*
     * Process the other requests waiting for the local lock.
     */
    private void processRequests() {
        for (int j = 0, n = utilList.size(); j < n; j++) {
            ServerMessenger request = (ServerMessenger) utilList.get(j);
            request.nextLock();
        }
    }

    /*
     * Send lock response to a client and releases the message.
     */
    private void sendLockResponse() {
        short cimId = -1;
        // The client's last message id is obtained only for granted requests.
        if (lockStatus == LockStatus.grantedCN)
            clientDLM.obtainLastMessageId(this);
        try {
            //Remove request from session context.
            clientDLM.removeRemoteLockRequest(this);
            ExplicitLockMessage.sendResponse(this);
        } catch (LockException le) {
            // The send failed after the locks were granted, so the status becomes an error.
            // singleLock never puts its lockable into lockables, so it is added here, unless addLock
            // already did, so that cleanFailedRequest in the finally block releases it too.
            if (lockStatus == LockStatus.grantedCN) {
                lockStatus = le.getErrorType();
                if (objNum == 1 && lockables.isEmpty())
                    lockables.add(lockable);
            }
            if (log.canLogError())
                log.error(le.getMessage(), le);
            return;
        } finally {
            // A request that ends with any status other than granted releases every lock it holds
            // and lets waiting requests proceed. The message is released in every case, even after
            // the early return above.
            if (lockStatus != LockStatus.grantedCN)
                cleanFailedRequest(true);
            releaseMessage(true);
        }
    }

    /*
     * Remove any locks kept for this request only and send unblocked locks for processing.
     */
    private void cleanFailedRequest(boolean fullUnlock) {
        EpiSession session = (EpiSession) remoteProcess;
        for (int i = 0, n = lockables.size(); i < n; i++) {
            // Overwrites the lockable field. A failure to unlock one lock is logged and does not
            // stop the others.
            lockable = (ServerLockable) lockables.get(i);
            try {
                lockable.lock.unlock(lockType, session, utilList);
            } catch (Exception e) {
                if (log.canLogError())
                    log.error(e.getMessage(), e);
            }
        }
        if (fullUnlock)
            processRequests();
    }

    protected Object getComparator() {
        return comparator;
    }

    /////////////////////////
    /// Inner data member ///
    /////////////////////////

    private static class MessageComparator {
        final ServerMessenger owner;

        private MessageComparator(ServerMessenger m) {
            owner = m;
        }

        public boolean equals(Object obj) {
            if (obj instanceof ServerLockableKey) {
                ServerLockableKey slKey = (ServerLockableKey) obj;
                if (owner.classId == slKey.getClassId())
                    return owner.equalKeys(slKey.getKey());
            }
            return false;
        }

        public int hashCode() {
            return owner.getKeyHashCode();
        }
    }

    /**
     * @return the lastCIMid
     */
    public short getLastMessageId() {
        return lastCIMid;
    }

    public long getLastMessageIdTime() {
        return lastCIMidTime;
    }

    /**
     * @param lastCIMid the lastCIMid to set
     */
    public void setLastMessageId(short lastCIMid) {
        this.lastCIMid = lastCIMid;
    }

    public void setLastMessageId(short lastCIMid, long tm) {
        this.lastCIMid = lastCIMid;
        this.lastCIMidTime = tm;
    }


}
