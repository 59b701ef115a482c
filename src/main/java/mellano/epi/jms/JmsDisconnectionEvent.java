package mellano.epi.jms;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * JMS is disconnected from the server. 
 */
public class JmsDisconnectionEvent extends JmsEvent
{
	// ------------------------------------ References -----------------------------------

	/** Event's type */
	public static final EventType type = 
			EventManagerFactory.get().createEventType(JmsDisconnectionEvent.class);

	/** the exception that caused the disconnection */
	private JmsEpiException e;

	// ------------------------------------ Construction ---------------------------------

	/**
	 * Constructs a new JmsDisconnectionEvent instance
	 */
	protected JmsDisconnectionEvent(String jmsManagerId, JmsEpiException e)
	{
		super(jmsManagerId);
		// Stored as given, with no null check, so getException() may return null.
		this.e = e;
	}

	// ------------------------------------ Event ----------------------------------------

	/** {@inheritDoc} */
	public EventType getEventType()
	{
		// Returns this class's own type rather than JmsEvent.type, so disconnections can be
		// subscribed to alone.
		return type;
	}

	/**
	 * Returns the exception that caused the disconnection
	 * @return the exception that caused the disconnection
	 */
	public JmsEpiException getException()
	{
		return e;
	}

	// ------------------------------------ Utilities ------------------------------------
	/**
	 * Converts the object to a string
	 */
	public String toString()
	{
		return toStringBuffer().toString();
	}

	/**
	 * Converts the object to a buffer. 
	 * For internal use
	 */
	protected StringBuffer toStringBuffer()
	{
		// Only the class name is printed; neither the manager id nor the cause appears.
		StringBuffer sb = new StringBuffer(100);
		sb.append(getClass().getName());
		return sb;
	}
}
