package mellano.epi.error;

/**EXCEPTION:This exception should be thrown whenever concurrent changes to the data
 * should not be allowed. This is likely to be in situations where caching
 * is allowed but someone has to have the exclusive right to update the data
 * object.*/
public class ConcurrentUpdateException extends ContractException {static final long serialVersionUID = 5748370183244132881L;
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    */
    public ConcurrentUpdateException(String msg) {
      // This is unchecked. Through LoggedRuntimeException, construction passes the new instance to
      // Log.logThrowable, whether or not it is thrown.
      super(msg);
    }
    /**Creates an exception instance.
    *@param msg The message to be thrown.
    *@param t The underlying exception.
    */
    public ConcurrentUpdateException(String msg, Throwable t) {
      super(msg, t);
    }
}
