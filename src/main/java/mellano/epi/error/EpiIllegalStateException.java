package mellano.epi.error;

/**Exception that is thrown when a method is called when the state is not
    correct for the method call. i.e. calling epSetNumAttempts for an attachment
    that is already in a transaction.*/
public class EpiIllegalStateException extends ContractException {static final long serialVersionUID = 7909911250197377472L;
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    */
    public EpiIllegalStateException(String msg) {
        // This is not a java.lang.IllegalStateException. It is caught only as this type,
        // ContractException or a supertype of those.
        super(msg);
    }
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    *@param t The underlying exception.
    */
    public EpiIllegalStateException(String msg, Throwable t) {
        super(msg,t);
    }
}
