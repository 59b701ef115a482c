/*
 * Runs one lock test node as its own process. main writes the XML application configuration built
 * by config, service, field and schedule to target/lock-nodes/<name>.xml, starts its services
 * through Bootstrap, then reads stdin line by line. Each line runs on a new thread through
 * command. Server queries are answered directly, while session operations go through a per-name
 * SessionThread so that all of a session's lock calls run on one thread, and sessionCommand maps
 * them to lock manager calls. Replies to remote Echo calls collect in the shared replies list,
 * which the "replies" command reads.
 */
package mellano.epi.lock;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.message.RemoteMethod;
import mellano.epi.lock.message.RemoteMethodMessage;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the distributed lock tests in its own process, started through Bootstrap with its
 * configuration, as the README starts it (the application server's naming stand-in gives the
 * recovery DataSource jdbc/locks): a lock server (args: server name port backupId) or a distributed
 * lock client (args: client name). It reads one
 * command a line from stdin and answers "R <result>" or "R ERR <error>" on stdout.
 */
public class LockNode {

    /**
     * Synchronized because Reply.invoke adds to it while the "replies" command reads it on a
     * command thread; the synchronized list's toString also holds its lock.
     */
    static final List replies = Collections.synchronizedList(new ArrayList());
    /**
     * Maps a session name to its SessionThread. It is touched only inside the synchronized session
     * method, because commands run on separate threads.
     */
    private static final Map sessions = new HashMap();

    /** Invoked on the lock server: answers the calling client with a Reply. */
    public static class Echo implements RemoteMethod {
        static final long serialVersionUID = 1L;
        final String text;

        Echo(String text) {
            this.text = text;
        }

        /**
         * Works only where the messenger is a ServerMessenger, which is the lock server. refresh
         * is called on its response message before that message carries the Reply back to the
         * caller.
         */
        public void invoke(RemoteProcess from, Messenger messenger) {
            try {
                mellano.epi.lock.util.Message m = ((ServerMessenger) messenger).getResponseMessage();
                m.refresh();
                // For example, Echo("c1") received from process P sends back the text "c1 from "
                // followed by P's remote process id.
                RemoteMethodMessage.send(new Reply(text + " from " + from.getRemoteProcessId()), from, m);
            } catch (LockException e) {
                // A failure is only printed, so the client never gets a reply and its replies list
                // simply lacks the entry.
                e.printStackTrace();
            }
        }
    }

    /** Invoked on the client: records the answer. */
    public static class Reply implements RemoteMethod {
        static final long serialVersionUID = 1L;
        final String text;

        Reply(String text) {
            this.text = text;
        }

        public void invoke(RemoteProcess from, Messenger messenger) {
            // Runs on the client. The answer appears there only when a later "replies" command is
            // run.
            replies.add(text);
        }
    }

    /**
     * Opening tag shared by field and service. service drops its first character so that
     * "<Service" + "PropertyValueList ..." forms a ServicePropertyValueList element.
     */
    private static final String PV = "<PropertyValueList DeploymentName=\"Generic\" NodeName=\"Generic\" AppServerName=\"Generic\">";

    /**
     * Builds one Field with a single property named "value". The value is concatenated unescaped,
     * so Integer 5000 becomes "5000", and values must not contain XML markup.
     */
    static String field(String name, String type, Object value) {
        return "<Field Name=\"" + name + "\"><PropertyList><Property Name=\"value\" Type=\"" + type
            + "\"/></PropertyList>" + PV + "<PropertyValue PropertyName=\"value\"><Value>" + value
            + "</Value></PropertyValue></PropertyValueList></Field>";
    }

    /**
     * The class name comes from cls.getName(). Every service gets IsEnabled true, AutoStart true
     * and Verbose false, followed by the caller's props (a schedule or "") and its fields.
     */
    static String service(String name, String type, Class cls, String props, String fields) {
        return "<Service Name=\"" + name + "\" Type=\"" + type + "\" DomainName=\"EPI\"><ClassName>" + cls.getName()
            + "</ClassName><ServiceNodeList><NodeRef NodeName=\"Generic\"/></ServiceNodeList><Service" + PV.substring(1)
            + "<PropertyValue PropertyName=\"IsEnabled\"><Value>true</Value></PropertyValue>"
            + "<PropertyValue PropertyName=\"AutoStart\"><Value>true</Value></PropertyValue>"
            + "<PropertyValue PropertyName=\"Verbose\"><Value>false</Value></PropertyValue>" + props
            + "</ServicePropertyValueList><FieldList>" + fields + "</FieldList></Service>";
    }

    /**
     * Property values of a Schedulable service; for example, schedule(500, 500, 0) yields Delay
     * 500, Period 500 and Iterations 0.
     */
    static String schedule(long delay, long period, long iterations) {
        return "<PropertyValue PropertyName=\"Delay\"><Value>" + delay + "</Value></PropertyValue>"
            + "<PropertyValue PropertyName=\"Period\"><Value>" + period + "</Value></PropertyValue>"
            + "<PropertyValue PropertyName=\"Iterations\"><Value>" + iterations + "</Value></PropertyValue>";
    }

