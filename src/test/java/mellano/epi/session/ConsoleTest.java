/*
 * Tests the JSP console over real HTTP against one Jetty server that is started per class, with
 * the Session Manager's state also checked directly through SessionManagerFactory. Each instance
 * owns an HttpClient with its own cookie store, so one instance acts as one browser session. get
 * and post return only response bodies after following redirects. inputs scrapes a page's named
 * inputs so a test can post the form back with edits, and logon combines the three.
 * ConsoleShutdownTest reuses these helpers and sets base for its own server.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The JSP console: Jetty deploys console/ with its web.xml, which starts a registry in local mode. */
public class ConsoleTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test of the class; started in start and stopped in stop.
     */
    static Server server;

    /**
     * Ends with a slash so page names such as "logon.jsp" are appended directly.
     */
    static String base;

    /**
     * The CookieManager keeps the session cookie between requests, and NORMAL redirects are
     * followed, so a post that redirects returns the target page's body.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("mellano.epi.configurationUrl", "classpath:/mellano/epi/session/console-epi.xml");
        server = WebStartTest.console(tmp.getRoot());
        // The server listens on a port chosen at bind time, so the URL is built only after start.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    String get(String page) throws Exception {
        // The status code is not checked; errors show up only as the body the tests search.
        return http.send(HttpRequest.newBuilder(URI.create(base + page)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    String post(String page, Map form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Only values are URL-encoded and keys are written as they are, which is enough because
        // inputs only captures word-character names; {Logoff="Log off"} becomes "Logoff=Log+off".
        for (Object k : form.keySet()) {
            body.append(body.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(String.valueOf(form.get(k)), "UTF-8"));
        }
        return http.send(HttpRequest.newBuilder(URI.create(base + page)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The named inputs of a page's form, in order. */
    static Map inputs(String page) {
        Map form = new LinkedHashMap();
        // Matches only inputs whose name follows "<input " directly or after one type attribute,
        // with an optional value right after it; a missing value maps to "". A repeated name keeps
        // its first position but takes the last value.
        Matcher m = Pattern.compile("<input (?:type=\"\\w+\" )?name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(page);
        while (m.find()) {
            form.put(m.group(1), m.group(2) == null ? "" : m.group(2));
        }
        return form;
    }

    String logon(String user, String password) throws Exception {
        // Hidden inputs such as the token come from a fresh GET of the logon page, and then the
        // credentials overwrite their fields.
        Map form = inputs(get("logon.jsp"));
        form.put("username", user);
        form.put("password", password);
        return post("logon.jsp", form);
    }

    @Test
    public void logonIsChecked() throws Exception {
        // An unauthenticated request to the index is answered with the logon page.
        assertTrue(get("index.jsp").contains("<h1>Logon</h1>"));
        assertTrue(logon("admin", "wrong").contains("id=\"error\""));
    }

    @Test
    public void showAndChangeAService() throws Exception {
        String index = logon("admin", "secret");
        assertTrue(index, index.contains("<h1>Applications</h1>"));
        Matcher link = Pattern.compile("href=\"(service\\.jsp\\?[^\"]+)\">Session Manager").matcher(index);
        assertTrue(index, link.find());
        String page = get(link.group(1));
        assertTrue(page, page.contains("<h1>Session Manager</h1>"));

        Map form = inputs(page);
        String slot = null;
        // Attribute rows come in AttribNameN/AttribValueN pairs; the loop finds the name input
        // whose value is SessionTimeout and keeps its suffix, so key "AttribName3" gives slot "3";
        // if several match, the last one wins.
        for (Object k : form.keySet()) {
            if ("SessionTimeout".equals(form.get(k))) {
                slot = ((String) k).substring("AttribName".length());
            }
        }
        assertNotNull(page, slot);
        assertEquals("600000", form.get("AttribValue" + slot));
        form.put("AttribValue" + slot, "700000");
        page = post(link.group(1), form);
        assertFalse(page, page.contains("id=\"error\""));
        // The change is checked on the live service, not just on the page that is returned.
        assertEquals(700000, ((SessionManagerClsMBean) SessionManagerFactory.get()).getSessionTimeout());
        assertEquals("700000", inputs(page).get("AttribValue" + slot));
        // The page lists the service it shows with the "(shown)" marker.
        assertTrue(page, Pattern.compile("<li><a href=\"service\\.jsp\\?[^\"]+\">[^<]+</a> \\(shown\\)</li>").matcher(page).find());

        Matcher app = Pattern.compile("href=\"(app\\.jsp\\?[^\"]+)\"").matcher(index);
        assertTrue(app.find());
        // Follows the first application link and then that application page's first node link.
        Matcher node = Pattern.compile("href=\"(node\\.jsp\\?[^\"]+)\"").matcher(get(app.group(1)));
        assertTrue(node.find());
        page = get(node.group(1));
        assertTrue(page.contains("<td>Application server</td>"));
        assertTrue(page, Pattern.compile("href=\"service\\.jsp\\?[^\"]+\">Session Manager</a>").matcher(page).find());
    }

    /** An operation of a service is invoked with its parameter; the viewers' group may not call it (denied on the Session Manager). */
    @Test
    public void invokeAnOperation() throws Exception {
        Matcher link = Pattern.compile("href=\"(service\\.jsp\\?[^\"]+)\">Session Manager").matcher(logon("admin", "secret"));
        assertTrue(link.find());
        Matcher operations = Pattern.compile("href=\"(service\\.jsp\\?[^\"]+)\">Operations").matcher(get(link.group(1)));
        assertTrue(operations.find());
        String page = get(operations.group(1));
        String operation = null;
        for (String one : page.split("</form>")) {
            operation = one.contains("name=\"Method\" value=\"getStatistics\"") ? one : operation;
        }
        assertNotNull(page, operation);
        Map form = inputs(operation);
        form.put("ParamValue0", "true");
        page = post(operations.group(1), form);
        assertTrue(page, Pattern.compile("<pre id=\"result\">\\s*Session Manager sessions\t").matcher(page).find());

        logon("viewer", "look");
        // The admin's form is reused, but logon on the same client replaces the session, so the
        // token has to come from a page fetched as the viewer.
        form.put("dummyTime", inputs(get(operations.group(1))).get("dummyTime"));
        page = post(operations.group(1), form);
        assertTrue(page, page.contains("<p id=\"error\">No access method: viewer, Session Manager, getStatistics"));
    }

    /** The viewers' group may call every method but not change attributes ("editAttrib" false). */
    @Test
    public void attributesOfAGroupWithoutTheRightStayUnchanged() throws Exception {
        Matcher link = Pattern.compile("href=\"(service\\.jsp\\?[^\"]+)\">Session Manager").matcher(logon("viewer", "look"));
        assertTrue(link.find());
        int timeout = ((SessionManagerClsMBean) SessionManagerFactory.get()).getSessionTimeout();
        Map form = inputs(get(link.group(1)));
        // The form is narrowed to one attribute at slot 0 carrying the current value plus one, for
        // example 600000 becomes 600001, so any accepted change would show in the check below.
        form.put("AttribCount", "1");
        form.put("AttribName0", "SessionTimeout");
        form.put("AttribType0", "int");
        form.put("AttribValue0", String.valueOf(timeout + 1));
        assertTrue(post(link.group(1), form).contains("id=\"error\""));
        // Both an error page and an unchanged value are required.
        assertEquals(timeout, ((SessionManagerClsMBean) SessionManagerFactory.get()).getSessionTimeout());
    }
}
