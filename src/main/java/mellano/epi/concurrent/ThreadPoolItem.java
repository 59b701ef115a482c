package mellano.epi.concurrent;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import mellano.epi.management.StatisticsLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * One named thread pool of ThreadPoolCls, with its settings and job statistics.
 * <p/>
 * A client pool runs its jobs in its own PooledExecutor. An appserver pool has
 * no executor: the appserver runs its jobs through the object it keeps as
 * appserver data (e.g. the WorkManager found under the JNDI name).
 * <p/>
 * The statistics are kept by EpiRunnable through threadNeeded, threadStarted
 * and threadCompleted while the statistics level is not none. Per pool
 * (getJobStatistics): [0] jobs waiting, [1] total run time ms, [2] total wait
 * time ms, [3] jobs succeeded, [4] jobs failed, [5] jobs completed. Per job
 * type over all pools (getJobStats): [0] waiting, [1] succeeded, [2] failed,
 * [3] total run time ms, [4] total wait time ms.
 */
public class ThreadPoolItem
{
    private static final Map<String,long[]> jobStats = new HashMap<String,long[]>();

    private final String name;
    private final String jndiName;
    private final boolean clientThread;
    private final int maxQueueEntries;
    private final int maxThreads;
    private final int minThreads;
    private final int initialThreads;
    private final int keepAliveSeconds;
    private final PooledExecutor threadPool;
    private StatisticsLevel statisticsLevel;
    private Object appserverData;
    private int activeThreads = 0;
    private final long[] poolStats = new long[6];

    /**
     * An appserver pool, found under the JNDI name.
     */
    public ThreadPoolItem(String name, String jndiName, StatisticsLevel statisticsLevel)
    {
        this.name = name;
        this.jndiName = jndiName;
        this.statisticsLevel = statisticsLevel;
        this.clientThread = false;
        this.maxQueueEntries = -1;
        this.maxThreads = -1;
        this.minThreads = -1;
        this.initialThreads = -1;
        this.keepAliveSeconds = -1;
        this.threadPool = null;
    }

    /**
     * A client pool. A maxQueueEntries below 1 gives an unbounded queue; a
     * negative keepAliveSeconds keeps idle threads for ever.
     */
    public ThreadPoolItem(String name, int maxQueueEntries, int maxThreads, int minThreads,
                          int initialThreads, int keepAliveSeconds, StatisticsLevel statisticsLevel)
    {
        this.name = name;
        this.jndiName = null;
        this.statisticsLevel = statisticsLevel;
        this.clientThread = true;
        this.maxQueueEntries = maxQueueEntries;
        this.maxThreads = maxThreads;
        this.minThreads = minThreads;
        this.initialThreads = initialThreads;
        this.keepAliveSeconds = keepAliveSeconds;
        threadPool = new PooledExecutor(maxQueueEntries > 0 ? new BoundedBuffer(maxQueueEntries)
                                                            : new LinkedQueue(),
                                        maxThreads);
        threadPool.setMinimumPoolSize(minThreads);
        threadPool.setKeepAliveTime(keepAliveSeconds < 0 ? -1 : keepAliveSeconds * 1000L);
        threadPool.createThreads(initialThreads);
    }

    public String getName() { return name; }

    public String getJndiName() { return jndiName; }

    public boolean isClientThread() { return clientThread; }

    /**
     * The executor of a client pool; null for an appserver pool.
     */
    public PooledExecutor getThreadPool() { return threadPool; }

    public Object getAppserverData() { return appserverData; }

    public void setAppserverData(Object appserverData) { this.appserverData = appserverData; }

    public StatisticsLevel getStatisticsLevel() { return statisticsLevel; }

    public void setStatisticsLevel(StatisticsLevel statisticsLevel) { this.statisticsLevel = statisticsLevel; }

    public int getMaxQueueEntries() { return maxQueueEntries; }

    public int getMaxThreads() { return clientThread ? threadPool.getMaximumPoolSize() : maxThreads; }

    public int getMinThreads() { return clientThread ? threadPool.getMinimumPoolSize() : minThreads; }

    public int getInitialThreads() { return initialThreads; }

    public int getKeepAliveSeconds() { return keepAliveSeconds; }

    public synchronized int getActiveThreads() { return activeThreads; }

    /**
     * Idle threads of a client pool; -1 for an appserver pool.
     */
    public synchronized int getNumWaitingThreads()
    {
        return clientThread ? Math.max(0, threadPool.getPoolSize() - activeThreads) : -1;
    }

    /**
     * Jobs waiting for a thread; -1 while the statistics level is none.
     */
    public synchronized int getQueueDepth()
    {
        return statisticsLevel == StatisticsLevel.noneCN ? -1 : (int)poolStats[0];
    }

    /**
     * Jobs completed; -1 while the statistics level is none.
     */
    public synchronized long getNumJobsProcessed()
    {
        return statisticsLevel == StatisticsLevel.noneCN ? -1 : poolStats[5];
    }

    public synchronized long[] getJobStatistics() { return poolStats.clone(); }

    /**
     * A copy of the statistics of each job type over all pools.
     */
    public static Map<String,long[]> getJobStats()
    {
        synchronized (jobStats) {
            Map<String,long[]> copy = new HashMap<String,long[]>();
            for (Map.Entry<String,long[]> e : jobStats.entrySet()) {
                copy.put(e.getKey(), e.getValue().clone());
            }
            return copy;
        }
    }

    private static long[] jobStat(String jobId)
    {
        long[] stat = jobStats.get(jobId);
        if (stat == null) {
            stat = new long[5];
            jobStats.put(jobId, stat);
        }
        return stat;
    }

    /**
     * A job of the given type was queued.
     */
    public void threadNeeded(String jobId)
    {
        synchronized (this) {
            poolStats[0]++;
        }
        synchronized (jobStats) {
            jobStat(jobId)[0]++;
        }
    }

    /**
     * A queued job started after waiting the given time.
     */
    public void threadStarted(String jobId, long waitMillis)
    {
        synchronized (this) {
            poolStats[0]--;
            poolStats[2] += waitMillis;
            activeThreads++;
        }
        synchronized (jobStats) {
            long[] stat = jobStat(jobId);
            stat[0]--;
            stat[4] += waitMillis;
        }
    }

    /**
     * A started job ended, successfully or not, after running the given time.
     */
    public void threadCompleted(String jobId, boolean succeeded, long runMillis)
    {
        synchronized (this) {
            activeThreads--;
            poolStats[1] += runMillis;
            poolStats[succeeded ? 3 : 4]++;
            poolStats[5]++;
        }
        synchronized (jobStats) {
            long[] stat = jobStat(jobId);
            stat[succeeded ? 1 : 2]++;
            stat[3] += runMillis;
        }
    }
}
