package mellano.epi.lock;

import mellano.epi.session.EpiSession;

/**
 * Indicates the requested lock is not available.
 */
public class LockNotAvailableException extends LockException
//-------------------------------------------------------------------------
{
    static final long serialVersionUID = -8821034317079933843L;

    /**
     * @param message any other information about this error
     */
    public LockNotAvailableException(final String message) {
        // Every constructor reports LockStatus.lockedCN. This one also leaves the session and
        // lockable null.
        super(message, null, null, null, LockStatus.lockedCN);
    }

    /**
     * @param message any other information about this error
     * @param session session that was trying to acquire the lock
     * @param lockable lockable object that couldn't be acquired
     */
    public LockNotAvailableException(final String message, final EpiSession session, final Lockable lockable) {
        super(message, session, lockable, null, LockStatus.lockedCN);
    }

    /**
     * @param lockType type
     * @param lockable lockable object
     */
    public LockNotAvailableException(final LockType lockType, Lockable lockable) {
        // Calls toString() on both arguments, so neither may be null. The session is left null.
        super(Msg.def.get(Msg.expLockFailedCN, lockType.toString(), lockable.toString()), null, lockable, null, LockStatus.lockedCN);
    }
}
