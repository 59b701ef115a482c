package mellano.epi.session;

import java.util.Map;

/**
 * A session's id, status, validity, expiry override, and a map for transaction-local data.
 */
public interface EpiSession extends SessionLockInfo {
    /** @return a Map to hold any session (Tx) local data. */
    Map getSessionLocalStorage();

    /** @param bool value for expiration over-ride */
    void setExpires(boolean bool);

    /** @return boolean value for expiration over-ride */
    boolean getExpires();

    /** @return SessionStatus that is associated with this session. */
    SessionStatus getSessionStatus();

    /** @return boolean indicating if this session is valid */
    boolean isValidSession();

    /** @return EpiSessionId that is associated with this session. */
    EpiSessionId getSessionId();
    String printStackTrace();

}
