package mellano.epi.lock.message;

import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockType;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.ServerLockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 * Asks a remote process whether a lockable is locked. The answer is a boolean at byte 13 of the
 * response.
 */
public class IsLockedMessage {
	private static final Log log = LogManagerFactory.get().find(IsLockedMessage.class);

	//
	// The message id
	//
	public static final byte messageId = 7;

	//
	// the lock type value meaning any lock type
	//
	private static final byte anyLockTypeCN = (byte) -1;

	//
	// the length of the variable part of the message
	//
	private static final int requestStartLenCN = 14;
	private static final int responseLenCN = 14;

	/**
	 * Private constructor
	 */
	private IsLockedMessage() {
	}

	/**
	 * Call the remote server to see if the lockable object is locked.
	 * 
	 * @param request the request holding the lockable object and the lock type.
	 * @param remoteProcess the server or client that is being queried for the lock status.
	 * 
	 * @return the lock status; true if no response was received.
	 */
	public static boolean sendRequest (final Request request, final RemoteProcess remoteProcess) throws LockException {
	    if (MessageAgent.hasStatistics) {
	        request.setStartTime(System.currentTimeMillis());
	    }
	    
		boolean success = false;
		try {
			int requestId = request.activateRequest();
			request.setRemoteProcess(remoteProcess);
			request.setMessageType(messageId);
			Message message = request.getMessage();

			// Layout: byte 0 is the id, bytes 1-4 the request id, bytes 5-12 the sync id, and byte
			// 13 the lock type. The marshalled key follows from byte 14.
			message.setSize(requestStartLenCN);
			message.addByte(messageId, 0);
	
			message.addInt(requestId, 1);
			message.addLong(request.getSyncId(), 5);
	
			LockType lockType = request.getLockType();
			if (lockType == null) {
				message.addByte(anyLockTypeCN, 13);
			} else {
				message.addByte(LockUtility.lockTypeToByte(request.getLockType()), 13);
			}
			message.addBytes(request.getLockable().getMarshalledKey());
	
			remoteProcess.getSenderPool().getSender().send(request);

			// Waits at most the minimum waiting time. Without a response the method returns true
			// (locked) and statistics record a failure.
			request.waitForResponse(Request.getMinWaitingTime());

			boolean lockStatus = true;
			if (request.getRequestStatus() == RequestStatus.hasResponseCN) {
				Messenger messenger = request.getResponse();
				if (messenger == null) {
					// A response status with no response messenger breaks the request contract.
					throw new LockContractException(Msg.def.get(Msg.expNullArgCN, "Messenger"));
				}
				lockStatus = messenger.getBoolean(13);
				success = true;
			}
			
			return lockStatus;
		} finally {
			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - request.getStartTime(), success);
			}
		}
	}

	/**
	 * receive the request from the server
	 * 
	 * @param messenger the messenger to access the object.
	 */
	public static void receiveRequest (final ServerMessenger messenger) throws LockException {
	    if (MessageAgent.hasStatistics) {
	        messenger.setStartTime(messenger.getReceivingTime());
	    }

	    // This is outside the try, so an exception while decoding the lock type propagates and no
	    // response is sent.
	    LockType lockType = LockUtility.lockTypeFromByte(messenger.getByte(13));
		boolean isLocked = false;
		try {
			ServerLockable lockable = messenger.getLockable(requestStartLenCN);
			if (lockable != null) {
				isLocked = lockable.getServerLock().isLocked(lockType);
			}
		} catch (LockException e) {
			isLocked = true;
			if (log.canLogError()) {
				log.error("### SERVER ### ERROR: isLocked failure - " + e.toString(), e);
			}
		}

		sendResponse(messenger, isLocked);
		if (MessageAgent.hasStatistics) {
			MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), true);
		}
	}


	private static void processResponse (Request request, Messenger messenger){
		// no special analysis is done for this request.
	}

	/**
	 * Write the isLocked response.
	 * 
	 * @param messenger the messenger with all the data. Typically, used when reply to the request.
	 * @param isLocked  true if the requested object is locked, false otherwise.
	 */
	public static void sendResponse (final ServerMessenger messenger, boolean isLocked) throws LockException {
		RemoteProcess requestor = messenger.getRemoteProcess();
				
		// The response reuses the incoming messenger cut to 14 bytes. receiveResponse reads the
		// request id at byte 1 and the sync id at byte 5 to find the waiting request.
		messenger.setSize(responseLenCN, true);
		
		// mark it is locked.
		messenger.addBoolean(isLocked, 13);
				
		requestor.getSenderPool().getSender().send(messenger);
	}
	
	/**
	 * receive the response from the server
	 * 
	 * @param messenger the messenger struct in which the the response is stored.
	 */
	public static boolean receiveResponse(Messenger messenger) {
		int requestId = messenger.getInt(1);
		long syncId = messenger.getLong(5);

		// Returns true when no waiting request matched the ids, for example after the wait timed
		// out, and false when one was notified.
		if (!Request.notifyWaitingLockRequest(requestId, syncId, messenger)) {
			if (log.canLogWarning()) {
				log.warning(Msg.def.get(Msg.expFindRequestCN, "" + requestId,
								MessageAgent.getMessageTypeName(messageId),
								messenger.toString()));
			}
			return true;
		}
		
		return false;
	}
}
