package mellano.epi.lock.server;

import mellano.epi.lock.DistributedLockConfiguration;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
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

import java.io.IOException;
import java.net.Socket;

/**
 * Server end of one client connection. The first message must be a connection request, and it
 * fixes the socket type and the messenger pool. After that, every message goes to a pooled
 * messenger.
 */
public class ServerSocketReceiver extends SocketReceiver {

    private static final Log log = LogManagerFactory.get().find(ServerSocketReceiver.class);
    private static DistributedLockConfiguration configurator = null;
    /**
     * Wait for the initial connection message, shared by all receivers.
     */
    protected static int expirationPeriod = 60000;

    /**
     * Server socket receiver constructor.
     *
     * @param socket - socket this receiver is listening to.
     */
    public ServerSocketReceiver(Socket socket) throws IOException {
        super(socket, new SocketAdapter(socket, null));
    }

    /**
     * Sets the messenger configuration used on the server side.
     *
     * @param newConfigurator - messenger configurator.
     */
    public static void setMessengerConfigurator(DistributedLockConfiguration newConfigurator) {
        configurator = newConfigurator;
    }

    //////////////////////////////////////
    //// SocketReceiver abstract methods
    ////////////////////////////////////

    /**
     * Processes the initial message following the connection request.
     */
    protected void initMessage() throws Exception {
        byte[] m;
        // An empty read, such as after the timeout, is retried until a request arrives or the
        // thread is interrupted.
        while (!isInterrupted()) {
            m = readMessage(ConnectionMessage.getRequestSize(), expirationPeriod);
            if (m.length > 0) {
                // Processing the message.
                ConnectionMessage.receiveRequest(m, sender, this);
                // Creating messengers' container for already defined socket and client.
                switch (socketType.getValue()) {
                    case SocketType.normalEnumValCN:
                        pool = new MessengerContainer(configurator.getMinNormalSocketMessengers(),
                                                      remoteProcess,
                                                      configurator.getInitNormalSocketMessageSize());
                        break;
                    case SocketType.cacheInvEnumValCN:
                        pool = new MessengerContainer(configurator.getMinCacheInvSocketMessengers(),
                                                      remoteProcess,
                                                      configurator.getInitCacheInvSocketMessageSize());
                        break;
                }
                break;
            }
        }
    }

    /**
     * Processes all non-initial messages. Obtains message from connection
     * and initiate it handling.
     */
    protected void handleMessage() throws Exception {
        // A new messenger is taken only after a complete message has been handed off. After an
        // incomplete read, the same messenger is reused.
        Messenger messenger = pool.getMessenger();
        while (!isInterrupted()) {
            if (readMessage(messenger)){
                messenger.setReceivingTime(System.currentTimeMillis());
                MessageAgent.processClientMessage(messenger);
                messenger = pool.getMessenger();
            }
        }
    }

    /**
     * A socket receiver can only be owned by one client.
     * That's why this method rejects all but the first assignment.
     *
     * @param newRemoteProcess - this <CODE>SocketReceiver</CODE> remote process.
     * @throws LockException - Throws exception if remote process has already been assigned.
     */
    public void setRemoteProcess(RemoteProcess newRemoteProcess) throws LockException {

        // Only the first assignment binds the sender and the socket type. Any later one is
        // rejected.
        if (remoteProcess == null) {
            remoteProcess = newRemoteProcess;
            sender.setIdentifier(remoteProcess);
            sender.setReceiver(this);
            socketType = sender.getSocketType();
            if (log.canLogInfo()) {
                log.info(Msg.def.get(Msg.infoAssignedSocketCN, this.toString(), remoteProcess.toString()));
            }
        } else
            throw new LockException(Msg.def.get(Msg.expImmutableArgCN, "RemoteProcess"));
    }

    /**
     * Changes the timeout for all receivers, including one that is already waiting for its initial
     * message, starting from its next read.
     */
    static public void setUnauthorizedSocketTimeout(int expirationPeriod) {
        ServerSocketReceiver.expirationPeriod = expirationPeriod;
    }
}
