package mellano.epi.net;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementRuntimeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * Holds the options used to create and configure sockets and server sockets.
 **/

public final class SocketConfig
{
	private static final Log log = LogManagerCls.findLog(SocketManagerCls.class);	
	private static final String idCN = "ID";
	private static final String soKeepAliveCN = "SO_KEEPALIVE";
	private static final String oobInlineCN = "OOBINLINE";
	private static final String soRcvBufCN = "SO_RCVBUF";
	private static final String soReuseAddr = "SO_REUSEADDR";
	private static final String soSndBufCN = "SO_SNDBUF";
	private static final String soLingerCN = "SO_LINGER";
	private static final String soTimeoutCN = "SO_TIMEOUT";
	private static final String noDelayCN = "TCP_NODELAY";
	private static final String tcCN = "TRAFFIC_CLASS";
	private static final String sslEnbaledCN = "SSL_ENABLED";

	private String configName;
	/**
	 * null or a negative int means unset, and the socket keeps its default for that option.
	 */
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private int receiveBufSize = -1;
	private Boolean reuseAddr = null;
	private int sendBufSize = -1;
	private int lingerTm = -1;
	private Boolean isLingerEnabaled = null;
	private int soTimeout = -1;
	private Boolean noDelay = null;
	private int tc = -1;
	private SSLFactoryResolver sslResolver = null;

	public SocketConfig(String id)throws ManagementRuntimeException
	{
            configName = id;
           	
	}

	public String getId()
	{
		return configName;
	}
	/**
	 * The setters are package-private, so only code in this package can change a configuration.
	 */
	void setKeepAlive(Boolean on)
	{
		keepAlive = on;
	}
	public Boolean getKeepAlive()
	{
		return keepAlive;
	}
	void setOOBInline(Boolean on)
	{
		oobInline = on;
	}
	public Boolean getOOBInline()
	{
		return oobInline;
	}
	void setReceiveBufferSize(int size)
	{
		receiveBufSize = size;
	}
	public int getReceiveBufferSize()
	{
		return receiveBufSize;
	}
	void setReuseAddress(Boolean on)
	{
		reuseAddr = on;
	}
	public Boolean getReuseAddress()
	{
		return reuseAddr;
	}
	void setSendBufferSize(int size)
	{
		sendBufSize = size;
	}
	public int getSendBufferSize()
	{
		return sendBufSize;
	}
	/**
	 * A negative linger value disables linger.
	 */
	void setSoLinger(int linger)
	{
		// Sets linger: 5 enables it with 5 s, 0 enables it with zero wait, and -1 disables it.
		// Until this is called, isLingerEnabaled stays null and initSocket does not touch
		// SO_LINGER.
		lingerTm = linger;
		if (lingerTm > -1)
		{
			isLingerEnabaled = Boolean.TRUE;
		}
		else
		{
			isLingerEnabaled = Boolean.FALSE;
		}
	}
	public int getSoLinger()
	{
		return lingerTm;
	}
	void setSoTimeout(int timeout)
	{
		soTimeout = timeout;
	}
	public int getSoTimeout()
	{
		return soTimeout;
	}
	void setTcpNoDelay(Boolean on)
	{
		noDelay = on;
	}
	public Boolean getTcpNoDelay()
	{
		return noDelay;
	}
	void setTrafficClass(int tc)
	{
		this.tc = tc;
	}
	public int getTrafficClass()
	{
		return tc;
	}
	/**
	 * Set the resolver used to create SSL sockets; null means plain sockets.
	 * @param resolver the SSL factory resolver.
	 */
	void setSSLResolver(SSLFactoryResolver resolver)
	{
		sslResolver = resolver;
	}

	public SSLFactoryResolver getSSLResolver()
	{
		return sslResolver;
	}

	/**
	 * Initialize the socket with the attributes of this config data object.
	 * @param socket the socket.
	 * @throws IOException any io problem.
	 */
	public void initSocket(Socket socket) throws IOException
	{
		// Adds the resolver's handshake listener. createSocket skips the listener because its SSL
		// sockets have already finished the handshake.
		initSocketInternal(socket, true);
	}
	
