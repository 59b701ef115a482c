package mellano.epi.lock;

import mellano.epi.lock.util.ConnectionConfiguration;
import mellano.epi.management.StatisticsReporterMBean;

/**
 * Management interface of the lock server manager.
 */
public interface LockServerManagerClsMBean
        extends ConnectionConfiguration, StatisticsReporterMBean
//------------------------------------------------------------------------
{
    /**
     * Display the lock recovery wait time.
     *
     * @return the lock recovery wait time
     */
    int getRecoveryWaitTime();

    /**
     * Display the max size of the message queue used for
     * tracking lock requests.
     * <p/>
     * @return the max size of the message queue;
     */
    int getMaxMessageQueueSize();

    /**
     * Display a time (in milliseconds) taken to execute a query responsible for
     * retrieving the heartbeats of all the active lock servers
     * <p/>
     * @return the amount of millisecond elapsed to return the heartbeat info
     */
    long displayHeartbeatQueryTime();

    /**
     * Display LockOwnerRequest objects in a queue corresponding to an owner
     *
     * @param owner name of the EpiSessionContext that is/was requesting lock
     */
    String displayLockOwnerRequests(String owner);

    /**
     * Display LockOwnerRequest objects in all queues that exist on the LockServer
     */
    String displayLockOwnerRequests();

    /**
     * Stop and restart delayed LockOwnerRequest Threads in a queue corresponding to an owner
     *
     * @param owner name of the EpiSessionContext that is/was requesting a lock
     * @param msecs amount of milliseconds to wait before the next attempt to acquire a lock
     */
    String stopDelayedLockOwnerRequests(String owner, long msecs);

    /**
     * Stop and restart delayed LockOwnerRequest Threads in all queues that exist on the LockServer
     */
    String stopDelayedLockOwnerRequests(long msecs);
    //------------------------------------------------------------------------
}
