package mellano.epi.event;

import mellano.epi.error.EpiRuntimeException;

/**
 * Thrown when a consumer fails with a checked exception while an event is delivered to it.
 */
public class EventException
    extends EpiRuntimeException {
    static final long serialVersionUID = 1L;

    public EventException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
