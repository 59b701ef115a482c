package mellano.epi.event;

import mellano.epi.session.EpiSessionContext;

/**
 * Interface for classes that mutate the session resolution algorithm
 */
public interface EventSessionResolver {
    
    /**
     * Given info about the event, the consumer, and the calling context, determines
     * what session should be used for the call.  It is the responsibility of the
     * resolver code to create a new session if it decides one is necessary.
     */ 
    EpiSessionContext resolve( Event event, EventConsumer consumer, EpiSessionContext callerDefaultSession );
}