	private void initSocketInternal(Socket socket,
									boolean useResolver) 
		throws IOException
	{
		Boolean boolObj = getKeepAlive();
		if (boolObj != null)
		{
			socket.setKeepAlive(boolObj.booleanValue() );
		}
		boolObj = getOOBInline();
		if (boolObj != null)
		{
			// OOBINLINE is skipped for SSL sockets because SSLSocket rejects it with a
			// SocketException. It is logged at info level instead, so the remaining options still
			// apply.
			if (socket instanceof SSLSocket)
			{
				if (log.canLogInfo())
				{
					log.info(Msg.def.get(Msg.unsupportedSSLconfigCN, oobInlineCN));
				}
			}
			else
			{
				socket.setOOBInline(boolObj.booleanValue() );
			}
		}
		int intValue = getReceiveBufferSize();
		if (intValue > -1)
		{
			socket.setReceiveBufferSize(intValue);
		}
		boolObj = getReuseAddress();
		if (boolObj != null)
		{
			socket.setReuseAddress(boolObj.booleanValue() );
		}
		intValue = getSendBufferSize();
		if (intValue > -1)
		{
			socket.setSendBufferSize(intValue);
		}
		if (isLingerEnabaled != null)
		{
			// When linger is disabled this passes false with -1; the time is ignored when linger
			// is off.
			socket.setSoLinger(isLingerEnabaled.booleanValue(), getSoLinger() );
		}
		intValue = getSoTimeout();
		if (intValue > -1)
		{
			socket.setSoTimeout(intValue);
		}
		boolObj = getTcpNoDelay();
		if (boolObj != null)
		{
			socket.setTcpNoDelay(boolObj.booleanValue() );
		}
		intValue = getTrafficClass();
		if (intValue > -1)
		{
			socket.setTrafficClass(intValue);
		}
		SSLFactoryResolver resolver = getSSLResolver();
		if ((useResolver) && (resolver != null))
		{
			resolver.handleNewSocket(socket);
		}
	}

	/**
	 * This function is responsible to initialize the opened server socket from this <code>SocketConfig</code>.
	 * @param serverSocket the opened server socket to configure.
	 * @throws IOException any io problem.
	  
	 */
	public void initServerSocket(ServerSocket serverSocket) throws IOException
	{
		// Only these three options apply to server sockets. The socket is already bound, so
		// SO_REUSEADDR and receive buffers above 64K set here do not affect the bind or the
		// listen.
		int intValue = getReceiveBufferSize();
		if (intValue > -1)
		{
			serverSocket.setReceiveBufferSize(intValue);
		}
		Boolean boolObj = getReuseAddress();
		if (boolObj != null)
		{
			serverSocket.setReuseAddress(boolObj.booleanValue() );
		}
   		intValue = getSoTimeout();
		if (intValue > -1)
		{
			serverSocket.setSoTimeout(intValue);
		}
	}

