package mellano.epi.lock.recovery;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

/**
 * Implement a thread which attempts to recovers a <code>LockClient</code> from the server perspective:
 * <p style="margin-top: 0">
 * <ol>
 * <li>Get back the status of all the client locks which were in existence, provided the server recovery timer task has
 * been canceled.</li>
 * <li>Setup a virtual lock context for each client lock.</li>
 * <li>Call callbacks (customizes the recovery per product if needed)</li>
 * <li>Swap virtual and real lock contexts.</li>
 * </ol>
 * </p>
 *
 */

public class ServerRecoveryThread extends RecoveryThread {

    /** The logger used along this assignment. */
    private static final Log log = LogManagerFactory.get().find(ServerRecoveryThread.class);

    /**
     * ServerRecoveryThread constructor which simply forward calls to the base class one.
     *
     * @param i_remoteProcess is the process encapsulation we want the current recovery agent to take care off.
     */
    public ServerRecoveryThread(RemoteProcess i_remoteProcess) {
        super(i_remoteProcess);
    }

    /**
     * The main method for the ServerRecoveryThread.
     */
    public void run() {

        setIsRunning();

        LockServerManager serverManager = LockServerManagerFactory.get();
        // if in shutdown, do not recover.
        if (serverManager.isShutdown()) {
            // This return comes before the try block, so endRecovery is not called and
            // isRecovering remains true.
            return;
        }
        ServerSurvivalAgent agent = (ServerSurvivalAgent) process.getSurvivalAgent();

        recoveryThread = Thread.currentThread();

        EpiSessionContext currSession = null;
        boolean st = false;
        try {
            currSession = EpiSessionContext.getCurrentSession();

            // tell weblogic that thread serves as critical request
            currSession.setCritical(true);

            // tell WLS to avoid considering this call as stuck
            AppServerInfoFactory.get().suppressStuckThreadDetectionForCurrentJob();

            // st only means recover() returned without throwing; an agent reporting the client not
            // alive leaves st false.
            if (agent.isAlive(process)) {
                process.recover();
                st = true;
            }

        } catch (Throwable any) {

            // Logged as fatal regardless of the log level checks used elsewhere.
            log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), any.getLocalizedMessage()), any);
            st = false;

        } finally {
            if (currSession != null) {
                currSession.setExpires(true);
                currSession.setCritical(false);
            }
            // Cleared before endRecovery, so isRecovering() reads false when endRecovery runs.
            recoveryThread = null;
            isRecovering = false;
            process.endRecovery(st);
        }
    } // end run
}
