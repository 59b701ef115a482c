package mellano.epi.error;

/**EXCEPTION: Base of the checked exceptions that an application is expected to handle.*/
public abstract class ApplicationException extends mellano.epi.error.LoggedException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public ApplicationException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public ApplicationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
