package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 * Error message: byte 0 is the id, followed by the error text bytes. There is no length field, so
 * the receiver takes everything after byte 0.
 */
public class LockErrorMessage {
	private static final Log log = LogManagerFactory.get().find(LockErrorMessage.class);

	//
	// The message id
	//
	public static final byte messageId = 9;

	//
	// positions inside of the message
	//
	private static final int startLenPosCN = 1;
	private static final int errorMsgPosCN = 1;

	/**
	 * Private constructor
	 */
	private LockErrorMessage() {
	}

	/**
	 * Send the error message to the given remote process.
	 * 
	 * @param errorMsg the error message.
	 * @param remoteProcess the remote process receiving the message.
	 */
	public static boolean sendRequest (String errorMsg, RemoteProcess remoteProcess) throws LockException {
		byte [] message = createMessage(errorMsg);
		remoteProcess.getSenderPool().getSender().send(message);
		if (log.canLogDebug()) {
			log.debug(" Sent the message [" + messageId + "]: " + errorMsg);
		}
		// Always returns true. Send failures surface as exceptions.
		return true;
	}

	/**
	 * Send the error message to the given side.
	 * 
	 * @param errorMsg the error message.
	 * @param sideIdentifier the identifier of the side.
	 */
	public static void broadcast (String errorMsg, RemoteProcess sideIdentifier) {
		byte [] message = createMessage(errorMsg);
		SocketSenderPool.broadcast(message, sideIdentifier);
	}

	/**
	 * receive the lock error message from the client.
	 * @param messenger
	 */
	public static void receiveRequest (final Messenger messenger) {
		// The text length comes from the message size. For example, a 5-byte message yields 4 text
		// bytes from position 1.
		String errorMsg = messenger.getString(errorMsgPosCN, messenger.getSize() - errorMsgPosCN);
		
		if (log.canLogError()) {
			log.error(Msg.def.get(Msg.remoteErrorDisplayCN, messenger.getRemoteProcess().toString(),
										errorMsg));
		}
	}
	
	/**
	 * Creates a message (a byte array) for the given error message. 
	 * @param errorMsg the error message.
	 * 
	 * @return the message. 
	 */
	private static byte [] createMessage (String errorMsg) {
		// For example, "oops" encodes to 4 bytes, giving a 5-byte message.
		byte [] errorBytes = errorMsg.getBytes();
		byte [] message = new byte[startLenPosCN + errorBytes.length];
		message[0] = messageId;
		System.arraycopy(errorBytes, 0, message, errorMsgPosCN, errorBytes.length);
		return message;
	}
}
