package mellano.epi.lock;

import mellano.epi.datamanager.CommitCallback;
import mellano.epi.lock.util.Request;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;

import java.io.Serializable;
import java.util.Collection;

/**
 * Manager class used by
 * {@link mellano.epi.datamanager.DataManager DataManagers} to handle locking.
 *
 * @see Lockable
 * @see Lock
 * @see mellano.epi.lock.util.Request
 */
public interface LockManager extends CommitCallback
//-------------------------------------------------------------------------
{
    /**
     * Acquires a lock on a lockable object.
     *
     * @param session  Lock owner's session
     * @param lockable lockable object
     * @param type     the lock type requested
     * @param timeout  how long to wait before timing out (milliseconds)
     * @throws LockException failed to lock
     */
    void lock(EpiSession session, Lockable lockable, LockType type, int timeout)
            throws LockException;

    /**
     * Acquires a lock on a collection of lockable objects
     *
     * @param session   lock owner's session
     * @param lockables collection of lockable objects
     * @param type      the lock type requested
     * @param timeout   how long to wait before timeout occurs
     * @throws LockException if one or more of the locks could not be acquired
     */
    void lock(EpiSession session, Collection lockables, LockType type, int timeout)
            throws LockException;

    /**
     * Releases the lock on a lockable object.
     *
     * @param lockable lockable object
     * @param session  Lock owner's session
     * @param type     the lock type requested
     */
    void unlock(EpiSession session, Lockable lockable, LockType type);

    /**
     * Unlocks a collection of lockables than may have been acquired using the same
     * session and lock type objects.
     *
     * @param session   lock owner's session
     * @param lockables collection of lockable objects
     * @param type      type
     */
    void unlock(EpiSession session, Collection lockables, LockType type);

    /**
     * Unlocks all locks owned by the session instance.
     *
     * @param session session instance
     */
    void unlockAll(EpiSession session);

    /**
     * Unlocks all locked objects of the given lock type and owned by the given
     * session object.
     *
     * @param session   session object
     * @param lockables collection of lockable objects
     * @param type      lock type of the locks to release
     */
    void unlockAll(EpiSession session, Collection lockables, LockType type);

    /**
     * Returns a verify request for the session.
     *
     * @param session session instance
     * @return verify request
     */
    Request getVerifyRequest(EpiSession session) throws LockException;

    /**
     * Blocks until the request has been processed.
     *
     * @param toWaitFor Request to block on.
     * @throws LockException failed to lock one or more objects in the request
     */
    void waitForResponse(Request toWaitFor)
            throws LockException;

    /**
     * Returns true if at least one client has a lock on the lockable.
     *
     * @param lockable lockable object
     * @param type     the lock type requested
     */
    boolean isLocked(Lockable lockable, LockType type);

    /**
     * Returns true if at least one client has a lock on the lockable.
     *
     * @param lockable lockable object
     */
    boolean isLocked(Lockable lockable);

    /**
     * Returns true if lock owner has the lock in the requested mode.
     *
     * @param lockable lockable object
     * @param type     lock type
     */
    boolean isOwner(EpiSession owner, Lockable lockable, LockType type);

    /**
     * Returns true if owner have any lock on lockable.
     *
     * @param lockable lockable object
     */
    boolean isOwner(EpiSession owner, Lockable lockable);

    /**
     * Returns the reentrant lock count of a session on a lockable object.
     *
     * @param owner    the EpiSession whose reentrant lock depth will be checked
     * @param lockable the Lockable object for which the count will be checked
     * @param type     LockType of the lock
     * @return int representing the current reentrant count
     */
    int getLockDepth(EpiSession owner, Lockable lockable, LockType type);

    /**
     * The returned collection is a snapshot of locked objects. It may be by the
     * time the calling code use the collection some of the objects are unlock by
     * other owners.
     * <p/>
     * @return the locked objects for the session of the given lock type
     */
    Collection getLockedObjects(EpiSession session, LockType type);

    /**
     * This method returns all lockables owned by a session in any LockType
     *
     * @param session session instance
     * @return Collection LockableS
     */
    Collection getLockedObjects(EpiSession session);

    /**
     * Returns the EpiSessionContext that currently has a write lock on the passed in
     * Lockable, or null if the Lockable is not write-locked.
     *
     * @param lockable the Lockable whose write owner is requested
     * @return the EpiSessionContext that has a write lock on the passed in
     *         Lockable.
     */
    EpiSessionContext getWriteOwner(Lockable lockable);

    /**
     * Returns the owners of lockable
     *
     * @param lockable Lockable
     * @return EpiSessionContext[]
     */
    EpiSessionContext[] getWriteOwners(Lockable lockable);

    /**
     * Returns the owners of this lockable
     *
     * @param lockable Lockable
     * @return EpiSessionContext[]
     */
    EpiSessionContext[] getReadOwners(Lockable lockable);

    /**
     * given a key used for a lockable in the LockManger and key
     * provide back a serialized byte of that key.
     *
     * @param lockable Lockable
     * @return byte[]
     */
    byte[] marshalKey(Lockable lockable, Serializable key)
            throws LockException;

    /**
     * Creates a new instance of Lock.
     *
     * @param target lockable object
     * @return new instance of Lock
     */
    Lock createLock(Lockable target);

    /**
     * Returns the owner of the lock on the given object.
     *
     * @param lockable             lockable object
     * @param skipCheckingCache    skip checking whether the lock is in the cache
     * @param createIfMissing      create the lock if it is missing
     * @param recreateIfNotPresent recreate the lock if it is not present in the cache
     * @return lock owner
     */
    EpiSession getLockOwner(Lockable lockable, boolean skipCheckingCache,
                            boolean createIfMissing,
                            boolean recreateIfNotPresent)
            throws LockException;

    /**
     * Forcefully removes locks from a lockable. DO NOT USE unless you know what it means and when
     * to use.
     *
     * @param lockable Lockable object
     * @param onlyMine Only remove the lock that belongs to the current owner.
     */
    void forcefulUnlock(Lockable lockable, boolean onlyMine)
            throws LockException;

    /**
     * A flag to test if this lock manager support lock recovery.
     *
     * @return True or False.
     */
    boolean useLockRecovery();

}
