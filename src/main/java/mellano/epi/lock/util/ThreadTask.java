/*
 * Runnable base whose isStarted flag, guarded by the task's own monitor, lets a thread waiting on
 * the task learn that run has begun, as ThreadInitializer.runTask does.
 */
package mellano.epi.lock.util;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiThread;

public abstract class ThreadTask implements Runnable {
    private static final Log log = LogManagerFactory.get ().find (ThreadInitializer.class);
    private boolean isStarted = false;

    public synchronized boolean isRunning () {
        return isStarted;
    }

    /**
     * notifyAll wakes threads waiting on this task so they recheck isRunning.
     */
    public synchronized void setIsRunning () {
        isStarted = true;
        notifyAll ();
        if (log.canLogDebug ()) {
            log.debug ("Notify " + toString () + " === " + System.currentTimeMillis ());
        }
    }


    abstract public void run ();

    /**
     * Starts a new EpiThread on each call.
     */
    public void runInNativeThread () {
        EpiThread thread = new EpiThread (this);
        if (log.canLogDebug ()) {
            log.debug ("Create " + thread.toString () + " to execute " + toString ());
        }
        thread.start ();
    }
}
