/*
 * Encodes and decodes message 14, which carries a client's runtime configuration (heartbeat flag,
 * cache invalidation type, modifier id) to the lock server; the reply carries the server's DB
 * heartbeat period. On the client, sendRequest fills the remote process's Request, sends it and
 * waits, while receiveResponse, on the reader side, stores the period, marks the request answered
 * and notifies the waiter. On the server, receiveRequest unpacks the fields, applies them to the
 * session context and replies through sendResponse.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.CacheInvalidationType;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

public class AppConfigMessage {
	static private final Log log = LogManagerFactory.get().find(AppConfigMessage.class);
	static public final byte messageId = (byte) 14;

	/**
	 * REQUEST(C -> S) layout: A. heartbeat flag - 1 b (1) B.
	 * CacheInvalidationType - 4 b (2..5) C. modifierIdByteLen - 4 b (6..9)
	 * D. MODIFIER - modifierIdByteLen b (10..10+modifierIdByteLen)
	 */
	private static final int heartbeatFlagPosCN = 1;
	/**
	 * Gives the positions heartbeat = 1, type = 2 and modifier length = 6; requestLenCN is also 6,
	 * so it covers the id, flag and type bytes before the modifier section.
	 */
	private static final int cacheInvMsgFlagPosCN = heartbeatFlagPosCN + 1;
	private static final int modifierIdSizePosCN = cacheInvMsgFlagPosCN + 4;
	private static final int requestLenCN = modifierIdSizePosCN;

	private AppConfigMessage() {
	}

	public static boolean sendRequest(boolean hasHeartbeat, CacheInvalidationType cacheInvType, RemoteLockManager remoteProcess)
			throws LockException {
		Request request = remoteProcess.getRequest();
		if (MessageAgent.hasStatistics)
			request.setStartTime(System.currentTimeMillis());
		try {
			request.setRequestStatus(RequestStatus.preSendCN);
			request.setRemoteProcess(remoteProcess);
			request.setMessageType(messageId);
			Message message = request.getMessage();
			byte[] modifierId = LockUtility.getModifierIdForSocket();
			// Without a modifier id, four bytes are reserved for a zero length at position 6,
			// giving a size of 10; the server reads that zero as no modifier.
			if (modifierId != null)
				message.setSize(requestLenCN + modifierId.length);
			else
				message.setSize(requestLenCN + 4);
			message.addByte(messageId, 0);
			message.addBoolean(hasHeartbeat, heartbeatFlagPosCN);
			message.addInt(cacheInvType.getValue(), cacheInvMsgFlagPosCN);
			if (modifierId != null)
				message.addBytes(modifierId, modifierIdSizePosCN);
			else
				message.addInt(0, modifierIdSizePosCN);

			// The request is sent before waiting, and receiveResponse later completes it on
			// another thread.
			remoteProcess.getSenderPool().getSender().send(request);
			if (log.canLogDebug())
				log.debug("### CLIENT ### sent the message [" + messageId + "]");

			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - request.getStartTime(), true);
			}

			// Returns the outcome of waiting on the request; receiveResponse sets the response
			// status to true and notifies it.
			return request.waitForResponse(0);
		} finally {
			// Runs in finally, so the shared Request is reset even when sending fails.
			request.refresh();
		}
	}

	public static void receiveRequest(ServerMessenger messenger) throws LockException {
		if (MessageAgent.hasStatistics)
			messenger.setStartTime(messenger.getReceivingTime());

		LockServerSessionContext clientCtx = (LockServerSessionContext) messenger.getRemoteProcess();

		// unpack the message
		boolean hasHeartbeat = messenger.getBoolean(heartbeatFlagPosCN);
		CacheInvalidationType cacheInvType = CacheInvalidationType.valueOf(messenger.getInt(cacheInvMsgFlagPosCN));
		int modifierIdSize = messenger.getInt(modifierIdSizePosCN);
		byte[] modifierIdBytes = null;
		// A length of zero or less leaves modifierIdBytes null, which matches the zero length a
		// client writes when it has no modifier id.
		if (modifierIdSize > 0)
			modifierIdBytes = messenger.getBytes(modifierIdSizePosCN + 4, modifierIdSize);

		if (log.canLogDebug())
			log.debug("### LOCK SERVER ###  The runtime configuration of the [" + clientCtx.toString() + "]: " + "\n\t the heartbeat flag     - " + hasHeartbeat
					+ "\n\t the CIM broadcast flag - " + cacheInvType.toString() + "\n\t the modifier id        - "
					+ (modifierIdBytes != null ? new String(modifierIdBytes) : null));

		// apply the configuration
		clientCtx.setModifierId(modifierIdBytes);
		clientCtx.setConnectionDetector(hasHeartbeat);
		clientCtx.setCacheInvalidationType(cacheInvType);

		SocketSenderPool senderPool = clientCtx.getSenderPool();
		// The reply goes out on a sender taken from this client's own pool, after the
		// configuration has been applied.
		sendResponse(messenger, senderPool.getSender());
		if (MessageAgent.hasStatistics)
			MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), true);
	}

	// the response carries the DB heartbeat period as a long
	private static final int responseLenCN = heartbeatFlagPosCN + 8;

	public static void sendResponse(ServerMessenger messenger, SocketSender sender) throws LockException {
		// The reply is 9 bytes: the id byte at 0 and the heartbeat period as a long at positions 1
		// to 8, reusing the heartbeat flag offset.
		messenger.setSize(responseLenCN);
		LockServerManager serverManager = LockServerManagerFactory.get();
		messenger.addLong(serverManager.getDBHeartbeatPeriod(), heartbeatFlagPosCN);
		sender.send(messenger);
	}

	public static void receiveResponse(Messenger messenger) {
		RemoteLockManager remoteMng = (RemoteLockManager) messenger.getRemoteProcess();
		Request request = remoteMng.getRequest();
		// Read at the same offset the server wrote it to in sendResponse.
		long dbHeartbeatPeriod = messenger.getLong(heartbeatFlagPosCN);
		remoteMng.setDBHeartbeatPeriod(dbHeartbeatPeriod);

		if (log.canLogDebug())
			log.debug("### CLIENT ### Got the message [" + messageId + "] for the Request - " + request.toString());

		// Status and flag are set under the request's monitor, so the notifyAll wakes the thread
		// waiting in sendRequest.
		synchronized (request) {
			try {
				request.setRequestStatus(RequestStatus.hasResponseCN);
			} catch (LockException le) {
				if (log.canLogError())
					log.error(Msg.def.get(Msg.expMessageFailureCN, new Object[]{"" + messageId, "" + messageId}), le);

				// If the status cannot be set, the waiter is not notified by this call.
				return;
			}

			request.setResponseStatus(true);
			request.notifyAll();
		}
	}

}
