/*
 * Collects optional multicast socket options and later applies them to a MulticastSocket. Every
 * option starts unset (null for the Boolean ones, -1 for the int ones) and stays unset until its
 * setter is called. initSocket pushes only the options that are set onto a socket, and
 * createSocket opens a socket on a port and runs initSocket on it. display prints the options that
 * are set on this object, while displaySocket prints the values read back from a live socket.
 */
package mellano.epi.net;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementRuntimeException;

import java.io.IOException;
import java.net.MulticastSocket;

/**
 * Holds the options used to create and configure a multicast socket.
 **/

public final class MulticastSocketConfig
{
	private static final Log log = LogManagerCls.findLog(SocketManagerCls.class);	
	private static final String idCN = "ID";
	private static final String soBroadcastCN = "SO_BROADCAST";
	private static final String soRcvBufCN = "SO_RCVBUF";
	private static final String soReuseAddr = "SO_REUSEADDR";
	private static final String soSndBufCN = "SO_SNDBUF";
	private static final String soTimeoutCN = "SO_TIMEOUT";
	private static final String tcCN = "TRAFFIC_CLASS";
	private static final String timeToLiverCN = "TIME_TO_LIVE";
	private static final String loopbackModeCN = "LOOPBACK_MODE";

	/**
	 * Name given at construction; display prints it in the header.
	 */
	private String configName;
	/**
	 * Null means the option is left unset and initSocket does not touch the socket's own default.
	 */
	private Boolean loopbackMode = null;
	private Boolean soBroadcast = null;
	/**
	 * Any value of -1 or lower counts as unset, because every int check uses > -1; 0 is a real
	 * value, so setSoTimeout(0) is passed on, while setSoTimeout(-5) is skipped.
	 */
	private int timeToLive = -1;
	private int receiveBufSize = -1;
	private Boolean reuseAddr = null;
	private int sendBufSize = -1;
	private int soTimeout = -1;
	private int tc = -1;

	/**
	 * Only stores the id, with no check, so a null id prints as "null" in display.
	 */
	public MulticastSocketConfig(String id)throws ManagementRuntimeException
	{
            configName = id;
           	
	}

	public String getId()
	{
		return configName;
	}
	/**
	 * The value reaches MulticastSocket.setLoopbackMode unchanged, and there true disables local
	 * loopback.
	 */
	public void setLoopbackMode(Boolean disable)
	{
		loopbackMode = disable;
	}
	public Boolean getLoopbackMode()
	{
		return loopbackMode;
	}
	public void setTimeToLive(int ttl)
	{
		timeToLive = ttl;
	}
	public int getTimeToLive()
	{
		return timeToLive;
	}
	public void setBroadcast(Boolean on)
	{
		soBroadcast = on;
	}
	public Boolean getBroadcast()
	{
		return soBroadcast;
	}
	public void setReceiveBufferSize(int size)
	{
		receiveBufSize = size;
	}
	public int getReceiveBufferSize()
	{
		return receiveBufSize;
	}
	public void setReuseAddress(Boolean on)
	{
		reuseAddr = on;
	}
	public Boolean getReuseAddress()
	{
		return reuseAddr;
	}
	public void setSendBufferSize(int size)
	{
		sendBufSize = size;
	}
	public int getSendBufferSize()
	{
		return sendBufSize;
	}
	public void setSoTimeout(int timeout)
	{
		soTimeout = timeout;
	}
	public int getSoTimeout()
	{
		return soTimeout;
	}
	public void setTrafficClass(int tc)
	{
		this.tc = tc;
	}
	public int getTrafficClass()
	{
		return tc;
	}

