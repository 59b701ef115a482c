package mellano.epi.session;

/**
 * A set of callback methods that is invoked when the state of a session is changed.
 */
public interface InternalSessionEvent {

    /**
     * The session, for which this callback is registered, has been activated
     * 
     * @param internalSessionContext Context for the activated session
     */
    void activate(InternalSessionContext internalSessionContext);

    /**
     * The session, for which this callback is registered, has been passivated
     * 
     * @param internalSessionContext Context for the passivated session
     */
    void passivate(InternalSessionContext internalSessionContext);

    /**
     * The session, for which this callback is registered, has been removed
     * 
     * @param internalSessionContext Context for the removed session
     */
    void remove(InternalSessionContext internalSessionContext);

    /**
     * The session, for which this callback is registered, has been unset
     * 
     * @param internalSessionContext Context for the unset session
     */
    void unset(InternalSessionContext internalSessionContext);

}
