package mellano.epi.event;

/**
 * Must be implemented by classes that will consumer Events posted
 * by the EventManager
 * This interface is usually implemented by Facet helper classes.
 * and is registered with the EventManager (either directly or indirectly
 * by the useOfEventType method of EPI_Bean_Facet) to
 * receive the events it is interested in.
 */
public interface EventConsumer {
  /*
   * This method will be called by the EventManager when events that
   * are interested in are available.
   */
    void eventAvailable(Event event) throws java.lang.Exception;
}
