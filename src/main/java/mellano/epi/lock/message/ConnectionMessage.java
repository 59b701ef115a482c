/*
 * Runs the handshake that binds a socket to a client session in the lock service. On the client,
 * sendRequest writes its process id, an optional previous id, the socket type and a fixed marker
 * into the request buffer, then blocks until receiveResponse records the server's answer and wakes
 * it. On the server, receiveRequest checks the marker, finds or creates the session context, and
 * answers through sendResponse, which rewrites the received buffer in place. A client the server
 * has not seen before first gets an inactive answer, then an active one once the server manager
 * accepts it.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.recovery.ClientSurvivalAgent;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.lock.util.SocketReceiver;
import mellano.epi.lock.util.SocketType;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.IdGen;

public class ConnectionMessage
{
    private static final Log log = LogManagerFactory.get().find(ConnectionMessage.class);

    // -------------------------------------------------------------------------------------------------
    public static final byte messageId = 10;

    // -------------------------------------------------------------------------------------------------

    // Identifies the client side in the connection request
	private static final String requestId = "DistributedLockManager";

    // Identifies the server side in the connection response
	private static final String responseId = "LockServerManager";

    // -------------------------------------------------------------------------------------------------
    // REQUEST
    // -------------------------------------------------------------------------------------------------
    // Message id (byte) = 1
    // ClientId (String length=JVMidSizeCN)
    // OldClientId (String length=JVMidSizeCN)
    // LockSocketType (byte) = 1
    // Request id (String length=length of the string "DistributedLockManager")
    // -------------------------------------------------------------------------------------------------
    protected final static int JVMidSizeCN = IdGen.uniqueId().length();
    /**
     * Offsets follow the request layout above and assume every id has the fixed length of an IdGen
     * id. For example, with 20-char ids the client id spans bytes 1–20, the old id starts at 21,
     * the socket type byte sits at 41 and the 22-char marker starts at 42, giving a 64-byte
     * request.
     */
    private final static int JVMidPosCN = 1;
    private final static int JVMoldIdPosCN = JVMidPosCN+JVMidSizeCN;
    /**
     * Fixed-width filler for the old-id slot when the caller has none; receiveRequest compares the
     * decoded slot against it and turns a match back into null.
     */
    private final static String noOldIdCN = new String(new char[JVMidSizeCN]);
    private final static int connTypePosCN = JVMoldIdPosCN+JVMidSizeCN;

    // -------------------------------------------------------------------------------------------------

    // RESPONSE
    // -------------------------------------------------------------------------------------------------
    // Message id (byte) = 1
    // Activation Acceptance (byte) = 1
    // Response id (String length=length of the string "LockServerManager")
    // -------------------------------------------------------------------------------------------------
    private static final int connStatusPosCN = JVMidPosCN;

    // -------------------------------------------------------------------------------------------------

	private final static int requestLenCN =
			JVMidSizeCN								//  -- Client Id
			+ JVMidSizeCN								//  -- Old Client Id
			+ 2 + requestId.length();
	    /**
	     * One id byte, one status byte and the 17-char marker, so 19 bytes; sendResponse copies
	     * exactly this prefix out of the received request, which at 2 + 2·idLength + 22 bytes is
	     * always longer.
	     */
	    private final static int responseLenCN = 2 + responseId.length();
	    
    // -------------------------------------------------------------------------------------------------
    // Private Constructor
    private ConnectionMessage()
    {
    }

    // -------------------------------------------------------------------------------------------------

    public static int getRequestSize(){
           	return requestLenCN;
    }

    public static int getResponseSize(){
    	return responseLenCN;
    }

    // -------------------------------------------------------------------------------------------------

    public static void sendRequest(SocketAdapter sender, RemoteLockManager remoteProcess, SocketType type, String oldId) throws LockException
    {
        // The request object belongs to the remote manager and is reused across calls, which is
        // why the finally block refreshes it on success and on failure alike.
        Request request = remoteProcess.getRequest();
        if (MessageAgent.hasStatistics)
            request.setStartTime(System.currentTimeMillis());
        // A null old id becomes the filler so the slot keeps its fixed width and the following
        // offsets stay valid.
        if (oldId == null)
            oldId = noOldIdCN;
        try{
            request.setRequestStatus(RequestStatus.preSendCN);
            request.setRemoteProcess(remoteProcess);
            request.setMessageType(messageId);
            Message message = request.getMessage();
            message.setSize(requestLenCN);
            message.addByte(messageId, 0);
            message.addString(remoteProcess.getProcessId(), JVMidPosCN);
            message.addString(oldId, JVMoldIdPosCN);
            message.addByte((byte)type.getValue(), connTypePosCN);
            message.addString(requestId, connTypePosCN+1);
            // After sending, the caller waits with a limit of -1; receiveResponse is the code that
            // sets the response status and calls notifyAll on this request.
            sender.send(request);
            if(log.canLogDebug()){
                log.debug("### CLIENT ###  Sent the message [" + messageId +
                      "] from the Client " + remoteProcess.getProcessId() +
                      " through the Socket "+sender.toString());
            }
            // An inactive answer does not wake this wait, so a new client stays blocked until the
            // active answer arrives. A failed wait or a response whose status was set to false (a
            // wrong marker, or a status update that threw) ends in LockException.
            if (!request.waitForResponse(-1) || !request.getResponseStatus())
            {
                if (MessageAgent.hasStatistics)
                    MessageAgent.clientStatisics(messageId, System.currentTimeMillis()-request.getStartTime(),false);                
                throw new LockException(Msg.def.get(Msg.expConnectionRequestCN, sender.toString(), remoteProcess.toString()));
            }
            if (MessageAgent.hasStatistics)
                MessageAgent.clientStatisics(messageId, System.currentTimeMillis()-request.getStartTime(),true);
        }finally{
            // Runs whether the handshake succeeded or threw, so the shared request is always reset
            // for the next use.
            request.refresh();
        }
    }


    public static void receiveRequest(byte[] message, SocketAdapter sender, SocketReceiver receiver) 
    throws LockException {
      	// Both id slots are read at fixed width, so ids of another length would shift every later
      	// field.
      	String clientId = Message.toRealString(message, JVMidPosCN, JVMidSizeCN);
        String oldClientId = Message.toRealString(message, JVMoldIdPosCN, JVMidSizeCN);
        if (noOldIdCN.equals(oldClientId))
            oldClientId = null;
        SocketType socketType = SocketType.valueOf(message[connTypePosCN]);
        if(log.canLogDebug()){
            log.debug("### SERVER ### Got the message [" + messageId + "](" +
            		Message.toString(message) + ") from the Client " + clientId);
        }
        String reqId = Message.toRealString(message, connTypePosCN+1, requestId.length());
        // Rejects a connection whose marker differs before any session state is created or
        // changed.
        if (!reqId.equals(requestId))
            throw new LockException(Msg.def.get(Msg.expInvalidSocketConnCN, LockServerManagerFactory.get().toString()));
        // A known client id reuses its session context, so later sockets of the same client attach
        // to it without another acceptance check. Only an unknown id goes through
        // createClientContext and acceptConnection.
        LockServerSessionContext client = LockServerSessionContext.findClientContext(clientId);
        boolean isNew = false;
        if (client == null)
        {
            client = LockServerSessionContext.createClientContext(clientId, oldClientId);
            isNew = true;
        }
        // The receiver is bound to the session before any answer is sent on this socket.
        receiver.setRemoteProcess(client);
        if (isNew)
        {
            // The inactive answer comes first; the client logs it and keeps waiting. If
            // acceptConnection then refuses, the exception propagates, no active answer is sent
            // and the socket is never added to the session.
            sendResponse(message, false, sender);
            LockServerManager serverManager = LockServerManagerFactory.get();
            if (!serverManager.acceptConnection(clientId, oldClientId))
            {
                throw new LockException(Msg.def.get(Msg.expUnavalableServiceCN,
                                                    serverManager.toString(),
                                                    clientId));
            }
        }
        // Reached by every valid connection request; only after the active answer is the socket
        // registered under its type.
        sendResponse(message, true, sender);
        client.addSocket(sender, socketType);
    }

    public static void sendResponse(byte[] message, boolean isActive, SocketAdapter sender)
    {
        // Byte 0 still holds messageId from the request, byte 1 gets the status and the marker is
        // copied in from byte 2. Only the first responseLenCN bytes go into the new array, so the
        // request's trailing fields are not sent.
        message[connStatusPosCN] = Message.booleanToByte(isActive);
        byte[] byteArray = responseId.getBytes();
        System.arraycopy(byteArray, 0, message, connStatusPosCN + 1, byteArray.length);
        byte[] responseBytes = new byte[responseLenCN];
        System.arraycopy(message, 0, responseBytes, 0, responseLenCN);
        try{
            sender.send(responseBytes);
            if(log.canLogDebug()){
                log.debug("### SERVER ### Sent the connection response message  "+
                          "with the active status = "+isActive);
            }
        }catch(LockException e){
            if(log.canLogDebug()){
                log.debug("### SERVER ### ERROR: send response message ["+
                          messageId + "]");
             }
             e.printStackTrace();
             // A failed send is rethrown unchecked, because the method declares no checked
             // exceptions.
             throw new IllegalStateException(e);
         }

    }

    // Returns false when the server reports the connection as not active,
    // otherwise notifies the waiting request and returns true
    public static boolean receiveResponse(byte[] message, RemoteLockManager remoteMng) throws LockException
    {
        Request request = remoteMng.getRequest();
        if(log.canLogDebug()){
            log.debug("### CLIENT ### Got the message [" + messageId + "] for the Request - " + request.toString());
        }
        boolean isActive = Message.byteToBoolean(message[connStatusPosCN]);
        // An inactive answer returns false without touching or notifying the request, leaving
        // sendRequest blocked for the active answer that follows.
        if (!isActive) {
            if (log.canLogInfo()) {
                ClientSurvivalAgent sa = (ClientSurvivalAgent)remoteMng.getSurvivalAgent();
                log.info(Msg.def.get(Msg.infoSocketCreationCN, remoteMng.toString(), remoteMng.getRemoteProcessId(), "" + sa.getServerListenerPort(), sa.getServerListenerHost(), "" + sa.getServerBackupId()));
            }
            return false;
        }

        String rsId = Message.toRealString(message, connStatusPosCN + 1, responseId.length());
        boolean status = true;
        // A wrong marker is logged and stored as a failed status rather than thrown, so the
        // waiting sender still wakes and raises its own LockException.
        if (!rsId.equals(responseId)) {
            log.error(Msg.def.get(Msg.expInvalidSocketConnCN, remoteMng.toString()));
            status = false;
        }
        // Status fields are set while holding the request's monitor, before notifyAll, so the
        // thread woken in waitForResponse sees them.
        synchronized (request) {
            try {
                request.setRequestStatus(RequestStatus.hasResponseCN);
            }  catch (LockException le) {
                if(log.canLogError()){
                    log.error(Msg.def.get(Msg.expMessageFailureCN, "" + messageId, message.toString()), le);
                }
                status = false;
            }
            request.setResponseStatus(status);
            request.notifyAll();
        }
        // Returns true even when the marker or the status update failed; that outcome reaches
        // sendRequest through the response status.
        return true;
    }

}
