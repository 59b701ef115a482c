package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementInitServlet;
import mellano.epi.management.ManagementServletCtxListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.Remote;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.naming.Context;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * Jetty starts the back end through ManagementServletCtxListener and ManagementInitServlet, which
 * reach the ManagementInit bean over JNDI, deployed in the embedded OpenEJB container by
 * META-INF/ejb-jar.xml. In one JVM narrowing is a cast.
 */
public class WebStartTest {

    static final String JNDI_NAME = "ManagementInitRemoteHome";

    static {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", LocalNarrowing.class.getName());
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/web-epi.xml");
    }

    static int startups;

    /** Counts the startup calls that reach the bean through the container. */
    public static class Startups {
        @AroundInvoke
        public Object count(InvocationContext call) throws Exception {
            if (call.getMethod().getName().equals("startup")) {
                startups++;
            }
            return call.proceed();
        }
    }

    /** In one JVM a remote reference is the object itself. */
    public static class LocalNarrowing implements PortableRemoteObjectDelegate {
        public Object narrow(Object obj, Class type) {
            return type.cast(obj);
        }

        public void exportObject(Remote obj) {
        }

        public Remote toStub(Remote obj) {
            return obj;
        }

        public void unexportObject(Remote obj) {
        }

        public void connect(Remote target, Remote source) {
        }
    }

    @Test
    public void jettyStartsAndStopsTheBackEnd() throws Exception {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler web = new ServletContextHandler();
        web.setInitParameter("bean-jndi", JNDI_NAME);
        web.addEventListener(new ManagementServletCtxListener());
        ServletHolder servlet = new ServletHolder(ManagementInitServlet.class);
        servlet.setInitParameter("bean-jndi", JNDI_NAME);
        servlet.setInitOrder(1);
        web.addServlet(servlet, "/init");
        server.setHandler(web);
        server.start();
        try {
            assertEquals(2, startups);
            assertTrue(Bootstrap.isStarted(false));
            assertTrue(SessionManagerFactory.isSet());
        } finally {
            server.stop();
        }
        assertTrue(Bootstrap.isInShutdown());
    }
}
