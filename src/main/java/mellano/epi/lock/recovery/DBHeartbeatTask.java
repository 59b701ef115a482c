package mellano.epi.lock.recovery;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.util.ThreadTask;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiThread;

/**
 * Represent thread, used for lock server DB heart beats.
 */
public class DBHeartbeatTask extends ThreadTask {

    /** The logger used along this assignment. */
    private static final Log log = LogManagerFactory.get().find(DBHeartbeatTask.class);

    /** The running thread we are manipulating by creating this assignment. */
    protected Thread taskThread = null;

    /** This is where we go when we call a lock request. */
    private final LockServerManager lockServer;

    /** The service agent charged to recover the process we are in charge of. */
    private final ServerSurvivalAgent agent;

    /** This value is set to true when the main run method is over. */
    private boolean isStopped = false;

    /** Time spent by the last heart beat query */
    private volatile long execTime = 0;

    /**
     * The constructor.
     *
     * @param serverManager is a handler on the current remote locking service.
     */
    public DBHeartbeatTask(LockServerManager serverManager) {
        // The survival agent must be a ServerSurvivalAgent, otherwise the cast throws
        // ClassCastException.
        this.lockServer = serverManager;
        this.agent = (ServerSurvivalAgent)serverManager.getSurvivalAgent();
        // A heartbeat task may only be built when the agent uses heartbeats; otherwise
        // construction fails with message 108.
        if ( ! agent.useHeartbeat() ) {
            throw new EpiIllegalArgumentException(
                    Msg.def.get(Msg.expInvalidArgCN, "useHeartbeat", String.valueOf(false)) );
        }
    }

    /**
     * Start the running thread.
     */
    public void run() {

        setIsRunning();

        taskThread = Thread.currentThread();

        EpiSessionContext currSession = null;
        try {
            currSession = EpiSessionContext.getCurrentSession();

            // tell weblogic that this thread serves as critical request
            currSession.setCritical(true);

            // tell WLS to avoid considering this call as stuck
            AppServerInfoFactory.get().suppressStuckThreadDetectionForCurrentJob();

            if (log.canLogInfo()) {
                log.info( Msg.def.get(Msg.infoStartDBHeartbeatCN, lockServer.toString(), taskThread.getName() ) );
            }

            // Use lock service shutdown state to stop this task
            while ( ! lockServer.isShutdown() ) {

                // Heart beat no more often than configured, counting the time the last one took
                long period = lockServer.getDBHeartbeatPeriod() - execTime;
                // The sleep is shortened by the duration of the last heartbeat. With a period of
                // 10000 ms and a last heartbeat of 2500 ms, it sleeps 7500 ms. If the heartbeat
                // took the whole period or longer, the next one starts at once.
                if ( period > 0 ) {
                    Thread.sleep( period );
                }
                long startTime = System.currentTimeMillis();
                // A failed heart beat is logged and the loop goes on
                if ( ! agent.heartbeat() && log.canLogError()) {
                    log.error(
                            Msg.def.get(Msg.expNoDBHeartbeatUpdateCN, lockServer.toString() ));
                }
                // Stores the elapsed milliseconds since the start timestamp taken above.
                execTime = System.currentTimeMillis() - startTime;
            }
        } catch (Exception any) {
            // Errors raised during shutdown are not logged
            if ( ( ! lockServer.isShutdown() ) && log.canLogError()) {
                log.error(
                        Msg.def.get(Msg.warningThreadInterruptionCN, toString() ), any );
            }
        } finally {
            // Set even when the loop ended with an exception.
            isStopped = true;
            if (currSession != null) {
                currSession.setExpires(true);
                currSession.setCritical(false);
            }
            if (log.canLogInfo()) {
                log.info(
                    Msg.def.get(Msg.infoFinishDBHeartbeatCN, lockServer.toString(), taskThread.getName() ) );
            }
            // Cleared last, so interrupt() does nothing once run has finished.
            taskThread = null;
        }
    } // end run

    /**
     * Return time spent for last executed query
     *
     * @return the duration of the last heart beat query in milliseconds.
     */
    public long getLastQueryTime() {
        return execTime;
    }

    /**
     * Try to interrupt thread. The result is not guaranteed.
     */
    public void interrupt() {
        if ( taskThread != null ) {
            EpiThread.interrupt( taskThread );
        }
    }

    /**
     *
     * @return true if the main run method of the thread is done.
     */
    public boolean isStopped() {
        return isStopped;
    }

}
