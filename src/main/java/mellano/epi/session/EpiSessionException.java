/*
 * Checked session-layer failure, raised for example when a pooled session cannot be obtained.
 */
package mellano.epi.session;

import mellano.epi.error.ApplicationException;

public class EpiSessionException extends ApplicationException {
    static final long serialVersionUID = -4858266511600938094L;
    public EpiSessionException(String msg) {
	super(msg);
    }
    public EpiSessionException(String msg, Throwable t) {
        super(msg, t);
    }
}
