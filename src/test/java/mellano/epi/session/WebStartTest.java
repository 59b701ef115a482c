package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.management.Bootstrap;
import mellano.epi.management.ManagementInit;
import mellano.epi.management.ManagementInitBean;
import mellano.epi.management.ManagementInitHome;
import mellano.epi.management.ManagementInitServlet;
import mellano.epi.management.ManagementServletCtxListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.util.Hashtable;

import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * Jetty starts the back end through ManagementServletCtxListener and ManagementInitServlet, which
 * reach the ManagementInit bean over JNDI. The EJB container's part (naming, narrowing, the bean's
 * life cycle) is played by the small classes below.
 */
public class WebStartTest {

    static final String JNDI_NAME = "ejb/mellano/epi/ManagementInit";

    static {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", LocalNarrowing.class.getName());
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/web-epi.xml");
    }

    static int startups;

    /** Naming of the container: the ManagementInit home under its JNDI name. */
    public static class Naming implements InitialContextFactory {
        public Context getInitialContext(Hashtable env) {
            return (Context) proxy(Context.class, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) throws Exception {
                    if (m.getName().equals("lookup") && JNDI_NAME.equals(String.valueOf(args[0]))) {
                        return home();
                    }
                    if (m.getName().equals("close")) {
                        return null;
                    }
                    throw new javax.naming.NameNotFoundException(String.valueOf(args == null ? m.getName() : args[0]));
                }
            });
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

    static ManagementInitHome home() {
        return (ManagementInitHome) proxy(ManagementInitHome.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (!m.getName().equals("create")) {
                    throw new IllegalStateException(m.getName() + " is not offered by this container");
                }
                final ManagementInitBean bean = new ManagementInitBean();
                bean.setSessionContext((SessionContext) EnterpriseBeansTest.context(SessionContext.class, "system"));
                bean.ejbCreate();
                return proxy(ManagementInit.class, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Exception {
                        if (m.getName().equals("startup")) {
                            startups++;
                            // StartupInfo is package-private: the call goes through reflection
                            ManagementInitBean.class.getMethod("startup", m.getParameterTypes()).invoke(bean, args);
                        } else if (m.getName().equals("shutdown")) {
                            bean.shutdown();
                        } else if (m.getName().equals("remove")) {
                            bean.ejbRemove();
                        } else {
                            throw new IllegalStateException(m.getName() + " is not offered by this container");
                        }
                        return null;
                    }
                });
            }
        });
    }

    static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(WebStartTest.class.getClassLoader(), new Class[] {type}, h);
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
