package mellano.epi.lock;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Factory for accessing EPI LockManager singleton.
 */
public class LockManagerFactory
//------------------------------------------------------------------------
{
    //------------------------------------------------------------------------
    private static LockManager manager = null;

    /**
     * Obtain the LockManager singleton.
     *
     * @return the LockManager singleton
     */
    public static LockManager get() {
        // Throws instead of returning null, so a caller that gets a result always gets the
        // instance given to set().
        if (manager == null) {
            throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "LockManagerFactory.manager"));
        }
        return manager;
    }

    /**
     * Set the LockManager singleton.
     *
     * @param managerIn the new LockManager singleton value
     * @throws SingletonAlreadySetException if the singleton has already been
     *                                      set to a value (absolutely non-null).
     */
    public static synchronized void set(LockManager managerIn) throws SingletonAlreadySetException {
        // The singleton can be set only once. A second call fails even if it passes the same
        // instance, but passing null leaves it unset, so set() still works later.
        if (manager != null) {
            throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN, "LockManagerFactory.manager"));
        }
        manager = managerIn;
    }

    /**
     * Test whether the LockManager singleton is set.
     *
     * @return <code>true</code> if the LockManager singleton is set.
     */
    public static boolean isSet() {
        return manager != null;
    }

    /**
     * ONLY TO BE USED IN DEVEL CODE TO FORCE THE LockManager SINGLETON VALUE TO NULL
     * !!!  YOU CANNOT SET THIS VALUE TO NULL IN RUNTIME CODE !!!
     * It is never valid in runtime code to set the singleton to null, although
     * it may occurr the value is already null.
     */
    public static void setNull() {
        // Not synchronized with set(). After this call, get() throws again until set() stores a
        // new value.
        manager = null;
    }

    //------------------------------------------------------------------------
}
