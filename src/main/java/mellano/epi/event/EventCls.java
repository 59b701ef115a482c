/*
 * Base implementation of Event that keeps the timestamp, session id and principal name as plain
 * mutable fields. getEventType returns the shared EventType created for EventCls at class load.
 */
package mellano.epi.event;

/**
 * Base class of concrete Event events.
 */
public abstract class EventCls implements Event {
    /**
     * Stays 0 until setTimeStamp is called.
     */
    protected long time = 0;
    protected mellano.epi.session.EpiSessionId sessionId;
    protected String principalName;

    /**
     * The type object for the root type of the Event hierarchy.
     * @see mellano.epi.event.EventType
     */
    public static final EventType type =
        EventManagerFactory.get().createEventType(EventCls.class);
    /**
     * A subclass that declares its own type field must also override this method, as the example
     * in EventManager does; otherwise it reports EventCls's type.
     */
    public EventType getEventType() {
      return type;
    }
    public long getTimeStamp() {
        return time;
    }
    public mellano.epi.session.EpiSessionId getSessionId() {
        return sessionId;
    }
    public String getPrincipalName() {
        return principalName;
    }

    public void setTimeStamp(long t) {
        time = t;
    }

    public void setSessionId(mellano.epi.session.EpiSessionId sessionId) {
        this.sessionId = sessionId;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }
}
