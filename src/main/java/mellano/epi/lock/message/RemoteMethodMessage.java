package mellano.epi.lock.message;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.List;

/**
 *	In charge of sending and receiving remote methods. 
 *  For more details about remote methods check RemoteMethod interface
 *	<p>
 */

public class RemoteMethodMessage {
    private static final Log log = LogManagerFactory.get().find(RemoteMethodMessage.class);

    /**
     * Message type for informing remote client or server of an object that should perform a 
	 * certain procedure. The destination object should invoke a procedure when receiving a message
	 * of this type. It's also possible to use this message to broadcast an object to all remote clients and servers.
     */
    public static final byte messageId = 12;
    public static final int objectPosCN = 1;

    private RemoteMethodMessage() {
    }

    private static Message fillMessage(RemoteMethod methodObj, Message message) throws LockException {
        //fill message
        message.addByte(messageId);
        message.addObject(methodObj);

        return message;
    }

    /**
     *	Send object to the remote server or client, specifying the remote process and the message.
     *	@param  methodObj RemoteMethod object to be sent.
     *	@param  remoteProcess Process object, which identifies the remote destination of the message.
     *	@param  message Message object.
     *	@return	<code>true</code> if sending was successful.
     */
    public static boolean send(RemoteMethod methodObj, RemoteProcess remoteProcess, Message message) throws LockException {
        return send(methodObj, remoteProcess.getSenderPool().getSender(), message);
    }

    /**
     *	Send object to the remote server or client, specifying the sender and the message.
     *	@param methodObj RemoteMethod object to be sent.
     *	@param sender SocketSender object.
     *	@param  message Message object.
     *	@return	<code>true</code> if sending was successful.
     */
    public static boolean send(RemoteMethod methodObj, SocketSender sender, Message message) throws LockException {
        if (methodObj == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "objNumber"));

        fillMessage(methodObj, message);
        sender.send(message);
        if (log.canLogDebug())
            log.debug(" Sent the message [" + messageId + "]: " + methodObj.toString());
        return true;
    }

    /**
     *	Receive object and invoke its procedure.
	 *	@param  messenger Messenger object associated with a received message identifying the destination of the message.
     */
    public static void receive(Messenger messenger) throws LockException {
        if (log.canLogDebug())
            log.debug(" Got the message [" + messageId + "] : " + messenger.toString());
        try {
            RemoteMethod obj = (RemoteMethod) messenger.getObject(objectPosCN);
            obj.invoke(messenger.getRemoteProcess(), messenger);
        }
        catch (Throwable t) {
            if (log.canLogError())
                log.error("Unable to invoke RemoteMethod: " + messenger.toString(), t);
        }
    }

    /**
     *	Broadcast RemoteMethod to all connected servers and clients with exception to origin
	 *  processId.
	 *	@param  methodObj RemoteMethod object.
	 *  @param  sideIdentifier RemoteProcess object representing the originator not to send to.
	 *	@param  message Message object.
     */
    public static void broadcast(RemoteMethod methodObj, RemoteProcess sideIdentifier, Message message) throws LockException {
        if (methodObj == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "objNumber"));
        fillMessage(methodObj, message);
        SocketSenderPool.broadcast(message, sideIdentifier);
    }

    /**
     *	Broadcast a RemoteMethod to a given set of processes.
     *	@param  methodObj RemoteMethod object.
	 *	@param  message preformated by user Message.
	 *	@param  remoteProcesses list of RemoteProcesses' objects.
     */
    public static void broadcast(RemoteMethod methodObj, Message message, List remoteProcesses) throws LockException {
        if (methodObj == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "objNumber"));
        fillMessage(methodObj, message);
        // Held until every process has it: a queued send is released by its socket's writer,
        // which would otherwise clear the message before the next process gets it.
        message.useMessage();
        int n = remoteProcesses.size();
        for (int i = 0; i < n; i++) {
            RemoteProcess process = (RemoteProcess) remoteProcesses.get(i);
            try {
                process.getSenderPool().getSender().send(message);
            }
            catch (Exception ex) {
                if (log.canLogError())
                    log.error(
                        Msg.def.get(
                            Msg.expSocketMsgBroadcastCN,
                            message.toString(),
                            process.toString()),
                        ex);
            }
        }
        message.releaseMessage(true);
    }
}
