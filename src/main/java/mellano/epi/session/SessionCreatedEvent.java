/*
 * Marks a session's creation as an event with its own EventType, created once when the class
 * loads; the event prints as its class name alone.
 */
package mellano.epi.session;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * Event signalling that a session has been created.
 */
public class SessionCreatedEvent extends SessionEvent {

    /**
     * Hides SessionEvent.type, so getEventType reports this subtype's own type.
     */
    public static final EventType type = EventManagerFactory.get()
        .createEventType(SessionCreatedEvent.class);

    
    protected SessionCreatedEvent() {
        // protect constructor, not used directly
    }

    public EventType getEventType() { return type; }

    public String toString() {
        return toStringBuffer().toString();   
    }

    protected StringBuffer toStringBuffer() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(this.getClass().getName());
        return sb;
    }

}
