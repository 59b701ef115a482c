package mellano.epi.lock.recovery;

import mellano.epi.lock.util.RemoteProcess;

/**
 * Implement handler for RecoveryCallback objects.
 * 
 * 
 */


public interface RecoveryCallbackHandler {
    
    
    /**
     * Add a callback listener for start and finish recovery events. 
     * Adding a recovery callbacks when recovery is under going exhibits undefined behavior.
     * 
     * @param callback is the handler for the recovery process.
     */
    public void addRecoveryCallback(RecoveryCallback callback);

    /**
     * Remove a recovery callback. 
     * 
     */
    public boolean removeRecoveryCallback(RecoveryCallback callback);

    /**
     * call all the recovery callback when entering start recovery phase.
     *
     */
    public void startRecovery(RemoteProcess remoteProcess);

    /**
     * call all the recovery callback when entering finish recovery phase.
     *
     */
    public void finishRecovery(RemoteProcess remoteProcess, boolean recovered);
    
}
