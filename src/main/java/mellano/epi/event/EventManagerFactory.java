/*
 * Holds the single process-wide EventManager. get fails until a manager is set, set accepts only
 * one manager until setNull clears it, and isSet tells whether startService has finished.
 */
package mellano.epi.event;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

public class EventManagerFactory {
    /**
     * This is separate from manager being non-null. register stores the manager, but this flag
     * turns true only at the end of startService.
     */
    private static boolean isSet = false;
    private static EventManager manager = null;


    public static EventManager get() throws SingletonNotSetException {
        if (manager==null)
            throw new SingletonNotSetException(Msg.def.get(Msg.expSingletonNotSetCN, "EventManagerFactory.manager"));
        return manager;
    }

    public static void set(EventManager manager) throws SingletonAlreadySetException {
        // A second call throws even when it is given the same manager, so setNull must run first.
        if (EventManagerFactory.manager==null) {
            EventManagerFactory.manager = manager;
        } else
            throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN, "EventManagerFactory.manager"));
    }

    public static boolean isSet() {
        return isSet;
    }

    static void setIsSet() {
        isSet = true;
    }

    /**
     * Releases the singleton so that it can be set again.
     */
    public static void setNull() {
        manager = null;
        isSet = false;
    }
}
