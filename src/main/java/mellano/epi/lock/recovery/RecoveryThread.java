package mellano.epi.lock.recovery;

import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.ThreadTask;
import mellano.epi.session.EpiThread;

/**
 * A Runnable entity which is responsible for the recovery phase of a remote process.
 *
 */
public abstract class RecoveryThread extends ThreadTask {

    /** Current recovery status for this survival agent object. */
    protected volatile boolean isRecovering = true;

    /** The unique handle on the current remote process. this semi reference is attached to the object. */
    protected final RemoteProcess process;

    /** The running thread we are manipulating by creating this assignment. */
    protected Thread recoveryThread = null;

    /**
     * The constructor.
     *
     * @param i_remoteProcess is the process encapsulation we want the current recovery agent to take care off.
     */
    public RecoveryThread(RemoteProcess i_remoteProcess) {
        process = i_remoteProcess;
    }

    /**
     * Access to the recovery state of the remote process.
     *
     */
    public final boolean isRecovering() {
        // True from construction until a subclass's run clears it in its finally block.
        return isRecovering;
    }

    /**
     * Interruption: Try to interrupt the thread. The result of this call is not guaranteed.
     *
     */
    public void interrupt() {
        // Does nothing before run stores the thread and after run clears it.
        if (recoveryThread != null) {
            EpiThread.interrupt(recoveryThread);
        }
    }
}
