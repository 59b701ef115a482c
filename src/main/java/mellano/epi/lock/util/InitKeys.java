package mellano.epi.lock.util;

/**
 * Initialization keys define the contents and naming conventions of init files
 * used by a Lock object.
 */

public final class InitKeys
{
  /**
   * Holds only constants, so it cannot be instantiated.
   */
  private InitKeys() { }

  /**
   * Configuration lookups match these strings exactly, so changing any value breaks existing
   * configuration files.
   */
  public static final String recoveryDataSourceNameKeyCN = "RecoveryDataSourceName";

  /**
   * The WorkerPool key prefix defines a group of keys consisting of:
   *   MinWordkers
   *   MaxWorkers
   *   QueueCapacity
   * applying to a particular server.
   * The server name is appended to the key prefix to comprise the key.
   **/
  public static final String WorkerPoolCN = "WorkerPool";

  /**
   * The name of the file containing lockable object/marshaller associations.
   * If specified, the value should be the full directory / file name path.
   **/
  public final static String lockableClassesKeyCN = "LockableClassesFilename";

  /**
   * The constant name and the key string differ; lookups go by the string.
   */
  public static final String deadlockDetectionKeyCN =
      "WaitWithoutDeadlockDetection";

  /**
   * Initialization properties for NormalMessengerPool
   */
  public static final String normalMessengerPoolKeyCN = "NormalMessengerPool";

  /**
   * Initialization properties for CacheInvMessengerPool
   */
  public static final String cacheInvMessengerPoolKeyCN =
      "CacheInvMessengerPool";

  /**
   * initialization properties for a socket handler communication.
   * currently the value is added to "NormalMessengerPool" and
   * "CacheInvMessengerPool" values to make the key "value".
   */
  public static final String messageConfKeyCN = "MessageConfiguration";

  public final static String isGlobalQueueKeyCN = "IsGlobalQueue";

  /**
   * The key identify the value that
   *  the lock server should wait for a response.
   * The meaning of the value means something only  for client side,
   * but it is used also by server side.
   */
  public static final String msgWaitTimeKeyCN = "MsgResponseWaitMsecs";

  /**
   * The key identifies a boolean attribute telling the Task queue object
   * to keep some additional statistical data.
   */
  public static final String statisticsKeyCN = "Statistics";

  public static final String recoveryWaitTimeKeyCN = "RecoveryWaitTime";

  /**
   * Port, backup id and heartbeat period are read as separate keys from the same configuration.
   */
  public static final String portInitKeyCN = "PortNumber";
  
  public static final String backupIdKeyCN = "BackupId";

  public static final String dbHeartbeatPeriodCN = "DBHeartbeatPeriod";

  public static final String normalSocketsKeyCN = "PooledNormalSockets";

  public static final String cacheInvSocketsKeyCN = "PooledCacheInvSockets";

  public static final String unfairLockTimesKeyCN = "UnfairLockTimes";

  public static final String cacheInvTypeKeyCN = "CacheInvType";

  public static final String macroLockVerificationCN =
      "MacroLockVerification";

  /**
   * The constant name keeps its capital letters as they stand; the key string is "CacheInvRange".
   */
  public static final String CIMRangeKeyCN = "CacheInvRange";

//
// The following attributes extend the standard EPI configuration
   public static final String threadPoolCN = "ThreadPool";

   /**
    * Keys from here down extend the standard EPI configuration, as the note above says.
    */
   public static final String useLockRecoveryKeyCN = "UseLockRecovery";

   public static final String handshakeTimeoutCN = "SocketHandshakeTimeout";

   public static final String threadInitCN = "ThreadInitWaitTime";

   /**
    * The key to choose the specific cache invalidator type.
    */
   public static final String cacheInvClassKeyCN = "CacheInvClass";

   public static final String maxMsgQueueSizeKeyCN = "MaxMessageQueueSize";

   public static final String recoveryDelayTimeKeyCN = "LockRecoveryDelay";

   /**
    * Names the alarm setting used when the task queue and its history grow past their maximum
    * size.
    */
   public static final String messageQueueAlarmKeyCN = "MessageQueueAlarm";

   /**
    * The class name that implements a notification mechanism used by cache invalidating clients.
    */
   public final static String connActivatorKeyCN = "CommunicationActivator";

   /**
    * The class name that implements a unique modifierId creator for clients, servers and their communication.
    */
   public final static String modifierIdFactoryKeyCN = "ModifierIdFactory";

   /**
    * The key for the DB heartbeat counter.
    */
   public final static String dbHeartbeatCounterCN = "DBHeartbeatCounter";

}
