package mellano.epi.jms;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * JMS connection to the server was established. 
 */
public class JmsConnectionEstablishedEvent extends JmsEvent
{
	// ------------------------------------ References -----------------------------------

	/** Event's type */
	public static final EventType type = 
			EventManagerFactory.get().createEventType(JmsConnectionEstablishedEvent.class);

	// ------------------------------------ Construction ---------------------------------

	/**
	 * Constructs a new JmsConnectionEstablishedEvent instance
	 */
	protected JmsConnectionEstablishedEvent(String jmsManagerId)
	{
		super(jmsManagerId);
	}

	// ------------------------------------ Event ----------------------------------------

	/** {@inheritDoc} */
	public EventType getEventType()
	{
		// Returns this class's own type rather than JmsEvent.type, so listeners can subscribe to
		// established connections alone.
		return type;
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
		// Only the class name is printed; the manager id is not part of the text.
		StringBuffer sb = new StringBuffer(100);
		sb.append(getClass().getName());
		return sb;
	}
}