    /**
     * The application configuration of the node: log manager, thread pool, session manager and
     * the lock server or the distributed lock manager; heartbeats every 500 ms.
     */
    static String config(String[] a) {
        // Fields common to both roles: recovery data source, lockable classes file, timeouts and
        // statistics level.
        String lock = field("RecoveryDataSourceName", "String", "jdbc/locks")
            + field("LockableClassesFilename", "String", "/lockTestClasses.properties")
            + field("SocketHandshakeTimeout", "Integer", 5000) + field("MsgResponseWaitMsecs", "Integer", 1000)
            + field("ThreadInitWaitTime", "Integer", 10000) + field("StatisticsLevel", "String", "all");
        // a[0] equal to "server" builds LockServerManagerCls, reading the port from a[2] and the
        // backup id from a[3]. Any other mode builds a DistributedLockManager and reads neither,
        // so a client needs only two arguments and a server four.
        String lockService = a[0].equals("server")
            ? service("Lock Server", "Schedulable", LockServerManagerCls.class, schedule(500, 500, 0), lock
                + field("PortNumber", "Integer", a[2]) + field("BackupId", "Integer", a[3])
                + field("RecoveryWaitTime", "Integer", 5000) + field("DBHeartbeatPeriod", "Long", 500))
            : service("Lock Manager", "Schedulable", DistributedLockManager.class, schedule(500, 500, 0), lock
                + field("CacheInvType", "String", "global"));
        // The node name a[1] becomes the Title. Services are listed as log manager, thread pool,
        // session manager and then the lock service.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EpiApplication xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"EpiApplication_1_0.xsd\"><Title>" + a[1] + "</Title>"
            + "<AppServerList><AppServer Name=\"Generic\" IsGeneric=\"true\"><InfoClass>"
            + "mellano.epi.appserver.SimpleAppServerInfo</InfoClass></AppServer></AppServerList>"
            + "<DeploymentList><Deployment Name=\"Generic\" IsGeneric=\"true\"/></DeploymentList>"
            + "<DomainList><Domain Name=\"EPI\"/></DomainList><NodeList><Node Name=\"Generic\" IsGeneric=\"true\"/></NodeList>"
            + "<ServiceTypeList><CommonPropertyList><Property Name=\"IsEnabled\" Type=\"Boolean\"/>"
            + "<Property Name=\"AutoStart\" Type=\"Boolean\"/><Property Name=\"Verbose\" Type=\"Boolean\"/></CommonPropertyList>"
            + "<ServiceType Name=\"Configurable\"><EpiInterface>mellano.epi.management.Configurable</EpiInterface></ServiceType>"
            + "<ServiceType Name=\"Serviceable\"><EpiInterface>mellano.epi.management.Serviceable</EpiInterface></ServiceType>"
            + "<ServiceType Name=\"Schedulable\"><EpiInterface>mellano.epi.management.Schedulable</EpiInterface>"
            + "<CustomPropertyList><Property Name=\"Delay\" Type=\"Long\"/><Property Name=\"Period\" Type=\"Long\"/>"
            + "<Property Name=\"Iterations\" Type=\"Long\"/></CustomPropertyList></ServiceType></ServiceTypeList><ServiceList>"
            + service("Log Manager", "Configurable", mellano.epi.log.LogManagerCls.class, "", field("DefaultLogLevel", "String", "warning"))
            + service("Thread Pool", "Serviceable", mellano.epi.concurrent.ThreadPoolCls.class, "",
                field("MaxQueueEntries", "Integer", 100) + field("MaxThreads", "Integer", 20)
                + field("MinThreads", "Integer", 2) + field("InitialThreads", "Integer", 2))
            + service("Session Manager", "Schedulable", mellano.epi.session.SessionManagerCls.class, schedule(60000, 60000, 0),
                field("UserContextClass", "String", EpiSessionContext.class.getName())
                + field("SessionTimeout", "Integer", 600000) + field("MaxSessionBeans", "Integer", -1))
            + lockService + "</ServiceList></EpiApplication>";
    }

