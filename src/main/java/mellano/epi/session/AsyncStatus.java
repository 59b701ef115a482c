package mellano.epi.session;

import java.io.Serializable;

/**
 * The state of an async method.
 */
public class AsyncStatus implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while the class stays compatible.
     */
    static final long serialVersionUID = -7836025677204527033L;

    /**
     * Both fields start null. Nothing here links an exception to FailedCN, so callers set each one
     * themselves.
     */
    private Throwable t;
    private AsyncStatusType status;

    /**
     * Returns the exception thrown in the async method
     * @return exception
     */
    public Throwable getException() {
        return t;
    }

    /**
     * Sets the exception thrown in the async method
     * @param t exception
     */
    public void setException(Throwable t) {
        this.t = t;
    }

    /**
     * Returns status of running async method - the method, might still be running
     * @return status
     */
    public AsyncStatusType getStatus() {
        return status;
    }

    /**
     * Sets status of running async method - the method, might still be running
     * @param status status
     */
    public void setStatus(AsyncStatusType status) {
        this.status = status;
    }
}
