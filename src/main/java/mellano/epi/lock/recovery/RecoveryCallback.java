package mellano.epi.lock.recovery;

import mellano.epi.lock.util.RemoteProcess;

/**
 * 
 * Implementation class of RecoveryCallback will be called on server or client when process is been detected as been dead
 * or using alive status.
 *
 */


public interface RecoveryCallback {
    
    /**
     * The <code>startRecovery</code> method is called when recovery process has been just started after
     * the the detection phase prompted the recovery phase.
     * 
     * All registered listeners will be called one call at a time. 
     * 
     * @param remoteProcess the process being recovered.
     */
    public void startRecovery(RemoteProcess remoteProcess);

    /**
     * Call indicating that in memory locks have been recovered to the server. 
     * Recovery phase outcome state information is contained in the boolean argument.
     * 
     * Actions may vary depending whether the recover phase was a success or not.
     * 
     * All registered listeners will be called one call at a time. 
     * 
     * @param remoteProcess the process being recovered.
     * @param recovered true if the recovery succeeded.
     */
    public void finishRecovery(RemoteProcess remoteProcess, boolean recovered);
}
