/*
 * Holds one XmlDataStoreManager for the whole process: a single set call installs it, and later
 * get calls return that same instance.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * A global accessor to the XmlDataStoreManager.
 */
public class XmlDataStoreManagerFactory {

    private static XmlDataStoreManager manager = null;

    public static XmlDataStoreManager get() {
        if (manager == null) {
            // Reached when get is called before set has stored a manager, so set must run first.
            throw new SingletonNotSetException(
                    Msg.def.get(21, "XmlDataStoreManagerFactory.manager"));
        }
        return manager;
    }

    public static synchronized void set(XmlDataStoreManager manager) throws mellano.epi.error.SingletonAlreadySetException {
        if (XmlDataStoreManagerFactory.manager != null) {
            // A second set is refused and the first manager stays in place.
            throw new SingletonAlreadySetException(Msg.def.get(6, "XmlDataStoreManagerFactory.manager"));
        }
        XmlDataStoreManagerFactory.manager = manager;
    }

}
