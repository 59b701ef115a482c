/*
 * Runs two lock servers and two lock clients as separate LockNode processes and drives them over
 * their standard input, one command per line. Every output line is logged, and lines beginning "R
 * " are queued as replies, so each command is answered by reading the next reply. The class setup
 * starts an H2 TCP server, creates the recovery tables from the lock recovery script, and writes
 * the transaction resource file declaring that database as jdbc/locks. Only then does it start the
 * server, backup and clients, each waiting for READY. Name order keeps z_, which stops the main
 * server, last.
 */
package mellano.epi.lock;

import static org.junit.Assert.*;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A lock server, its backup and two distributed lock clients, each in its own process, sharing
 * the recovery tables in an H2 database (Oracle mode) served over TCP on the loopback. Each node
 * starts as the README says, with the application server's naming stand-in and a resource file
 * (target/lock-nodes/appserver-resources.properties) that declares that database as jdbc/locks.
 * The output of each node goes to target/lock-nodes/<node>.log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DistributedLockTest {

    /**
     * Each node reads this file through the bitronix.tm.resource.configuration property, so it
     * must exist before the first node starts.
     */
    private static final String RESOURCES = "target/lock-nodes/appserver-resources.properties";
    private static Server db;
    private static Node server;
    private static Node backup;
    private static Node a;
    private static Node b;

    /** A child process that answers one line a command. */
    static class Node {
        /**
         * The node's process; stop() waits for it and destroys it.
         */
        final Process p;
        final PrintWriter out;
        /**
         * Holds replies with their "R " prefix stripped, in arrival order; filled by the reader
         * thread and drained by next().
         */
        final LinkedBlockingQueue replies = new LinkedBlockingQueue();
        final String name;

        /**
         * Launches LockNode with the same Java home and classpath as the test, the naming factory
         * and resource file as system properties, then the given arguments.
         */
        Node(String name, String[] args) throws Exception {
            this.name = name;
            List cmd = new ArrayList();
            cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("-Djava.naming.factory.initial=appserver.naming.AppServerInitialContextFactory");
            cmd.add("-Dbitronix.tm.resource.configuration=" + RESOURCES);
            cmd.add(LockNode.class.getName());
            for (int i = 0; i < args.length; i++) {
                cmd.add(args[i]);
            }
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Standard error is merged into the piped output, so each node's log holds everything
            // it prints.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
            p = pb.start();
            // Autoflush, so each command reaches the node as soon as it is printed.
            out = new PrintWriter(p.getOutputStream(), true);
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Files.createDirectories(Paths.get("target", "lock-nodes"));
            final PrintWriter log = new PrintWriter(Files.newBufferedWriter(Paths.get("target", "lock-nodes", name + ".log")), true);
            // Reads until the node's output ends, queueing replies and logging every line; an
            // exception simply ends the thread.
            Thread t = new Thread() {
                public void run() {
                    try {
                        for (String l; (l = in.readLine()) != null;) {
                            if (l.startsWith("R ")) {
                                replies.add(l.substring(2));
                            }
                            log.println(l);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            // Daemon, so a node that never closes its output does not keep the test JVM alive.
            t.setDaemon(true);
            t.start();
            // A node that does not report READY within 60 s fails the setup.
            assertEquals("READY", next(60));
        }

        String next(int seconds) throws Exception {
            // Null when no reply arrives in time.
            return (String) replies.poll(seconds, TimeUnit.SECONDS);
        }

        void send(String command) {
            out.println(command);
        }

        /**
         * Sends and waits up to 30 s; a command whose reply is lost desynchronizes later calls,
         * since replies are only matched by order.
         */
        String call(String command) throws Exception {
            send(command);
            return next(30);
        }

        /** Calls the command until its answer holds the text, for at most the given time; the last answer. */
        String callUntil(String command, String text, int seconds) throws Exception {
            // With seconds 10 the deadline is now plus 10000 ms, and the command is repeated every
            // 200 ms; String.valueOf turns a missing reply into "null" instead of throwing.
            long end = System.currentTimeMillis() + seconds * 1000L;
            String r = call(command);
            while (!String.valueOf(r).contains(text) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                r = call(command);
            }
            return r;
        }
    }

    /** A free port below the ephemeral range, so no outgoing connection takes it before a node binds it. */
    private static int freePort() throws Exception {
        // Starts at a random port from 20000 to 29999 and counts up until a ServerSocket binds;
        // the socket is closed by try-with-resources before the port is returned.
        for (int port = 20000 + new java.util.Random().nextInt(10000);; port++) {
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (java.io.IOException inUse) {
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // -ifNotExists lets the JDBC URL below create the in-memory database remotely.
        db = Server.createTcpServer("-tcpPort", String.valueOf(freePort()), "-ifNotExists").start();
        // FOR UPDATE waits for the row as on Oracle, rather than H2's default of one second
        String url = "jdbc:h2:tcp://localhost:" + db.getPort() + "/mem:locks;MODE=Oracle;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
        Connection c = DriverManager.getConnection(url, "sa", "");
        String ddl = new String(Files.readAllBytes(Paths.get(DistributedLockTest.class
            .getResource("/mellano/epi/lock/recovery/db/lockRecovery.sql").toURI())));
        // Drops line comments, then runs each non-empty statement between semicolons.
        for (String s : ddl.replaceAll("--[^\n]*\n", "").split(";")) {
            if (s.trim().length() > 0) {
                c.createStatement().execute(s);
            }
        }
        c.close();
        Files.createDirectories(Paths.get(RESOURCES).getParent());
        // Declares the H2 data source as the pooled resource jdbc/locks with local transactions
        // allowed, using the same URL as above.
        Files.write(Paths.get(RESOURCES), ("bitronix.tm.serverId=locks\nbitronix.tm.journal=null\n"
            + "resource.locks.className=org.h2.jdbcx.JdbcDataSource\nresource.locks.uniqueName=jdbc/locks\n"
            + "resource.locks.maxPoolSize=16\nresource.locks.allowLocalTransactions=true\n"
            + "resource.locks.driverProperties.user=sa\nresource.locks.driverProperties.URL=" + url + "\n").getBytes("UTF-8"));
        // The servers get names ls1 and ls2 and fresh ports; the clients are named dlmA and dlmB,
        // which the owner query in b_ looks for.
        server = new Node("server", new String[] {"server", "ls1", String.valueOf(freePort()), "1"});
        backup = new Node("backup", new String[] {"server", "ls2", String.valueOf(freePort()), "2"});
        a = new Node("a", new String[] {"client", "dlmA"});
        b = new Node("b", new String[] {"client", "dlmB"});
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clients are halted before the servers; each process gets 10 s to exit and is then
        // forcibly destroyed. Nodes left null by a failed setup are skipped.
        Node[] nodes = {a, b, server, backup};
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].send("halt");
                nodes[i].p.waitFor(10, TimeUnit.SECONDS);
                nodes[i].p.destroyForcibly();
            }
        }
        if (db != null) {
            db.stop();
        }
    }

    @Test
    public void a_lockOfOneClientBlocksTheOtherUntilUnlock() throws Exception {
        // a locks k1 with a 5000 ms wait; b's request is only sent, so its reply can be read
        // later.
        assertEquals("locked", a.call("lock s k1 5000"));
        b.send("lock s k1 10000");
        // No reply within 1 s shows b is still blocked behind a.
        assertNull("the second client got the lock", b.next(1));
        assertEquals("true", a.call("locked s k1"));
        assertEquals("unlocked", a.call("unlock s k1"));
        // Once a unlocks, b's pending request completes with "locked".
        assertEquals("locked", b.next(10));
        // Now b holds k1, so a's 300 ms attempt ends in an answer starting with ERR.
        assertEquals("ERR", a.call("lock s k1 300").substring(0, 3));
        assertEquals("unlocked", b.call("unlock s k1"));
    }

    @Test
    public void b_ownerQueryAndForcefulUnlock() throws Exception {
        assertEquals("locked", a.call("lock s k2 5000"));
        String owner = b.call("owner s k2");
        // The owner text names a's client, dlmA.
        assertTrue(owner, owner.contains("dlmA"));
        assertEquals("forced", b.call("force s k2"));
        // a session in use keeps its lock; a free anonymous one gives it up
        assertTrue(b.call("lock s k2 300").startsWith("ERR"));
        assertEquals("unlocked", a.call("unlock s k2"));
        // A parked lock is held without a session in use, so force releases it and b can lock k5.
        assertEquals("parked", a.call("park k5"));
        assertEquals("forced", b.call("force s k5"));
        assertEquals("locked", b.call("lock s k5 5000"));
        assertEquals("unlocked", b.call("unlock s k5"));
    }

    @Test
    public void c_commitSendsCacheInvalidationToTheOtherClient() throws Exception {
        // b's cache invalidation text before a commits, used to detect when it changes.
        String before = b.call("cim");
        assertEquals("committed", a.call("commit s k3"));
        long end = System.currentTimeMillis() + 10000;
        String after = before;
        // Polls b every 100 ms for up to 10 s until its text changes.
        while (after.equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            after = b.call("cim");
        }
        // b has completed message 0 while a's own counter stays at -1.
        assertTrue(after, after.contains("Last completed message - 0"));
        assertTrue(a.call("cim").contains("Last completed message - -1"));
    }

    @Test
    public void d_heartbeatsReachTheClients() throws Exception {
        // Heartbeats arrive on their own schedule, so stats are polled for up to 10 s.
        String stats = a.callUntil("stats", "Heartbeat", 10);
        assertTrue(stats, stats.contains("Heartbeat"));
    }

    @Test
    public void e_remoteMethodCallsBetweenNodes() throws Exception {
        assertEquals("sent", a.call("remote hello"));
        // Replies to the remote call come back asynchronously and are polled for up to 10 s.
        String replies = a.callUntil("replies", "hello", 10);
        assertTrue(replies, replies.contains("hello from "));
    }

    @Test
    public void f_jmxDisplayOperations() throws Exception {
        assertEquals("locked", a.call("lock s k4 5000"));
        // While a holds k4, the server's display lists a lock client and the item k4.
        String locks = server.call("display");
        assertTrue(locks, locks.contains("Lock Client ["));
        assertTrue(locks, locks.contains("Item k4") || locks.contains("k4"));
        assertTrue(server.call("queue").length() > 0);
        String stats = server.call("serverstats");
        assertTrue(stats, stats.contains("Lock"));
        assertEquals("unlocked", a.call("unlock s k4"));
    }

    @Test
    public void z_backupServerTakesOverAndClientsRelock() throws Exception {
        assertEquals("locked", a.call("lock s k9 5000"));
        // Stops the main server, leaving only the backup.
        assertEquals("stopped", server.call("stop"));
        // the clients find the backup through the database and relock there
        assertEquals("true", b.callUntil("locked s k9", "true", 60));
        // The restored lock still belongs to a, so b cannot take it until a unlocks.
        assertTrue(b.call("lock s k9 300").startsWith("ERR"));
        assertEquals("unlocked", a.call("unlock s k9"));
        assertEquals("locked", b.call("lock s k9 5000"));
        assertTrue(backup.call("display").contains("Lock Client ["));
    }
}
