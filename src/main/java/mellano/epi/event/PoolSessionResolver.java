package mellano.epi.event;

import mellano.epi.session.EpiSessionContext;

/**
 * Resolves no specific EpiSessionContext.
 */
public class PoolSessionResolver implements EventSessionResolver {
  /**
   * Always returns null.
   */
  @Override
  public EpiSessionContext resolve(Event event, EventConsumer consumer, EpiSessionContext session) {
    // Ignores all arguments, so no particular session is ever requested.
    return null;
  }
}
