/*
 * Carries the recovery-lock exchange between a client and a lock server. On the client,
 * sendRequest packs lock counts and keys behind a 13-byte header and blocks until a reply arrives.
 * On the server, receiveRequest registers any session ids, takes the write locks and then the read
 * locks in one pass, and always ends in sendResponse. sendResponse sends one status byte that
 * combines success with whether the server is still recovering, and releases the collected locks
 * through safeUnlock when the result is failure. Back on the client, receiveResponse decodes that
 * byte into the request's flags and wakes whoever waits on the request.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockStatus;
import mellano.epi.lock.LockType;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerLockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.util.ArrayList;
import java.util.List;

/**
 *	Utility class, which represents RecoveryLockMessage.<p>
 *	In charge of sending and receiving recovery lock messages. 
 *	<p>
 *
 * Request layout: message ID at position 0, session ids counter at position 1,
 * write locks counter at position 5, read locks counter at position 9,
 * followed by the session ids and the marshalled keys of the write and read locks.<p>
 *
 * Response status at position 1:<br>
 * 1 - SUCCESS_AND_WAIT<br>
 * 2 - SUCCESS_WITHOUT_WAIT<br>
 * 3 - FAILURE_WITH_WAIT<br>
 * 4 - FAILURE_WITHOUT_WAIT<br>
 *
 *	@see Message
 */

public class RecoveryLockMessage {
    private static final Log log = LogManagerFactory.get().find(RecoveryLockMessage.class);

    /**
     * Message type for locking Lockable objects in a recovery state.
     */
    public static final byte messageId = 15;

    /**
     * Codes 1 and 3 are sent while LockServerManagerFactory reports recovering, and 2 and 4
     * otherwise; receiveResponse turns each code back into a success flag plus a wait flag.
     */
    private static final byte lockSuccessAndWaitCN     = 1;
    private static final byte lockSuccessWithoutWaitCN = 2;
    private static final byte lockFailureAndWaitCN     = 3;
    private static final byte lockFailureWithoutWaitCN = 4;
    /**
     * Header offsets: byte 0 holds the message id, followed by three 4-byte counters at 1, 5 and
     * 9.
     */
    private static final int  sessionIdsPosCN          = 1;
    private static final int  writeLocksPosCN          = 5;
    private static final int  readLocksPosCN           = 9;
    private static final int  recoveryStatusPosCN      = 1;
    /**
     * 13 = one id byte + three 4-byte counters; session ids (4 bytes each) start here, followed by
     * write keys and then read keys.
     */
    private static final int  requestStartLenCN        = 13;
    /**
     * The reply is two bytes, and only position 1 (the status) is written by sendResponse.
     */
    private static final int  responseLenCN            = 2;

    private RecoveryLockMessage() {
        //Utility class
    }

