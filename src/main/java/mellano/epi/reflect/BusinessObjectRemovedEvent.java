package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * This event is issued whenever a business object is removed.
 *
 * @see mellano.epi.reflect.ModelAware
 * @see mellano.epi.reflect.BusinessObjectEvent
 * @see mellano.epi.reflect.BusinessObjectCreatedEvent
 * @see mellano.epi.reflect.BusinessObjectUpdatedEvent
 * @see mellano.epi.event.EventType
 * @see mellano.epi.event.EventManager
 */
public class BusinessObjectRemovedEvent extends BusinessObjectEvent {
  
  /**
   * This event type is used when sending events. Having the same event 
   * type instance for two or more evebnts of the same type improves
   * the event filtering performance.
   *
   * @see mellano.epi.event.EventType
   */
  public static final EventType type = EventManagerFactory.get().createEventType(BusinessObjectRemovedEvent.class) ;
  
  /**
   * Set only by the constructor and never null once construction succeeds.
   */
  private EventGenerator obj ;
  
  /**
   * Constructs a business object removed event.
   *
   * @param obj The object that was removed.
   *
   * @exception mellano.epi.error.EpiIllegalArgumentException Thrown if <b>obj</b>
   * is null.
   *
   * @see mellano.epi.reflect.BusinessObjectRemovedEvent
   * @see mellano.epi.reflect.EventGenerator
   */
  public BusinessObjectRemovedEvent(EventGenerator obj) {
    // Null is rejected up front so listeners calling getObject never receive null.
    if (obj == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "obj") ;
      throw new EpiIllegalArgumentException(msg) ;
    }
    this.obj = obj ;
  }
  
  /**
   * Returns the object that was removed.
   *
   * @return the object that was removed.
   */
  public EventGenerator getObject() {
    return obj ;
  }
  
  /**
   * Returns the singleton instance of business object removed event.
   *
   * @return the singleton instance of business object removed event.
   */
  public EventType getEventType() {
    // Overrides the parent's generic type so filtering can tell removals from other business
    // object events.
    return type ;
  }
}
