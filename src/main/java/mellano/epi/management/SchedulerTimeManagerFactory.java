package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.util.RoundingSystemTimeManager;
import mellano.epi.util.TimeManager;

/**
 * <p>
 * Central point of access to a TimeManager object that may be used anywhere in
 * server to obtain current time.
 * </p>
 * 
 */
public class SchedulerTimeManagerFactory {

    private static TimeManager manager = null;

    /**
     * Retrieve the reference to the currently set TimeManager. If TimeManager
     * was not set, returns RoundingSystemTimeManager instance.
     * 
     * @return reference to TimeManager object
     * @see TimeManager
     * @see RoundingSystemTimeManager
     */
    public static TimeManager get() {
        // The default is created lazily. After the first get(), set() throws until setNull(), so a
        // custom manager must be set before any use.
        if (manager == null) {
            manager = new RoundingSystemTimeManager();
        }
        return manager;
    }

    /**
     * Sets the TimeManager that will be used
     * 
     * @param manager_
     *            The TimeManager to set
     * @throws SingletonAlreadySetException
     *             If a TimeManager is already set, use setNull() first.
     */
    public static void set(TimeManager manager_) throws SingletonAlreadySetException {
        // set(null) leaves the slot empty, and the next get() then creates the default.
        if (manager == null) {
            SchedulerTimeManagerFactory.manager = manager_;
        } else
            throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,
                "SchedulerTimeManagerFactory.manager"));

    }

    /**
     * Clears currently set TimeManager
     */
    public static void setNull() {
        SchedulerTimeManagerFactory.manager = null;
    }
}
