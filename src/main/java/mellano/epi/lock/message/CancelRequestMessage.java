package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Handles the cancel-request messages.
 * This class contains all the message handlers for the cancel-request messages.
 */

public class CancelRequestMessage {
	
	private static final Log log = LogManagerFactory.get().find(CancelRequestMessage.class);
		
	/**
	 * Message opcode.
	 */
	public static final byte messageId = 0x01;

	
	/**
	 * The length of the cancel-request message (with message id).
	 */
	private static final int requestLenCN = 13;
	
	
	private CancelRequestMessage() {
	}
	
	/**
	 * Sends the cancel request to the server.
	 * 
	 * @param request Contains the client request and all the associated attributes.
	 * @param remoteProcess Contains the socket senders.
	 */
	public static void sendRequest(Request request, RemoteProcess remoteProcess) {
		long tm = 0;
                if (MessageAgent.hasStatistics) {
                    tm = System.currentTimeMillis();
                }
		try {
			Message message = request.getMessage();
			// Only the opcode is written here; offsets 1 to 12 are expected to be filled in the
			// request message already.
			message.setSize(requestLenCN);
			message.addByte(messageId, 0);
			
			remoteProcess.getSenderPool().getSender().send(message);
			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - tm, true);
			}
		} catch (Throwable ex) {
			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - tm, false);
			}
			remoteProcess.alert(ex);
		}
	}

	/**
	 * Processes the cancel request sent by the client.
	 * Stops thread waiting on the synchronization point. In most of the cases will unblock waiting client request.
	 * If no matching request is found or it cannot be stopped, this is only logged.
	 * 
	 * @param messenger Contains the message itself.
	 */
	public static void receiveRequest(ServerMessenger messenger) throws LockException {
		if (MessageAgent.hasStatistics) {
			messenger.setStartTime(messenger.getReceivingTime());
		}
		int reqId = messenger.getInt(1);
		long syncId = messenger.getLong(5);
		LockServerSessionContext jvm = (LockServerSessionContext)messenger.getRemoteProcess();
		ServerMessenger prevRq = jvm.findRemoteLockRequest(JdkCompatibilityHelperFactory.get().makeInteger(reqId), syncId);
		boolean isStopped = false;
		if (prevRq == null) {
			if (log.canLogInfo()) {
				log.info(Msg.def.get(Msg.warningFailedCacncelRequest1CN, "" + reqId, "" + syncId, jvm.toString())); 
			}
		} else {
			try {
				isStopped = prevRq.stopWaiting();
				if (!isStopped) {
					if (log.canLogInfo()) {
						log.info(Msg.def.get(Msg.warningFailedCacncelRequest2CN, "" + reqId, "" + syncId, 
								jvm.toString())); 
					}
				}
			} catch (Throwable thr) {
				if (log.canLogError()) {
					log.error(thr.getMessage(), thr);
				}
			}
		}
		if (MessageAgent.hasStatistics) {
			MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), isStopped);
		}
	}
}
