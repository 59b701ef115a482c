package mellano.epi.lock;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementException;

import java.util.ArrayList;
import java.util.HashMap;

/** Service settings of the lock tests, started through the test constructor of Bootstrap. */
public final class LockTestServices {

    static {
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
    }

    private LockTestServices() {
    }

    public static HashMap service(String name, Class cls, Object[] settings) {
        HashMap m = new HashMap();
        m.put("name", name);
        m.put("domainName", "EPI");
        m.put("description", name);
        m.put("verbose", Boolean.FALSE);
        m.put("auto-start", Boolean.TRUE);
        m.put("IsEnabled", Boolean.TRUE);
        m.put("remoteDeps", new ArrayList());
        m.put("class", cls.getName());
        for (int i = 0; i < settings.length; i += 2) {
            m.put(settings[i], settings[i + 1]);
        }
        return m;
    }

    /** Thread pool, event manager and session manager, then the given services. */
    public static Bootstrap boot(HashMap[] more) throws ManagementException {
        HashMap[] all = new HashMap[3 + more.length];
        all[0] = service("Thread Pool", mellano.epi.concurrent.ThreadPoolCls.class, new Object[] {
            "MaxQueueEntries", Integer.valueOf(100), "MaxThreads", Integer.valueOf(20),
            "MinThreads", Integer.valueOf(2), "InitialThreads", Integer.valueOf(2)});
        all[1] = service("Event Manager", mellano.epi.event.EventManagerCls.class, new Object[0]);
        all[2] = service("Session Manager", mellano.epi.session.SessionManagerCls.class, new Object[] {
            "UserContextClass", mellano.epi.session.EpiSessionContext.class.getName(),
            "SessionTimeout", Integer.valueOf(600000), "MaxSessionBeans", Integer.valueOf(-1),
            "delay", Long.valueOf(60000L), "period", Long.valueOf(60000L)});
        System.arraycopy(more, 0, all, 3, more.length);
        return new Bootstrap(all);
    }
}
