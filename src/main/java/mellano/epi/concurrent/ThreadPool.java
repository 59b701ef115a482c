package mellano.epi.concurrent;

import mellano.epi.session.EpiRunnable;
import mellano.epi.session.EpiSessionContext;

/**
 * Runs jobs in named thread pools. ThreadPoolFactory hands out the current one.
 */
public interface ThreadPool
{
    /**
     * Runs the command, which must be an EpiRunnable, in the default pool.
     */
    public void execute(Runnable command) throws InterruptedException;

    /**
     * Runs the command in the named pool; a null name means the default pool.
     */
    public void execute(String poolName, EpiRunnable command) throws InterruptedException;

    /**
     * Runs the waiting runnable of the given id on the calling thread, in defSession
     * if the runnable has no session of its own.
     */
    public void execute(int runnableId, EpiSessionContext defSession);

    /**
     * Throws EpiIllegalArgumentException if no pool has the given name; null is accepted.
     */
    public void validateThreadPool(String poolName);

    /**
     * The most threads the named pool (null: the default pool) runs at once.
     */
    public int getMaxThreads(String poolName);

    /**
     * A formatted report of the named pool.
     */
    public String displayPool(String poolName);
}
