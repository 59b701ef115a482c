package mellano.epi.lock.recovery;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.lock.Msg;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionException;

/**
 * Implement a thread which attempts to recovers a <code>LockServer</code> from the client perspective:
 * <p style="margin-top: 0">
 * <ol>
 * <li>Get back the status of all the client locks in existence.</li>
 * <li>Setup a virtual lock context for each client lock.</li>
 * <li>Set the lock server in recovery mode for lock requests.</li>
 * <li>Terminate the previous client connection to the recovered server, to free its resources.</li>
 * <li>Reconnect the previous lock contexts.</li>
 * <li>Call callbacks (customizes the recovery per product if needed).</li>
 * <li>Swap virtual and real lock contexts.</li>
 * </ol>
 *
 */
public class ClientRecoveryThread extends RecoveryThread {
    private static final Log log = LogManagerFactory.get().find(ClientRecoveryThread.class);

    public ClientRecoveryThread(RemoteProcess i_remoteProcess) throws EpiSessionException {
        super(i_remoteProcess);
    }

    /**
     * Every path ends in the finally block, which reports the outcome through
     * process.endRecovery(st); st is true only when recover() itself returned true.
     */
    public void run() {
        setIsRunning();
        ClientSurvivalAgent agent = (ClientSurvivalAgent) process.getSurvivalAgent();
        recoveryThread = Thread.currentThread();

        EpiSessionContext currSession = null;
        boolean st = false;
        try {
            currSession = EpiSessionContext.getCurrentSession();

            // tell weblogic that thread serves as critical request
            currSession.setCritical(true);

            // tell WLS to avoid considering this call as stuck
            AppServerInfoFactory.get().suppressStuckThreadDetectionForCurrentJob();
            // disconnect from the failed server
            process.disconnect();

            // delay before sending recovery requests
            process.delayLockRecovery();

            // If the agent does not report the server alive, recovery is skipped and st stays
            // false, so endRecovery(false) is called.
            if (agent.isAlive()) {
                st = process.recover();
            }

            // we terminate the previous connection to free all the lock server
            // resources only if the recovery succeeded
            if (st && (agent.terminatePreviousConnection() == false)) {
                if (log.canLogWarning()) {
                    log.warning(Msg.def.get(Msg.warningRecoveryConnTerminationCN, process.toString(), agent.getPreviousServerId()));
                }
            }

        } catch (Throwable any) {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.warningThreadInterruptionCN, toString()), any);
            }
            // Any Throwable, Errors included, counts as a failed recovery.
            st = false;
        } finally {
            // currSession stays null when fetching the current session threw, so there is nothing
            // to reset.
            if (currSession != null) {
                currSession.setExpires(true);
                currSession.setCritical(false);
            }
            // The thread reference and isRecovering are cleared before endRecovery, so
            // isRecovering() already reports false while endRecovery runs, and interrupt() no
            // longer targets this thread.
            recoveryThread = null;
            isRecovering = false;
            // tell the process that we finished the recovery.
            process.endRecovery(st);
        }
    } // end run
}
