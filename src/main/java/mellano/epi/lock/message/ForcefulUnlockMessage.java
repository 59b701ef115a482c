/*
 * Carries a forced-unlock request for one lockable across three hops: sendRequest builds and sends
 * the message, forwardRequest relays the raw bytes to the lock's current owner, and receiveRequest
 * makes the local sessions holding that lock release it. All three share one layout: the id byte
 * at 0, the request id int at 1, the sync id long at 5, the requester process id string at 13, and
 * the marshalled key at 32. Each step records timing statistics when MessageAgent.hasStatistics is
 * set.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockManagerFactory;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.SharedLockManagerFactory;
import mellano.epi.lock.client.ClientMessenger;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerLockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.util.Set;

public class ForcefulUnlockMessage {
	private static final Log log = LogManagerFactory.get().find(ForcefulUnlockMessage.class);

	public static final byte messageId = 19;
	//
	// positions inside of the message
	//
	static final int lockablePosCN = 32;

	//
	// the length of the variable part of the message
	//
	private static final int requestStartLenCN = lockablePosCN;

	/**
	 * Private constructor
	 */
	private ForcefulUnlockMessage() {
	}

	/**
	 * send the "ForcefulUnlock" request to the given remote process.
	 * 
	 * @param request the request to send.
	 * @param remoteProcess the remote process receiving the request.
	 */
	public static void sendRequest (final Request request, final RemoteProcess remoteProcess) throws LockException {
	    // The clock starts before the request is activated, so the recorded time covers building
	    // the message as well as sending it.
	    if (MessageAgent.hasStatistics) {
	        request.setStartTime(System.currentTimeMillis());
	    }
		
		// status becomes true only after send returns, so an exception is reported as a failure in
		// the finally block and still propagates to the caller.
		boolean status = false;
		try {
			int requestId = request.activateRequest();
			request.setRemoteProcess(remoteProcess);
			request.setMessageType(messageId);
			Message message = request.getMessage();
					
			// The header size equals the key offset of 32, which leaves room for the fields
			// written at 0, 1, 5 and 13 before the key.
			message.setSize(requestStartLenCN);
			message.addByte(messageId, 0);
			
			message.addInt(requestId, 1);
			message.addLong(request.getSyncId(), 5);
	
			// add the requestor id and the lockable key.
			message.addString(remoteProcess.getProcessId(), 13);
			// The key at lockablePosCN is what forwardRequest and receiveRequest read back through
			// getLockable(lockablePosCN).
			message.addBytes(request.getLockable().getMarshalledKey(), lockablePosCN);
	
			// Nothing waits for a reply here, so success only means the send call returned.
			remoteProcess.getSenderPool().getSender().send(request);
			
			status = true;
		} finally {
			if (MessageAgent.hasStatistics) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - request.getStartTime(), status);
			}
		}
	}

	/**
	 * forwardRequest the ForcefulUnlock message to the owner of the lock.
	 * 
	 * @param messenger the messenger object for accessing the message's content.
	 */
	public static void forwardRequest (final ServerMessenger messenger) throws LockException {
	    if (MessageAgent.hasStatistics) {
	        // Timing starts at the receiving time, so the statistic includes how long the message
	        // waited before being handled.
	        messenger.setStartTime(messenger.getReceivingTime());
	    }
	    
		boolean status = false;
		try {
			// If the lockable is null, nothing is forwarded, yet status still becomes true.
			ServerLockable lockable = messenger.getLockable(lockablePosCN);
			if (lockable != null) {
				// send to the lock owner the forcefulUnlock request for the given component.
				LockServerSessionContext remoteDLM = (LockServerSessionContext) lockable.getServerLock().getOwner();
				LockServerSessionContext requestor = (LockServerSessionContext) messenger.getRemoteProcess();

				if (remoteDLM != null) {
					// The received bytes are forwarded unchanged, so the owner sees the same
					// layout, including the requester id and the key.
					remoteDLM.getSenderPool().getSender().send(messenger.getBytes());
				}
			}
			status = true;
		} catch (Throwable ex) {
			if (log.canLogError()) {
				// The requester id is read from offset 13 for 19 bytes; 13 + 19 = 32, so it ends
				// exactly where the key begins.
				String requestorId = messenger.getString(13, 19);
				log.error(MessageAgent.getMessageLogError(false, messageId, requestorId, messenger, ex), ex);
			}
		} finally {
			if (MessageAgent.hasStatistics) {
				MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), status);
			}
		}
	}

	/**
	 * receive the ForcefulUnlock message and 
	 * forcibly release the lock for the given component.
	 *  
	 * @param messenger the messenger object for accessing the message's content.
	 */
	public static void receiveRequest (final ClientMessenger messenger) throws LockException {
	    if (MessageAgent.hasStatistics) {
	        messenger.setStartTime(messenger.getReceivingTime());
	    }
		byte [] errorMsg = null;
		try {
			Lockable lockable = messenger.getLockable(lockablePosCN);
			if (lockable != null) {
				// The shared flag in the message decides which manager is asked for owners, and it
				// is passed on to forcefulUnlock.
				boolean isSharedLock = messenger.isSharedLock();
				if (isSharedLock) {
					// Every session holding the shared lock is asked to release it; each success
					// is logged as info and each refusal as a warning.
					Set<EpiSession> owners = SharedLockManagerFactory.get().getLockOwners(lockable, false, false, false);
					if ((owners != null) && (!owners.isEmpty())) {
						for (EpiSession owner : owners) {
							if (owner.forcefulUnlock(lockable, isSharedLock)) {
								if (log.canLogInfo()) {
									String requestorId = messenger.getString(13, 19);
									log.info (Msg.def.get(Msg.infoForceUnlockCN, owner.toString(),
																"shared",
																lockable.toString(),
																requestorId));
								}
							} else {
								if (log.canLogWarning()) {
									String requestorId = messenger.getString(13, 19);
									log.warning (Msg.def.get(Msg.warningForceUnlockCN, owner.toString(),
																"shared",
																lockable.toString(),
																requestorId));
								}
							}
						}
					}
				} else {
					// A write lock has at most one owner; a null owner means there is nothing to
					// release.
					EpiSession owner = LockManagerFactory.get().getLockOwner(lockable, false, false, false);
					if (owner != null) {
						if (owner.forcefulUnlock(lockable, isSharedLock)) {
							if (log.canLogInfo()) {
								String requestorId = messenger.getString(13, 19);
								log.info (Msg.def.get(Msg.infoForceUnlockCN, owner.toString(),
															"write",
															lockable.toString(),
															requestorId));
							}
						} else {
							if (log.canLogWarning()) {
								String requestorId = messenger.getString(13, 19);
								log.warning (Msg.def.get(Msg.warningForceUnlockCN, owner.toString(),
															"write",
															lockable.toString(),
															requestorId));
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			if (log.canLogError()) {
				String requestorId = messenger.getString(13, 19);
				log.error(MessageAgent.getMessageLogError(true, messageId, requestorId, messenger, e), e);
			}
			// The text falls back to toString when there is no localized message; the resulting
			// bytes only serve as the failure flag for the statistics below.
			String errMsg = e.getLocalizedMessage();
			if (errMsg == null) {
				errMsg = e.toString();
			}
			errorMsg = errMsg.getBytes();
		}
		
		// This runs after the try block on both paths; success means no exception set errorMsg.
		if (MessageAgent.hasStatistics) {
			MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), errorMsg == null);
		}
	}
}
