package mellano.epi.management.scheduler.simpl;

import mellano.epi.session.EpiSessionContext;

/**
 * The scheduler's thread pool: runs each fired job on the EPI ThreadPool (the ThreadPoolFactory
 * pool the Scheduler Manager was built with), in the pool named by the SchedulerThreadPool setting
 * (null: the default pool). The EPI pool queues the jobs and is started and stopped as its own
 * service, so this pool has nothing to initialize or shut down.
 */
public class EpiThreadPool implements org.quartz.spi.ThreadPool {

    private static String poolName;

    private final mellano.epi.concurrent.ThreadPool threadPool;

    public EpiThreadPool(mellano.epi.concurrent.ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Names the EPI pool that scheduled jobs run in; null for the default pool.
     */
    public static void setThreadPool(String name) {
        poolName = name;
    }

    public boolean runInThread(Runnable runnable) {
        try {
            EpiSessionContext.run(poolName, runnable);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public int blockForAvailableThreads() {
        return 1;
    }

    public void initialize() {
    }

    public void shutdown(boolean waitForJobsToComplete) {
    }

    public int getPoolSize() {
        return threadPool.getMaxThreads(poolName);
    }

    public void setInstanceId(String schedInstId) {
    }

    public void setInstanceName(String schedName) {
    }
}
