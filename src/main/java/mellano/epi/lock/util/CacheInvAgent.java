package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.message.Messenger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;
import java.util.List;

/**
 * This abstraction allows to hide the real mechanism for message processing and
 * cache invalidations. The abstract class keeps only the basic parameters
 * required.
 * 
 */
public abstract class CacheInvAgent {
  private static final Log log =
      LogManagerFactory.get().find(CacheInvAgent.class);

  /**
   * The lastMessageId holds the Id of the cache invalidation message that was
   * successfully received. Every cache invalidation is getting a unique lock
   * manager Id (sequential number). It prevents two workers from processing
   * the same message twice. It is also used to notify a Server when the last
   * cache invalidation message was received (by any client) - for macro locks
   * mainly.
   */
  protected volatile short lastMessageId = -1;

  /**
   * Set to true once by shutdown() and never reset here.
   */
  protected volatile boolean isShutDown = false;

  /**
   * Unsynchronized volatile read; it stays -1 until a message id is set.
   */
  public short getLastMessageId() {
    return lastMessageId;
  }

  /**
   * Check and set happen under one lock, so only the first caller gets true.
   */
  public boolean shutdown() {
    synchronized (this) {
      if (!isShutDown) {
        isShutDown = true;
        return true;
      }
    }
    // Reached when the agent was already shut down.
    return false;
  }

  // CacheInvalidation Interface

  /**
   * validate records that were currently hold, but not remained myLocked or
   * unlocked in the request. Remove them from locked (currently) list.
   * Use this information to deside about cache invalidation.
   * @param req - Request
   * @throws LockException
   */
  public abstract void validate(Request req, short recoveryId,
      int dbUpdateHeartbeatCounter, long lastDBHbTm) throws LockException;

  /**
   * Invalidate the input keys.
   * @param keysVec - the keys that were unlocked, but not validated.
   * @param constraints - the lock types vector for the given keys.
   * @param msgId - the id of the invalidation message
   * @param messageTimeout - current timeout value in millis
   * @param transId the origin transaction id
   * @throws LockException
   */
  public abstract void invalidate(List keysVec, List constraints, short msgId,
      long messageTimeout, long transId) throws LockException;

  /**
   * Invalidate all keys for this client.
   * @param msgId - the id of the invalidation message
   * @param messageTimeout - current timeout value in millis
   * @param transId the origin transaction id
   * @throws LockException
   */
  public abstract void invalidateAll(short msgId, long messageTimeout,
      long transId) throws LockException;

  /**
   * Abstract, like the rest of the invalidation contract; each agent type defines how the
   * messenger content is applied within waitMsecs.
   */
  public abstract void invalidate(Messenger messenger, long waitMsecs) throws LockException;

  /**
   * Based on the message id, the cache invalidation agent keeps the cache
   * invalidation agent specific information to avoid processing the same
   * cache invalidation more than once.
   * @param newId
   * @throws LockException
   */
  protected abstract void setLastMessageId(short newId, long msecs) 
    throws LockException;

  /**
   * Before the agent is destroyed notify all pending requests not to wait.
   * The LockException thrown into the request will notify the calling thread,
   * instead of just waiting for timeout.
   */
  public abstract void notifyAllRequests();

  /**
   * Notify all existing requests that are pending for the new cache invalidation.
   * In these cases, since some socket or RMI communication failed and
   * the lastMessageId values were reset, it is the only thing to do.
   * The already connected agents will not have the most valid data,
   * because it is flushed from other sessions or threads. But it is the
   * only data to process and unlocking. The LockException thrown into the
   * request will notify the calling thread, instead of just
   * waiting for timeout. If the agent for the given id does not exist, it is
   * an indication of a memory leak and the exception is written into
   * the log.
   * @param fromId - the id of the message, that was processed successfully.
   * The -1 id is used to notify every request, because it means that
   * Socket communication was reset by a temporary network problem.
   * @param toId - the id of the next invalidation message
   */
  protected abstract void notifyAllRequests(short fromId, short toId);

  /**
   * Display the information stored by the cache invalidation agent.
   * Every agent type can maintain information in any way it wants, so the
   * interface should let the console servise to read the information correctly.
   * @return String
   */
  public abstract String display();

  public abstract void constructCacheInvMessage(Message msg, List vecFk,
      List vecCs, Collection reqTrans) throws LockException;

  /**
   * The isCompleted method verifies that the status matches the contraints
   * of invalidation completion. If it is not possible wait with with timeout
   * with constraints also.
   * @param status the Messages processing result status.
   * @param waitMsecs - an accumulated status of some of the Messages results.
   * @return boolean - true to notify that the given status is completed.
   * @throws LockException 
   */
  public abstract boolean isCompleted(MessageStatus status, long waitMsecs)
      throws LockException;
}
