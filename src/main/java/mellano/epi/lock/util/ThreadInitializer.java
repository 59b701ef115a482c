/*
 * Dedicated thread that runs one ThreadTask at a time, passed in through a single task slot
 * guarded by this object's monitor. runTask waits for the slot to be free, stores the task and
 * wakes run. It then waits on the task itself until the task reports running or the time budget is
 * spent. run loops until the owning process shuts down, executing each task inside a fresh session
 * context and clearing the slot afterward.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

/**
This class allows to create a thread and assign it tasks to execute.
*/
public class ThreadInitializer extends Thread {
    private static final Log log = LogManagerFactory.get ().find (ThreadInitializer.class);
    private final RemoteProcess process;
    private ThreadTask task = null;
    private boolean isStopped = false;
    private boolean isStarted = false;

    public ThreadInitializer (RemoteProcess user) {
        process = user;
    }

    public boolean runTask (ThreadTask newTask, int waitForTask) {
        try {
            synchronized (this) {
                // Waits in 100 ms steps for run to clear the slot; isStopped, which is set when
                // run exits, ends the wait so that a finished thread refuses new tasks.
                while ((task != null) && (! isStopped)) {
                    wait (100);
                }
                if (isStopped) {
                    if (log.canLogDebug ()) {
                        log.debug (toString () + " has been stopped at " + System.currentTimeMillis () + ". " + newTask.toString () + " cannot be processed.");
                    }
                    return false;
                }
                task = newTask; // make it available to run
                notifyAll ();
            }
            synchronized (newTask) {
                // Waits until setIsRunning is called on newTask, reducing the budget by the
                // elapsed time; e.g. 500 ms with a wakeup after 200 ms leaves 300. A budget of
                // zero or less skips waiting and just reports the current state.
                while ((! newTask.isRunning ()) && (waitForTask > 0)) { // run() not started
                    long st = System.currentTimeMillis ();
                    if (log.canLogDebug ()) {
                        log.debug ("Start waiting on " + newTask.toString () + " === " + st);
                    }
                    newTask.wait (waitForTask);
                    waitForTask -= (System.currentTimeMillis () - st);
                }
                if (log.canLogDebug ()) {
                    log.debug ("Finish waiting on " + newTask.toString () + " === " + System.currentTimeMillis ());
                }
                return newTask.isRunning ();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace ();
            log.error (Msg.def.get(Msg.expNoThreadCN, process.getThreadPool (), String.valueOf (newTask)), ex);
        }
        return false;
    }

    public synchronized boolean isStarted () {
        return isStarted;
    }

    public String toString () {
        return getClass ().getName () + "::" + process.toString ();
    }

    public void run () {
        synchronized (this) {
            isStarted = true;
            notifyAll ();
        }
        try {
            if (log.canLogDebug ()) {
                log.debug (toString () + " starts at " + System.currentTimeMillis ());
            }
            while (! process.isShutdown ()) {
                synchronized (this) {
                    // The wait releases this monitor so runTask can fill the slot; the task then
                    // executes while this monitor is held, which keeps runTask callers out until
                    // it finishes.
                    if (task == null) {
                        this.wait ();
                    }
                    if (task != null) {
                        try {
                            Request.setLockServiceArea (Boolean.TRUE);
                            EpiSessionContext lrSession = EpiSessionContext.create();
                            EpiSessionContext.run (process.getThreadPool (), task, lrSession);
                        }
                        finally {
                            // Clearing the slot in finally frees it for the next runTask even when
                            // the task throws.
                            task = null;
                            Request.setLockServiceArea (Boolean.FALSE);
                        }
                    }
                }
            }
            if (log.canLogDebug ()) {
                log.debug (toString () + " ends at " + System.currentTimeMillis ());
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace ();
            log.error (Msg.def.get(Msg.expNoThreadCN, process.getThreadPool (), String.valueOf (task)), ex);
        }
        finally {
            // Set however run exits, so later runTask calls return false instead of waiting.
            isStopped = true;
        }
    }
}
