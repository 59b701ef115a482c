package mellano.epi.jms;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * JMS connection to the server could not be established. 
 */
public class JmsConnectionNotEstablishedEvent extends JmsEvent
{
	// ------------------------------------ References -----------------------------------

	/** Event's type */
	public static final EventType type = 
			EventManagerFactory.get().createEventType(JmsConnectionNotEstablishedEvent.class);

	/** the exception that prevented the connection */
	private JmsEpiException e;

	// ------------------------------------ Construction ---------------------------------

	/**
	 * Constructs a new JmsConnectionNotEstablishedEvent instance
	 */
	protected JmsConnectionNotEstablishedEvent(String jmsManagerId, JmsEpiException e)
	{
		super(jmsManagerId);
		// Stored as given, with no null check, so getException() may return null.
		this.e = e;
	}

	// ------------------------------------ Event ----------------------------------------

	/** {@inheritDoc} */
	public EventType getEventType()
	{
		// Returns this class's own type rather than JmsEvent.type, so failed connections can be
		// subscribed to alone.
		return type;
	}

	/**
	 * Returns the exception that prevented the connection
	 * @return the exception that prevented the connection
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
		// Only the class name is printed; neither the manager id nor the exception appears.
		StringBuffer sb = new StringBuffer(100);
		sb.append(getClass().getName());
		return sb;
	}
}
