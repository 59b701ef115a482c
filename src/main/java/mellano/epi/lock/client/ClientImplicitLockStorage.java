/*
 * Static helpers that keep a session's list of implicit locks and its lock status flag.
 * registerLock appends to the list, and unsetLockStorage takes an unmodifiable snapshot, empties
 * the list and sets the status to true. unlockAndUnset hands that snapshot to the lock manager to
 * release it as write locks. Status reads, and the switch back to false, synchronize on the
 * session object itself.
 */
package mellano.epi.lock.client;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockManagerFactory;
import mellano.epi.lock.LockType;
import mellano.epi.lock.Lockable;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientImplicitLockStorage {
    static private final Log log = LogManagerFactory.get().find(ClientImplicitLockStorage.class);

    private ClientImplicitLockStorage() {
    }

    public static void registerLock(EpiSession session, Lockable lockable) {

        session.getImplicitLocks().add(lockable);
    }

    public static List unsetLockStorage(EpiSession session) {
        // the returned snapshot is unmodifiable
        List removedList = Collections.unmodifiableList(new ArrayList(session.getImplicitLocks()));

        // prepare the empty storage and mark the status as true
        session.getImplicitLocks().clear();
        session.setLockStatus(true);

        return removedList;
    }

    public static int getLockNumber(EpiSession session) {
        return session.getImplicitLocks().size();
    }

    public static boolean getLockStatus(EpiSession session) {
        synchronized (session) {
            return session.getLockStatus();
        }
    }

    /**
     * Only a false argument has any effect, and the flag is cleared only when it is currently
     * true; passing true does nothing, so the status becomes true again only through
     * unsetLockStorage.
     */
    public static void setLockStatus(EpiSession session, boolean boolValue) {
        if (boolValue == false)
            synchronized (session) {
                if (session.getLockStatus())
                    session.setLockStatus(false);
            }
    }

    public static void unlockAndUnset(EpiSession session) throws LockException {
        // unlock and clear the implicit locks inside the epi session
        List lockableObjs = unsetLockStorage(session);
        // The list is already cleared before unlock runs, so if unlock throws, the session no
        // longer holds these lockables.
        LockManagerFactory.get().unlock(session, lockableObjs, LockType.writeCN);
    }
}
