package mellano.epi.lock.server;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Server-side implicit lock storage
 */
public class ClientSessionContext {

  private static final Log log = LogManagerFactory.get().find(ClientSessionContext.class);

  private final int sessionId;

  /**
   * Single add and clear calls are synchronized, but copy-then-clear needs the session monitor.
   */
  private final List implLocks = Collections.synchronizedList(new ArrayList());

  /**
   * True while no implicit lock has failed. unsetLockStorage resets it to true.
   */
  private boolean implLockStatus = true;

  /**
   * Plain field. The ServerImplicitLockStorage callers read and write it while holding the session
   * monitor.
   */
  private int lockNumber = 0;

  private byte[] preparedCommitMessage = null;

  public ClientSessionContext(int sessionId) {

    this.sessionId = sessionId;
  }

  public String toString() {

    return getClass().getName() + " [" + sessionId + "]";
  }

  public boolean getLockStatus() {

    return this.implLockStatus;
  }

  public void setLockStatus(boolean lockStatus) {

    this.implLockStatus = lockStatus;
  }

  public byte[] getCommitMessage() {

    return this.preparedCommitMessage;
  }

  public void setCommitMessage(byte[] message) {

    this.preparedCommitMessage = message;
  }

  /**
   * return list of implicit locks
   */
  public List getImplicitLocks() {

    return this.implLocks;
  }

  /**
   * remove all data of the client
   */
  public void remove() {

    this.implLocks.clear();
  }

  /**
   * called when lock was successfully obtained
   */
  public void incImplLockNumber() {

    this.lockNumber++;
  }

  /**
   * @return number of lock savepoints created for a client
   */
  public int getImplLockNumber() {

    return lockNumber;
  }

  /**
   * sets the implicit lock counter
   * 
   * @param newNumber
   *          new lock number
   */
  public void setImplLockNumber(int newNumber) {

    this.lockNumber = newNumber;
  }

}
