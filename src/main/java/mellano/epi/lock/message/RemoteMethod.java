package mellano.epi.lock.message;

import mellano.epi.lock.util.RemoteProcess;

import java.io.Serializable;

/**
 *	RemoteMethod interface should be implemented to perform some procedure on a 
 *  remote client or server upon receiving a particular message. The implementation
 *  of the available RemoteMethods is provided by lock. It is also possible to create
 *  additional user defined methods for executing specific tasks.<p>
 *	The <code>RemoteMethod</code> call back method is invoked by using the
 *  RemoteMethodMessage. An object implementing this method should be 
 *  passed as a parameter to the <code>RemoteMethodMessage.send(RemoteMethod, RemoteProcess, Message)</code>
 *  method or <code>RemoteMethodMessage.broadcast(RemoteMethod, RemoteProcess, Message)</code> method.
 *  The object can send its internal state to the remote client or server. Upon receiving the message,
 *  Lock invokes the <code>invoke()</code> method.  
 *	A RemoteMethod object is invoked with two parameters:
 *  <ol>
 *  <li> a reference to the RemoteProcess object, identifying the originator of the message.
 *  <li> a reference to the Messenger object associated with the received RemoteMethodMessage.  
 *       The Messenger interface provides methods for extraction and insertion of data into the message.
 *	</ol>
 *	
 *	@see		RemoteMethodMessage
 *	@see		Messenger
 *	@see		RemoteProcess
 */

public interface RemoteMethod extends Serializable {

    /**
     *	Performs the procedure of this RemoteMethod.
     *	@param  remoteProcess RemoteProcess object, identifying the originator of the message.
     *	@param  messenger Messenger object associated with the received RemoteMethodMessage.
     */
    public void invoke(RemoteProcess remoteProcess, Messenger messenger);

}
