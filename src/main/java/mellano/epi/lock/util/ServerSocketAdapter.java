/*
 * Accepts TCP connections for a lock server and hands each one to its own ServerSocketReceiver,
 * which runs in a native thread. The constructor creates the listening socket through the
 * manager's socket configuration. run loops on accept until this thread is interrupted or the
 * manager shuts down. interrupt unblocks a pending accept by connecting to the local port and then
 * closing the listener. The lock service area flag is set for the lifetime of the loop, and errors
 * are logged only while the manager is not shut down.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.ServerSocketReceiver;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.net.SocketConfig;
import mellano.epi.session.EpiThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listener for client connection requests after the server is started.
 */
public class ServerSocketAdapter extends EpiThread
{
    private static final Log log = LogManagerFactory.get().find(ServerSocketAdapter.class);

    private final LockServerManager manager;
    protected final ServerSocket listener;
    private final String hostName;
    private final SocketConfig socketConfig;

    public ServerSocketAdapter(int port, LockServerManager lockManager) throws ManagementException
    {
        // The thread name is built from a message that embeds the port.
        super(Msg.def.get(Msg.ServerSocketAdapterCN, "" + port));
        this.manager = lockManager;
        this.socketConfig = this.manager.getSocketConfig();
        try
        {
            // create this server socket
            this.hostName = InetAddress.getLocalHost().getHostName();
            this.listener = socketConfig.createServerSocket(port);
        }
        catch (IOException ioe)
        {
            // A failure resolving the host or creating the socket is wrapped so the caller sees a
            // ManagementException naming the manager and port.
            throw new ManagementException(Msg.def.get(Msg.expServerSocketCreationCN, lockManager.toString(), ""+port), ioe);
        }
    }

    /**
    * Return the server port receiving TCP connections.
    */
    public int getLockServerPort()
    {
        // The port is read from the bound socket, not taken from the constructor argument.
        return this.listener.getLocalPort();
    }

    /**
    * Return the server host name.
    */
    public String getLockServerHost()
    {
        return this.hostName;
    }

    /**
    * Shut-down the thread.
    */
    public void interrupt() throws SecurityException
    {
        // The interrupt flag is set before the wake-up connection, so when accept returns that
        // connection, run sees isInterrupted and closes the socket instead of starting a receiver.
        super.interrupt();

        try
        {
            Socket s = null;
            try {
                // wake up the blocked accept by connecting to it
                // s will be closed immediately
                s = socketConfig.createSocket(InetAddress.getLocalHost(), listener.getLocalPort());
                s.close();
            }
            finally {
                // Closing in finally means that even if the wake-up connect fails, a blocked
                // accept is released with an exception and the loop condition then ends run.
                this.listener.close();
            }
        }
        catch (Throwable ignored) {
            // Failures of the connect or close are only logged, and only when the manager is not
            // already shut down.
            if (!this.manager.isShutdown() && log.canLogError()) {
                log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expSocketShutdownCN, this.listener.toString(), ignored.getMessage()), ignored);
            }
        }
    }

    /**
    * Wait for client connection requests and deliver them to the server.
    * On termination the ServerSocket port is closed and does not receive
    * connect requests any more.
    */
    public void run()
    {
        if (log.canLogInfo()) {
            log.info(Msg.def.get(Msg.lockServerInfoCN) + Msg.def.get(Msg.infoNewServerSocketCN, this.manager.toString(), getLockServerHost(), "" + getLockServerPort()));
        }

        Socket newSocket = null;
        try
        {
            Request.setLockServiceArea(Boolean.TRUE);
            // The loop ends on either condition, so manager shutdown alone also stops accepting
            // after the next accept returns.
            while (!this.isInterrupted() && !this.manager.isShutdown())
            {
                try
                {
                    // wait for client connection and add it to the server
                    newSocket = null;
                    // newSocket is reset before each accept, so the catch below never closes a
                    // socket already handed to a receiver in an earlier pass.
                    newSocket = this.listener.accept();
                    if (!this.isInterrupted())
                    {
                        // init new socket if not shut-down
                        this.socketConfig.initSocket(newSocket);
                        if (log.canLogDebug()) {
                            log.debug(Msg.def.get(Msg.lockServerInfoCN) + Msg.def.get(Msg.infoNewSocketCN, this.manager.toString(), SocketConfig.displaySocket(newSocket)));
                        }
                        if (log.canLogInfo()) {
                            log.info(Msg.def.get(Msg.infoLSNewSocketCN, this.manager.toString(), newSocket.toString()));
                        }
                        // create socket receiver and start it
                        SocketReceiver r = new ServerSocketReceiver(newSocket);
                        // start this natively in new thread
                        r.runInNativeThread();
                    }
                    else {
                        // close new socket if already shut-down
                        newSocket.close();
                    }
                }
                catch (Exception ioe)
                {
                    // A failure on one connection does not end the loop; it is logged and that
                    // socket is closed.
                    if (!this.manager.isShutdown() && log.canLogError()) {
                        log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expSocketCreationCN, this.manager.toString(), ioe.getMessage()), ioe);
                    }
                    if (newSocket != null) {
                        try {
                            newSocket.close();
                        }
                        catch (IOException ce) {
                            // ignore, the connection is dropped anyway
                        }
                    }
                }
            } // while
        }
        catch (Throwable t)
        {
            // Any Throwable escaping the loop terminates the whole manager, unless it is already
            // shutting down.
            if (!this.manager.isShutdown())
            {
                this.manager.terminate();
                if (log.canLogError()) {
                    log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expThreadInterruptionCN, this.listener.toString(), t.getMessage()), t);
                    if (log.canLogDebug()) t.printStackTrace();
                }
            }
        }
        finally {
            // Cleared in finally so the flag does not outlive the loop on any exit path.
            Request.setLockServiceArea(Boolean.FALSE);
            // close server listener
            if (this.listener != null) {
                if (log.canLogInfo()) {
                    log.info(Msg.def.get(Msg.lockServerInfoCN) + Msg.def.get(Msg.infoShutdownServiceCN, this.listener.toString()));
                }
                try {
                    // The listener may already be closed by interrupt; this close still runs for
                    // every other exit.
                    this.listener.close();
                }
                catch (IOException ioe) {
                    if (!this.manager.isShutdown() && log.canLogError()) {
                        log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expSocketShutdownCN, this.listener.toString(), ioe.getMessage()), ioe);
                    }
                }
            }
        }
    }

}
