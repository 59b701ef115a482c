/*
 * Drives one Bootstrap of jobs.xml through the management stack in a single JVM: start order and
 * factory registration, JMX, the HTTP console over raw sockets, balance targets, the scheduler,
 * node registry, client connections, statistics, the registry's redirector threads and finally the
 * stop. The tests share the static bootstrap and the console port set in start(). NAME_ASCENDING
 * order matters: b and d change Recorder's Level, e leaves the destination enabled again, and z
 * stops every service, so a test sorted after z would find stopped services.
 */
package mellano.epi.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellano.epi.appserver.ClientConnection;
import mellano.epi.appserver.ClientConnectionManagerFactory;
import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.load.LoadBalancerConsoleFactory;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;
import mellano.epi.management.services.RegistryRedirector;
import mellano.epi.net.MulticastSocketConfig;
import mellano.epi.util.ServerStatistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.CronTrigger;
import org.quartz.Trigger;

/**
 * The jobs of the start and the management services, through one Bootstrap of the test
 * configuration jobs.xml (one Bootstrap per JVM: the last test stops it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagementJobsTest {

    /**
     * Loopback port of the console, chosen in start() and written into the config; every
     * http(query) and post() call goes to it.
     */
    private static int httpPort;
    private static Bootstrap bootstrap;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed again and only the number
     * is returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Runs before the Bootstrap is created, so whatever it sets up is in place when the
        // services start.
        mellano.epi.session.TestServices.jta();
        // the registry and the redirector on free loopback ports
        httpPort = freePort();
        // The two port texts are matched together with their surrounding > and <, so only whole
        // element values change; the first becomes httpPort and the second a fresh free port.
        String xml = new String(ManagementJobsTest.class.getResourceAsStream("jobs.xml").readAllBytes(), "UTF-8")
                .replace(">18765<", ">" + httpPort + "<").replace(">18766<", ">" + freePort() + "<");
        // Written under target so that Bootstrap can load it through a file URI.
        File jobs = new File("target", "jobs.xml");
        Files.write(jobs.toPath(), xml.getBytes("UTF-8"));
        bootstrap = new Bootstrap(jobs.toURI().toString());
        bootstrap.startServices();
        // isStarted(false) must already be true when startServices returns.
        assertTrue(Bootstrap.isStarted(false));
    }

    @AfterClass
    public static void stopIfStarted() {
        // Skipped once z has stopped the services, so the stop does not run twice; a null
        // bootstrap covers a failed start.
        if (bootstrap != null && !Bootstrap.isInShutdown())
            bootstrap.stopServices(ShutdownType.applicationCN);
    }

    /**
     * Names come in the order getServices returns them, which the order assertions treat as the
     * start order.
     */
    private static List<String> serviceNames() {
        List<String> names = new ArrayList<String>();
        for (Iterator i = bootstrap.getServices().iterator(); i.hasNext();)
            names.add(((Configurable) i.next()).getName());
        return names;
    }

    /**
     * Linear search by configured name; an unknown name fails the test with an AssertionError
     * instead of returning null.
     */
    private static Object service(String name) {
        for (Iterator i = bootstrap.getServices().iterator(); i.hasNext();) {
            Object svc = i.next();
            if (((Configurable) svc).getName().equals(name))
                return svc;
        }
        throw new AssertionError("no service " + name);
    }

    @Test
    public void a_startsInDependencyOrderAndRegistersFactories() {
        List<String> names = serviceNames();
        assertEquals("Shutdown Service", names.get(0));
        assertTrue(names.indexOf("Log Manager") < names.indexOf("Thread Pool"));
        assertTrue(names.indexOf("Registry") < names.indexOf("Load Balancer Console"));
        assertTrue(names.indexOf("Recorder") < names.indexOf("Recorder 2"));
        int scheduler = names.indexOf("Scheduler Manager");
        // Counter must sit exactly one index after Scheduler Manager, and the loop then checks
        // that every SchedulableCls comes later than the scheduler.
        assertEquals(names.indexOf("Counter") - 1, scheduler);
        for (Iterator i = bootstrap.getServices().iterator(); i.hasNext();) {
            Object svc = i.next();
            if (svc instanceof SchedulableCls)
                assertTrue(names.indexOf(((Configurable) svc).getName()) > scheduler);
        }
        assertTrue(LogManagerFactory.hasBeenSet());
        // Identity comparisons: each factory must hand out the very instance that Bootstrap
        // started.
        assertTrue(ThreadPoolFactory.get() == service("Thread Pool"));
        assertTrue(RegistryFactory.get() == service("Registry"));
        assertTrue(SchedulerManagerFactory.get() == service("Scheduler Manager"));
        assertTrue(NodeRegistryFactory.get() == service("Node Registry"));
        assertTrue(LoadBalancerConsoleFactory.get() == service("Load Balancer Console"));
        assertTrue(ClientConnectionManagerFactory.get() == service("Client Connection Manager"));
        assertTrue(InvisibleServiceFactory.get() == service("Shutdown Service"));
    }

    @Test
    public void b_registersEveryServiceWithAnMBeanInJmx() throws Exception {
        MBeanServer server = null;
        Set<String> registered = new HashSet<String>();
        // Every MBeanServer in the JVM is searched; the last one holding names in the Mellano
        // Process Manager domain is kept for the attribute and invoke calls below.
        for (Iterator i = MBeanServerFactory.findMBeanServer(null).iterator(); i.hasNext();) {
            MBeanServer s = (MBeanServer) i.next();
            Set names = s.queryNames(new ObjectName("Mellano Process Manager:*"), null);
            if (!names.isEmpty()) {
                server = s;
                // Every key property value is collected, so a service counts as registered
                // whichever key holds its name.
                for (Iterator j = names.iterator(); j.hasNext();)
                    registered.addAll(((ObjectName) j.next()).getKeyPropertyList().values());
            }
        }
        for (String name : new String[] { "Shutdown Service", "Registry", "Registry Redirector", "Node Registry",
                "Load Balancer Console", "Client Connection Manager", "Scheduler Manager", "Recorder", "Thread Pool" })
            assertTrue(name + " in " + registered, registered.contains(name));
        ((RecordingService) service("Recorder")).setLevel(4);
        ObjectName recorder = server.queryNames(new ObjectName("Mellano Process Manager:*"), null).stream()
                .filter(n -> n.getKeyPropertyList().containsValue("Recorder")).findFirst().get();
        assertEquals(Integer.valueOf(4), server.getAttribute(recorder, "Level"));
        // invoke takes the argument values and their type names as two parallel arrays.
        assertEquals("echo:x", server.invoke(recorder, "echo", new Object[] { "x" }, new String[] { String.class.getName() }));
    }

    // ----- the HTTP console

    private static String http(String query) throws Exception {
        return http(httpPort, query);
    }

    /** The console's page for the query, read to its end. */
    static String http(int port, String query) throws Exception {
        // Sends a bare HTTP/1.0 GET and reads until the text holds the closing HTML tag or the
        // server closes; the 20 s timeout turns a stalled read into an exception.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(("GET /?" + query + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole buffer is decoded and uppercased before each read, so a closing tag in
            // either case ends the loop.
            while (!out.toString("ISO-8859-1").toUpperCase().contains("</HTML>") && (n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }

    /**
     * Appended to the console queries so that each request carries the logon.
     */
    private static final String LOGON = "&Username=admin&Password=secret";

    private static String link(String page, String text) {
        // Finds an HREF to /? whose link text, after any nested opening tags, starts with the
        // given text; group 1 is the query without /?. For example, HREF="/?Page=X">Jobs gives
        // Page=X for the text Jobs.
        Matcher m = Pattern.compile("HREF=\"/\\?([^\"]*)\"[^>]*>(?:<[^>]*>)*" + Pattern.quote(text)).matcher(page);
        assertTrue(text + " not linked in " + page, m.find());
        return m.group(1);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The console's page for the form fields posted as a browser posts them: the headers, then the body. */
    private static String post(String fields) throws Exception {
        // The body must be URL-encoded ASCII, so its character count used as Content-Length equals
        // its byte count.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                    + fields.length() + "\r\n\r\n").getBytes("ISO-8859-1"));
            // The pause sends the body after the headers with a gap between them, so the server
            // has to wait for the body once it has read the headers.
            Thread.sleep(300);
            s.getOutputStream().write(fields.getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (!out.toString("ISO-8859-1").toUpperCase().contains("</HTML>") && (n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }

    @Test
    public void c_consoleLogsOnThroughAPostedForm() throws Exception {
        String logon = http("Page=LoggedOff");
        assertTrue(logon, logon.contains("METHOD=POST") && logon.contains("NAME=\"Password\""));
        // The submit button's name is encoded, so the posted pair reads Page%3DLoggingOn=Login.
        String apps = post("Username=admin&Password=secret&" + enc("Page=LoggingOn") + "=Login");
        assertTrue(apps, apps.contains("Jobs"));
    }

    @Test
    public void c_consoleRefusesAWrongPasswordAndAsksForTheLogon() throws Exception {
        // Without credentials the list page answers with the logon form, recognised here by its
        // Password field.
        assertTrue(http("Page=ListApps").contains("Password"));
        String refused = http("Page=ListApps&Username=admin&Password=wrong");
        assertTrue(refused, refused.contains("Invalid user name or password"));
        assertFalse(refused.contains("Jobs"));
    }

    @Test
    public void d_consoleListsDisplaysAppliesAndInvokes() throws Exception {
        // The LoggingOn page is requested first, and its result is then replaced by the list page.
        String apps = http("Page=LoggingOn" + LOGON);
        apps = http("Page=ListApps" + LOGON);
        // Navigation follows links as a browser would: Jobs in the application list, then Recorder
        // in the service list.
        String services = http(link(apps, "Jobs") + LOGON);
        String display = http(link(services, "Recorder") + LOGON);
        assertTrue(display, display.contains("Level") && display.contains("echo"));

        // App, Agent and Service come out of the Recorder link so that Apply and Invoke address
        // the same service; the Service value also stops at a quote.
        Matcher ids = Pattern.compile("App=([^&]*)&Agent=([^&]*)&Service=([^&\"]*)").matcher(link(services, "Recorder"));
        assertTrue(ids.find());
        String target = "&App=" + ids.group(1) + "&Agent=" + ids.group(2) + "&Service=" + ids.group(3);
        // One attribute is sent as name, type and value with index 0 and AttribCount=1; Apply sets
        // 7 and ApplyAll sets 9, each checked on the live service.
        http("Page=Apply" + target + "&AttribCount=1&AttribName0=Level&AttribType0=int&AttribValue0=7" + LOGON);
        assertEquals(7, ((RecordingService) service("Recorder")).getLevel());
        http("Page=ApplyAll" + target + "&AttribCount=1&AttribName0=Level&AttribType0=int&AttribValue0=9" + LOGON);
        assertEquals(9, ((RecordingService) service("Recorder")).getLevel());

        // Invoke names the method, the parameter count, each parameter type and the return type by
        // class name; the page must show the result echo:hi.
        String invoked = http("Page=Invoke" + target + "&Method=echo&ParamCount=1&ReturnType=" + enc(String.class.getName())
                + "&ParamType0=" + enc(String.class.getName()) + "&ParamValue0=hi" + LOGON);
        assertTrue(invoked, invoked.contains("echo:hi"));
    }

    @Test
    public void e_consoleAndLoadBalancerConsoleHandTheBalanceTarget() throws Exception {
        // The target page for the Balanced service must list the fixed destination of
        // TestBalanceable.
        String target = http("Page=BalanceTarget&BalanceSvc=" + enc("Balanced"));
        assertTrue(target, target.contains(TestBalanceable.DESTINATION));
        assertTrue(LoadBalancerConsoleFactory.get().listDestinations().contains(TestBalanceable.DESTINATION));
        // Disabling removes the destination from the target page and enabling brings it back, so
        // the test ends with the destination enabled.
        assertTrue(LoadBalancerConsoleFactory.get().disableDestination(TestBalanceable.DESTINATION));
        assertFalse(http("Page=BalanceTarget&BalanceSvc=" + enc("Balanced")).contains(TestBalanceable.DESTINATION));
        assertTrue(LoadBalancerConsoleFactory.get().enableDestination(TestBalanceable.DESTINATION));
        assertTrue(http("Page=BalanceTarget&BalanceSvc=" + enc("Balanced")).contains(TestBalanceable.DESTINATION));
    }

    // ----- the scheduler

    @Test
    public void f_schedulerRunsByPeriodAndIterationsByCronAndRunnables() throws Exception {
        // Times appended by the service named Counter each time the scheduler runs it.
        List counter = (List) CountingSchedulable.RUNS.get("Counter");
        final long[] ranAt = new long[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Scheduled half a second ahead; the check below lets it fire at most 50 ms early.
        Date when = new Date(System.currentTimeMillis() + 500);
        SchedulerManagerFactory.get().scheduleRunnable(new Runnable() {
            public void run() {
                ranAt[0] = System.currentTimeMillis();
                latch.countDown();
            }
        }, when);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertTrue(ranAt[0] >= when.getTime() - 50);
        // Waits up to 10 s for three runs, then one more second so that any run past the iteration
        // count would show in the size.
        for (long end = System.currentTimeMillis() + 10000; counter.size() < 3 && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        Thread.sleep(1000); // over three periods: the iterations are done
        assertEquals(3, counter.size());
        // The gap between the second and third runs must be at least 250 ms.
        long gap = ((Long) counter.get(2)).longValue() - ((Long) counter.get(1)).longValue();
        assertTrue("period " + gap, gap >= 250);
        // The cron service's trigger is looked up with its service name as both trigger name and
        // group.
        Trigger cron = SchedulerManagerFactory.get().getScheduler().getTrigger("Cron Counter", "Cron Counter");
        assertEquals("0 * * * * ?", ((CronTrigger) cron).getCronExpression());
        long next = cron.getNextFireTime().getTime();
        // The expression 0 * * * * ? fires at second 0 of every minute, so the next fire time is a
        // whole multiple of 60000 ms and at most one minute ahead.
        assertTrue(next % 60000 == 0 && next - System.currentTimeMillis() <= 60000);
    }

    // ----- node registry, client connections, statistics

    @Test
    public void g_nodeRegistryClientConnectionAndStatistics() throws Exception {
        // displayNodes(false) must list the node of this bootstrap's agent.
        String nodes = ((NodeRegistryCls) NodeRegistryFactory.get()).displayNodes(false);
        assertTrue(nodes, nodes.contains("Node: " + bootstrap.getAgent().getNodeName()));

        // The connection named local, whose lookup must yield the Greeting queue; it is closed
        // afterwards.
        ClientConnection conn = ClientConnectionManagerFactory.get().get("local");
        // the connection's url reaches the JMS provider's naming through the application server's
        assertEquals("Greeting", ((javax.jms.Queue) conn.lookup()).getQueueName());
        conn.close();

        // The statistics text must include RecordingService's addStatistics line for Recorder.
        String stats = ((ServerStatistics) service("Server Statistics")).showStatistics();
        assertTrue(stats, stats.contains("level of Recorder"));
    }

    // ----- the registry's redirector threads

    /** A started thread of the registry's private redirector classes, made as the registry makes it. */
    private static Thread redirectorThread(String cls, Class[] types, Object... args) throws Exception {
        // Private nested classes are loaded by binary name with $ and made accessible; the daemon
        // thread keeps a redirector that never ends from holding the JVM open.
        Constructor c = Class.forName("mellano.epi.management.services." + cls).getDeclaredConstructor(types);
        c.setAccessible(true);
        Thread t = new Thread((Runnable) c.newInstance(args));
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void h_redirectorConnectionEndsWhenItsPeerCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket s = server.accept()) {
            // An ObjectOutputStream writes its stream header when created; flushing sends it, so
            // an ObjectInputStream opened on s does not wait for a header.
            new ObjectOutputStream(peer.getOutputStream()).flush();
            Thread t = redirectorThread("Registry$RedirectorThread", new Class[] {Registry.class, Socket.class},
                    RegistryFactory.get(), s);
            // Closing the peer must end the redirector thread within 5 s.
            peer.close();
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void i_redirectorSkipsADatagramThatIsNoRequest() throws Exception {
        // Bound to an ephemeral loopback port and joined to no group, so only datagrams sent
        // straight to that port reach it; the config argument is null.
        MulticastSocket group = new MulticastSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = redirectorThread("RegistryRedirector$RedirectorThread",
                new Class[] {RegistryRedirector.class, MulticastSocket.class, MulticastSocketConfig.class},
                RegistryFactory.get(), group, null);
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Bytes that are not a request; the thread must still be alive half a second after
            // receiving them.
            byte[] junk = "no request".getBytes("ISO-8859-1");
            sender.send(new DatagramPacket(junk, junk.length, InetAddress.getLoopbackAddress(), group.getLocalPort()));
            Thread.sleep(500);
            assertTrue(t.isAlive());
        } finally {
            // Closed in finally even when the assertion fails; the join then waits at most 5 s.
            group.close();
            t.join(5000);
        }
    }

    @Test
    public void j_registryStaysFreeWhileAnAgentInitPauses() throws Exception {
        final Registry registry = RegistryFactory.get();
        // An InitRequest is built by reflection and its five fields are set: text j for the names,
        // and a free port on which nothing listens.
        Constructor c = Class.forName("mellano.epi.management.services.RegistryRequest$InitRequest").getDeclaredConstructor();
        c.setAccessible(true);
        final Object request = c.newInstance();
        for (String field : new String[] {"hostName", "appName", "nodeName", "appserverName", "registryListenerPort"}) {
            Field f = request.getClass().getDeclaredField(field);
            f.setAccessible(true);
            // The port field gets a boxed int; the other fields get the string j.
            f.set(request, field.endsWith("Port") ? (Object) freePort() : "j");
        }
        final Method addAgent = Registry.class.getDeclaredMethod("addAgent", request.getClass());
        addAgent.setAccessible(true);
        Thread init = new Thread() {
            public void run() {
                try {
                    addAgent.invoke(registry, request);
                } catch (Exception e) { // no agent listens on the port
                }
            }
        };
        init.setDaemon(true);
        init.start();
        // Polls for up to 5 s (500 tries of 10 ms) until the thread running addAgent is in a timed
        // wait.
        for (int i = 0; i < 500 && init.getState() != Thread.State.TIMED_WAITING; i++)
            Thread.sleep(10);
        assertEquals(Thread.State.TIMED_WAITING, init.getState());
        final CountDownLatch entered = new CountDownLatch(1);
        Thread other = new Thread() {
            public void run() {
                // Entering the registry's monitor within 5 s shows that addAgent does not hold
                // that lock while it waits.
                synchronized (registry) {
                    entered.countDown();
                }
            }
        };
        other.setDaemon(true);
        other.start();
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // Interrupting ends the wait, and the init thread swallows the resulting exception.
        init.interrupt();
        init.join(5000);
    }

    // ----- stop

    @Test
    public void z_stopsInReverseOrderAfterTheShutdownCallbacks() {
        // The callback writes into the same EVENTS list as the services, so its position can be
        // compared with their start and stop entries.
        InvisibleServiceFactory.get().addShutDownCallback(new ShutDownCallback() {
            public void execute() {
                RecordingService.EVENTS.add("callback");
            }
        });
        bootstrap.stopServices(ShutdownType.applicationCN);
        List events = RecordingService.EVENTS;
        assertTrue(events.indexOf("start Recorder") < events.indexOf("start Recorder 2"));
        // The callback must run before any service stops, and the services must stop in the
        // reverse of their start order.
        assertTrue(events.indexOf("callback") >= 0 && events.indexOf("callback") < events.indexOf("stop Recorder 2"));
        assertTrue(events.indexOf("stop Recorder 2") < events.indexOf("stop Recorder"));
        assertTrue(Bootstrap.isInShutdown());
    }
}
