package commonj.work;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the application server's commonj work manager (the naming stand-in
 * appserver.naming.AppServerInitialContextFactory answers one per "wm/" name): runs scheduled
 * work on its own daemon threads (at most MAX_THREADS, at most MAX_QUEUED waiting) and tells the
 * listener that the work was accepted, then started and completed, or rejected when the queue is full.
 */
public class ThreadWorkManager implements WorkManager
{
    static final int MAX_THREADS = 16;
    static final int MAX_QUEUED = 1000;

    private final ThreadPoolExecutor executor;

    public ThreadWorkManager(final String name)
    {
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(MAX_QUEUED), new ThreadFactory() {
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
        executor.allowCoreThreadTimeOut(true);
    }

    public Object schedule(Work work, WorkListener listener) throws IllegalArgumentException
    {
        if (work == null)
            throw new IllegalArgumentException("work");
        Item item = new Item(work, listener);
        // the item reports started only after schedule has reported accepted
        synchronized (item) {
            try {
                executor.execute(item);
            } catch (RejectedExecutionException e) {
                if (listener != null)
                    listener.workRejected(item);
                return item;
            }
            if (listener != null)
                listener.workAccepted(item);
        }
        return item;
    }

    /** One scheduled work; it is also the event its listener gets. */
    static class Item implements Runnable, WorkEvent
    {
        private final Work work;
        private final WorkListener listener;

        Item(Work work, WorkListener listener)
        {
            this.work = work;
            this.listener = listener;
        }

        public void run()
        {
            synchronized (this) {
                if (listener != null)
                    listener.workStarted(this);
            }
            try {
                work.run();
            } finally {
                if (listener != null)
                    listener.workCompleted(this);
            }
        }
    }
}
