package mellano.epi.lock;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementException;
import mellano.epi.session.TestServices;

import java.util.HashMap;

/** Service settings of the lock tests, started through the test constructor of Bootstrap. */
public final class LockTestServices {

    static {
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
    }

    private LockTestServices() {
    }

    /**
     * Log manager (once it is set, the agent binds a session to the starting thread), thread pool,
     * event manager and session manager, then the given services.
     */
    public static Bootstrap boot(HashMap[] more) throws ManagementException {
        HashMap[] all = new HashMap[4 + more.length];
        all[0] = TestServices.logManager();
        all[1] = TestServices.service("Thread Pool", mellano.epi.concurrent.ThreadPoolCls.class, new Object[] {
            "MaxQueueEntries", Integer.valueOf(100), "MaxThreads", Integer.valueOf(20),
            "MinThreads", Integer.valueOf(2), "InitialThreads", Integer.valueOf(2)});
        all[2] = TestServices.eventManager();
        all[3] = TestServices.sessionManager(mellano.epi.session.EpiSessionContext.class.getName(), 600000, 60000L);
        System.arraycopy(more, 0, all, 4, more.length);
        return new Bootstrap(all);
    }
}
