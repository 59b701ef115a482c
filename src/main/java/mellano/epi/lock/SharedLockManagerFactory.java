package mellano.epi.lock;

import mellano.epi.error.SingletonNotSetException;

/**
 * Provides support for singleton modes of operations,
 * for the lock manager.
 */
public class SharedLockManagerFactory {
	/**
	 * The singleton lock manager.
	 */
    private static volatile SharedLockManager manager = null;

	/**
	 * Obtains a singleton locking manager,
	 * or throws exception if none has been
	 * assigned as a singleton.
     */
    static public SharedLockManager get() {
        // Throws instead of returning null until set() has been called.
        SharedLockManager current = manager;
        if (current == null) {
            throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "SharedLockManagerFactory.manager"));
        }
        return current;
    }
	/**
	 * Allows an externally generated locking manager
	 * to be assigned as a singleton for all clients
	 * of this factory.
     */
    synchronized static void set(SharedLockManager manager) {
        // Passing null clears the singleton, after which get() throws and isSet() returns false.
        SharedLockManagerFactory.manager = manager;
    }
	/**
	 * Checks whether or not a singleton shared locking manager
	 * has been assigned and will be available for clients of this
	 * factory.
     */
    static public boolean isSet() {
        return (manager != null);
    }
}
