package mellano.epi.jms;

import mellano.epi.appserver.ClientConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.ClientConnectionManagerFactory;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.util.TestUtil;

import java.security.PrivilegedAction;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Support class for JmsManagerCls. 
 * Keeps data about all JMS connections.
 */
public final class JmsData
{
	// ------------------------------------ References -----------------------------------

	/** the logger */
	private static final Log log = LogManagerCls.findLog(JmsData.class);

	  // ------------------------------------ Data ------------------------------------------

	/** Jms connection information */
	private ClientConnection clientConn;

	private QueueConnection queueConn;
	
	/** Jms session info */
	private QueueSession queueSess;

	/**
	 * the pointer back to the jmsManager that maintains the session.
	 */
	private JmsManagerCls jmsManager;

	/** The connection time */
	private long connTm = 0;

	// ------------------------------------ Construction ----------------------------------

	/**
	 * Constructs a new JmsData instance
	 */
	private JmsData()
	{
	}

	/**
	 * Constructs a new JmsData instance
	 * @param mng The managed that creates jms data
	 */
	JmsData(JmsManagerCls mng)
	{
		jmsManager = mng;
	}

	// ------------------------------------ Utilities ------------------------------------

	/**
	 * Returns the connection time
	 */
	public long getConnectionTime()
	{
		return connTm;
	}

	/**
	 * Returns the manager that uses the data.
	 *  @return the manager that uses the data
	 */
	public JmsManager getJmsManager()
	{
		return jmsManager;
	}

	/**
	 * Returns the JMS queue session
	 * @return the JMS queue session
	 */
	public QueueSession getQueueSession()
	{
		return queueSess;
	}

	/**
	 * Returns the client connection
	 * @return the client connection
	 */
	public ClientConnection getClientConnection()
	{
		return clientConn;
	}
	
	/**
	 * Returns the JMS queue connection
	 * @return the JMS queue connection
	 */
	public QueueConnection getQueueConnection()
	{
		return queueConn;
	}

	// ------------------------------------ JMS Data ------------------------------------

	/**
	 * Inits the JMS data.
	 * @param conn an exisintg client connection to work with. 
	 *  Might be null - in this case a new connection will be created
	 * @throws JmsEpiException in case of internal error
	 */
	synchronized void init(ClientConnection conn) throws JmsEpiException
	{
		// Set at the start of every attempt, including attempts that fail.
		connTm = System.currentTimeMillis();
		// Stays false on every exit except a full success, so the finally block below closes
		// whatever was half built.
		boolean done = false;

		try
		{
			// Create the connection
			if(conn == null)
			{
				// Find the client connection object
				String connName = jmsManager.getClientConnectionName();
				// A null conn means a new client connection, looked up by the manager's configured
				// connection name.
				clientConn = ClientConnectionManagerFactory.get().get(connName);
				if(log.canLogDebug())
					log.debug("JmsData.init(): create ClientConnection = " + clientConn);
			}
			else
				clientConn = conn;

			final JmsData jd = this;

			// Create the JMS objects
			PrivilegedAction pa = new PrivilegedAction()
			{
				// PrivilegedAction.run cannot throw checked exceptions, so failures are returned
				// as a JmsEpiException and null means success.
				public Object run()
				{
					try
					{
						jd.queueConn = jd.jmsManager.getQueueConnection(jd.clientConn);
						if(log.canLogDebug())
							log.debug("JmsData.init(): create QueueConnection = " + jd.queueConn);
						// Non-transacted session with AUTO_ACKNOWLEDGE.
						jd.queueSess = jd.queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
						if(TestUtil.IsInTestCN)
							TestUtil.get().onJmsQueueSessionAllocated();
						
						if(log.canLogDebug())
							log.debug("JmsData.init(): create QueueSession = " + jd.queueSess);
						// Started only after the session exists, so delivery never begins without
						// a session.
						jd.queueConn.start();
						return null;
					}
					catch(Throwable ex)
					{
						if(log.canLogDebug())
						{
							ex.printStackTrace();
						}
						return new JmsEpiException(ex.getLocalizedMessage(), ex);
					}
				}
			};

			Object ret = null;
			try
			{
				ret = getClientConnection().doAs(pa);
			}
			catch(Throwable ex)
			{
				if(log.canLogDebug())
				{
					ex.printStackTrace();
				}
				throw new JmsEpiException(ex.getLocalizedMessage(), ex);
			}
			// Any non-null result can only be the exception built in run(), so the cast holds.
			if(ret != null)
				throw (JmsEpiException)ret;
			
			done = true;
		}
		catch(ClientConnectionException cEx)
		{
			// Lookup failures from the connection manager are rethrown as JmsEpiException.
			throw new JmsEpiException(cEx.getLocalizedMessage(), cEx);
		}
		finally
		{
			// Also runs for unchecked errors, leaving the fields cleared by close().
			if(!done)
				close();
		}
	}

	/**
	 * Closes all the JMS objects.
	 */
	synchronized void close()
	{
		if(log.canLogDebug())
			log.debug("JmsData.close(): " + this.toString());

		final JmsData jd = this;

		// Close the JMS objects
		PrivilegedAction pa = new PrivilegedAction()
		{
			public Object run()
			{
				// Try to close the session
				if(jd.queueSess != null)
				{
					// Session is closed before its connection; a failure here is only logged, so
					// the connection is still closed.
					try
					{
						if(log.canLogDebug())
							log.debug("JmsData.close(): QueueSession = " + String.valueOf(jd.queueSess));
						jd.queueSess.close();
					}
					catch(Throwable any)
					{
						if(log.canLogError())
							log.error(any.getLocalizedMessage(), any);
					}
				}

				// Try to close the connection
				try
				{
					if(jd.queueConn != null)
					{
						if(log.canLogDebug())
							log.debug("JmsData.close(): QueueConnection = " + String.valueOf(jd.queueConn));
						jd.queueConn.close();
					}
				}
				catch(Throwable any)
				{
					if(log.canLogError())
						log.error(any.getLocalizedMessage(), any);
				}
				return null;
			}
		};

		try
		{
			// With no client connection the JMS objects are not closed, but the finally block
			// still clears the fields.
			if(clientConn != null)
			{
				try
				{
					clientConn.doAs(pa);
				}
				finally
				{
					if(log.canLogDebug())
						log.debug("JmsData.close(): ClientConnection = " + clientConn.toString());
					// Runs even when doAs throws, so the client connection is always released.
					clientConn.close();
				}
			}
		}
		catch(Throwable ex)
		{
			if(log.canLogError())
				log.error(ex.getLocalizedMessage(), ex);
		}
		finally
		{
			// Fields are cleared even after failures, so close() may be called again.
			clientConn = null;
			queueConn = null;
			// Release the session
			if(queueSess != null)
			{
				// The freed hook fires only when a session was held, matching the allocated hook
				// in init.
				if(TestUtil.IsInTestCN)
					TestUtil.get().onJmsQueueSessionFreed();
				queueSess = null;
			}
		}
	}
}
