/*
 * Client-side socket reader that first waits for an accepted connection response and then serves
 * incoming messages. initMessage keeps reading until ConnectionMessage accepts a response. It then
 * builds the messenger pool, sized according to the socket type, from the static configurator.
 * That configurator has to be set through setMessengerConfigurator before this point.
 * handleMessage then loops, reading each message into a pooled messenger and passing it to
 * MessageAgent for processing.
 */
package mellano.epi.lock.client;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.DistributedLockConfiguration;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.message.ConnectionMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.lock.util.SocketReceiver;
import mellano.epi.lock.util.SocketType;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiThread;

import java.io.IOException;
import java.net.Socket;

public class ClientSocketReceiver extends SocketReceiver {
	static private final Log log = LogManagerFactory.get().find(ClientSocketReceiver.class);

	/**
	 * Shared by every receiver; initMessage dereferences it when building the pool.
	 */
	static private DistributedLockConfiguration configurator = null;

	/**
	 * Read timeout in milliseconds for the connection response, changed for all receivers by
	 * setUnauthorizedSocketTimeout.
	 */
	static protected int expirationPeriod = 60000;

	public ClientSocketReceiver(RemoteLockManager remoteProcess, Socket socket, SocketAdapter sender, SocketType type)
			throws IOException {
		super(socket, sender, remoteProcess, type);
		if (remoteProcess == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "remoteProcess"));
	}

	static public void setMessengerConfigurator(DistributedLockConfiguration i_configurator) {
		configurator = i_configurator;
	}

	protected void initMessage() throws Exception {
		byte message[];
		int wt = 0;
		// An empty read or a rejected response leads to another attempt, so this loop ends only on
		// acceptance or interruption.
		while (!isInterrupted()) {
			wt = expirationPeriod;
			// no timeout while the sender pool is empty
			if (remoteProcess.getSenderPool().size() == 0)
				wt = -1;
			message = readMessage(ConnectionMessage.getResponseSize(), wt);
			if (message.length > 0
					&& ConnectionMessage.receiveResponse(message, (RemoteLockManager) remoteProcess)) {

				// Cache-invalidation sockets get their own minimum messenger count and initial
				// message size; every other socket type uses the normal settings.
				switch (socketType.getValue()) {
					case SocketType.cacheInvEnumValCN :
						pool = new MessengerContainer(configurator.getMinCacheInvSocketMessengers(), remoteProcess,
								configurator.getInitCacheInvSocketMessageSize());
					break;
					default:
						pool = new MessengerContainer(configurator.getMinNormalSocketMessengers(), remoteProcess,
							configurator.getInitNormalSocketMessageSize());
				}

				Thread thr = Thread.currentThread();
				// Labels the current thread with the socket type, but only when it is an
				// EpiThread.
				if (thr instanceof EpiThread)
					((EpiThread) thr).setType(socketType.toString());
				return;
			}
		}
	}

	protected void handleMessage() throws Exception {
		Messenger messenger = pool.getMessenger();
		// A messenger is replaced only after a successful read; when readMessage returns false,
		// the same messenger is reused on the next pass.
		while (!isInterrupted()) {
			if (readMessage(messenger)) {
				messenger.setReceivingTime(System.currentTimeMillis());
				MessageAgent.processServerMessage(messenger);
				messenger = pool.getMessenger();
			}
		}
	}

	/**
	 * The remote process is fixed at construction, so this always throws.
	 */
	public void setRemoteProcess(RemoteProcess i_remoteProcess) throws LockException {
		throw new LockException(Msg.def.get(Msg.expImmutableArgCN, "RemoteProcess"));
	}

	static public void setUnauthorizedSocketTimeout(int period) {
		expirationPeriod = period;
	}

}
