package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

/**
 *	Rollback message. Sending and receiving are currently no-ops.  
 *	<p>
 */

public class RollbackMessage {
    private static final Log log = LogManagerFactory.get().find(RollbackMessage.class);

    public static final byte messageId = 8;
    private static final int implLockNumberPosCN = 5;
    private static final int requestLenCN        = 13;

    private RollbackMessage() {
    }

    /**
     *	Send request to roll back. Currently does nothing.
     *	@param  session Session object.
     *	@param  remoteProcess Process object, which identifies the remote destination of the message.
     *	@return	always <code>true</code>.
     */
    public static boolean sendRequest(EpiSession session, RemoteProcess remoteProcess) throws LockException {
        return true;
    }

    /**
     *	Receive remote requests to roll back session's transactions. Currently does nothing.
     *	@param  messenger ServerMessenger object of a received request.
     */
    public static void receiveRequest(ServerMessenger messenger) throws LockException {
    }
}
