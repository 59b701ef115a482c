package mellano.epi.lock;

/**
 * Exception thrown when a lock cannot be granted
 * within the timeout.
 */
public class LockTimeoutException extends LockNotAvailableException
//-------------------------------------------------------------------------
{
    static final long serialVersionUID = 7070141476850083262L;

    /**
     * @param message Any other information relevant to the context of the exception
     */
    public LockTimeoutException(final String message) {
        super(message);
    }

    /**
     * @param type type
     * @param lockable lockable object
     * @param timeout timeout in milliseconds
     */
    public LockTimeoutException(final LockType type, Lockable lockable, int timeout) {
        // The timeout goes into the message in milliseconds. The type and lockable must not be
        // null, and the status is lockedCN as in the parent class.
        this(Msg.def.get(Msg.expLockTimeoutCN, type.toString(), lockable.toString(), Integer.toString(timeout)));
    }
}
