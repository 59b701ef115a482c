package mellano.epi.appserver;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Singleton factory to obtain the AppServerInfo object.
 */
public class AppServerInfoFactory {

    /**
     * get the singleton.
     * @return singleton  instance  
     * @throws SingletonNotSetException if the singleton has not been set.
     */
    public static AppServerInfo get() throws SingletonNotSetException {
        // Throws instead of returning null, so callers such as AsyncLocalBean can cast the result
        // directly.
        if (manager == null) {
            throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "AppServerInfoFactory.manager"));
        }
        return manager;
    }

    /**
     * set the singleton.
     * @param man singleton instance  
     * @throws SingletonAlreadySetException  if the singleton has already been set to instance of a 
     * different class. 
     */
    public static void set(AppServerInfo man) throws SingletonAlreadySetException {
        // A second set with an instance of the same class is ignored and the first instance stays;
        // only an instance of a different class is rejected.
        if (manager == null) {
            manager = man;
        } else if (!man.getClass().getName().equals(manager.getClass().getName())) {
            throw new SingletonAlreadySetException(
                Msg.def.get(Msg.expImmutableArgCN, "AppServerInfoFactory.manager"));
        }
    }

    public static boolean isSet() {
        return (manager != null);
    }

    private static AppServerInfo manager = null;
}
