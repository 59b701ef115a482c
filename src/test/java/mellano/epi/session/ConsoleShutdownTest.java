/*
 * Drives the console's application page over HTTP as two users in turn, checking that the viewers'
 * group neither sees nor may use the shutdown form while the admins' group stops the application
 * with it. It reuses ConsoleTest's per-instance HTTP client and its form scraper, and
 * WebStartTest's Jetty setup. ConsoleTest's static base URL is pointed at this class's own server
 * before any request. RegistryFactory.isActive is read after each shutdown attempt to see whether
 * the back end really stopped.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.management.services.Msg;
import mellano.epi.management.services.RegistryFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The console's application page; a JVM of its own, since the shutdown stops the services of the JVM. */
public class ConsoleShutdownTest {

    /**
     * Holds the temporary directory given to Jetty for compiled JSPs; JUnit creates it before the
     * class runs and deletes it afterwards.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** The page's CSRF token and the fields of one of its forms. */
    private static Map form(String page, String... fields) {
        // Insertion order is kept so the token comes first and the fields follow as given, since
        // ConsoleTest.post writes keys in the map's iteration order.
        Map form = new LinkedHashMap();
        // The token is read from the page just received, which is why every post below builds its
        // form from the previous response rather than reusing an older one.
        form.put("dummyTime", ConsoleTest.inputs(page).get("dummyTime"));
        // Fields come as name/value pairs: form(page, "shutdownType", "0", "timeout", "1") adds
        // shutdownType=0 and timeout=1; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return form;
    }

    /** The viewers' group may call every method but not shut down ("shutdown" false); the admins' may. */
    @Test
    public void aGroupWithTheShutdownRightStopsTheApplication() throws Exception {
        // Set before the server starts, because the back end that the console's web.xml starts
        // reads its configuration at that point.
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/console-epi.xml");
        Server server = WebStartTest.console(tmp.getRoot());
        try {
            // The server was bound to port 0, so the real port is only known from the connector
            // after start; base is static and shared by every ConsoleTest instance.
            ConsoleTest.base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
            ConsoleTest viewer = new ConsoleTest();
            Matcher link = Pattern.compile("href=\"(app\\.jsp\\?[^\"]+)\"").matcher(viewer.logon("viewer", "look"));
            assertTrue(link.find());
            String app = link.group(1);
            String page = viewer.get(app);
            // The form is hidden from viewers, yet its fields are still posted below to show that
            // the server refuses the call itself.
            assertFalse(page, page.contains("name=\"shutdownType\""));
            page = viewer.post(app, form(page, "BalanceSvc", "Balanced"));
            assertTrue(page, page.contains("<p id=\"message\">127.0.0.1:18700</p>"));
            page = viewer.post(app, form(page, "BpmRefresh", "BPM refresh"));
            assertTrue(page, page.contains("<p id=\"message\">" + Msg.def.get(Msg.wrnBpmAgentNotReadyCN)));
            page = viewer.post(app, form(page, "shutdownType", "0", "timeout", "1"));
            // The refusal names the user, the service and the method, and the assertion that
            // follows shows the registry kept running.
            assertTrue(page, page.contains(Msg.def.get(Msg.expNoAccessMethodCN, "viewer", "Registry", "gracefulShutdown")));
            assertTrue(RegistryFactory.isActive());
            // After logoff, both the post's answer and a later plain GET of the same page are the
            // logon page, so the session really ended.
            assertTrue(viewer.post(app, form(page, "Logoff", "Log off")).contains("<h1>Logon</h1>"));
            assertTrue(viewer.get(app).contains("<h1>Logon</h1>"));

            // A new instance has its own HttpClient and CookieManager, so the admin's session is
            // independent of the viewer's.
            ConsoleTest admin = new ConsoleTest();
            admin.logon("admin", "secret");
            page = admin.post(app, form(admin.get(app), "shutdownType", "0", "timeout", "1"));
            assertTrue(page, page.contains(Msg.def.get(Msg.strShutdownAppCN, "Console")));
            // The registry is no longer active after the admin's shutdown; the finally block stops
            // Jetty whether or not the assertions pass.
            assertFalse(RegistryFactory.isActive());
        } finally {
            server.stop();
        }
    }
}
