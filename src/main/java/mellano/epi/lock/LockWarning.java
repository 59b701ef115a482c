/*
 * A lock-related message and optional cause carried by a Throwable that extends neither Exception
 * nor Error.
 */
package mellano.epi.lock;

public class LockWarning extends Throwable {

    static final long serialVersionUID = 1L;

    public LockWarning() {
        super();
    }

    public LockWarning(String message) {
        super(message);
    }

    public LockWarning(String message, Throwable originalError) {
        super(message, originalError);
    }

}
