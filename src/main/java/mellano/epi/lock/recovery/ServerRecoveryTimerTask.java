package mellano.epi.lock.recovery;

import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.ThreadTask;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

/**
 * Implements a thread which is used in a server environment to
 * start the recovery process.
 *
 * @see mellano.epi.lock.server.LockServerManagerFactory#get()
 *
 */

public class ServerRecoveryTimerTask extends ThreadTask {

    /**
     * The logger used along this assignment.
     */
    private static final Log log = LogManagerFactory.get().find(ServerRecoveryTimerTask.class);

    /** The time we wait in each loop for the recovery to complete. */
    private static final int recoveringWaitingLoopCN = 30000;

    /** Current recovery status for this server object. */
    protected volatile boolean isRecovering = false;

    /** The remote lock service we are certainly trying to recover. */
    protected final LockServerManager serverMng;

    /** Use by cleanup of this task. */
    private boolean isActive = true;

    public ServerRecoveryTimerTask(LockServerManager i_serverManager) {
        serverMng = i_serverManager;
    }

    /**
     * Waits getRecoveryWaitTime() ms unless cancelled, then calls finalizeRecovery only if
     * setIsRecovering(true) was made meanwhile.
     */
    public void run() {
        EpiSessionContext sessionCtx = null;
        try {
	    // we need a unique lock server area
            Request.setLockServiceArea(Boolean.TRUE);

            // we mark this thread as critical
            sessionCtx = EpiSessionContext.create();
            // The session must not expire during the wait; it is terminated explicitly in the
            // finally block.
            sessionCtx.setExpires(false);
            sessionCtx.setCritical(true);
            sessionCtx.pushCurrentSession();
            long delay = serverMng.getRecoveryWaitTime();
            if (log.canLogInfo()) {
                log.info(Msg.def.get(Msg.infoLSTimerStartCN, toString(), "" + delay));
            }
            // The fixed deadline keeps an early notify from shortening the total wait. With a
            // delay of 60000 ms and a wakeup at 20000 ms, the loop waits 40000 ms more.
            long endTm = System.currentTimeMillis() + delay;
            synchronized (this) {
                // A cancel() made before this point ends the wait at once.
                while (isActive && (delay > 0)) {
                    // The first delay must be positive: wait(0) blocks until notified, and a
                    // negative value throws IllegalArgumentException.
                    wait(delay);
                    delay = endTm - System.currentTimeMillis();

                }

            }
        } catch (Throwable any) {
            // clear the interrupt flag and log the error
            Thread.interrupted();
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.expLSTimerCN, toString(), any.getLocalizedMessage()), any);
                if (log.canLogDebug()) {
                    any.printStackTrace();
                }
            }

        } finally {
            boolean callToLS = false;
            synchronized (this) {
                // Read under the monitor used by setIsRecovering, so the decision uses the latest
                // value.
                callToLS = this.isRecovering;
            }
            if (callToLS) {
                serverMng.finalizeRecovery();
            }
            // we don't need the area anymore
            Request.setLockServiceArea(Boolean.FALSE);

            if (log.canLogInfo()) {
                log.info(Msg.def.get(Msg.infoLSTimerEndCN, toString(), "" + callToLS));
            }
            if (sessionCtx != null) {
                try {
                    sessionCtx.setCritical(false);
                    sessionCtx.terminate();
                } catch (Throwable any) {
                    if (log.canLogInfo()) {
                        log.info(Msg.def.get(Msg.expThreadInterruptionCN, toString(), any.getMessage()), any);
                    }
                }

            }
        }
    }

    /**
     * Wakes run early and stops its wait loop; always returns true.
     */
    public synchronized boolean cancel() {

        // log the cancellation of the recovery
        if (log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningLSTimerCancelCN, toString()));
        }
        isActive = false;
        notifyAll();
        return true;
    }

    /**
     * This method indicates the fact that the server object is currently under a recovery phase.
     *
     */
    public final boolean isRecovering() {
        return isRecovering;
    }

    /**
     * Set is recovering state.
     * Notify anyone that was interested in this recovery state.
     *  
     */
    public final synchronized void setIsRecovering(boolean i_isRecovering) {
        // Waiters are woken only when recovery ends, because only that state releases
        // waitForRecoveryEnd.
        isRecovering = i_isRecovering;
        if (!i_isRecovering) {
            notifyAll();
        }
    }

    /**
     * Wait until recovery done.
     *
     * @return true if the recovery ended, false if the wait was interrupted.
     */
    public synchronized boolean waitForRecoveryEnd() {
        try {
            while (isRecovering) {
                // Waits in 30000 ms slices and rechecks, so a missed notification delays the
                // return by at most one slice.
                wait(recoveringWaitingLoopCN);
            }
            return true;
        } catch (InterruptedException any) {
            // The interrupt ends the wait with false; the interrupt status is not restored.
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.warningThreadInterruptionCN, toString()), any);
            }
        }
        return false;
    }

    /**
     * Returns the unique id of the lock server.
     */
    public String toString() {
        // Throws NullPointerException if the task was built with a null manager.
        return serverMng.getUniqueId();
    }

}
