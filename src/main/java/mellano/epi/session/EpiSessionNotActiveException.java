/*
 * Checked session exception, carrying a message only.
 */
package mellano.epi.session;

public class EpiSessionNotActiveException extends EpiSessionException {
    static final long serialVersionUID = -1399078124411998607L;
    public EpiSessionNotActiveException(String msg) {
	super(msg);
    }
}
