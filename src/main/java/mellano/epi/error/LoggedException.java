package mellano.epi.error;

/**This class handles logging exception messages. The contents of this
 * exception's message will be automatically logged whether or not you catch
 * this exception class. This class also enforces a standard at PID by
 * appending the current version of the APM to each exception message thrown.
 *
 *<p> This is a base class of EPI exceptions. It also inherits from
 * Chainable to provide exception chaining features. */
public abstract class LoggedException extends Exception implements mellano.epi.error.Chainable {static final long serialVersionUID = 855883010728051835L;
    private mellano.epi.error.ChainHelper chainHelper;

    /*The version string to append */
    private static final String APM_VERSION_SUFFIX = makeApmVersionSuffix();

    /**Constructs the exception with the specified message.*/
    public LoggedException(String message){
        this(message, null);
    }

    /**
     *Creates an exception instance.
     *@param message The message to be thrown.
     *@param cause The exception which caused this exception to be
     * thrown. Note that it is heavily preferred that you use the
     * single-argument constructor instead of passing in a null value here.
     */
    public LoggedException(String message, Throwable cause) {
        // Passing the cause here, even a null one, fixes it. A later initCause then throws
        // IllegalStateException.
        super(message, cause);
        chainHelper = new mellano.epi.error.ChainHelper(cause);
        // This runs last in this constructor but before any subclass constructor body. Subclass
        // fields are therefore still unset when Log.logThrowable receives this instance.
        mellano.epi.log.Log.logThrowable(this);
    }

    /**
     * Gets the message from this exception. As per EPI policy, this
     * method will append the APM version string to the exception message
     * unless it is already there.
     */
    public String getMessage() {
        String superMsg = super.getMessage();
        // The endsWith check keeps the suffix from being added twice when the stored message
        // already ends with it. A null message yields the suffix alone.
        if (superMsg == null || !superMsg.endsWith(APM_VERSION_SUFFIX)) {
            return appendApmVersion(superMsg);
        }
        return superMsg;
    }

    /**Appends the string to the end of the message. The purpose of this
     * method is to provide a uniform technique to add the same text
     * on to the end of exception messages. This is simply a utility
     * method as it is not compulsory to use it in order to meet the
     * EPI PID exception standard. One could just as easily add their own
     * text onto the end of the message themselves.
     *
     * @param message The message to which the version string is
     * appended.
     *
     * @return The message with the version string appended.
     */
    public static String appendApmVersion(String message ) {
        if ( message == null ) {
            // A null message becomes empty, so the result is just the suffix.
            message = "";
        }
        return message + APM_VERSION_SUFFIX;
    }

    /**Returns the string that is appended when appendApmVersion is called.
     * This is simply a utility method for cases where the client does not want
     * to depend on the APM, but wants to add the APM version suffix to a
     * String.
     *
     */
    public static String getApmVersion() {
        return APM_VERSION_SUFFIX;
    }

    /**Makes the version suffix for an APM release.*/
    private static String makeApmVersionSuffix() {
        // This runs once, when the class is loaded. With assertions enabled, a missing epi.version
        // fails class initialization; otherwise a localized placeholder stands in. The returned
        // suffix starts with a space.
        String version = mellano.epi.util.SysProperties
            .getProperty( "epi.version" );
        assert version != null : "APM version was null";
        if ( version == null ) {
            version = mellano.epi.error.Msg.def.get(Msg.msgMissingApmVersionCN);
        }
        return " " + mellano.epi.error.Msg.def.get(
            Msg.msgApmVersionForExceptionsCN,version);
    }
}
