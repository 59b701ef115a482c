package mellano.epi.lock.server;

import mellano.epi.lock.Lockable;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Server-side implicit lock storage
 */
public class ServerImplicitLockStorage {

  private static final Log log = LogManagerFactory.get().find(ServerImplicitLockStorage.class);

  // should be never created
  private ServerImplicitLockStorage() {

    super();
  }

  /**
   * called when new implicit lock was obtained, adds lock to list
   * 
   * @param session
   *          session of client
   * @param lockable
   *          the locked object
   */
  public static void registerLock(ClientSessionContext session, Lockable lockable) {

    // The lock and the counter are updated together under the monitor, so a woken checkingWait
    // sees both.
    synchronized (session) {
      session.getImplicitLocks().add(lockable);
      session.incImplLockNumber();
      session.notifyAll();
    }
  }

  /**
   * Atomically reset implicit lock information stored for a client
   * 
   * @return the unmodifiable List of locks to unlock
   */
  public static List unsetLockStorage(ClientSessionContext session) {

    List removedList = null;

    synchronized (session) {
      List lockedObjs = session.getImplicitLocks();
      // The copy is taken before clear so the returned list keeps the locks being released.
      removedList = Collections.unmodifiableList(new ArrayList(lockedObjs));

      lockedObjs.clear();
      // Resets the session for the next round: no failure recorded and the counter back at 0.
      session.setLockStatus(true);
      session.setImplLockNumber(0);
    }

    return removedList;
  }

  /**
   * increases lock number for a client
   * 
   * @param session
   *          session of the client
   */
  public static void incLockNumber(ClientSessionContext session) {

    synchronized (session) {
      session.incImplLockNumber();
    }
  }

  /**
   * return lock number for the client
   * 
   * @param session
   *          session of client
   * @return lock number
   */
  public static int getLockNumber(ClientSessionContext session) {

    // Returns the list size, not the counter. incLockNumber raises the counter without adding a
    // lock, so the two can differ.
    return session.getImplicitLocks().size();
  }

  /**
   * return lock status for a client
   * 
   * @param session
   *          session of client
   * @return value of lockStatus flag
   */
  public static boolean getLockStatus(ClientSessionContext session) {

    synchronized (session) {
      return session.getLockStatus();
    }
  }

  /**
   * sets lock status for a client
   * 
   * @param session
   *          session of client
   * @param boolValue
   *          new status of lockstatus
   */
  public static void setLockStatus(ClientSessionContext session, boolean boolValue) {

    synchronized (session) {
      session.setLockStatus(boolValue);
      // Only a failure wakes waiters here, which lets returnIfFailed callers stop early. Successes
      // wake them through registerLock.
      if (!boolValue) {
        session.notifyAll();
      }
    }
  }

  /**
   * performs period check that a target implicit lock had been obtained
   * 
   * @param session
   *          session of client
   * @param lockNumber
   *          target lock number
   * @param returnIfFailed
   *          return immediately if an implicit lock failed
   * @return lock status
   */
  public static boolean checkingWait(ClientSessionContext session, int lockNumber, boolean returnIfFailed) {

    int currentNumber = 0;
    boolean checkStatus = true;

    synchronized (session) {
      // Waits in 60000 ms (one minute) slices and re-reads the status after every wake or timeout.
      // There is no overall limit. It ends when the counter reaches the target, when the thread is
      // interrupted or, with returnIfFailed, when a failure is seen.
      while ((currentNumber = session.getImplLockNumber()) < lockNumber) {
        try {
          session.wait(1000 * 60);
        } catch (InterruptedException ie) {
          if (log.canLogError()) {
            ie.printStackTrace();
          }
          // An interrupt ends the wait; the flag is restored for the caller.
          session.notifyAll();
          Thread.currentThread().interrupt();
          return false;
        }
        checkStatus = session.getLockStatus();

        if (returnIfFailed && !checkStatus) {
          return false;
        }
      }
      checkStatus = session.getLockStatus();
    }

    // The status is read under the monitor once the counter has reached the target.
    return checkStatus;
  }

}
