package mellano.epi.session;

import mellano.epi.error.ApplicationException;

/**
 * An exception to be thrown when a session cannot be accessed, for example because its session id is invalid.
 */
public class InvalidSessionIdException extends ApplicationException {
    static final long serialVersionUID = 6588084486077083460L;

    /**
     * Create a new instance of a InvalidSessionIdException.
     * 
     * @param msg message
     */
    public InvalidSessionIdException(String msg) {
        // InternalSessionContext throws this when an id is unregistered, its session was removed,
        // or its token cannot be acquired.
        super(msg);
    }

    /**
     * Create a new instance of a InvalidSessionIdException with a cause (optional).
     * 
     * @param msg message
     * @param t cause (optional)
     */
    public InvalidSessionIdException(String msg, Throwable t) {
        super(msg, t);
    }
}
