package mellano.epi.log;

/**EXCEPTION: Thrown when logging itself fails; Log prints such a failure to standard output instead of logging it.*/
public class LogException extends mellano.epi.error.ContractException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public LogException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public LogException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
