package mellano.epi.appserver;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Factory for ClientConnectionManager singletons.
 */
public class ClientConnectionManagerFactory {

    /**
     * get the singleton.
     * @return singleton
     * @throws SingletonNotSetException if singleton has not been set.
     */
    public static ClientConnectionManager get() throws SingletonNotSetException {
        // Throws instead of returning null, so callers need no null check.
        if (manager == null) {
            throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "ClientConnectionManagerFactory.manager"));
        }
        return manager;
    }

    /**
     * set the singleton.
     * @param man singleton
     * @throws SingletonAlreadySetException if the singleton has already been set.
     */
    public static void set(ClientConnectionManager man) throws SingletonAlreadySetException {
        // Unlike AppServerInfoFactory, any second set fails, even with the same instance. Call
        // setNull first to replace the manager.
        if (manager == null) {
            manager = man;
        } else {
            throw new SingletonAlreadySetException(
                Msg.def.get(Msg.expImmutableArgCN, "ClientConnectionManagerFactory.manager"));
        }
    }

    public static boolean isSet() {
        return (manager != null);
    }

    private static ClientConnectionManager manager = null;

    /**
     * Callback to release the singleton.
     */
    public static void setNull() {
        // After this, get throws until set is called again.
        ClientConnectionManagerFactory.manager = null;

    }

}
