package mellano.epi.session;

/**
 * Callback notified when a session is added, removed or reset.
 */
public interface SessionCallback {
    
    /**
     * Each method receives the session that was added, removed or reset.
     */
    public void add(EpiSessionContext session);
    public void remove(EpiSessionContext session);
    public void reset(EpiSessionContext session);
}
