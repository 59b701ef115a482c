/*
 * Unchecked exception for when a session is required but not set.
 */
package mellano.epi.session;

import mellano.epi.error.EpiRuntimeException;

public class EpiSessionNotSetException
    extends EpiRuntimeException {
    static final long serialVersionUID = 944086210565942722L;

    public EpiSessionNotSetException(String msg) {
        super(msg);
    }

    public EpiSessionNotSetException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
