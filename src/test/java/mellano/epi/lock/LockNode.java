package mellano.epi.lock;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.message.RemoteMethod;
import mellano.epi.lock.message.RemoteMethodMessage;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.RemoteProcess;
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
 * One node of the distributed lock tests in its own process: a lock server (args: server name
 * port backupId jdbcUrl) or a distributed lock client (args: client name jdbcUrl). It reads one
 * command a line from stdin and answers "R <result>" or "R ERR <error>" on stdout.
 */
public class LockNode {

    static final List replies = Collections.synchronizedList(new ArrayList());
    private static final Map sessions = new HashMap();

    /** Invoked on the lock server: answers the calling client with a Reply. */
    public static class Echo implements RemoteMethod {
        static final long serialVersionUID = 1L;
        final String text;

        Echo(String text) {
            this.text = text;
        }

        public void invoke(RemoteProcess from, Messenger messenger) {
            try {
                mellano.epi.lock.util.Message m = ((ServerMessenger) messenger).getResponseMessage();
                m.refresh();
                RemoteMethodMessage.send(new Reply(text + " from " + from.getRemoteProcessId()), from, m);
            } catch (LockException e) {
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
            replies.add(text);
        }
    }

    static HashMap lockService(String role, String[] a) {
        Object[] common = {"RecoveryDataSourceName", LockTestServices.dataSourceName(a[a.length - 1]),
            "LockableClassesFilename", "/lockTestClasses.properties",
            "delay", Long.valueOf(500L), "period", Long.valueOf(500L), "iterations", Long.valueOf(0L),
            "SocketHandshakeTimeout", Integer.valueOf(5000), "MsgResponseWaitMsecs", Integer.valueOf(5000),
            "ThreadInitWaitTime", Integer.valueOf(10000)};
        List s = new ArrayList(java.util.Arrays.asList(common));
        if (role.equals("server")) {
            s.addAll(java.util.Arrays.asList(new Object[] {"PortNumber", Integer.valueOf(a[2]),
                "BackupId", Integer.valueOf(a[3]), "RecoveryWaitTime", Integer.valueOf(5000),
                "DBHeartbeatPeriod", Long.valueOf(500L)}));
            return LockTestServices.service("Lock Server", LockServerManagerCls.class, s.toArray());
        }
        s.addAll(java.util.Arrays.asList(new Object[] {"CacheInvType", "global"}));
        return LockTestServices.service("Lock Manager", DistributedLockManager.class, s.toArray());
    }

    public static void main(String[] a) throws Exception {
        String role = a[0];
        System.setProperty("mellano.epi.nodeName", a[1]);
        LockTestServices.boot(new HashMap[] {
            LockTestServices.service("Scheduler", mellano.epi.management.SchedulerManagerCls.class, new Object[0]),
            lockService(role, a)});
        System.out.println("R READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] c = line.trim().split(" ");
            if (c[0].equals("halt")) {
                Runtime.getRuntime().halt(1);
            }
            new Thread() {
                public void run() {
                    String r;
                    try {
                        r = command(c);
                    } catch (Throwable t) {
                        r = "ERR " + t;
                    }
                    System.out.println("R " + String.valueOf(r).replace('\n', '|'));
                }
            }.start();
        }
        Runtime.getRuntime().halt(0);
    }

    static synchronized EpiSessionContext session(String name) throws Exception {
        EpiSessionContext s = (EpiSessionContext) sessions.get(name);
        if (s == null) {
            s = EpiSessionContext.create(name);
            s.setExpires(false);
            sessions.put(name, s);
        }
        return s;
    }

    static String command(String[] c) throws Exception {
        String op = c[0];
        if (op.equals("display")) {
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
        EpiSessionContext s = session(c[1]);
        s.pushCurrentSession();
        try {
            Item item = c.length > 2 ? Item.get(c[2]) : null;
            if (op.equals("lock")) {
                LockType t = c.length > 4 && c[4].equals("r") ? LockType.readCN : LockType.writeCN;
                lm.lock(s, item, t, Integer.parseInt(c[3]));
                return "locked";
            }
            if (op.equals("unlock")) {
                lm.unlock(s, item, LockType.writeCN);
                return "unlocked";
            }
            if (op.equals("locked")) {
                return String.valueOf(lm.isLocked(item));
            }
            if (op.equals("owner")) {
                EpiSession owner = lm.getLockOwner(item, false, false, true);
                return owner == null ? "none" : owner.getLockManagerId() + " " + owner;
            }
            if (op.equals("force")) {
                lm.forcefulUnlock(item, true);
                return "forced";
            }
            if (op.equals("commit")) {
                CommitNotificationHolder h = new CommitNotificationHolder();
                h.getModifiedObjects().add(item);
                lm.invalidate(s, h, new ArrayList());
                return "committed";
            }
            if (op.equals("remote")) {
                lm.remoteMethodCall(new Echo(c[1]));
                return "sent";
            }
            return "ERR unknown " + op;
        } finally {
            s.popCurrentSession();
        }
    }
}
