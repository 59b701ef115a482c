package mellano.epi.lock.recovery;

/**
 * Implement blocker.
 * 
 */
public interface RecoveryBlockerHandler {

    /**
     * Block operations.
     *
     * @return true if we actually do block calls.
     */
    public boolean block();

    /**
     * Unblock operations.
     *
     * @return true if we actually unblock calls.
     */
    public boolean unblock();

}
