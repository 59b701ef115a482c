package mellano.epi.error;

/**EXCEPTION: Thrown when an internal assumption of the code does not hold.*/
public class AssertionException extends mellano.epi.error.ContractException {static final long serialVersionUID = 1L;

    /**Constructs the exception with the specified message.*/
    public AssertionException(String msg) {
        super(msg);
    }

    /**Constructs the exception with the specified message and cause.*/
    public AssertionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
