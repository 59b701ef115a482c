package mellano.epi.error;

/**EXCEPTION: This exception should be thrown whenever is it required that work be
 * done within a transaction and it is not.*/
public class NotInTransactionException extends ContractException {static final long serialVersionUID = 5632336157564593071L;
    /**Creates an exception instance.
     *@param msg The message to be thrown.
     */
    public NotInTransactionException(String msg) {
      super(msg);
    }
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    *@param t The underlying exception.
    */
    public NotInTransactionException(String msg, Throwable t) {
      // Wrap the error that revealed the missing transaction here so it stays reachable through
      // getCause.
      super(msg, t);
    }
}
