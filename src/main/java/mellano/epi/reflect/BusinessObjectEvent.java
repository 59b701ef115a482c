package mellano.epi.reflect;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;
import mellano.epi.event.LocalEventCls;

/**
 * Abstract class to send local notification on ModelAware Objects.
 * <pre>
 * Parent: mellano.epi.event.LocalEventCls
 *
 * Sub1Classes: Business Object Events.
 * Examples:
 *   mellano.epi.reflect.BusinessObjectCreatedEvent
 *   mellano.epi.reflect.BusinessObjectUpdatedEvent
 *   mellano.epi.reflect.BusinessObjectRemovedEvent
 *
 * ModelAwareObjects posts their BusinessObjectEvent:
 * mellano.epi.reflect.ModelAware
 * mellano.epi.reflect.Model 
 *
 * Main usage: Will help you being notified locally for Business Object
 * changes and update your GUI if necessary, without using a Message
 * Broker or other notification mechanisms.
 * 
 * @see mellano.epi.event.LocalEvent
 * @see mellano.epi.reflect.ModelAware
 * @see mellano.epi.reflect.Model
 */
public abstract class BusinessObjectEvent extends LocalEventCls {
  
  /**
   * This event type is used whenever a listener is willing to be notified 
   * whenever any business object sends notifications. Having the same event type
   * instance for two or more evebnts of the same type improves the event filtering
   * performance.
   *
   * @see mellano.epi.event.EventType
   */
  public static final EventType type = EventManagerFactory.get().createEventType(BusinessObjectEvent.class) ;
  
  /**
   * Returns the singleton instance of business object event.
   *
   * @return the singleton instance of business object event.
   */
  public EventType getEventType() {
    // This generic type is used by subclasses that do not override it; the created, updated and
    // removed events each return their own.
    return type ;
  }
  
  /**
   * Protected so that instances exist only through concrete subclasses.
   */
  protected BusinessObjectEvent() {} 
  
}
