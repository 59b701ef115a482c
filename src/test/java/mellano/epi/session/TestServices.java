package mellano.epi.session;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service settings for the tests of this part, started through the test constructor of
 * Bootstrap. The singletons it sets live for the JVM, so each test class boots once.
 */
public final class TestServices {

    private TestServices() {
    }

    /**
     * The start of the README's "Services with outside hosts": the application server's naming
     * stand-in with the example resource file (the UserTransaction, the synchronization registry
     * and the DataSources jdbc/example, jdbc/locks and jdbc/authz from Bitronix, JMS from ActiveMQ).
     * Called before H2 is first used: the server of the shared H2 file jdbc/locks listens on the loopback.
     */
    public static void jta() {
        System.setProperty("h2.bindAddress", "127.0.0.1");
        System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "appserver.naming.AppServerInitialContextFactory");
        System.setProperty("bitronix.tm.resource.configuration", "src/main/resources/appserver-resources.properties");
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

    public static HashMap logManager() {
        return service("Log Manager", mellano.epi.log.LogManagerCls.class, new Object[0]);
    }

    public static HashMap threadPool() {
        return service("Thread Pool", mellano.epi.concurrent.ThreadPoolCls.class, new Object[] {
            "MaxQueueEntries", Integer.valueOf(100), "MaxThreads", Integer.valueOf(4),
            "MinThreads", Integer.valueOf(1), "InitialThreads", Integer.valueOf(1)});
    }

    public static HashMap eventManager() {
        return service("Event Manager", mellano.epi.event.EventManagerCls.class, new Object[0]);
    }

    public static HashMap dataManager() {
        return service("Data Manager", mellano.epi.datamanager.DataManagerCls.class, new Object[0]);
    }

    public static HashMap sessionManager(String userContextClass, int timeoutMs, long sweepMs) {
        return service("Session Manager", SessionManagerCls.class, new Object[] {
            "UserContextClass", userContextClass, "SessionTimeout", Integer.valueOf(timeoutMs),
            "MaxSessionBeans", Integer.valueOf(-1), "delay", Long.valueOf(sweepMs), "period", Long.valueOf(sweepMs)});
    }

    /**
     * Log manager (once it is set, the agent binds a session to the starting thread), thread pool,
     * event and data managers, the given services, then the session manager.
     */
    public static Bootstrap boot(HashMap[] more) throws ManagementException {
        return boot(EpiSessionContext.class.getName(), more);
    }

    public static Bootstrap boot(String userContextClass, HashMap[] more) throws ManagementException {
        return boot(userContextClass, 600000L, more);
    }

    /**
     * The session manager sweeps sessions idle for 400 ms every sweepMs, each time in a session of
     * its own (600000: not while the tests run, so a slow run does not lose their sessions).
     */
    public static Bootstrap boot(String userContextClass, long sweepMs, HashMap[] more) throws ManagementException {
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
        HashMap[] all = new HashMap[5 + more.length];
        all[0] = logManager();
        all[1] = threadPool();
        all[2] = eventManager();
        all[3] = dataManager();
        // before the session manager, the first scheduled service, which brings in the scheduler
        System.arraycopy(more, 0, all, 4, more.length);
        all[4 + more.length] = sessionManager(userContextClass, 400, sweepMs);
        return new Bootstrap(all);
    }
}
