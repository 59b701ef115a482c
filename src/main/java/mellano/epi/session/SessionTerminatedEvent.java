package mellano.epi.session;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * Event raised when an Epi application session is (permanently) terminated.
 */
public class SessionTerminatedEvent extends SessionEvent {
    /**
     * Event type
     */
    public static final EventType type = EventManagerFactory.get().createEventType(SessionTerminatedEvent.class);

    /**
     * Constructor. 
     */
    protected SessionTerminatedEvent() {
    }

    /**
     * Gets this event type.
     * @return SessionTerminatedEvent type.
     */
    public EventType getEventType() {return type;}


    /**
     * Returns String representation.
     * @return String representation
     */
    public String toString() {
        // Subclasses add detail by overriding toStringBuffer, and the extra text then shows up
        // here.
        return toStringBuffer().toString();
    }

    /**
     * Returns StringBuffer representation for extending by subclasses.
     * @return StringBuffer representation
     */
    protected StringBuffer toStringBuffer() {
        // The initial capacity of 100 only avoids early regrowth; longer text still fits.
        StringBuffer sb = new StringBuffer(100);
        sb.append(getClass().getName());
        return sb;
    }
}
