package mellano.epi.session;

import mellano.epi.error.ContractException;

/**
 * The illegal concurrency exception. This exception is thrown when a write method on a business object is accessed by
 * multiple threads executed from the same call stack, while it is not supported concurrently.
 * 
 */
public class IllegalConcurrencyException extends ContractException {
    /**
     * Fixed so serialized instances stay readable after recompiling; change it only for an
     * incompatible change to the serialized form.
     */
    static final long serialVersionUID = -8001184610563051571L;

    /**
     * Create a new instance of a IllegalConcurrencyException.
     * 
     * @param msg message
     */
    public IllegalConcurrencyException(String msg) {
        super(msg);
    }

    /**
     * Create a new instance of a IllegalConcurrencyException with a cause (optional).
     * 
     * @param msg message
     * @param t cause (optional)
     */
    public IllegalConcurrencyException(String msg, Throwable t) {
        super(msg, t);
    }
}
