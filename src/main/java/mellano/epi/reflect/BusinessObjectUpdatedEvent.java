package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;

/**
 * This event is issued whenever a business object that supports
 * notifications has changed.
 *
 * @see mellano.epi.reflect.ModelAware
 * @see mellano.epi.reflect.BusinessObjectEvent
 * @see mellano.epi.reflect.BusinessObjectCreatedEvent
 * @see mellano.epi.reflect.BusinessObjectRemovedEvent
 * @see mellano.epi.reflect.Attribute
 * @see mellano.epi.event.EventType
 * @see mellano.epi.event.EventManager
 */
public class BusinessObjectUpdatedEvent extends BusinessObjectEvent {

  /**
   * This event type is used when sending events. Having the same event 
   * type instance for two or more evebnts of the same type improves
   * the event filtering performance.
   *
   * @see mellano.epi.event.EventType
   */
  public static final EventType type = EventManagerFactory.get().createEventType(BusinessObjectUpdatedEvent.class) ;
  
  /**
   * Set only by the constructor and never null once construction succeeds.
   */
  private EventGenerator obj ;
  /**
   * May be empty; only null is rejected.
   */
  private Attribute[] atrs ;
  
  /**
   * Constructs a business object updated event
   *
   * @param obj The object that was updated.
   * @param atrs The object attributes that were changed
   *
   * @exception mellano.epi.error.EpiIllegalArgumentException Thrown if <b>obj</b>
   * is null.
   * @exception mellano.epi.error.EpiIllegalArgumentException Thrown if <b>atrs</b>
   * is null.
   *
   * @see mellano.epi.reflect.BusinessObjectUpdatedEvent
   * @see mellano.epi.reflect.Mold
   * @see mellano.epi.reflect.EventGenerator
   * @see mellano.epi.reflect.Attribute
   */
  public BusinessObjectUpdatedEvent(EventGenerator obj, Attribute[] atrs) {
    // Object is checked before attributes, so when both are null the message names obj.
    if (obj == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "obj") ;
      throw new EpiIllegalArgumentException(msg) ;
    } 
    if (atrs == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "atrs") ;
      throw new EpiIllegalArgumentException(msg) ;
    }
    this.obj = obj ;
    // The array reference is stored as given, so later changes to its elements by the caller show
    // through getAttributes.
    this.atrs = atrs ;
  }
  
  
  /**
   * Returns the object that was updated.
   *
   * @return the business object updated.
   */
  public EventGenerator getObject() {
    return obj ;
  }
  
  /**
   * Get a collection of attributes for the business object updated.
   *
   * @return A collection of business object attributes.
   */
  public Attribute[] getAttributes() {
    // Returns the stored array itself; a listener that changes it affects every other listener of
    // the same event.
    return atrs ;
  }
  
  /**
   * Returns the singleton instance of business object updated event.
   *
   * @return the singleton instance of business object updated event.
   */
  public EventType getEventType() {
    // Overrides the parent's generic type so filtering can tell updates from other business object
    // events.
    return type ;
  }
}
