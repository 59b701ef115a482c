package mellano.epi.management;

/**EXCEPTION: Thrown when a management service cannot be configured, started, stopped or reached.*/
public class ManagementException extends mellano.epi.error.LoggedException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public ManagementException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public ManagementException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
