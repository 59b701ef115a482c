/*
 * Boots the management layer through ManagementInitServlet, as a web container would. It checks
 * that a job for a named pool and a JMS message for queue AsyncQ each run on another thread inside
 * AsyncLocalBean. The job and the listener record where they ran in the shared queue ran, and each
 * test polls that queue for up to 10 seconds.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.appserver.AsyncLocalBean;
import mellano.epi.jms.JmsManager;
import mellano.epi.jms.JmsManagerFactory;
import mellano.epi.jms.JmsProducer;
import mellano.epi.management.ManagementInitServlet;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.servlet.ServletConfig;

/**
 * The generic work-manager app server in the embedded OpenEJB container: ManagementInitBean, started
 * as a web container starts it, starts workmanager-epi.xml (InfoClass
 * mellano.epi.appserver.generic.AppServerInfoCls, thread pools Default and Second); the naming
 * stand-in answers the pools' work managers and the container's bean homes.
 */
public class AsyncLocalTest {

    static {
        // These properties are set in a static initializer so they are in place before boot
        // creates the first naming context and reads the configuration.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "appserver.naming.AppServerInitialContextFactory");
        System.setProperty("appserver.naming.ejbFactory", "org.apache.openejb.core.LocalInitialContextFactory");
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/workmanager-epi.xml");
        System.setProperty("bitronix.tm.journal", "null");
    }

    /**
     * Shared by the tests and the listener. It is unbounded and thread-safe, so the threads that
     * record never block.
     */
    static final BlockingQueue<String> ran = new LinkedBlockingQueue<String>();

    /** Where a job or a message ran: the thread, and whether in AsyncLocalBean. */
    static String where() {
        // The current thread's stack lists its callers, so any AsyncLocalBean frame shows the code
        // ran inside that bean.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (e.getClassName().equals(AsyncLocalBean.class.getName())) {
                return Thread.currentThread().getName() + " in AsyncLocalBean";
            }
        }
        return Thread.currentThread().getName();
    }

    /** The listener of the queue AsyncQ. */
    public static class Listener implements MessageListener {
        public void onMessage(Message m) {
            try {
                // An exception, including a failed cast of a non-text message, is recorded as its
                // text, so the poll gets an entry instead of timing out.
                ran.add(((TextMessage) m).getText() + " " + where());
            } catch (Exception e) {
                ran.add(e.toString());
            }
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        // The proxy answers getInitParameter("bean-jndi") with the home name and returns null for
        // every other call, including other init parameters.
        new ManagementInitServlet().init((ServletConfig) Proxy.newProxyInstance(AsyncLocalTest.class.getClassLoader(),
            new Class[] {ServletConfig.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    return m.getName().equals("getInitParameter") && "bean-jndi".equals(args[0]) ? "ManagementInitRemoteHome" : null;
                }
            }));
    }

    @Test
    public void poolJobRunsOnTheNamedPoolsWorkManagerThroughAsyncLocalBean() throws Exception {
        // The job is handed to the pool named Second and records its own thread.
        EpiSessionContext.run("Second", new Runnable() {
            public void run() {
                ran.add(where());
            }
        });
        String seen = ran.poll(10, TimeUnit.SECONDS);
        // The thread name must be wm/Second- followed by digits, and the frame must come from
        // AsyncLocalBean.
        assertTrue(seen, seen.matches("wm/Second-\\d+ in AsyncLocalBean"));
    }

    @Test
    public void queueMessageReachesItsListenerThroughAsyncLocalBean() throws Exception {
        // A session must be current while the producer is created and sends. The finally block
        // pops and ends it even if sending fails.
        EpiSessionContext s = EpiSessionContext.create();
        s.pushCurrentSession();
        try {
            JmsManager mgr = JmsManagerFactory.get();
            JmsProducer p = mgr.createProducer(mgr.getDestination("AsyncQ"));
            p.send(mgr.createTextMessage("hello"));
            p.close();
        } finally {
            s.popCurrentSession();
            s.terminate();
        }
        String seen = ran.poll(10, TimeUnit.SECONDS);
        // The listener puts the text first; .* accepts any thread name before the bean marker.
        assertTrue(seen, seen.matches("hello .* in AsyncLocalBean"));
    }
}
