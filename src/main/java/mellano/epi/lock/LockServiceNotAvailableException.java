package mellano.epi.lock;

import mellano.epi.error.ContractException;

/**
 * Exception thrown when a lock service is not available.
 */
public class LockServiceNotAvailableException extends ContractException {
    //------------------------------------------------------------------------

    static final long serialVersionUID = -3656562795072973802L;

    //------------------------------------------------------------------------
    /**
     * Instantiate a new <code>LockServiceNotAvailableException</code>.
     *
     * @param msg the message describing the specific exception.
     */
    public LockServiceNotAvailableException(String msg) {
        // It does not extend LockException, so a handler that catches only LockException will not
        // catch this.
        super(msg);
    }

    /**
     * Instantiate a new <code>LockServiceNotAvailableException</code>.
     *
     * @param msg   the message describing the specific exception.
     * @param cause the exception that caused this failure.
     */
    public LockServiceNotAvailableException(String msg, Throwable cause) {
        // Keeps the underlying failure as the cause.
        super(msg, cause);
    }

    //------------------------------------------------------------------------
}
