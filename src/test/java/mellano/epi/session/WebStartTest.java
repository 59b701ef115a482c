package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.management.Bootstrap;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.naming.Context;

/**
 * Jetty deploys console/ with its WEB-INF/web.xml: ManagementServletCtxListener and ManagementInitServlet
 * start the back end through the ManagementInit bean, which the embedded OpenEJB container deploys from
 * the project's META-INF/ejb-jar.xml; PortableRemoteObject.narrow goes to the served ORB.
 */
public class WebStartTest {

    static {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
    }

    /** Jetty on a free loopback port with console/ as a web application, its JSPs compiled by Jasper. */
    static Server console(File tmp) throws Exception {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        WebAppContext web = new WebAppContext(WebStartTest.class.getResource("/console").toExternalForm(), "/");
        web.setTempDirectory(tmp);
        web.setParentLoaderPriority(true);
        web.setThrowUnavailableOnStartupException(true);
        web.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        web.addBean(new ServletContextHandler.Initializer(web, new JettyJasperInitializer()), true);
        server.setHandler(web);
        server.start();
        return server;
    }

    @Test
    public void jettyStartsAndStopsTheBackEnd() throws Exception {
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/web-epi.xml");
        Server server = console(new File("target/web-start"));
        try {
            WebAppContext web = (WebAppContext) server.getHandler();
            assertTrue(web.getServletHandler().getServlet("ManagementInit").isAvailable());
            assertTrue(Bootstrap.isStarted(false));
            assertTrue(SessionManagerFactory.isSet());
        } finally {
            server.stop();
        }
        assertTrue(Bootstrap.isInShutdown());
    }
}
