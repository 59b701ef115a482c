package mellano.epi.net;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**  This class resolves the socket factories used to create SSL sockets.
 * The default implementation uses the default SSL factories;
 * subclasses can replace the factories.
 */
 

public class SSLFactoryResolver
{
	private static final Log log = LogManagerCls.findLog(SSLFactoryResolver.class);

	private SocketFactory socketFactory = null;
	private ServerSocketFactory serverSocketFactory = null;

	/**  Create the object with default SSL native factories.
	  */

	public SSLFactoryResolver()
	{
		socketFactory = SSLSocketFactory.getDefault();
		serverSocketFactory = SSLServerSocketFactory.getDefault();
	}

	/**  Set the object's socket factories.
	  *
	  * @param sf the socket factory to use.
	  * @param ssf the server socket factory to use.
	  */

	protected void setFactories(SocketFactory sf, ServerSocketFactory ssf)
	{
		// The factories are not checked. They must produce SSL sockets, because the create methods
		// cast their results.
		socketFactory = sf;
		serverSocketFactory = ssf;
	}

	/**  Get the socket factory to use.
	  */

	public final SocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	/**  Get the server socket factory to use.
	  */

	public final ServerSocketFactory getServerSocketFactory()
	{
		return serverSocketFactory;
	}
	

	/**
	* Used to create a server socket that requires client authentication.
	* @param	port	the port to listen to
	* @return	SSLServerSocket
	* @throws	IOException is an I/O error occurs when opening the socket.
	*/
	public SSLServerSocket createServerSocket(int port) throws IOException 
	{
		// Every client must present a certificate, or its handshake on this socket fails.
		SSLServerSocket serverSocket = (SSLServerSocket)getServerSocketFactory().createServerSocket(port);
		serverSocket.setNeedClientAuth(true);
		return serverSocket;
	}
	/**
	 * Create a SSL connection.
	 * @return a Socket ready to be used to communicate with a secured service.
	 * The socket created is also connected and the handshake is done. 
	 * @param   addr   the IP address of the host on which the server is running.
	 * @param	port   the port number on which the server accepts connections.
	 * @throws IOException if an I/O error occurs when creating the socket.
	 */
	public SSLSocket createSocket(InetAddress addr, int port) throws IOException 
	{

		SSLSocket socket = (SSLSocket)getSocketFactory().createSocket(addr, port);
		try 
		{
			// The handshake is forced here so that certificate or protocol errors surface from
			// this call rather than on first I/O. The socket is closed before rethrowing so it
			// does not stay open, and a close error is dropped so the handshake error is the one
			// reported.
			socket.startHandshake();
		}
		catch (IOException ioe)
		{
			try 
			{
				socket.close();
			}
			catch(IOException e1){}
			throw ioe;
		}
		return socket;
	}

	/**
	 * Create a SSL connection.
	 * @return a Socket ready to be used to communicate with a secured service.
	 * The socket created is also connected and the handshake is done. 
	 * @param   host   the name or IP address of the host on which the server is running.
	 * @param	port   the port number on which the server accepts connections.
	 * @throws IOException if an I/O error occurs when creating the socket.
	 */
	public SSLSocket createSocket(String host, int port) throws IOException 
	{
		SSLSocket socket = (SSLSocket)getSocketFactory().createSocket(host, port);
		
		try 
		{
			// The handshake is forced for the same reason as the InetAddress overload.
			socket.startHandshake();		
		}
		catch (IOException ioe)
		{
			try 
			{
				socket.close();
			}
			catch(IOException e1){}	
			throw ioe;	
		}
		return socket;
	}

	public void handleNewSocket(Socket socket) throws IOException 
	{
		// Plain sockets pass through unchanged. Only SSL sockets get the listener, which fires
		// after each handshake that completes on them.
		if (socket instanceof SSLSocket)
		{
			SSLSocket secSocket = (SSLSocket)socket;
			secSocket.addHandshakeCompletedListener(new SSLHandshakeCallback(secSocket));
		}
	}

	private static class SSLHandshakeCallback implements HandshakeCompletedListener
	{
		private SSLSocket secSocket = null;
		
		private SSLHandshakeCallback(SSLSocket socket)
		{
			secSocket = socket;
		}
	
		public void handshakeCompleted(HandshakeCompletedEvent event)
		{
			try 
			{
				// The first certificate in the chain is the peer's own. If the peer was not
				// authenticated, getPeerCertificates throws, and that is logged as an error.
				X509Certificate xcert = (X509Certificate)event.getPeerCertificates()[0];
				String peer = xcert.getSubjectDN().getName();
				if (log.canLogDebug())
				{
					log.debug(Msg.def.get(Msg.sslHandshakeInfoCN, secSocket.toString(), peer));
				}
			} 
			catch (SSLPeerUnverifiedException pue) 
			{
				if (log.canLogError())
				{
					log.error(Msg.def.get(Msg.sslHandshakeErrorCN, secSocket.toString(), pue.toString()), pue);
				}
			}
		}
	}
}