    public static void main(String[] a) throws Exception {
        // The file is named after the node, so two nodes given the same name overwrite each
        // other's configuration.
        java.io.File f = new java.io.File("target/lock-nodes", a[1] + ".xml");
        f.getParentFile().mkdirs();
        // Written as UTF-8 to match the encoding declared in the XML header.
        java.nio.file.Files.write(f.toPath(), config(a).getBytes("UTF-8"));
        try {
            // On a startup failure the throwable is printed after "R " instead of READY, and the
            // command loop still starts.
            new Bootstrap(f.toURI().toString()).startServices();
            System.out.println("R READY");
        } catch (Throwable t) {
            System.out.println("R " + t);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Splits on single spaces after trimming, so doubled spaces produce empty tokens.
            final String[] c = line.trim().split(" ");
            if (c[0].equals("halt")) {
                // Checked on the reading thread before any command thread starts. It ends the
                // process at once with status 1, without shutdown hooks and without stopping
                // services.
                Runtime.getRuntime().halt(1);
            }
            // Each command gets its own thread so that a blocking lock call does not stop later
            // lines from being read; answers can therefore come back in a different order from the
            // commands.
            new Thread() {
                public void run() {
                    String r;
                    try {
                        r = command(c);
                    } catch (Throwable t) {
                        r = "ERR " + t;
                    }
                    // String.valueOf turns a null result into "null", and newlines become '|' so
                    // that a multi-line display stays one "R" line.
                    System.out.println("R " + String.valueOf(r).replace('\n', '|'));
                }
            }.start();
        }
        // End of stdin halts with status 0, cutting off command threads that are still running and
        // skipping stopServices.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Synchronized so that two concurrent commands naming the same session share one
     * SessionThread. It is created on first use and never removed.
     */
    static synchronized SessionThread session(String name) throws Exception {
        SessionThread s = (SessionThread) sessions.get(name);
        if (s == null) {
            s = new SessionThread(name);
            sessions.put(name, s);
        }
        return s;
    }

    static String command(final String[] c) throws Exception {
        String op = c[0];
        if (op.equals("display")) {
            // These three queries apply to the lock server node and do not touch the client lock
            // manager.
            return LockServerManagerFactory.get().displayAllLocks();
        }
        if (op.equals("queue")) {
            return LockServerManagerFactory.get().displayTaskQueue();
        }
        if (op.equals("serverstats")) {
            return ((LockServerManagerCls) LockServerManagerFactory.get()).getStatistics(false);
        }
        if (op.equals("stop")) {
            BootstrapFactory.get().stopServices();
            return "stopped";
        }
        // Every later operation uses the client's DistributedLockManager.
        DistributedLockManager lm = (DistributedLockManager) LockManagerFactory.get();
        if (op.equals("cim")) {
            return lm.displayCIMAgent();
        }
        if (op.equals("stats")) {
            return lm.getStatistics(false);
        }
        if (op.equals("replies")) {
            return replies.toString();
        }
        if (op.equals("park")) {
            // an anonymous (pooled) session that keeps its lock while no thread uses it
            EpiSessionContext p = EpiSessionContext.create();
            p.setAnonymous();
            p.setCurrentSession();
            // Here c[1] is the item name, whereas in session commands c[1] names the session and
            // c[2] the item. The lock waits up to 5000 before it gives up.
            lm.lock(p, Item.get(c[1]), LockType.writeCN, 5000);
            p.unsetCurrentSession();
            return "parked";
        }
        final DistributedLockManager dlm = lm;
        // c[1] names the session; its thread and session are created the first time that name
        // appears.
        final SessionThread st = session(c[1]);
        // SessionThread.run waits at most 20 seconds and rethrows the task's own exception. A lock
        // waiting longer is reported as an ERR timeout while the task keeps running on the session
        // thread.
        return (String) st.run(new java.util.concurrent.Callable() {
            public Object call() throws Exception {
                return sessionCommand(dlm, st.session, c);
            }
        });
    }

    /**
     * Arguments are laid out as op, session, item, then for lock the wait and an optional "r".
     */
    static String sessionCommand(DistributedLockManager lm, EpiSessionContext s, String[] c) throws Exception {
        String op = c[0];
        {
            // The item is null when fewer than three tokens are given; only "remote" needs no
            // item.
            Item item = c.length > 2 ? Item.get(c[2]) : null;
            if (op.equals("lock")) {
                // For example, "lock s1 A 3000 r" requests a read lock on A with a wait of 3000,
                // and without "r" it is a write lock. A missing c[3] throws and is reported as
                // ERR.
                LockType t = c.length > 4 && c[4].equals("r") ? LockType.readCN : LockType.writeCN;
                lm.lock(s, item, t, Integer.parseInt(c[3]));
                return "locked";
            }
            if (op.equals("unlock")) {
                // Always passes writeCN, whatever type the lock was taken with.
                lm.unlock(s, item, LockType.writeCN);
                return "unlocked";
            }
            if (op.equals("locked")) {
                return String.valueOf(lm.isLocked(item));
            }
            if (op.equals("owner")) {
                EpiSession owner = lm.getLockOwner(item, false, false, true);
                // Prints "none", or the owner's lock manager id followed by the session.
                return owner == null ? "none" : owner.getLockManagerId() + " " + owner;
            }
            if (op.equals("force")) {
                lm.forcefulUnlock(item, true);
                return "forced";
            }
            if (op.equals("commit")) {
                CommitNotificationHolder h = new CommitNotificationHolder();
                // The item is the only modified object in the notification passed to invalidate,
                // along with an empty list.
                h.getModifiedObjects().add(item);
                lm.invalidate(s, h, new ArrayList());
                return "committed";
            }
            if (op.equals("remote")) {
                // The Echo text is the session name. "sent" confirms only the send; the Reply
                // reaches the replies list later.
                lm.remoteMethodCall(new Echo(c[1]));
                return "sent";
            }
            // Unknown operations return an error text instead of throwing.
            return "ERR unknown " + op;
        }
    }
}
