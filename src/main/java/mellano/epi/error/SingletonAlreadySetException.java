package mellano.epi.error;

/** EXCEPTION: This exception shall be thrown when EPI.setDefaultEpi or
 * EPI.setWasEjbEpi are called when the corresponding singleton has already
 * been set.*/
public class SingletonAlreadySetException extends mellano.epi.error.ApplicationException { static final long serialVersionUID = -3349135039928102230L;

  /**Creates an exception instance.
    *@param message The message to be thrown
  */
  public SingletonAlreadySetException(String message) {
    // This takes a message only. The cause is fixed as null, so initCause cannot add one.
    super(message);
  }

} /*End Exception*/
