package mellano.epi.lock.message;

import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 *	This RemoteMethod object is used to process the shutdown messages
 *	received either by server or client.
 *  Shutdown message is sent from a client, whenever it is going to stop
 *	locking services on the serverside. The server processes this message
 *  by entering its shutdown sequence and sending ShutdownMethod back to the client.
 *  On both sides the remote process is terminated afterwards.
 */

public class ShutdownMethod implements RemoteMethod {
    private static final Log log = LogManagerFactory.get().find(ShutdownMethod.class);

    static final long serialVersionUID = -726805559475242983L;

    /**
     *	Starts the server side shutdown if needed and terminates the remote process.
     */
    @Override
    public void invoke(RemoteProcess remoteProcess, Messenger messenger) {
        try {
            if (remoteProcess instanceof LockServerSessionContext) {
				LockServerSessionContext rp = (LockServerSessionContext)remoteProcess;
                // server side. Remote client demands shutdown.
                log.info(Msg.def.get(Msg.infoLockServerDLMshutdownCN, remoteProcess.getProcessId(), remoteProcess.getRemoteProcessId()));
                rp.startShutdown();
                ShutdownMethod remoteMethodObj = new ShutdownMethod();
                Message message = ((ServerMessenger) messenger).getResponseMessage();
                message.refresh();
                //send shutdown response to the client
                RemoteMethodMessage.send(remoteMethodObj, remoteProcess, message);
            }
        }
        catch (Throwable ex) {
            if (log.canLogError())
                log.error(Msg.def.get(Msg.expDisconnectionFailureCN, remoteProcess.getRemoteProcessId(), remoteProcess.getProcessId(), ex.getMessage()), ex);
        }
        finally {
            log.info(Msg.def.get(Msg.infoShutdownCN, remoteProcess.toString()));
            remoteProcess.terminate(true);
        }
    }
}
