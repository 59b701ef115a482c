/*
 * Keeps, per remote process, an array of socket adapters and hands them out round-robin through
 * getSender, which waits up to a minute while the array is empty. Adding and removing builds a new
 * array under the pool lock and swaps the reference, so getSender and getStatistics work on a
 * local copy of the reference. Pools built as broadcasters are also registered in a static list,
 * and the static broadcast methods send through every registered pool except the one whose
 * identifier equals the given process. shutdown empties the pool, wakes waiters, unregisters it
 * and closes the adapters; addSender then fails.
 */
package mellano.epi.lock.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockServiceNotAvailableException;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 * <p>Title: SocketSendersPool</p>
 * <p>Description: Round-robin pool of sockets.
 * The public constructor should be used for separate remote Lock processes, and broadcast
 * together broadcasts logical to all the lock servers.</p>
 */
public class SocketSenderPool {
  private static final Log log = LogManagerFactory.get().find(SocketSenderPool.
      class);
  /**
   * Shared zero-length array installed at start, after shutdown and after release, so sockets is
   * never null.
   */
  private static final SocketAdapter[] emptyPool = new SocketAdapter[0];
  /**
   * Index of the next adapter to hand out; getSender wraps it to 0.
   */
  protected volatile int nextSocket = 0;
  protected SocketAdapter[] sockets = emptyPool;
  protected final byte[] identifierBa;
  protected final RemoteProcess identifier;
  protected volatile boolean isShutDown = false;
  /**
   * Copy-on-write registry changed only by the two synchronized static helpers; each broadcast
   * reads the array reference once.
   */
  private static SocketSenderPool[] broadcasters = new SocketSenderPool[0];
  protected final boolean isBroadcaster;

  // ======================================================================
  // Constructors & initializers:
  // ======================================================================

  /**
   * SocketSendersPool
   * @param process RemoteProcess
   */
  public SocketSenderPool(RemoteProcess process) {
    this(process, false);
  }

