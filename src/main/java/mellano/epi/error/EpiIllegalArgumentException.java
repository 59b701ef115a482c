package mellano.epi.error;

/**EXCEPTION: Thrown to indicate that a method has been passed an illegal or
 * inappropriate argument.*/
public class EpiIllegalArgumentException extends ContractException {static final long serialVersionUID =  4943543087834520974L;

    /**
     *Creates an exception instance.
     *@param msg The message to be thrown
     */
     public EpiIllegalArgumentException(String msg) {
       // This is not a java.lang.IllegalArgumentException, so catches of that standard type do not
       // see it.
       super(msg);
     }

    /**
     *Creates an exception instance.
     *@param msg The message to be thrown
     *@param cause The underlying exception.
     */
    public EpiIllegalArgumentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
