/*
 * Carries explicit lock requests from a client to the lock server and handles the answers. On the
 * client, sendRequest encodes request id, sync id, lock type, wait time and marshalled keys,
 * sends, waits and cancels on failure. processResponse then decodes the answer, and for a granted
 * lock that carries a message id the cache invalidation agent validates it. On the server,
 * receiveRequest decodes the same fixed offsets and passes the keys to serverLock, while
 * sendResponse turns that buffer into the answer. receiveResponse routes answers to the waiting
 * request, and sendUnlock releases a granted lock the client cannot use.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockInconsistencyException;
import mellano.epi.lock.LockStatus;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;

public class ExplicitLockMessage
{
    private static final Log log = LogManagerFactory.get().find(ExplicitLockMessage.class);

    public static final byte messageId = 2;

    /**
     * Statistics id under which sendResponse records the server-side waiting time, apart from the
     * handling time recorded under messageId.
     */
    public static final byte lockServerWaitingId = 5;

    // -------------------------------------------------------------------------------------------------
    // REQUEST
    // -------------------------------------------------------------------------------------------------
    // Message-ID (byte) = 1
    // Request-ID (int) = 4
    // Syncronization-ID (long) = 8
    // LOCK-Type (byte) = 1
    // Timeout (waiting time) (int) = 4
    // Number of Locakable items (int) = 4
    // Marshalled keys
    // -------------------------------------------------------------------------------------------------
    static final int lockWaitPosCN = 1 + 4 + 8 + 1;
    /**
     * Request offsets: byte 0 id, request id 1–4, sync id 5–12, lock type 13, wait time 14–17, key
     * count 18–21 and keys from 22. In the response, status is at byte 14 and the short last
     * message id at CIMidPosCN (15), both inside the request's wait-time field.
     */
    static final int counterPosCN = lockWaitPosCN+4;
    static final int CIMidPosCN = 1 + 4 + 8 + 1 + 1;
    static final int requestStartLenCN = 1 + 4 + 8 + 1 + 4 + 4;
    // -------------------------------------------------------------------------------------------------

    // RESPONSE
    // -------------------------------------------------------------------------------------------------
    // Request-ID (int) = 4
    // Syncronization-ID (long) = 8
    // Status (LOCK/WAIT/NO) (byte) = 1
    // IF (status == GRANTED): last message id (short) and its time (long, at the end)
    // -------------------------------------------------------------------------------------------------
    static final int responseLenCN = 4 + 8 + 1 + 2;
    // -------------------------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------------------------
    // Constructor
    private ExplicitLockMessage(){}

    // -------------------------------------------------------------------------------------------------

    public static boolean sendRequest(Request request, int msecs, RemoteProcess remoteProcess)	throws LockException{
        // The start time is set unconditionally because the granted path below also uses it to
        // compute how much of msecs is left.
        request.setStartTime(System.currentTimeMillis());
        // The id returned here is the one receiveResponse later uses, together with the sync id,
        // to find this request.
        int requestId = request.activateRequest();
        
        // Stays false if anything throws before the send loop finishes, which makes the finally
        // block cancel and fail the request.
        boolean canCancelReq = false;
        boolean waitStatus = false;

        try {

            if (log.canLogDebug()){
                StringBuffer buf = new StringBuffer("[DLM][START][");
                buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                log.debug(buf.toString());
            }
            request.setRemoteProcess(remoteProcess);
            request.setMessageType(messageId);
            Message message = request.getMessage();
            message.setSize(requestStartLenCN);
            message.addByte(messageId, 0);
            message.addInt(requestId, 1);
            message.addLong(request.getSyncId(), 5);
            message.addByte(LockUtility.lockTypeToByte(request.getLockType()), 13);
            message.addInt(msecs, lockWaitPosCN);
            Lockable lockableObj = request.getLockable();
            Collection lockableObjs = null;
            // A single lockable is sent as a count of 1 plus its key; otherwise the collection's
            // size is written first and MessageAgent appends every marshalled key after offset 22.
            if (lockableObj == null){
                lockableObjs = request.getLockables();
                message.addInt(lockableObjs.size(), counterPosCN);
                MessageAgent.getMarshalledKeys(message, lockableObjs);
            } else {
                message.addInt(1, counterPosCN);
                message.addBytes(lockableObj.getMarshalledKey());
            }
         
            // The request is sent again each time a wait of msecs ends without a response while
            // the status is still preSendCN; any other status ends the loop.
            do{
                // sendMessage request 
                remoteProcess.getSenderPool().getSender().send(request);

                if (log.canLogDebug()){
                    StringBuffer buf = new StringBuffer("[DLM][SEND REQUEST][");
                    buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                    log.debug(buf.toString());
                }

                // wait
                waitStatus = request.waitForResponse(msecs);
            } while (!waitStatus && request.getRequestStatus() == RequestStatus.preSendCN);
           
            // Tells the finally block that the request was sent without errors
            canCancelReq = true;
        } catch (Throwable ex){
            // Errors are only logged here; the finally block then turns them into a LockException.
            if(log.canLogError()){
                String errMsg = Msg.def.get(Msg.methodFailureMsgCN, 
                                ExplicitLockMessage.class.getName(),
                                "sendRequest()",
                                ex.getLocalizedMessage());
                log.error(errMsg, ex);
            }
        } finally {
            // Runs after any exception, and also when the loop ended without status hasResponseCN.
            // The LockException thrown below, with its error type forced to lockedCN, replaces
            // whatever was caught.
            if (!canCancelReq || request.getRequestStatus() != RequestStatus.hasResponseCN){
                // Tell server to remove the lock request from its queue 
                if(msecs != 0){
                    // With msecs of zero no cancel is sent; otherwise the server is asked to drop
                    // the queued request, and a failure of that cancel is only logged.
                    try
                    {
                        // sending cancel request 
                        CancelRequestMessage.sendRequest(request, remoteProcess);
                        if (log.canLogDebug()){
                            StringBuffer buf = new StringBuffer("[DLM][SEND CANCEL REQUEST][");
                            buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                            log.debug(buf.toString());
                        }
                    }
                    catch (Throwable ex)
                    {
                        if(log.canLogError()){
                            ex.printStackTrace();
                            log.error(ex.getLocalizedMessage(), ex);
                        }
                    	
                    }
                } else if(log.canLogDebug()){
                    StringBuffer buf = new StringBuffer("[DLM][NO CANCEL REQUEST][");
                    buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                    log.debug(buf.toString());
                }

                if (MessageAgent.hasStatistics)
                    MessageAgent.clientStatisics(messageId, System.currentTimeMillis()-request.getStartTime(),
                                                 false);
                request.setErrorType(LockStatus.lockedCN);
                throw LockException.createErrorByType(request);
            }
        }

        // Copies the decoded status, last message id and its time into the request; the branches
        // below depend on those values.
        processResponse(request);

        if (request.getResponseStatus()) {
            short cimId = request.getLastMessageId();
            // A negative id means the server sent no message id to validate, so no cache
            // validation is done.
            if( cimId > -1 ) {
                long nanoTm = request.getLastMessageIdTime();
                // The validation wait is the larger of the minimum and whatever part of msecs is
                // left. For example, with a minimum of 100, msecs 1000 and 300 ms spent, 700 is
                // used; with 950 ms spent only 50 is left, so 100 is used.
                int cimWait = Request.getMinWaitingTime();
                if (msecs > cimWait) {
                    msecs -= (int)(System.currentTimeMillis() - request.getStartTime());
                    if (msecs > cimWait) {
                        cimWait = msecs;
                    }
                }
                // If validation fails, the server already holds the lock, so sendUnlock releases
                // it using the request's own buffer. The failure is then rethrown as a
                // LockException or wrapped in LockContractException.
                try {
                    remoteProcess.getCacheInvAgent().validate(request, cimId, cimWait, nanoTm);
                } catch (Throwable ex) {
                    // Server already locked the objects,
                    // we must send unlock request
                    sendUnlock(request.getMessage(),
                               remoteProcess,
                               requestId,
                               request.getResponse().getReceivingTime());
                    if (ex instanceof LockException) {
                        throw (LockException)ex.fillInStackTrace();
                    }
                    throw new LockContractException(Msg.def.get(Msg.methodFailureMsgCN, 
                                    ExplicitLockMessage.class.getName(),
                                    "sendRequest()",
                                    ex.getLocalizedMessage()),
                            ex
                                                   );
                }
            }
            if (MessageAgent.hasStatistics) {
                MessageAgent.clientStatisics(messageId, System.currentTimeMillis()-request.getStartTime(), true);
            }
            if (log.canLogDebug()){
                StringBuffer buf = new StringBuffer("[DLM][FINISH][");
                buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                log.debug(buf.toString());
            }
            // On success, reports whether the last wait for the response returned true.
            return waitStatus;
        }

        if (MessageAgent.hasStatistics) {
            MessageAgent.clientStatisics(messageId, System.currentTimeMillis()-request.getStartTime(), false);
        }

        // Reached when the server did not grant the lock; processResponse has already set the
        // error type from the returned status.
        throw LockException.createErrorByType(request);
    }


    public static void receiveRequest(ServerMessenger messenger) throws LockException{
        if (MessageAgent.hasStatistics)
            messenger.setStartTime(messenger.getReceivingTime());
        // Reads the fields at the same offsets sendRequest wrote them to; the wait time becomes
        // the expiration time and the keys are read from offset 22.
        int reqId = messenger.getInt(1);
        long syncId = messenger.getLong(5);
        if (log.canLogDebug()){
            StringBuffer buf = new StringBuffer("[LSM][GET REQUEST][");
            buf.append(reqId).append("][").append(System.currentTimeMillis()).append(']');
            log.debug(buf.toString());
        }
        messenger.setRequestId(reqId);
        messenger.setSyncId(syncId);
        messenger.setLockType(LockUtility.lockTypeFromByte(messenger.getByte(13)));
        messenger.setExpirationTime(messenger.getInt(14));
        messenger.setLockableCounter(messenger.getInt(18));
        messenger.serverLock(22);
    }

    public static void sendResponse(ServerMessenger messenger) throws LockException{
        LockServerSessionContext jvm = (LockServerSessionContext)messenger.getRemoteProcess();
        byte lockStatus = (byte)messenger.getLockStatus().getValue();
        
        // The answer is built in the received request buffer, so the original size marks where the
        // request content ends.
        int origSize = messenger.getSize();
        // Any status other than granted cuts the buffer to 15 bytes, which covers the id, request
        // id, sync id and the status at 14. A granted answer grows it by 8: for a request of 32
        // bytes the time goes to bytes 32–39, which the client reads at size minus 8.
        if(messenger.getLockStatus() != LockStatus.grantedCN) {
            messenger.setSize(responseLenCN);
        }else {
            messenger.setSize(origSize+8);
        }
        
        messenger.addByte(messageId, 0);
        messenger.addInt(messenger.getRequestId(), 1);
        messenger.addLong(messenger.getSyncId(), 5);
        messenger.addByte(lockStatus, 14);
        if(messenger.getLockStatus() == LockStatus.grantedCN) {
	        messenger.addShort(messenger.getLastMessageId(), CIMidPosCN);
	        messenger.addLong(messenger.getLastMessageIdTime(), origSize);
        }
        jvm.getSenderPool().getSender().send(messenger);
        if (log.canLogDebug()){
            StringBuffer buf = new StringBuffer("[LSM][SEND RESPONSE][");
            buf.append(messenger.getRequestId()).append("][").append(System.currentTimeMillis()).append(']');
            log.debug(buf.toString());
        }
        if (MessageAgent.hasStatistics)
        {
            long waitTm = messenger.getWaitingTime();
            // Handling time excludes the time spent waiting for the lock, which is recorded
            // separately under lockServerWaitingId.
            long allTm = System.currentTimeMillis() - messenger.getStartTime() - waitTm;
            if (messenger.getLockStatus() == LockStatus.grantedCN)
            {
                MessageAgent.serverStatisics(messageId, allTm, true);
                MessageAgent.serverStatisics(lockServerWaitingId, waitTm, true);
            }
            else
            {
                MessageAgent.serverStatisics(messageId, allTm, false);
                MessageAgent.serverStatisics(lockServerWaitingId, waitTm, false);
            }
        }
    }

    public static boolean receiveResponse(Messenger messenger){
        int requestId = messenger.getInt(1);
        long syncId = messenger.getLong(5);
        if (log.canLogDebug()){
            StringBuffer buf = new StringBuffer("[DLM][GET RESPONSE][");
            buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
            log.debug(buf.toString());
        }

        // No waiting request: a granted lock must be released on the server
        if (!Request.notifyWaitingLockRequest(requestId, syncId, messenger))
        {
        	if(log.canLogDebug()){
                    log.debug(Msg.def.get(Msg.expFindRequestCN,
                                                             String.valueOf(requestId),
                                                             MessageAgent.getMessageTypeName(messageId),
                                                             messenger.toString()));
        	}
            // Only a granted status needs action; any other answer with no waiting request is
            // dropped after logging.
            LockStatus status = LockStatus.valueOf(messenger.getByte(14));
            if (status == LockStatus.grantedCN)
            {
                if(log.canLogDebug()){
                    StringBuffer buf = new StringBuffer("[DLM][SEND UNWANTED RESPONSE][");
                    buf.append(requestId).append("][").append(System.currentTimeMillis()).append(']');
                    log.debug(buf.toString());
                }
                long recTm = messenger.getReceivingTime();
                long rlTm = messenger.getRemoteProcess().getRecoveryStartTime();
                // An unlock is sent only if the answer was received at or after the remote
                // process's recovery start time; for an earlier one only a warning is logged.
                if (recTm >= rlTm) {
                    sendUnlock(messenger, messenger.getRemoteProcess(), requestId, recTm);
                } else {
                    if (log.canLogWarning()) {
                        log.warning(Msg.def.get(Msg.warningNoUnlockCN, String.valueOf(recTm),
                                                String.valueOf(requestId),
                                                String.valueOf(rlTm)));
                    }
                }
            }
            // Returns true when no waiting request matched the answer, and false when the answer
            // was handed to its request.
            return true;
        }

        return false;
    }

    private static void processResponse(Request request){
        // Without a response nothing is set, and the request keeps whatever status fields it
        // already held.
        if (request.getRequestStatus() == RequestStatus.hasResponseCN){
            Messenger messenger = request.getResponse();
            if(messenger == null){
                throw new LockContractException(Msg.def.get(Msg.expNullArgCN, "Messenger"));
            }
            LockStatus status = LockStatus.valueOf(messenger.getByte(14));
            boolean isLocked = false;
            short lastMsgId = 0;
            long nanoTm = 0l;
            if(status == LockStatus.grantedCN){
                isLocked = true;
                lastMsgId = messenger.getShort(CIMidPosCN);
                // The granted answer puts the time in the last 8 bytes, because sendResponse
                // appended it after the original request content.
                nanoTm = messenger.getLong(messenger.getSize() - 8);
            }
            request.setResponseStatus(isLocked);
            request.setErrorType(status);
            request.setLastMessageId(lastMsgId);
            request.setLastMessageIdTime(nanoTm);
        }
    }

    /**
     * Only byte 0 is rewritten, so the unlock carries the rest of the given buffer unchanged. If
     * sending fails, the remote process is alerted and LockInconsistencyException is thrown, since
     * the server may still hold the lock; a successful send logs a warning naming the request.
     */
    private static void sendUnlock(Message message, RemoteProcess remoteProcess, int requestId, long requestTime)
    {
        try{
            // unlock message id
            message.addByte(UnlockMessage.messageId, 0);
            remoteProcess.getSenderPool().getSender().send(message);
        }catch(Throwable ex){
            remoteProcess.alert(ex);
            throw new LockInconsistencyException(Msg.def.get(Msg.expUnlockUnwantedLockCN, String.valueOf(requestId)), ex);

        }
        if (log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningAutoUnlockCN, "" + requestTime, "" + requestId));
        }
    }

}
