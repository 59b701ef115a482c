package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;

/**
 *	Utility class, which represents unlock messages.
 *	In charge of sending and receiving unlock messages
 *	<p>
 *  Positions in the unlock message:
 *  <ol>
 *  <li> message ID (0)
 *  <li> request ID (1)
 *  <li> lock type (13)
 *  <li> number of Lockable objects (18)
 *  </ol>
 *
 *	@see Message
 */

public class UnlockMessage {
    private static final Log log = LogManagerFactory.get().find(UnlockMessage.class);

    /**
     * Message type for unlocking Lockable objects.
     */
    public static final byte messageId = 3;

    private UnlockMessage() {
    }

    /**
     *	Send request to unlock the specified Lockable objects.
     *  @param  request Request object to be send for the unlocking event to take place.
     *  @param  remoteProcess RemoteProcess object.
     *	@return	boolean - <code>true</code> if unlocking was successful.
     */
    public static boolean sendRequest(Request request, RemoteProcess remoteProcess) throws LockException {
        if (MessageAgent.hasStatistics)
            request.setStartTime(System.currentTimeMillis());

        int requestId = request.activateRequest();
        request.setRemoteProcess(remoteProcess);
        request.setMessageType(messageId);
        Message message = request.getMessage();
        message.setSize(22);
        // fill message
        message.addByte(messageId, 0);
        message.addInt(requestId, 1);
        message.addByte(LockUtility.lockTypeToByte(request.getLockType()), 13);
        Lockable lockableObj = request.getLockable();
        Collection lockableObjs = null;
        if (lockableObj == null){
            lockableObjs = request.getLockables();
            message.addInt(lockableObjs.size(), 18);
            MessageAgent.getMarshalledKeys(message, lockableObjs);
        }
        else {
			message.addInt(1, 18);
            message.addBytes(lockableObj.getMarshalledKey());
        }

		remoteProcess.getSenderPool().getSender().send(request);

        boolean result = true;

        if (MessageAgent.hasStatistics)
            MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - request.getStartTime(), result);
        return result;
    }

    /**
     *	Receive and perform requests to unlock Lockable objects, residing on the server.
     *  @param  messenger ServerMessenger object associated with a received unlock message.
     */
    public static void receiveRequest(ServerMessenger messenger) throws LockException {
        if (MessageAgent.hasStatistics){
            messenger.setStartTime(messenger.getReceivingTime());
        }
        messenger.setRequestId(messenger.getInt(1));
        messenger.setLockType(LockUtility.lockTypeFromByte(messenger.getByte(13)));
        messenger.setLockableCounter(messenger.getInt(18));

        try {
            messenger.serverUnlock(22);
            if (MessageAgent.hasStatistics)
                MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), true);
        }
        catch (Throwable thr) {
            if (MessageAgent.hasStatistics)
                MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), false);
            if (log.canLogFatal())
                log.fatal(thr.getMessage());
            thr.printStackTrace();
        }
    }
}