	/**
	 * Options are applied one by one in a fixed order; if a setter throws, the options before it
	 * stay applied and the ones after it are skipped.
	 */
	public void initSocket(MulticastSocket socket) throws IOException
	{
		Boolean boolObj = getLoopbackMode();
		if (boolObj != null)
		{
			socket.setLoopbackMode(boolObj.booleanValue() );
		}
		int intValue = getTimeToLive();
		if (intValue > -1)
		{
			socket.setTimeToLive(intValue);
		}
		intValue = getReceiveBufferSize();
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
		
		intValue = getSoTimeout();
		if (intValue > -1)
		{
			socket.setSoTimeout(intValue);
		}
		boolObj = getBroadcast();
		if (boolObj != null)
		{
			socket.setBroadcast(boolObj.booleanValue());
		}
		intValue = getTrafficClass();
		if (intValue > -1)
		{
			socket.setTrafficClass(intValue);
		}
	}
	/**
	 * Lists options in a different order from initSocket. If only a time to live of 4 is set, the
	 * result is the header line followed by "\tTIME_TO_LIVE [4]\n".
	 */
	public String display()
	{
		StringBuffer buf = new StringBuffer("MulticastSocketConfig[");

		buf.append(configName).append("]\n");

		Boolean boolObj = getBroadcast();
		if (boolObj != null)
		{
			buf.append('\t').append(soBroadcastCN);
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
		
		intValue = getSoTimeout();
		if (intValue > -1)
		{
			buf.append('\t').append(soTimeoutCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		intValue = getTrafficClass();
		if (intValue > -1)
		{
			buf.append('\t').append(tcCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		intValue = getTimeToLive();
		if (intValue > -1)
		{
			buf.append('\t').append(timeToLiverCN);
			buf.append(" [").append(intValue).append("]\n");
		}
		boolObj = getLoopbackMode();
		if (boolObj != null)
		{
			buf.append('\t').append(loopbackModeCN);
			buf.append(" [").append(boolObj).append("]\n");
		}
		return buf.toString();
	}

	/**
	 * Create the necesary socket object.
	 * @param port the port number.
	 * @return the created socket.
	 * @throws IOException any io error.
	 */
	public MulticastSocket createSocket(int port) throws IOException
	{
		// The constructor binds to the port before initSocket runs, so every option is applied to
		// a socket that is already bound.
		MulticastSocket multicastSocket = new MulticastSocket(port);
		try
		{
			initSocket(multicastSocket);
		}
		catch (IOException ex)
		{
			// Closes the bound socket when configuration fails, so the port is not left held, and
			// then rethrows the original exception.
			multicastSocket.close();
			throw ex;
		}
		return multicastSocket;
	}


	// static methods

	public static String displaySocket(MulticastSocket socket)
	{
		// Reads the live values from the socket rather than from any config. The boolean getters
		// return primitives that are boxed here, so their null checks pass whenever those lines
		// are reached.
		StringBuffer buf = new StringBuffer(socket.toString());
		buf.append('\n');
		try
		{
			Boolean boolObj = socket.getBroadcast();
			if (boolObj != null)
			{
				buf.append('\t').append(soBroadcastCN);
				buf.append(" [").append(boolObj).append("]\n");
			}
			
			int intValue = socket.getReceiveBufferSize();
			if (intValue > -1)
			{
				buf.append('\t').append(soRcvBufCN);
				buf.append(" [").append(intValue).append("]\n");
			}
			boolObj = socket.getReuseAddress();
			if (boolObj != null)
			{
				buf.append('\t').append(soReuseAddr);
				buf.append(" [").append(boolObj).append("]\n");
			}
			intValue = socket.getSendBufferSize();
			if (intValue > -1)
			{
				buf.append('\t').append(soSndBufCN);
				buf.append(" [").append(intValue).append("]\n");
			}
			
			intValue = socket.getSoTimeout();
			if (intValue > -1)
			{
				buf.append('\t').append(soTimeoutCN);
				buf.append(" [").append(intValue).append("]\n");
			}
			
			intValue = socket.getTrafficClass();
			if (intValue > -1)
			{
				buf.append('\t').append(tcCN);
				buf.append(" [").append(intValue).append("]\n");
			}
			intValue = socket.getTimeToLive();
			if (intValue > -1)
			{
				buf.append('\t').append(timeToLiverCN);
				buf.append(" [").append(intValue).append("]\n");
			}
			boolObj = socket.getLoopbackMode();
			if (boolObj != null)
			{
				buf.append('\t').append(loopbackModeCN);
				buf.append(" [").append(boolObj).append("]\n");
			}
		}catch (Exception ex)
		{
			// Any exception ends the listing: the lines built so far are kept and the error text
			// is appended without a trailing newline.
			buf.append("ERROR : " + ex.getLocalizedMessage());
		}
		return buf.toString();
	}

}
