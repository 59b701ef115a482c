package mellano.epi.lock;

/** 
 * A Lock represents a lock at the client node. A Lockable object keeps a reference to a Lock, and handles all locking
 * interactions in that Lock instance. Methods like LockManager.lock(sess,lockable) are simply passed to the lock 
 * managed by the lockable, as in lockable.getLock().lock(sess).
  */
public interface Lock {}
