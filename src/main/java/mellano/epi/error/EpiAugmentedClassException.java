package mellano.epi.error;

/**EXCEPTION: This exception should be thrown when the APM encounters a problem that
 * involves augmented classes. The likely cause of this problem
 * is that a class is augmented improperly, although it could also indicate an
 * error in the APM. The cause of this should always be logged.*/
public class EpiAugmentedClassException extends ContractException{static final long serialVersionUID = 6418334493113449834L;

  /**Creates an exception instance.
    *@param message The message to be thrown
  */
  public EpiAugmentedClassException(String message) {
    super(message);
  }

  /**
   *Creates the exception.
   *@param message The message to be thrown.
   *@param cause The exception which caused this exception to be thrown.
   */
    public EpiAugmentedClassException (String message, Throwable cause){
      // Pass the underlying error here so it becomes this exception's cause, which the class
      // comment asks to be logged.
      super (message, cause);
    }
} /*End Exception*/
