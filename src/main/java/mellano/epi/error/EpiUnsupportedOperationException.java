package mellano.epi.error;

/**EXCEPTION: Thrown to indicate that a method is not implemented.*/
public class EpiUnsupportedOperationException extends ContractException {static final long serialVersionUID = 2827227879944311631L;
    /**
      *Creates an exception instance.
      *@param msg The message to be thrown
      */
    public EpiUnsupportedOperationException(String msg) {
        // This is not a java.lang.UnsupportedOperationException, so catches of that standard type
        // will not see it.
        super(msg);
    }
    /**
      *Creates an exception instance.
      *@param msg The message to be thrown
     * @param cause The cause
      */
    public EpiUnsupportedOperationException(String msg, Throwable cause) {
        super(msg,cause);
    }
}
