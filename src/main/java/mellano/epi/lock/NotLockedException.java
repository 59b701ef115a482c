/*
 * Lock contract exception carrying only a message and no LockStatus.
 */
package mellano.epi.lock;

public class NotLockedException extends LockContractException {

    static final long serialVersionUID = -4382062370629750871L;

    public NotLockedException(String msg) {
        super(msg);
    }

}
