package mellano.epi.error;

/**EXCEPTION: Occurs when the APM attempts to cast an object to an invalid class or
 * interface type. Some known misuses of the APM may cause this
 * exception to be thrown.
 *
 * A typical reason for
 * this would be attempting to perform a linkage between two objects
 * that have invalid types or have incompatible types. Check that you
 * are attempting to access the correct Java classes and interfaces.*/
public class EpiClassCastException extends ContractException{static final long serialVersionUID = 7817749868939920506L;

  /**Creates an exception instance.
    *@param message The message to be thrown
  */
  public EpiClassCastException(String message) {
    // This is not a java.lang.ClassCastException, so catch blocks for that standard type will not
    // see it. It is a ContractException.
    super(message);
  }

  /**
   *Creates the exception.
   *@param message The message to be thrown.
   *@param cause The exception which caused this exception to be thrown.
   */
    public EpiClassCastException (String message, Throwable cause){
      super (message, cause);
    }
} /*End Exception*/