	public String display()
	{
		StringBuffer buf = new StringBuffer("SocketConfig[");

		buf.append(configName).append("]\n");

		Boolean boolObj = getKeepAlive();
		if (boolObj != null)
		{
			buf.append('\t').append(soKeepAliveCN);
			buf.append(" [").append(boolObj).append("]\n");
		}
		boolObj = getOOBInline();
		if (boolObj != null)
		{
			buf.append('\t').append(oobInlineCN);
			buf.append(" [").append(boolObj).append("]\n");
		}
		int intValue = getReceiveBufferSize();
		if (intValue > -1)
		{
			buf.append('\t').append(soRcvBufCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		boolObj = getReuseAddress();
		if (boolObj != null)
		{
			buf.append('\t').append(soReuseAddr);
			buf.append(" [").append(boolObj).append("]\n");
		}
		intValue = getSendBufferSize();
		if (intValue > -1)
		{
			buf.append('\t').append(soSndBufCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		// SO_LINGER is shown only while it is enabled.
		if ((isLingerEnabaled != null) && (isLingerEnabaled.booleanValue()))
		{
			buf.append('\t').append(soLingerCN);
			buf.append(" [").append(getSoLinger()).append("]\n");
		}
		intValue = getSoTimeout();
		if (intValue > -1)
		{
			buf.append('\t').append(soTimeoutCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		boolObj = getTcpNoDelay();
		if (boolObj != null)
		{
			buf.append('\t').append(noDelayCN);
			buf.append(" [").append(boolObj).append("]\n");
		}
		intValue = getTrafficClass();
		if (intValue > -1)
		{
			buf.append('\t').append(tcCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		SSLFactoryResolver resolver = getSSLResolver();
		if (resolver != null)
		{
			buf.append('\t').append(sslEnbaledCN);
			buf.append(" [").append(resolver.getClass().getName()).append("]\n");
		}
		return buf.toString();
	}
	/**
	 * Prints every option, set or not, with SO_LINGER -1 meaning off. OOBINLINE is not read from
	 * SSL sockets because they reject it. A SocketException stops the listing and appends "ERROR :
	 * " and the message.
	 */
	public static String displaySocket(Socket socket)
	{
		StringBuffer buf = new StringBuffer(socket.toString());

		try
		{
			 buf.append("\n\t").append(soKeepAliveCN).append(" [");
			 buf.append(socket.getKeepAlive()).append("]\n");
			 buf.append('\t').append(oobInlineCN).append(" [");
			 if (socket instanceof SSLSocket)
			 {
				 buf.append(Msg.def.get(Msg.unsupportedCN)).append("]\n");
			 }
			 else
			 {
				 buf.append(socket.getOOBInline()).append("]\n");
			 }
			 buf.append('\t').append(soRcvBufCN).append(" [");
			 buf.append(socket.getReceiveBufferSize()).append("]\n");
			 buf.append('\t').append(soReuseAddr).append(" [");
			 buf.append(socket.getReuseAddress()).append("]\n");
			 buf.append('\t').append(soSndBufCN).append(" [");
			 buf.append(socket.getSendBufferSize()).append("]\n");
			 buf.append('\t').append(soLingerCN).append(" [");
			 buf.append(socket.getSoLinger()).append("]\n");
			 buf.append('\t').append(soTimeoutCN).append(" [");
			 buf.append(socket.getSoTimeout()).append("]\n");
			 buf.append('\t').append(noDelayCN).append(" [");
			 buf.append(socket.getTcpNoDelay()).append("]\n");
			 buf.append('\t').append(tcCN).append(" [");
			 buf.append(socket.getTrafficClass()).append("]\n");
			 buf.append('\t').append(sslEnbaledCN).append(" [");
			 buf.append(socket instanceof SSLSocket).append("]\n");
		}
		catch (SocketException ex)
		{
			 buf.append("ERROR : " + ex.getLocalizedMessage());
		}
		return buf.toString();
	}

	/**
	 * Create a connection, using SSL when a resolver is set.
	 * @return a connected Socket initialized with this configuration.
	 * @param   host   the name or IP address of the host on which the server is running.
	 * @param	port   the port number on which the server accepts connections.
	 * @throws IOException if an I/O error occurs when creating the socket.
	 */
	public Socket createSocket(String host, int port) throws IOException 
	{
		Socket socket = null;			
		try 
		{
			if (sslResolver != null)
			{
				socket = sslResolver.createSocket(host, port);
			}
			else
			{
				socket = new Socket(host, port);
			}


				
			// false because the resolver has already completed the handshake, so a listener added
			// now would not see it.
			initSocketInternal(socket, false);
		}
		catch (IOException ioe)
		{
			// socket is null only when creation itself threw. Otherwise it is closed before
			// rethrowing, and a close error is dropped.
			if (socket != null)
			{
				try 
				{
					socket.close();
				}
				catch(IOException e1){}
			}	

			throw ioe;
		}
		return socket;
	}
	/**
	 * Create a connection, using SSL when a resolver is set.
	 * @return a connected Socket initialized with this configuration.
	 * @param   addr   the IP address of the host on which the server is running.
	 * @param	port   the port number on which the server accepts connections.
	 * @throws IOException if an I/O error occurs when creating the socket.
	 */
	public Socket createSocket(InetAddress addr, int port) throws IOException
	{
		Socket socket = null;			
		try 
		{
			if (sslResolver != null)
			{
				socket = sslResolver.createSocket(addr, port);
			}
			else
			{
				socket = new Socket(addr, port);
			}


				
			initSocketInternal(socket, false);
		}
		catch (IOException ioe)
		{
			if (socket != null)
			{
				try 
				{
					socket.close();
				}
				catch(IOException e1){}
			}	

			throw ioe;
		}
		return socket;
	}
	// static methods
	/**
	 * Utility function to display array of strings.
	 * @param strs the array to display.
	 * @return the displayed array.
	 */
	private static String dispStringArray(String[] strs)
	{
		// {"a","b"} gives "[a][b]"; an empty array gives "".
		StringBuffer buf = new StringBuffer();
		for (int i=0; i < strs.length; i++)
		{
			buf.append('[').append(strs[i]).append(']');
		}
		return buf.toString();
	}
	public ServerSocket createServerSocket(int port) throws IOException
	{
		
		ServerSocket serverSocket = null;

		try
		{
			if (sslResolver != null)
			{
				// With a resolver, the server socket demands client certificates.
				serverSocket = sslResolver.createServerSocket(port);
			}
			else
			{
				serverSocket = new ServerSocket(port);
			}


			initServerSocket(serverSocket);
		}
		catch (IOException ioe)
		{
			// A partly configured server socket is closed before rethrowing so its port is
			// released.
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
                                }
                                catch (IOException ioe2)
                                {
                                }
			}
			throw ioe;
		}
		return serverSocket;
	}
}
