/*
 * Lock contract exception that always carries LockStatus.unlockedErrorCN. The three-argument form
 * builds its message from the lock type, the lockable followed by its lock's text, and the
 * session.
 */
package mellano.epi.lock;

import mellano.epi.session.EpiSession;

public class NotLockedByRequestorException extends LockContractException {

    static final long serialVersionUID = 2064724856165918928L;

    public NotLockedByRequestorException(String msg) {
        super(msg, LockStatus.unlockedErrorCN);
    }

    public NotLockedByRequestorException(String msg, Throwable cause) {
        super(msg, cause, LockStatus.unlockedErrorCN);
    }

    public NotLockedByRequestorException(LockType lockType, Lockable lockable, EpiSession session) {
        super(
            Msg.def.get(Msg.expNotLockedByRequestorCN,
            lockType.toString(), lockable.toString() + lockable.getLock().toString(),
            session.toString()),
            LockStatus.unlockedErrorCN
        );
    }

}
