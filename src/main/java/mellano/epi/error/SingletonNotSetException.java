package mellano.epi.error;

/**EXCEPTION: This exception shall be thrown when the EPI Factory
 * fails to do an operation because an EPI has not been
 * registered. If <code>setAdditionalExplanation()</code> is called,
 * the exception text will be extended by <code>addl</code>
 * when the exception is constructed.*/
public class SingletonNotSetException extends mellano.epi.error.ContractException { static final long serialVersionUID = 2735437753859275982L;
   /**
    * This value is shared by all threads and instances. It is empty by default, so messages are
    * unchanged until setAdditionalExplanation is called.
    */
   private static String s_AdditionalExplanation="";

   /**
     *Creates an exception instance.
     *@param message The message to be thrown
     */
    public SingletonNotSetException(String message) {
        super(message+s_AdditionalExplanation);
    }

    /**
     *Creates the exception.
     *@param message The message to be thrown.
     *@param cause The exception which caused this exception to be thrown.
     */
    public SingletonNotSetException(String message, Throwable cause ){
        super(message+s_AdditionalExplanation,cause);
    }

    /**Passes {@code addl} into any subsequently created SingletonNotSetExceptions */
    static public void setAdditionalExplanation(String addl) {
        // Each call replaces any earlier text and affects only exceptions built afterwards. For
        // example, message "m" with addl "x" gives "m\nx".
        s_AdditionalExplanation = "\n"+addl;
    }
} /*End Exception*/
