/*
 * Abstract base for session events. It registers one EventType for itself when the class loads and
 * gives subclasses a toString built from toStringBuffer, which starts with the class name.
 */
package mellano.epi.session;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;
import mellano.epi.event.LocalEventCls;

/**
 * Base class for all session events.
 */
public abstract class SessionEvent extends LocalEventCls {

    public static final EventType type = EventManagerFactory.get()
        .createEventType(SessionEvent.class);

    
    protected SessionEvent() {
        // protect constructor, not used directly
    }

    public EventType getEventType() { return type; }

    public String toString() {
        return toStringBuffer().toString();   
    }

    protected StringBuffer toStringBuffer() {
        // Subclasses can append to the returned buffer; 100 is only its starting capacity.
        StringBuffer sb = new StringBuffer(100);
        sb.append(this.getClass().getName());
        return sb;
    }

}
