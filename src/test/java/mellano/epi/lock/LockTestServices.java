package mellano.epi.lock;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/** Service settings of the lock tests, started through the test constructor of Bootstrap. */
public final class LockTestServices {

    static {
        System.setProperty("mellano.epi.util.TestUtil.enabled", "true");
    }

    private LockTestServices() {
    }

    /** Test JNDI provider: lookup(String) answers from bindings, close() does nothing. */
    public static class Naming implements InitialContextFactory {
        static final Map bindings = new ConcurrentHashMap();

        public Context getInitialContext(Hashtable environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    if (method.getName().equals("lookup") && bindings.containsKey(args[0])) {
                        return bindings.get(args[0]);
                    }
                    if (method.getName().equals("lookup")) {
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    }
                    throw new OperationNotSupportedException(method.getName());
                });
        }
    }

    /** Binds a data source of the database at the url in the test JNDI and returns its name. */
    public static String dataSourceName(String url) {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL(url);
        ds.setUser("sa");
        ds.setPassword("");
        Naming.bindings.put("jdbc/locks", ds);
        return "jdbc/locks";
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

    /**
     * Log manager (once it is set, the agent binds a session to the starting thread), thread pool,
     * event manager and session manager, then the given services.
     */
    public static Bootstrap boot(HashMap[] more) throws ManagementException {
        HashMap[] all = new HashMap[4 + more.length];
        all[0] = service("Log Manager", mellano.epi.log.LogManagerCls.class, new Object[0]);
        all[1] = service("Thread Pool", mellano.epi.concurrent.ThreadPoolCls.class, new Object[] {
            "MaxQueueEntries", Integer.valueOf(100), "MaxThreads", Integer.valueOf(20),
            "MinThreads", Integer.valueOf(2), "InitialThreads", Integer.valueOf(2)});
        all[2] = service("Event Manager", mellano.epi.event.EventManagerCls.class, new Object[0]);
        all[3] = service("Session Manager", mellano.epi.session.SessionManagerCls.class, new Object[] {
            "UserContextClass", mellano.epi.session.EpiSessionContext.class.getName(),
            "SessionTimeout", Integer.valueOf(600000), "MaxSessionBeans", Integer.valueOf(-1),
            "delay", Long.valueOf(60000L), "period", Long.valueOf(60000L)});
        System.arraycopy(more, 0, all, 4, more.length);
        return new Bootstrap(all);
    }
}
