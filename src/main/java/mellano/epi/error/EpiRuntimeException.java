package mellano.epi.error;

/**
 * This class is provided for convenience to clients. The concept behind
 * this class is that exceptions
 * could be cleanly replaced by an EpiRuntimeException if desired and they could
 * then be distinguished. For example, a catch of EpiTransactionException
 * may too often end up catching more than intended. However a catch of
 * EpiRuntimeException will catch only those thrown by the client and so will
 * not catch secondary problems. */
public class EpiRuntimeException extends RuntimeException {static final long serialVersionUID = 9002839552841327263L;

    /**
     *Constructs the exception with the specified message.
     *@param message The exception message.
     */
    public EpiRuntimeException(String message){
        // This extends RuntimeException directly. Unlike ContractException, it is not passed to
        // Log.logThrowable, gets no version suffix and is not Chainable.
        super(message);
    }

    /**
     *Creates an exception instance.
     *@param message The message to be thrown
     *@param cause The exception which caused this exception to be thrown.
     */
    public EpiRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