  /**
   * Constructor.
   * @param process RemoteProcess
   * @param isBroadcaster true if additional pool for broadcasting is added
   */
  public SocketSenderPool(RemoteProcess process, boolean isBroadcaster) {
    if (process == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "process"));
    }
    identifier = process;
    // The process id is turned into bytes with the platform default charset.
    identifierBa = identifier.getProcessId().getBytes();
    this.isBroadcaster = isBroadcaster;
    // add to broadcasters list
    if (isBroadcaster) {
      // Registers from the constructor, so the pool is visible to broadcast before any sender is
      // added; a broadcast then waits in getSender for up to a minute.
      addBroadcaster(this);
    }
  }

  private static synchronized void addBroadcaster(SocketSenderPool pool) {
    // Appends by copying into a one-longer array and swapping the reference, so a broadcast still
    // holding the old array is unaffected.
    SocketSenderPool[] pools = new SocketSenderPool[broadcasters.length + 1];
    System.arraycopy(broadcasters, 0, pools, 0, broadcasters.length);
    pools[broadcasters.length] = pool;
    broadcasters = pools;
  }

  private static synchronized void removeBroadcaster(SocketSenderPool pool) {
    int index = -1;
    for(int i=0; i<broadcasters.length; i++) {
      // Matches by equals and removes only the first match; an unregistered pool leaves the list
      // unchanged. Example: removing index 1 from [A,B,C] copies A, then C into slot 1, giving
      // [A,C].
      if (pool.equals(broadcasters[i])) {
        index = i;
        break;
      }
    }
    if (index > -1) {
      SocketSenderPool[] pools = new SocketSenderPool[broadcasters.length - 1];
      System.arraycopy(broadcasters, 0, pools, 0, index);
      System.arraycopy(broadcasters,
                       index + 1, pools, index, pools.length - index);
      broadcasters = pools;
    }
  }

  public static void broadcast(Message message, RemoteProcess remoteProcess) {
    SocketSenderPool[] tmpPools = broadcasters;
    // Held until every pool has it, as a queued send is released (and cleared) by its writer.
    message.useMessage();
    for(int i=0; i<tmpPools.length; i++) {
      RemoteProcess process = tmpPools[i].identifier;
      // Skips the pool whose identifier equals remoteProcess; a null remoteProcess skips none.
      if (!process.equals(remoteProcess)) {
        try {
          tmpPools[i].getSender().send(message);
        }
        catch(LockServiceNotAvailableException ignored) {
          ;
        }
        catch(Exception ex) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expSocketMsgBroadcastCN,
                                  message.toString(),
                                  process.toString()), ex);
          }
        }
      }
    }
    message.releaseMessage(true);
  }

  /**
   * Same loop for a raw byte array, with no hold or release around it.
   */
  public static void broadcast(byte[] message, RemoteProcess remoteProcess) {
    SocketSenderPool[] tmpPools = broadcasters;
    for (int i = 0; i < tmpPools.length; i++) {
      RemoteProcess process = tmpPools[i].identifier;
      if (!process.equals(remoteProcess)) {
        try {
          tmpPools[i].getSender().send(message);
        }
        catch (LockServiceNotAvailableException ignored) {
          ;
        }
        catch (Exception ex) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expSocketMsgBroadcastCN,
                                  message.toString(),
                                  process.toString()), ex);
          }
        }
      }
    }
  }

  // ======================================================================
  // Public methods:
  // ======================================================================

  /**
   * Returns remote process.
   * @return RemoteProcess
   */
  public RemoteProcess getIdentifier() {
    return identifier;
  }

  /**
   * Returns the remote process identifier as byte array.
   * @return byte[]
   */
  public byte[] getIdentifierBytes() {
    // Returns the internal array itself, not a copy.
    return identifierBa;
  }

  /**
   * Checks for is shutdown.
   * @return boolean
   */
  public boolean isShutDown() {
    synchronized(this) {
      return isShutDown;
    }
  }

  /**
   * Adds a sender to the pool.
   * @param sender SocketAdapter
   * @throws LockException
   */
  public void addSender(SocketAdapter sender) throws LockException {
    // Refuses new adapters after shutdown, appends by copy-and-swap, then notifyAll wakes
    // getSender calls waiting for a first adapter.
    synchronized(this) {
      if (isShutDown) {
        throw new LockException(Msg.def.get(Msg.infoShutdownServiceCN, identifier.toString()));
      }
      SocketAdapter[] newArray = new SocketAdapter[sockets.length + 1];
      System.arraycopy(sockets, 0, newArray, 0, sockets.length);
      newArray[sockets.length] = sender;
      sockets = newArray;
      notifyAll();
    }
  }

  /**
   * Removes last socket in the pool.
   */
  public void removeSender() {
    // Drops the last adapter, and an empty pool is a no-op. The adapter is closed outside the
    // lock, so its close does not hold up other pool calls.
    SocketAdapter sender = null;
    synchronized(this) {
      if (sockets.length == 0) {
        return;
      }
      SocketAdapter[] newArray = new SocketAdapter[sockets.length - 1];
      System.arraycopy(sockets, 0, newArray, 0, newArray.length);
      sender = sockets[newArray.length];
      sockets = newArray;
    } // sync
    sender.close();
  }

  /**
   * Removes the sender from the pool.
   * @param sender SocketAdapter
   */
  public void removeSender(SocketAdapter sender) {
    if (sender == null) {
      return;
    }
    int index = -1;
    synchronized(this) {
      // Finds the adapter by equals; if it is absent nothing is closed, otherwise it is removed by
      // copying around its index and closed outside the lock.
      for(int i=0; i<sockets.length; i++) {
        if (sender.equals(sockets[i])) {
          index = i;
          break;
        }
      }
      if (index <= -1) {
        return;
      }
      SocketAdapter[] newArray = new SocketAdapter[sockets.length - 1];
      System.arraycopy(sockets, 0, newArray, 0, index);
      System.arraycopy(sockets, index + 1, newArray, index, newArray.length - index);
      sockets = newArray;
    } // sync
    sender.close();
  }

  /**
   * Returns sender from the pool using round robin algorithm.
   * @return SocketSender
   */
  public SocketSender getSender() {
    // Reads the array reference without locking; only an empty array leads into the waiting
    // branch.
    SocketAdapter[] tmpSockets = sockets;
    if (tmpSockets.length == 0) {
      try {
        synchronized(this) {
          // Waits at most 60 s overall, recomputing the remaining time after each wakeup, and
          // stops early on shutdown or when addSender supplies an adapter.
          long deadline = System.currentTimeMillis() + 60 * 1000;
          long remaining;
          while(!isShutDown && sockets.length == 0 &&
                (remaining = deadline - System.currentTimeMillis()) > 0) {
            this.wait(remaining);
          }
        }
      }
      catch(Throwable ex) {
        // An interrupt during the wait, or any other throwable, becomes
        // LockServiceNotAvailableException with the original as cause.
        throw new LockServiceNotAvailableException(Msg.def.get(Msg.expNoSocketConnectionCN,
            identifier.toString()), ex);
      }
      tmpSockets = sockets;
      // Still empty after the wait, from timeout or shutdown, also fails with
      // LockServiceNotAvailableException.
      if (tmpSockets.length == 0) {
        throw new LockServiceNotAvailableException(Msg.def.get(Msg.expNoSocketConnectionCN,
            identifier.toString()));
      }
    }
    int next;
    synchronized(this) {
      // Post-increments, then wraps against the copied array length. Example: with 3 adapters and
      // nextSocket 3, next becomes 0 and nextSocket is reset to 0; with nextSocket 1, next is 1
      // and nextSocket becomes 2.
      next = nextSocket++;
      if (tmpSockets.length <= next) {
        nextSocket = 0;
        next = 0;
      }
    }
    // Indexes the copy checked above, so the index stays in range even if the pool changed
    // meanwhile.
    return tmpSockets[next];
  }

  /**
   * Shutdown all the sockets in the pool.
   */
  public void shutdown() {
    SocketAdapter[] shutdownSockets = null;
    synchronized(this) {
      // Only the first call does the work: it flags shutdown, empties the array and wakes waiting
      // getSender calls, which then throw.
      if (isShutDown) {
        return;
      }
      isShutDown = true;
      shutdownSockets = sockets;
      sockets = emptyPool;
      notifyAll();
    }
    // remove from broadcasters list
    if (isBroadcaster) {
      // Unregistering happens after the lock is released, through the static lock.
      removeBroadcaster(this);
    }
    for(int i=0; i<shutdownSockets.length; i++) {
      shutdownSockets[i].close();
    }
    if (log.canLogInfo()) {
      log.info(Msg.def.get(Msg.infoSocketPoolShutdownCN, String.valueOf(isBroadcaster), getIdentifier().
                           toString()));
    }
  }

  /**
   * Release all sockets.
   * @return SocketAdapter[]
   */
  public SocketAdapter[] releaseAllSockets() {
    SocketAdapter[] oldSockets = null;
    synchronized(this) {
      // After shutdown returns the empty array; otherwise empties the pool without setting
      // shutdown, so adapters can be added again, closes the old ones and returns them.
      if (isShutDown) {
        return emptyPool;
      }
      oldSockets = sockets;
      sockets = emptyPool;
    }
    for(int i=0; i<oldSockets.length; i++) {
      oldSockets[i].close();
    }
    return oldSockets;
  }

  /**
   * Returns pool size.
   * @return int
   */
  public int size() {
    synchronized(this) {
      return sockets.length;
    }
  }

  /**
   * Get statistics for receivers in the pool (for adaptive pools can display all the sockets).
   */
  public String getStatistics(boolean withReset) {
    // Follows the receivers' global statistics switch; adapters without a receiver are skipped,
    // and all sender rows come after all receiver rows.
    if (SocketReceiver.hasStatistics) {
      SocketAdapter[] tmpSockets = sockets;
      StringBuffer bufRcv = new StringBuffer(Msg.def.get(Msg.socketStatsCN, String.valueOf(!isBroadcaster)));
      bufRcv.append(Msg.def.get(Msg.socketReceiverStatsHeaderCN));
      StringBuffer bufSnd = new StringBuffer(Msg.def.get(Msg.socketSenderStatsHeaderCN));
      for(int i=0; i<tmpSockets.length; i++) {
        SocketReceiver sr = tmpSockets[i].getReceiver();
        if (sr != null) {
          bufRcv.append(tmpSockets[i].getReceiver().getStatistics(withReset));
          bufSnd.append(tmpSockets[i].getStatistics(withReset));
        }
      }
      bufRcv.append(bufSnd.toString());
      return bufRcv.toString();
    }
    else {
    	return Msg.def.get(Msg.emptyStatisticsCN);
    }
  }

}
