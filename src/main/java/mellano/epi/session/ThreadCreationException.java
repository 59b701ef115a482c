package mellano.epi.session;

import mellano.epi.error.ContractException;

/** Exception thrown when thread cannot be created
  */
public class ThreadCreationException extends ContractException {
    final static long serialVersionUID = -3644602386264368000L;

    /**
     * A constructor that accepts an error message and a cause.
     *
     * @param message The message describing the issue.
     * @param cause The underlying cause.
     */
    public ThreadCreationException( String message, Throwable cause)
    {
        // Keeps the underlying failure attached so it appears in the stack trace.
        super(message, cause);
    }
}
