/*
 * Is a lock contract exception whose error type is always inconsistencyCN, fixed through the
 * LockContractException constructors with or without a cause.
 */
package mellano.epi.lock;

/**
 * Integrity violation - critical error.
 */
public class LockInconsistencyException extends LockContractException {
    static final long serialVersionUID = 53879309758666778L;

    public LockInconsistencyException(String msg) {
        super(msg, LockStatus.inconsistencyCN);
    }

    public LockInconsistencyException(String msg, Throwable cause) {
        super(msg, cause, LockStatus.inconsistencyCN);
    }
}
