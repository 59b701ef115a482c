package mellano.epi.error;

/** The base class of EPI beans exception classes that are
 * runtime exceptions ("unchecked" exceptions).
 */
public abstract class LoggedRuntimeException extends RuntimeException
implements mellano.epi.error.Chainable {static final long serialVersionUID = 1980634255794829147L;
    private mellano.epi.error.ChainHelper chainHelper;

    /**Constructs the exception with the specified message.*/
    public LoggedRuntimeException(String message) {
        this(message, null);
    }

   /**
    *Creates an exception instance.
    *@param message The message to be thrown.
    *@param cause The exception which caused this exception to be thrown.
    * Note that it is heavily preferred that you use the
    * single-argument constructor instead of passing in a null value here.
    */
    public LoggedRuntimeException(String message, Throwable cause) {
        super(message,cause);
        chainHelper = new mellano.epi.error.ChainHelper(cause);
        // This is called during construction, before subclass constructors finish, whether or not
        // the exception is ever thrown.
        mellano.epi.log.Log.logThrowable(this);
    }

    /**
     * Gets the message from this exception. As per APM policy, this
     * method will append the APM version string to the exception message.
     */
    public String getMessage() {
        // Unlike LoggedException, this appends the suffix on every call with no endsWith check. A
        // null message becomes the suffix alone.
        return mellano.epi.error.LoggedException.appendApmVersion(
                super.getMessage() );
    }
}
