package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.RemoteProcess;

/**
 * use scheduled message; need to set pool for reusing
 */
public abstract class Messenger extends Message {

  protected final RemoteProcess remoteProcess;
  protected final MessengerContainer pool;
  protected long receivingTime = 0;
  private long startTm = 0;

  private Messenger() {
    remoteProcess = null;
    pool = null;
  }

  /**
   * @param i_remoteProcess RemoteProcess
   * @param i_pool MessengerContainer
   * @param messageSize int
   */
  public Messenger(RemoteProcess i_remoteProcess, MessengerContainer i_pool, int messageSize) {
    super(messageSize);
    remoteProcess = i_remoteProcess;
    pool = i_pool;
  }

  /**
   * implemented to allow public access
   * @return long
   */
  public long getStartTime() {
    return startTm;
  }

  public void setStartTime(long value) {
    this.startTm = value;
  }

  public void run() {
  }

  /**
   * implemented to release into pool and to refresh receiving time
   * @return boolean
   */
  public synchronized boolean refresh() {
    if (super.refresh()) {
      receivingTime = 0;
      if (pool != null) {
        pool.releaseMessenger(this);
      }
      return true;
    }
    return false;
  }

  /**
   * implemented to update message size in pool
   * @param copyData passed to the base check
   * @return boolean
   */
  protected boolean checkMessage(boolean copyData) {
    boolean st = super.checkMessage(copyData);
    if (st && pool != null) {
      pool.setMessageSize(this.getSize());
    }
    return st;
  }

  /**
   * queues this messenger into the queue of its remote process.
   * @throws LockException
   */
  public void queue() throws LockException {
    remoteProcess.getQueue().push(this);
  }

  public RemoteProcess getRemoteProcess() {
    return remoteProcess;
  }

  public long getReceivingTime() {
    return receivingTime;
  }

  public void setReceivingTime(long i_receivingTime) {
    receivingTime = i_receivingTime;
  }

}
