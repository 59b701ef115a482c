package mellano.epi.session.tracking;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Holds the shared trace manager.
 * Singleton for this package.
 */
public class TraceManagerFactory {

    /** The shared instance */
    private static TraceManager manager = null;

    /**
     * Get the manager.
     * @return The shared instance
     * @throws SingletonNotSetException    If the instance hasn't been previously set
     */
	public static TraceManager get() {
		// Throws instead of returning null until set() has stored an instance.
		if (manager == null)
	 		throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN));
		return manager;
	}

    /**
     * Set the manager.
     * @param m The instance to share
     * @throws SingletonAlreadySetException    If the instance was previously set
     */
	public static synchronized void set(TraceManager m) throws SingletonAlreadySetException {
		// The manager can be set only once: a second call throws even with the same instance.
		// set(null) leaves it unset, so a later call still succeeds.
		if (TraceManagerFactory.manager != null)
			throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,"TraceManagerFactory.manager"));
		TraceManagerFactory.manager = m;
	}

    /**
     * Is the value set?
     * @return True if the value has been previously set
     */
    public static boolean isSet() {
		return (manager != null);
	}
}
