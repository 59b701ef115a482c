package mellano.epi.jms;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;
import mellano.epi.event.LocalEventCls;

/**
 * Top-level class for events related to JMS
 */
public abstract class JmsEvent extends LocalEventCls
{
	// ------------------------------------ References -----------------------------------

	/** Event's type */
	public static final EventType type = 
			EventManagerFactory.get().createEventType(JmsEvent.class);

	/** the jmsManager that the event is related to */
	private String jmsManagerId;

	// ------------------------------------ Construction ---------------------------------

	/**
	 * Constructs a new JmsEvent instance
	 * @param jmsManagerId the id of the jms manager that caused the event
	 */
	protected JmsEvent(String jmsManagerId)
	{
		// Stored as given; subclasses pass the id of the manager that raised the event.
		this.jmsManagerId = jmsManagerId;
	}

	// ------------------------------------ Event ----------------------------------------

	/**
	 * Returns the id of the jmsManager that caused the event
	 * @return the id of the jmsManager that caused the event
	 */
	public String getJmsManagerId()
	{
		return jmsManagerId;
	}

	/** {@inheritDoc} */
	public EventType getEventType()
	{
		// Each subclass overrides this with its own static type, so JmsEvent.type is only reported
		// by subclasses that do not.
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
		// Only the class name is printed; the manager id is left out.
		StringBuffer sb = new StringBuffer(100);
		sb.append(getClass().getName());
		return sb;
	}
}
