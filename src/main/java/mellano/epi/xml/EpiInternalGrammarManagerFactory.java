package mellano.epi.xml;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Holds the single XmlGrammarManager instance.
 */

public class EpiInternalGrammarManagerFactory {

	/**
	 * Package-visible, so classes in this package can read or assign it directly without going
	 * through set.
	 */
	static XmlGrammarManager manager=null;

	/** Get the grammar manager.
	 *
	 * @exception SingletonNotSetException Generated if the manager is not set.
	 */
   	public static XmlGrammarManager get() throws SingletonNotSetException {
		if (manager == null) {
			 throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN,"EpiInternalGrammarManagerFactory.manager"));
		}
		return manager;
	}

	/** Set the grammar manager.
	 *
	 * @exception SingletonAlreadySetException Generated if the manager is already set.
	 */
    public static void set(XmlGrammarManager _manager) throws SingletonAlreadySetException {
		// Set only once. Passing null while unset leaves it unset, so a later set still succeeds.
		if (manager == null) {
			manager=_manager;
		} else {
			throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,"EpiInternalGrammarManagerFactory.manager"));
		}
	}


	/** Determines if the manager has been bound. */
    public static boolean isSet() {
        return (manager != null);
    }
}
