package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiThread;
import mellano.epi.session.SessionManagerFactory;

/**
 * A pooled thread that runs its assigned message, drains the queue, then parks until it gets a new
 * task, is stopped, or its keep-alive time runs out.
 */
public class Worker extends EpiThread implements ResourceObject {
    private static final Log log = LogManagerFactory.get ().find (Worker.class);
    protected final int workerId;
    protected final WorkerTaskQueue taskQueue;
    protected volatile boolean isStarted = false;
    // internalTask - assigned to run on this worker
    protected Message internalTask = null;
    // _isStopped set in order to stop internal loop in the run method
    protected boolean _isStopped = false;

    public Worker (int _workerId, WorkerTaskQueue taskQueue, ThreadGroup thrGroup) {
        super (thrGroup, Msg.def.get(Msg.workerNameCN, thrGroup.getName (), String.valueOf (_workerId)));
        this.workerId = _workerId;
        this.taskQueue = taskQueue;
    }

    public void refresh () {
        internalTask = null;
    }
    /**
     * The session is non-expiring and critical for the worker's whole life; finally clears
     * critical before terminating it.
     */
    public void run () {
        EpiSessionContext sessionCtx = null;
        try {
            Request.setLockServiceArea (Boolean.TRUE);
            sessionCtx = EpiSessionContext.create ();
            sessionCtx.setExpires (false);
            sessionCtx.setCritical (true);
            sessionCtx.setCurrentSession ();
            synchronized (this) {
                isStarted = true; // required for taskQueue (pool) to release object else may be queued into idle instead released from busy
                // Loops because wait can return spuriously or on timeout without a task having
                // been set.
                do {
                    wait (60000); // awake after 1 min to check if can terminate
                } while ((! isStopped ()) && (internalTask == null));
            }
            // keep working across life time of the worker instance
            while (! isStopped ()) {
                processTask ();
            }
        }
        catch (Throwable e) {
            // Failures are reported only while the queue is active and the system is not shutting
            // down.
            if (taskQueue.isActive () && SessionManagerFactory.isNotInShutdown ()) {
                LockException le = new LockException (Msg.def.get(Msg.expThreadInterruptionCN, toString (), e.getLocalizedMessage ()), e);
                taskQueue.getRemoteProcess ().alert (le);
            }
        }
        finally {
            Request.setLockServiceArea (Boolean.FALSE);
            // Runs before the session ends so an unfinished task is handed back to the queue.
            cleanWorker ();
            if (sessionCtx != null) {
                try {
                    sessionCtx.setCritical (false);
                    sessionCtx.terminate ();
                }
                catch (Throwable ignored) {
                        if (log.canLogInfo ()) {
                            log.info (Msg.def.get(Msg.expThreadInterruptionCN, toString (), ignored.getLocalizedMessage ()), ignored);
                        }
                }
            }
        }
    }

    public String toString () {
        return getName ();
    }

    public synchronized boolean isStarted () {
        return isStarted;
    }

    public int getWorkerId () {
        return workerId;
    }
    // The procedure allows the Worker to be put to sleep state, until waked by other thread
    public void goSleep () throws InterruptedException {
        synchronized (this) { // stopWorker method is synchronized on the worker itself as monitor
            if ((! isStopped ()) && (internalTask == null)) {
                if (taskQueue.releaseObject (this)) { // if released to the pool
                    long expTm = taskQueue.getKeepAliveTime ();
                    if (expTm > 0) {
                        for (long start = System.currentTimeMillis(); true;) {
                            wait (expTm);
                            if (internalTask != null) { // if the internalTask is set the Worker will not die
                                break;
                            }
                            long curTm = System.currentTimeMillis ();
                            // Counts down the remaining keep-alive time. For example, 30000 ms
                            // minus a 10000 ms idle wake leaves 20000 ms.
                            expTm -= (curTm - start);
                            start = curTm;
                            if (isStopped () || (expTm <= 0)) {
                                break;
                            }
                        }
                        // A stop request leaves expTm positive, so only expiry sets the flag here.
                        if (expTm <= 0) {
                            _isStopped = true; // keep-alive time expired - die
                        }
                    }
                    else {
                        do {
                            wait (60000);
                        } while ((! isStopped ()) && (internalTask == null));
                    }
                }
                else {
                    _isStopped = true; // if it's released forced - clean
                }
            }
        }
    }

    public synchronized boolean isStopped () {
        // Thread.interrupted tests and clears the calling thread's interrupt status, so an
        // interrupt is reported once only.
        return _isStopped || interrupted ();
    }

    public synchronized void stopWorker () {
        _isStopped = true;
        notifyAll ();
    }

    /**
     * Runs the assigned message, then keeps popping until the queue is empty, then sleeps. A
     * missing task is logged and the worker still sleeps.
     */
    protected void processTask () throws InterruptedException {
        if (internalTask == null) {
            if (log.canLogError ()) {
                log.error (Msg.def.get(Msg.bugLostTaskCN, toString ()));
            }
        }
        else {
            internalTask.run ();
            internalTask = null;
            while (! isStopped ()) {
                // Each popped message is kept in internalTask so cleanWorker can requeue it if the
                // worker stops.
                if ((internalTask = taskQueue.pop ()) != null) {
                    internalTask.run ();
                    internalTask = null;
                }
                else { // no more tasks - go to sleep
                    goSleep ();
                    return;
                }
            }
        }
        goSleep (); // will be woken by notifyAll, e.g. when a task is set from another thread
    }

    /**
     * A task still held when stopped is requeued with pushNoWait so it is not lost and cleanup
     * never blocks.
     */
    protected void cleanWorker () {
        if (taskQueue instanceof ObjectPool) {
            taskQueue.removeObject (this);
        }
        if (_isStopped && (internalTask != null)) {
            taskQueue.pushNoWait (internalTask);
        }
    }

    /**
     * Returns false for a stopped worker so the caller can pick another one; notifyAll wakes the
     * waits in run and goSleep.
     */
    public boolean setTask (Message myTask) {// synchronize on the local object
        synchronized(this) {
            if (_isStopped) {
                return false;
            }
            internalTask = myTask;
            notifyAll ();
        }
        return true;
    }

    /**
     * Polls every 50 ms until run sets isStarted. On interrupt it logs and returns without the
     * worker having started.
     */
    public void waitForWorkerInit () {
        try {
            synchronized (this) {
                while (! isStarted) {
                    wait (50);
                }
            }
        }
        catch (InterruptedException ex) {
            if (log.canLogError ()) {
                log.error (Msg.def.get(Msg.expInterruptedWaitCN, getName (), toString ()), ex);
            }
        }
    }
}
