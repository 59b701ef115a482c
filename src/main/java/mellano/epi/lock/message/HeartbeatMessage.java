/*
 * Sends and receives heartbeat messages that measure how long one message takes to travel between
 * processes. send stamps the current time into a single shared static buffer, which holds the id
 * byte followed by the time, and writes it to both the cache-invalidation socket and a pool
 * sender. receive subtracts that stamp from its own clock and records the difference as a
 * statistic. broadcast makes every client context send a heartbeat.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.NonblockedSocketSenderPool;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class HeartbeatMessage {
	private static final Log log = LogManagerFactory.get().find(HeartbeatMessage.class);

	/**
	 * Milliseconds allowed for the inaccuracy of the system clock when recording heartbeat messages.
	 * 
	 */
	public static final long inaccuracyGapCN = -100;

	public static final byte messageId = (byte) 13;

	/**
	 * The buffer is 13 bytes: the id byte followed by a time field that starts at 1 and ends at 8
	 * (1 + 7).
	 */
	private static final int sizeCN = 1 + 12;

	private static final int timeStartPosCN = 1;
	private static final int timeEndPosCN = timeStartPosCN + 7;
	
	// A single shared buffer holding the heartbeat message.
	private static final byte[] heartbeatCN = new byte[sizeCN];
	
	static {
		
		// The id is written once here; each send rewrites only the time bytes.
		heartbeatCN[0] = messageId;
	}

	/**
	 * Private constructor
	 */
	private HeartbeatMessage() {
	}



	/**
	 * Sends a heartbeat message to the given remote process.
	 * 
	 */
	public static void send(RemoteProcess remoteProcess) throws LockException {
		// When startHeartbeat returns false, nothing is sent; finishHeartbeat runs only after a
		// successful start, even if a send throws.
		if (remoteProcess.startHeartbeat()) {
			try {
				long startTm = System.currentTimeMillis();
				
				// Set the time field to when the message was sent:
				Message.longToBytes(heartbeatCN, startTm, timeStartPosCN, timeEndPosCN);
				
				SocketSender sa = remoteProcess.getCacheInvSocket();
				if (sa != null) {
					// Queue senders are unwrapped through getRealSender, so the heartbeat goes to
					// the underlying sender rather than the QueueSender wrapper.
					if (sa instanceof NonblockedSocketSenderPool.QueueSender) {
						sa = ((NonblockedSocketSenderPool.QueueSender) sa).getRealSender();
					}
					sa.send(heartbeatCN);
				}
				sa = remoteProcess.getSenderPool().getSender();
				if (sa != null) {
					if (sa instanceof NonblockedSocketSenderPool.QueueSender) {
						sa = ((NonblockedSocketSenderPool.QueueSender) sa).getRealSender();
					}
					sa.send(heartbeatCN);
				}
			} finally {
				remoteProcess.finishHeartbeat();
			}
		}
	}

	/**
	 * Receives a heartbeat message and records its delay.
	 */
	public static void receive(Messenger messenger) throws LockException {
		long endTm = System.currentTimeMillis();
		// Offset 1 matches timeStartPosCN, where send wrote the time.
		long startTm = messenger.getLong(1);
		long diff = endTm - startTm;
		// The two clocks can differ, so the delay is clamped; for example, an end of 1000 and a
		// start of 1050 give -50, which becomes 0.
		if (diff < 0) {
			diff = 0;
		}
		RemoteProcess remoteProcess = messenger.getRemoteProcess();
		
		if (MessageAgent.hasStatistics) {
			// The statistic is recorded as server-side when the sender is a server session context
			// and as client-side otherwise.
			if (remoteProcess instanceof LockServerSessionContext) {
				MessageAgent.serverStatisics(messageId, diff, true);
			} else {
				MessageAgent.clientStatisics(messageId, diff, true);
			}
		}
		
		if (log.canLogDebug()) {
			log.debug(remoteProcess.getProcessId() + " has received a heartbeat message from " 
					+ remoteProcess.getRemoteProcessId() + " at " + new Date(endTm).toString() + "( within " + diff + " msecs ).");
		}
	}

	/**
	 * Sends a heartbeat to all client contexts.
	 * 
	 */
	public static void broadcast() {
		Collection clients = LockServerSessionContext.getAllClientContexts();
		for (Iterator i = clients.iterator(); i.hasNext();) {
			LockServerSessionContext remoteProcess = (LockServerSessionContext) i.next();
			remoteProcess.sendHeartbeat();
		}
	}

}