    /**
     *	Send request to obtain Lockable objects in recovery state.
     *	@param  request  Request object to be sent.
     *	@param  remoteProcess Process object, which identifies the remote destination of the message.
     *	@param  sender SocketSender object.
     *  @param  writeLocks List of Lockable objects in exclusive mode.
     *  @param  readLocks List of Lockable objects in shared mode.
     *	@return	the response from the remote server.
     */
    public static boolean sendRequest(
        Request request,
        RemoteProcess remoteProcess,
        SocketSender sender,
        List writeLocks,
        List readLocks)
        throws LockException {
        // The start time is stored only when statistics are on, and the finally block reads it
        // back only under the same flag.
        if (MessageAgent.hasStatistics) {
            request.setStartTime(System.currentTimeMillis());
        }
        boolean lockStatus = false;
        try {
            request.setRemoteProcess(remoteProcess);
            request.setMessageType(messageId);
            Message message = request.getMessage();
            // The header fields go to fixed offsets inside the 13 bytes; getMarshalledKeys adds
            // write keys before read keys, which is the order receiveRequest parses.
            message.setSize(RecoveryLockMessage.requestStartLenCN);
            // fill message
            message.addByte(RecoveryLockMessage.messageId, 0);
            // The client sends no session ids, so the server's id loop does nothing and write keys
            // begin right at offset 13.
            message.addInt(0, RecoveryLockMessage.sessionIdsPosCN);
            message.addInt(writeLocks.size(), RecoveryLockMessage.writeLocksPosCN);
            message.addInt(readLocks.size(), RecoveryLockMessage.readLocksPosCN);
            // Counts are written even for empty lists, so the server reads 0 and skips that lock
            // pass.
            if (!writeLocks.isEmpty())
                MessageAgent.getMarshalledKeys(message, writeLocks);
            if (!readLocks.isEmpty())
                MessageAgent.getMarshalledKeys(message, readLocks);

            boolean waitStatus = false;
            sender.send(request);
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.debugSentMsgCN, remoteProcess.getProcessId(), "15", request.toString()));
            // Blocks for the reply; getResponseStatus then returns the flag that receiveResponse
            // set on this request.
            request.waitForResponse(-1);
            lockStatus = request.getResponseStatus();
        }
        finally {
            // Runs even when send or wait throws, in which case lockStatus is still false and
            // statistics record a failure.
            if (MessageAgent.hasStatistics)
                MessageAgent.clientStatisics(RecoveryLockMessage.messageId, System.currentTimeMillis() - request.getStartTime(), lockStatus);
        }
        return lockStatus;
    }

    /**
     *	Receive and process remote requests to lock Lockable objects residing on the remote server.
     *	@param  messenger ServerMessenger object associated with a received message.
     */
    public static void receiveRequest(ServerMessenger messenger) throws LockException {
        if (MessageAgent.hasStatistics) {
            messenger.setStartTime(messenger.getReceivingTime());
        }
        boolean lockStatus = true;
        LockServerSessionContext session = (LockServerSessionContext) messenger.getRemoteProcess();
        if (log.canLogDebug())
            log.debug("### SERVER ### Got the message [15] from Client::" + session.getRemoteProcessId());
        // The three counters come from the same offsets that sendRequest wrote.
        int sessionIdsCounter = messenger.getInt(RecoveryLockMessage.sessionIdsPosCN);
        int writeCounter = messenger.getInt(RecoveryLockMessage.writeLocksPosCN);
        int readCounter = messenger.getInt(RecoveryLockMessage.readLocksPosCN);
        int msgPosition = RecoveryLockMessage.requestStartLenCN;
        int sessionId;
        // Each id takes 4 bytes; two ids, for example, move msgPosition from 13 to 21, where the
        // write keys start.
        for (int i = 0; i < sessionIdsCounter; i++) {
            sessionId = messenger.getInt(msgPosition);
            session.addClientSession(sessionId);
            msgPosition += 4;
        }

        List lockables = messenger.getServerLockables();
        List writeLocks = new ArrayList();
        List readLocks = new ArrayList();
        messenger.setExpirationTime(0);
        // The previous context is found by the old remote process id and passed only to the
        // write-lock call.
        LockServerSessionContext prevSess = LockServerSessionContext.findClientContext(session.getOldRemoteProcessId());
        try {
            if (writeCounter > 0) {
                messenger.setLockableCounter(writeCounter);
                messenger.setLockType(LockType.writeCN);
                // multiLock fills the messenger's lockables list; when granted, the end of the
                // last write key becomes the start of the read keys.
                messenger.multiLock(session, msgPosition, writeCounter, prevSess);
                if (messenger.getLockStatus() == LockStatus.grantedCN)
                    msgPosition = messenger.getKeyPosition() + messenger.getKeySize();
                else
                    lockStatus = false;
                // Copied even when the grant failed, so whatever multiLock left in the list
                // reaches sendResponse, which unlocks it on failure; clearing keeps the read
                // pass's list separate.
                writeLocks.addAll(lockables);
                lockables.clear();
            }
            // Read locks are tried only after a full write grant; otherwise msgPosition would not
            // point at the read keys.
            if (lockStatus && readCounter > 0) {
                messenger.setLockableCounter(readCounter);
                messenger.setLockType(LockType.readCN);
                messenger.multiLock(session, msgPosition, readCounter);
                if (messenger.getLockStatus() != LockStatus.grantedCN)
                    lockStatus = false;
                readLocks.addAll(lockables);
                lockables.clear();
            }
        }
        catch (Throwable ignored) {
            // Any throwable becomes a failure reply instead of propagating, so the client still
            // gets a status byte.
            lockStatus = false;
            ignored.printStackTrace();
            if (log.canLogError())
                log.error(ignored.getMessage(), ignored);
        }
        finally {
            try {
                StringBuffer buff = new StringBuffer();
                int wl = writeLocks.size();
                int rl = readLocks.size();
                // The lock listing is built only with info logging on, so with info off the error
                // message carries an empty listing.
                if (log.canLogInfo()) {
                    for (int j = 0; j < wl; j++) {
                        buff.append(Msg.def.get(Msg.objDelimiterMsgCN, writeLocks.get(j).toString()));
                    }
                    for (int j = 0; j < rl; j++) {
                        buff.append(Msg.def.get(Msg.objDelimiterMsgCN, readLocks.get(j).toString()));
                    }
                }
                if (lockStatus) {
                    if (log.canLogInfo())
                        log.info(Msg.def.get(Msg.lockServerInfoCN) + Msg.def.get(Msg.infoRecoveryLockCN, session.toString(), String.valueOf(wl + rl), buff.toString()));
                }
                else {
                    log.error(
                        Msg.def.get(Msg.lockServerErrorCN)
                            + Msg.def.get(
                                Msg.expRemotyeRecoveryLockFailureCN,
                                session.toString(),
                                String.valueOf(writeCounter),
                                String.valueOf(readCounter),
                                String.valueOf(wl + rl),
                                buff.toString()));
                }
            }
            catch (Throwable ignored) {
                ignored.printStackTrace();
                if (log.canLogError())
                    log.error(ignored.getMessage(), ignored);
            }
            finally {
                // The nested finally makes sure the reply is attempted even if building the log
                // text throws.
                try {
                    SocketSenderPool senderPool = session.getSenderPool();
                    sendResponse(messenger, lockStatus, senderPool.getSender(), writeLocks, readLocks);
                }
                catch (Throwable ignored) {
                    ignored.printStackTrace();
                    if (log.canLogError())
                        log.error(ignored.getMessage(), ignored);
                    // A failed reply is counted as a failure in the server statistics.
                    lockStatus = false;
                }
                finally {
                    if (MessageAgent.hasStatistics)
                        MessageAgent.serverStatisics(RecoveryLockMessage.messageId, System.currentTimeMillis() - messenger.getStartTime(), lockStatus);
                }
            }
        }
    }

    /**
     *	Reply to the client with the recovery status of its lock request.
     *  @param messenger ServerMessenger object of a received request, used to send the response.
     *  @param lockStatus boolean flag indicating result of locking
     *  @param sender SocketSender object.
     *  @param writeLocks List with Lockable objects being locked in the exclusive mode.
     *  @param readLocks List with Lockable objects being locked in the shared mode.
     */
    public static void sendResponse(
        ServerMessenger messenger,
        boolean lockStatus,
        SocketSender sender,
        List writeLocks,
        List readLocks)
        throws LockException {
        byte recoveryStatus;
        // For example, recovering and granted gives 1 (success, wait), while not recovering and
        // refused gives 4.
        if (LockServerManagerFactory.get().isRecovering()) {
            if (lockStatus)
                recoveryStatus = lockSuccessAndWaitCN;
            else
                recoveryStatus = lockFailureAndWaitCN;
        }
        else {
            if (lockStatus)
                recoveryStatus = lockSuccessWithoutWaitCN;
            else
                recoveryStatus = lockFailureWithoutWaitCN;
        }
        try {
            // Shrinks the messenger to the two-byte reply before writing the status at position 1.
            messenger.setSize(RecoveryLockMessage.responseLenCN);
            // fill message
            messenger.addByte(recoveryStatus, recoveryStatusPosCN);
            sender.send(messenger);
            if (log.canLogDebug())
                log.debug("### SERVER ### Sent the message [15] through the " + sender.toString());
        }
        catch (Throwable e) {
            // A send failure downgrades success to failure, so the finally block releases locks
            // the client never learned it holds.
            if (lockStatus) {
                lockStatus = false;
            }
            if (log.canLogError())
                log.error(e.getMessage(), e);
        }
        finally {
            // On failure, every lock in both lists is released and a warning shows the current
            // server lockable's display, or "unknown".
            if (!lockStatus) {
                EpiSession session = (EpiSession) messenger.getRemoteProcess();
                ServerLockable obj = messenger.getServerLockable();
                String disp = "unknown";
                if (obj != null)
                    disp = obj.getServerLock().display();
                StringBuffer buff = new StringBuffer();
                // safeUnlock runs only when at least one lock was collected.
                if ((writeLocks.size() > 0 || readLocks.size() > 0))
                    safeUnlock(session, writeLocks, readLocks, messenger.getUtilList());
                log.warning(
                    Msg.def.get(Msg.lockServerWarningCN)
                        + Msg.def.get(Msg.warningRecoveryLockFailureCN, messenger.getRemoteProcess().toString(), disp, String.valueOf(writeLocks.size() + readLocks.size())));
            }
        }
    }

    /**
     *	Receive the remote server reply to the request to acquire Lockable objects
     *  for the local client and notify the waiting request.
     *  @param messenger Messenger object associated with the received response.
     */
    public static void receiveResponse(Messenger messenger) {
        RemoteLockManager remoteMng = (RemoteLockManager) messenger.getRemoteProcess();
        Request request = remoteMng.getRequest();
        if (log.canLogDebug())
            log.debug("### CLIENT ### Got the message [15] for the Request - " + request.toString());
        // Reads the status byte that sendResponse wrote at position 1.
        int status = messenger.getByte(recoveryStatusPosCN);

        // The status and flags are set under the request's monitor before notifyAll, so a woken
        // thread sees them.
        synchronized (request) {
            try {
                request.setRequestStatus(RequestStatus.hasResponseCN);
            }
            catch (LockException le) {
                if (log.canLogError())
                    log.error(Msg.def.get(Msg.expMessageFailureCN, "15", messenger.toString()), le);
                // Returns before the switch and before notifyAll.
                return;
            }
            // Each code sets the success flag and tells the remote manager whether to wait for a
            // remote notification; a value outside 1 to 4 matches no case, leaving flags
            // unchanged, but notifyAll still runs.
            switch (status) {
                case lockSuccessAndWaitCN :
                    request.setResponseStatus(true);
                    remoteMng.waitForRemoteNotification(true);
                    if (log.canLogInfo())
                        log.info(Msg.def.get(Msg.infoRecoveryMessageCN, remoteMng.toString(), "true", "true"));
                    break;
                case lockSuccessWithoutWaitCN :
                    request.setResponseStatus(true);
                    remoteMng.waitForRemoteNotification(false);
                    if (log.canLogInfo())
                        log.info(Msg.def.get(Msg.infoRecoveryMessageCN, remoteMng.toString(), "true", "false"));
                    break;
                case lockFailureAndWaitCN :
                    request.setResponseStatus(false);
                    remoteMng.waitForRemoteNotification(true);
                    if (log.canLogInfo())
                        log.info(Msg.def.get(Msg.infoRecoveryMessageCN, remoteMng.toString(), "false", "true"));
                    break;
                case lockFailureWithoutWaitCN :
                    request.setResponseStatus(false);
                    remoteMng.waitForRemoteNotification(false);
                    if (log.canLogInfo())
                        log.info(Msg.def.get(Msg.infoRecoveryMessageCN, remoteMng.toString(), "false", "false"));
                    break;
            } // End of switch
            request.notifyAll();
        } // End of synchronized block
    }

    /**
     * Releases write locks and then read locks held by the session, passing the same requests list
     * to every unlock call, and then advances each messenger in that list.
     */
    static void safeUnlock(EpiSession session, List writeLocks, List readLocks, List requests) {
        ServerLockable lockable = null;
        int n = writeLocks.size();
        for (int i = 0; i < n; i++) {
            lockable = (ServerLockable) writeLocks.get(i);
            // Each unlock has its own try, so one failing lock does not keep the rest locked.
            try {
                lockable.getServerLock().unlock(LockType.writeCN, session, requests);
            }
            catch (Exception ignored) {
                if (log.canLogError())
                    log.error(ignored.getMessage(), ignored);
            }
        }
        int n1 = readLocks.size();
        for (int i = 0; i < n1; i++) {
            lockable = (ServerLockable) readLocks.get(i);
            try {
                lockable.getServerLock().unlock(LockType.readCN, session, requests);
            }
            catch (Exception ignored) {
                if (log.canLogError())
                    log.error(ignored.getMessage(), ignored);
            }
        }
        // Runs only after all unlocks have finished, calling nextLock on each ServerMessenger
        // gathered in requests.
        int n2 = requests.size();
        for (int j = 0; j < n2; j++) {
            ServerMessenger request = (ServerMessenger) requests.get(j);
            request.nextLock();
        }
    }
}
