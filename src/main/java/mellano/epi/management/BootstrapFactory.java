/*
 * Holds the single Bootstrap instance in a static field that can be set only once. get throws
 * SingletonNotSetException while it is unset, and getNoCheck returns null instead, which lets
 * isStarted poll before any Bootstrap exists.
 */
package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Factory for Bootstrap object.
 */

public abstract class BootstrapFactory {

    private static Bootstrap bootstrap = null;

    private BootstrapFactory() {
    }

    public static Bootstrap get()
       throws SingletonNotSetException
    {
        if (bootstrap == null) {

            throw new SingletonNotSetException(
                mellano.epi.appserver.Msg.def.get(mellano.epi.appserver.Msg.expNullArgCN, "BootstrapFactory.bootstrap"));
        }
        return bootstrap;
    }

    public static Bootstrap getNoCheck() {

        return bootstrap;
    }

    public static void set(Bootstrap bootstrap)
        throws SingletonAlreadySetException
    {
        // Any second call throws, even with the same instance, which is why init checks isSet
        // first.
        if (BootstrapFactory.bootstrap == null)
            BootstrapFactory.bootstrap = bootstrap;
        else
            throw new SingletonAlreadySetException(
                mellano.epi.appserver.Msg.def.get(mellano.epi.appserver.Msg.expImmutableArgCN, "BootstrapFactory.bootstrap"));
    }

    public static boolean isSet() {
        return (bootstrap != null);
    }
}
