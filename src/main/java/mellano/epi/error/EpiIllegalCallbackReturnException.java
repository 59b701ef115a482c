package mellano.epi.error;

/**EXCEPTION: This exception is thrown when a callback is performed that returns no
 * value but results in an error within the APM. For example, logoff service
 * observers do not return any result but presumably can cause a problem within
 * a Facet that should not be ignored. The problem should be logged and then
 * immediately thrown to the caller.*/
public class EpiIllegalCallbackReturnException extends ContractException{static final long serialVersionUID = 6743569983185614149L;

  /**Creates an exception instance.
    *@param message The message to be thrown
  */
  public EpiIllegalCallbackReturnException(String message) {
    // Only a message constructor exists, so any underlying error must be described in the text.
    // The cause is fixed as null, so initCause cannot add one later.
    super(message);
  }

} /*End Exception*/
