/*
 * Bounded FIFO of messages shared by producers and consumers, with the LinkedList tasks serving as
 * both the data and the monitor for size checks, waits and notifies. push and pushAll append,
 * blocking in 60-second timed waits while the queue is over capacity and counting those waiters.
 * pop and popAll remove entries and wake the waiters when any are blocked. terminate marks the
 * queue inactive, drains it and interrupts any queued Thread objects.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockInterruptedException;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiThread;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class TaskQueue {

    private static final Log log = LogManagerFactory.get ().find (TaskQueue.class);    
    public static boolean hasStatistics = true;
    protected final LinkedList tasks = new LinkedList ();
    /**
     * Integer.MAX_VALUE means unbounded until setQueueCapacity gives a positive limit; zero or
     * negative arguments are ignored.
     */
    protected int normalCapacity = Integer.MAX_VALUE;
    private volatile boolean isActive = true;
    protected int passedTasks = 0;
    /**
     * High-water mark of the queue length seen after an insertion; e.g. sizes 2, 5, 3 leave 5.
     */
    protected int maxDelayedTasks = 0;
    private RemoteProcess remoteProc;
    /**
     * Number of producers currently waiting inside push or pushAll; pop and popAll notify only
     * when this is positive.
     */
    protected int blockedSocketReaders = 0;
    private final TaskQueueType taskType;
    protected long keepAliveTm = -1;

    public TaskQueue (RemoteProcess rp, TaskQueueType type) {
        remoteProc = rp;
        taskType = type;
    }

    public RemoteProcess getRemoteProcess () {
        return remoteProc;
    }

    public int getQueueCapacity () {
        return normalCapacity;
    }

    public void setQueueCapacity (int value) {
        if (value > 0) {
            normalCapacity = value;
        }
    }

    public TaskQueueType getTaskQueueType () {
        return taskType;
    }

    public void setKeepAliveTime (long keepAliveTime) {
        keepAliveTm = keepAliveTime;
    }

    public long getKeepAliveTime () {
        return keepAliveTm;
    }

    public int push (Message task) throws LockException {
        boolean isQueued = false;
        int sz;
        synchronized (tasks) {
            sz = tasks.size ();
            // Fast path: append while under capacity, without logging or waiting; otherwise fall
            // through to the blocking path.
            if (sz < normalCapacity) {
                tasks.addLast (task);
                isQueued = true;
                sz ++;
            }
        }
        if (! isQueued) {
            if (log.canLogInfo ()) {
                log.info(Msg.def.get(Msg.infoTaskQueueBlockedThreadCN, Thread.currentThread ().toString (), toString (), String.valueOf (sz)));
            }
            synchronized (tasks) {
                // The loop rechecks the size after each 60-second timeout or notify. An
                // interruption aborts with LockInterruptedException and the task is not added.
                while (tasks.size () > normalCapacity) {
                    ++ blockedSocketReaders;
                    try {
                        tasks.wait (60000L);
                    }
                    catch (InterruptedException ex) {
                        throw new LockInterruptedException
                            (Msg.def.get(Msg.expInterruptedWaitCN, Thread.currentThread ().getName (), toString ()), ex);
                    }
                    finally {
                        // Decrementing in finally keeps the waiter count accurate whether the wait
                        // returns, times out or is interrupted.
                        -- blockedSocketReaders;
                    }
                }
                tasks.addLast (task);
                sz = tasks.size ();
            }
        }
        // Statistics are updated in a separate lock section; sz is the size this call observed
        // after adding its task.
        synchronized (tasks) {
            ++ passedTasks;
            if (sz > maxDelayedTasks) {
                maxDelayedTasks = sz;
            }
        }
        return sz;
    }

    public int pushNoWait (Message task) {
        int sz;
        synchronized (tasks) {
            // Appends regardless of normalCapacity and never blocks, so the queue can grow past
            // its limit through this path.
            tasks.addLast (task);
            sz = tasks.size ();
            ++ passedTasks;
            if (sz > maxDelayedTasks) {
                maxDelayedTasks = sz;
            }
        }
        return sz;
    }

    public boolean isActive () {
        return isActive;
    }

    public int pushAll (Collection col) throws LockException {
        int colSz = col.size ();
        boolean isQueued = false;
        int sz;
        synchronized (tasks) {
            sz = tasks.size ();
            // The whole collection is added at once or not at all; e.g. capacity 10, size 7 and 2
            // new messages gives 9 < 10 and takes the fast path.
            if ((sz + colSz) < normalCapacity) {
                tasks.addAll (col);
                isQueued = true;
            }
        }
        if (! isQueued) {
            synchronized (tasks) {
                while ((tasks.size () + colSz) > normalCapacity) {
                    ++ blockedSocketReaders;
                    try {
                        tasks.wait (60000L);
                    }
                    catch (InterruptedException ex) {
                        throw new LockInterruptedException (Msg.def.get(Msg.expInterruptedWaitCN, Thread.currentThread ().getName (), toString ()), ex);
                    }
                    finally {
                        -- blockedSocketReaders;
                    }
                }
                tasks.addAll (col);
                sz = tasks.size ();
            }
        }
        synchronized (tasks) {
            passedTasks += colSz;
            if (sz > maxDelayedTasks) {
                maxDelayedTasks = sz;
            }
        }
        return sz;
    }

    public Message pop () {
        synchronized (tasks) {
            int sz = tasks.size ();
            // Wakes blocked producers, which wait on this same monitor, before removing; an empty
            // queue returns null rather than blocking.
            if (blockedSocketReaders > 0 && sz < normalCapacity) {
                tasks.notifyAll ();
            }
            if (sz == 0) {
                return null;
            }
            return (Message) tasks.removeFirst ();
        }
    }

    public synchronized Collection popAll () {
        Collection col = null;
        synchronized (tasks) {
            if (blockedSocketReaders > 0) {
                tasks.notifyAll ();
            }
            if (tasks.isEmpty ()) {
                return null;
            }
            // The clone gives callers a separate list, so clearing tasks does not empty the
            // returned collection; null rather than an empty collection signals that nothing was
            // queued.
            col = (Collection) tasks.clone ();
            tasks.clear ();
            return col;
        }
    }

    public int getQueueSize () {
        synchronized (tasks) {
            return tasks.size ();
        }
    }

    public boolean isEmpty () {
        return tasks.isEmpty ();
    }

    public void terminate () {
        // isActive is cleared first, so callers that check isActive see the queue as closed while
        // it drains. Only entries that are Thread instances are acted on; other messages are
        // dropped.
        synchronized (this) {
            isActive = false;
            Collection oldTasks = popAll ();
            if (oldTasks == null) {
                return;
            }
            Iterator i = oldTasks.iterator ();
            while (i.hasNext ()) {
                Object t = i.next ();
                if (t instanceof java.lang.Thread) {
                    if (log.canLogDebug ()) {
                        log.debug (getClass ().getName () + ".terminate >>>> Interrupting Thread: " +
                                   t.toString ());
                    }
                    EpiThread.interrupt ((java.lang.Thread) t);
                }
            }
        }
    }

    /**
    Provides statistics information relating to the TaskQueue.
    */
    public abstract String getStatistics (boolean reset, boolean dumpAlldata);

    /**
     * Peeks at the head without removing it, returning null for an empty queue.
     */
    public Object getFirst () {
        synchronized (tasks) {
            if (tasks.isEmpty ()) {
                return null;
            }
            else {
                return tasks.getFirst ();
            }
        }
    }
}
