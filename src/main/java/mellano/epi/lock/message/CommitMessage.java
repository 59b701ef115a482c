package mellano.epi.lock.message;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;
import java.util.List;

/**
 * Handles the commit-data messages.
 * This class contains all the message handlers for the commit-data message.
 */

public class CommitMessage {
	private static final Log log = LogManagerFactory.get().find(CommitMessage.class);

	/**
	 * Message opcode.
	 */
	public static final byte messageId = 6;
	
	/**
	 * Position of the dedicated cache invalidation information in the commit message.
	 */
	public static final int dedicatedPosCN = 13;
	
	/**
	 * Modified objects number (in general cache invalidation message set).
	 */
	public static final int modCounterPosCN = 17;
	
	/**
	 * Removed objects number (in general cache invalidation message set).
	 */
	public static final int delCounterPosCN = 21;
	
	/**
	 * Position of the first object modification information in the commit message.
	 */
	public static final int objectListPosCN = 25;

	
	/**
	 * The length of the commit-data message (with message type) in the lock response message.
	 */
	public static final int responseLenCN = 13;
	
	/**
	 * The length of the commit-data message (with message type).
	 */
	public static final int requestStartLenCN = objectListPosCN;


	
	private CommitMessage() {
	}
	
	/**
	 * Sends the commit information to the server.
	 * 
	 * @param request Contains the client request and all the associated attributes.
	 * @param globalHolder Contains the modified and removed lockable objects as well as additional information.
	 * @param dedicatedHolders The list of holders of the dedicated tagged objects.
	 * @param remoteProcess Contains the socket senders.
	 */
	public static void sendRequest(Request request, CommitNotificationHolder globalHolder, Collection dedicatedHolders,
			RemoteProcess remoteProcess) throws LockException {
		if (MessageAgent.hasStatistics) {
			request.setStartTime(System.currentTimeMillis());
		}
		boolean success = false;
		try {
			int requestId = request.activateRequest();
			request.setRemoteProcess(remoteProcess);
			request.setMessageType(messageId);
			Message message = request.getMessage();
			
			message.setSize(requestStartLenCN);
			message.addByte(messageId, 0);
			message.addInt(requestId, 1);
			message.addLong(request.getSyncId(), 5);
		
			List modifiedObjs = globalHolder.getModifiedObjects();
			List deletedObjs = globalHolder.getRemovedObjects();
			CacheInvAgent cia = remoteProcess.getCacheInvAgent();
			// Fills the invalidation counters, object entries and dedicated section after the
			// 25-byte header.
			cia.constructCacheInvMessage(message, modifiedObjs, deletedObjs, dedicatedHolders);
			
			remoteProcess.getCacheInvSocket().send(request);
		
			if (log.canLogDebug()) {
				log.debug("### CLIENT ### Request - " + requestId + " sent the message [" + messageId + "] with " + request.toString());
			}
			
			// Waits only if the response has not already arrived during send.
			if (request.getRequestStatus() == RequestStatus.postSendCN) {
				request.waitForResponse(-1);
			}
			if (request.getRequestStatus() == RequestStatus.hasResponseCN) {
				Messenger messenger = request.getResponse();
				if (messenger == null) {
					throw new LockContractException(Msg.def.get(Msg.expNullArgCN, "Messenger"));
				}
				success = true;
			}	
		} finally {
			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - request.getStartTime(), success);
			}
		}
	}

	/**
	 * Makes the changes requested by the client and sends the reply, returning all the necessary cache invalidation information.
	 * No security check.
	 * 
	 * @param messenger Contains the message itself.
	 */
	public static void receiveRequest(ServerMessenger messenger) throws LockException {
		if (MessageAgent.hasStatistics) {
			messenger.setStartTime(messenger.getReceivingTime());
		}
		int requestId = messenger.getInt(1);
		long syncId = messenger.getLong(5);
		
		if (log.canLogDebug()) {
			log.debug("### SERVER ### Got the message [" + messageId + "] from  Request - " + requestId);
		}
		
		
		// Keeps the message alive while invalidation holders still reference it; the finally block
		// releases it. Invalidations are dispatched to other clients before the commit reply goes
		// back.
		messenger.useMessage();
		try {
			LockServerSessionContext clientCtx = (LockServerSessionContext)messenger.getRemoteProcess();
			CacheInvMessage.sendResponse(messenger, clientCtx, false);
			
			SocketSenderPool senderPool = clientCtx.getSenderPool();

			sendResponse(messenger, senderPool.getSender(), requestId, syncId);
			if (MessageAgent.hasStatistics) {
				MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), true);
			}
		} finally {
			messenger.releaseMessage(true);
		}
	}
	
	/**
	 * Sends the commit-data response to the client.
	 *  
	 * @param messenger
	 * @param sender
	 * @param requestId
	 */
	static public void sendResponse(ServerMessenger messenger, SocketSender sender, int requestId, long syncId) throws LockException {
		Message responseMsg = messenger.getResponseMessage();
		responseMsg.setSize(responseLenCN);
		responseMsg.addByte(messageId, 0);
		responseMsg.addInt(requestId, 1);
		responseMsg.addLong(syncId, 5);
		sender.send(responseMsg);
		if (log.canLogDebug()) {
			log.debug("### SERVER ### Sent the message [" + messageId + "] for Request - " + requestId);
		} // fi
	}
	
	/**
	 * Processes the standalone commit-data response from the lock server.
	 * The method looks for the client request with same number and synchronization id.
	 * If it finds the right request stops thread waiting and passing the response to the calling client.
	 * A response without a waiting request is logged at debug level if it was received before
	 * the recovery start, and as an error otherwise.
	 * 
	 * @param messenger Messenger with the response.
         * @return true if no waiting request was found for the response, false otherwise.
	 */
	public static boolean receiveResponse(Messenger messenger) {
		int requestId = messenger.getInt(1);
		long syncId = messenger.getLong(5);
		if (Request.notifyWaitingLockRequest(requestId, syncId, messenger)) {
			return false;
		}
		if (messenger.getReceivingTime() <= messenger.getRemoteProcess().getRecoveryStartTime()) {
			// message from the previous client incarnation 
			if (log.canLogDebug()) {
				log.debug(Msg.def.get(Msg.expFindRequestCN, "" + requestId, MessageAgent.getMessageTypeName(messageId), messenger.toString()));
			}
			return true;
		}
		
		if (log.canLogError()) {
			log.error(Msg.def.get(Msg.expFindRequestCN, "" + requestId, MessageAgent.getMessageTypeName(messageId), messenger.toString()));
		}
		return true;
	}
}
