package mellano.epi.event;

import mellano.epi.session.EpiSessionContext;

/**
 * Returns the original EpiSessionContext.
 */
public class OriginalSessionResolver implements EventSessionResolver {
  /**
   * Returns the given session.
   */
  @Override
  public EpiSessionContext resolve(Event event, EventConsumer consumer, EpiSessionContext session) {
    // Delivery stays in the session that reported the event.
    return session;
  }
}
