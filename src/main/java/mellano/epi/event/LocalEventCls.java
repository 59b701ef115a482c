package mellano.epi.event;

/**
 * Base class for a local (not persistent) event.
 */
public abstract class LocalEventCls extends EventCls {
    /** Event type. */
    public static final EventType type = 
        EventManagerFactory.get().createEventType(LocalEventCls.class);
}
