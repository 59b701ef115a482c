package mellano.epi.lock.util;

import mellano.epi.management.Schedulable;
import mellano.epi.net.NetConsumer;
import mellano.epi.net.SocketConfig;

/**
 * ConnectionConfiguration.java
 *
 * All initialization parameters for connection objects will be
 * returned by the interface for simplicity.
 * 
 */
public interface ConnectionConfiguration extends Schedulable, NetConsumer
{
  /**
   * The threadPoolId is a unique id for each one of the Managers of
   * Client/Server communication.
   * @return String
   */
  public String getUniqueId();

  /**
   * The minimum number of permanently available workers.
   **/
  public short getMinWorkers();

  /**
   * The maximum number of workers available to the system.
   **/
  public short getMaxWorkers();

  /**
   * Set the maximum number of workers available to the system.
   * @param maxWorkers The number of workers permitted to the system.
   **/
  public void setMaxWorkers(short maxWorkers);

  /**
   * The maximum size of the lock connection thread pool queue.
   * @return The maximum number of connection requests held in the queue.
   **/
  public int getQueueCapacity();

  /**
   * Set the maximum size of the lock connection thread pool queue.
   * @param capacity The maximum number of connection requests held in the queue.
   **/
  public void setQueueCapacity(int capacity);

  /**
   * The maximum time to wait with idle workers. If the number of workers
   * is goung down the initial number of workers, they are just getting
   * inactive and wait. If no tasks are coming, they can stop. By specifying
   * some time before they can terminate, the pool of lock clients can 
   * avoid a need to create thread again for the redeploy storm.
   **/
  public void setKeepAliveTime(long waitTime);

  /**
   * The keepAliveTime that indicates the time to wait with idle workers.
   * @return The time in milliseconds.
   **/
  public long getKeepAliveTime();

  /**
   * Together with the host, this gives the lock server address that clients open sockets to.
   */
  public int getLockServerPort();

  public String getLockServerHost();

  /**
   * Read together with the port and host; implementations define which server the id selects.
   */
  public int getServerBackupId();

  /**
   * Period for the database heartbeat; the value is in milliseconds like the other time settings
   * here.
   */
  public long getDBHeartbeatPeriod();

  /**
   * The directory name and file name with the lockable class names and
   * their client marshaller classes.
   * @return file name with full path in it.
   **/
  public String getLockableClassesFilename();

  /**
   * The name of the data source used for lock recovery.
   * @return String
   */
  public String getRecoveryDataSourceName();

  /**
   * Get the buffer size (in bytes) that is allocated for normal (non-cache
   * invalidation) messages.
   * @return int
   */
  public int getInitNormalSocketMessageSize();

  /**
   * Get the min number of reusable Normal messages that
   * are kept in the NormalMessengerPool object pool.
   * @return int
   */
  public int getMinNormalSocketMessengers();

  /**
   * Get the buffer size (in bytes) that is allocated for cache invalidation
   * messages.
   * @return int
   */
  public int getInitCacheInvSocketMessageSize();

  /**
   * Get the min number of reusable cache invalidation messages
   * that are kept in the CacheInvMessengerPool object pool.
   * @return int
   */
  public int getMinCacheInvSocketMessengers();

  /**
   * Returns the thread pool setting as a string; useThreadPool() decides whether a pool is used at
   * all.
   */
  public String getThreadPool();
  /**
   * Method should return the list of locks
   * @return String
   */
  public String displayAllLocks();
  /**
   * showContent chooses whether each lock's content is listed as well as the lock itself.
   */
  public String displayAllLocks(
      boolean showContent);
  /**
   * Method should return the current submitted tasks
   * @return String
   */
  public String displayTaskQueue();

  /**
   * getter method for global queue.
   *
   * @return boolean
   */
  public boolean isGlobalQueue();

  /**
   * The useThreadPool indicates if tasks should be executed in a pool
   * of established threads or in a "direct path" communication threads
   * that are not presetted.
   * @return boolean
   */
  public boolean useThreadPool();
  /**
   * Is the lock recovery not required, or possible or allowed.
   * @return boolean
   */
  public boolean useLockRecovery();

  /**
   * Get the socket handshake timeout to use when opening sockets to the
   * lock server
   * @return socket handshake timeout
   */
  public int getSocketHandshakeTimeout();

  /**
   * Get the time to wait for worker pool threads to start
   * @return the time to wait in milliseconds
   */
  public int getThreadInitWaitTime();
  
  /**
   * @return SocketConfig
   */
  public SocketConfig getSocketConfig();

  /**
   * @return delay value in msecs for lock recoveries
   */
  public long getLockRecoveryDelay();

  /**
   * Get the milliseconds value to wait for lock server responses to
   * client requests. Client request may be blocked, since the server
   * does not send responses. Communication errors are caught, but it is
   * unlikely for the server to crash without invalidating sockets.
   * It can happen only when the server is in a deadlock, or it is in the
   * long garbage collection operation, or worse - it ran out of memory.
   * By now, this last case is not affecting the client thread, since
   * the server continues to work, accepting all other requests.
   * The same value is used as a timeout for the clients cache invalidation timeout.
   *
   * @return int - the value of the message response invalidation limit.
   */
  public int getMsgResponseWaitMsecs();
}
