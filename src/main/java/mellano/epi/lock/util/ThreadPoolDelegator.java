/*
 * TaskQueue variant that keeps no local queue: each pushed message goes straight to the shared
 * thread pool under poolName. Because nothing is held, pop, popAll and getFirst return null. That
 * also makes the inherited terminate return without interrupting anything. The only statistic kept
 * is totalTasks.
 */
package mellano.epi.lock.util;

import mellano.epi.concurrent.ThreadPool;
import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.SessionManagerFactory;

import java.util.Collection;
import java.util.Iterator;

public class ThreadPoolDelegator extends TaskQueue {

    private static final Log log = LogManagerFactory.get ().find (ThreadPool.class);
    private final String poolName;
    private final ThreadPool threadPool;
    private int totalTasks = 0;

    public ThreadPoolDelegator (RemoteProcess rp, String name) {
        super (rp, TaskQueueType.systemPoolCN);
        poolName = name;
        threadPool = ThreadPoolFactory.get ();
    }
    public int push (Message task) {
        try {
            // Counted before execute, so a message whose submission throws is still included. A
            // failure is reported to the remote process only while the queue is active, and logged
            // only outside shutdown.
            synchronized (this) { ++ totalTasks; }
            threadPool.execute (poolName, task);
        }
        catch (Throwable e) {
             if (isActive ()) {
                 getRemoteProcess ().alert (e);
                 if (SessionManagerFactory.isNotInShutdown () && log.canLogError ()) {
                     log.error (Msg.def.get(Msg.expThreadInterruptionCN, toString (), e.getLocalizedMessage ()), e);
                     if (log.canLogDebug ()) {
                         e.printStackTrace ();
                     }
                 }
             }
        }
       // Always 0, since there is no queue length to report.
       return 0;
    }

    public int pushAll (Collection col)
    {
        try {
            // A failing submission ends the loop, so later messages in the collection are not
            // submitted.
            for (Iterator it = col.iterator (); it.hasNext ();) {
                synchronized (this) { ++ totalTasks; }
                threadPool.execute (poolName, (Message)it.next ());
            }
        }
        catch (Throwable e) {
            if (isActive ()) {
                getRemoteProcess ().alert (e);
                if (SessionManagerFactory.isNotInShutdown () && log.canLogError ()) {
                    log.error (Msg.def.get(Msg.expThreadInterruptionCN, toString (), e.getMessage ()), e);
                    if (log.canLogDebug ()) {
                        e.printStackTrace ();
                    }
                }
            }
        }
        return 0;
    }

    public Message pop () {
        return null;
    }

    public synchronized Collection popAll () {
        return null;
    }

    protected void unloadQueue () {
    }

    public synchronized String getStatistics (boolean reset, boolean dumpAlldata) {
        String stats = Msg.def.get(Msg.epiThreadStatsCN, threadPool.displayPool (poolName), String.valueOf (totalTasks));
        // With reset, the count restarts from zero after it is reported, so each report covers the
        // interval since the previous reset.
        if (reset) {
            totalTasks = 0;
        }
        return stats;
    }

    public Object getFirst () {
        return null;
    }
}
