/*
 * Declares the lock server's management contract. It combines the JMX bean and connection settings
 * with recovery of survived clients, per-session task queues, message queue alarms and shutdown.
 */
package mellano.epi.lock.server;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockServerManagerClsMBean;
import mellano.epi.lock.recovery.SurvivalAgent;
import mellano.epi.lock.util.ConnectionConfiguration;
import mellano.epi.lock.util.MessageQueueAlarm;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.lock.util.ThreadInitializer;

public interface LockServerManager extends LockServerManagerClsMBean, ConnectionConfiguration {

  SurvivalAgent getSurvivalAgent();

  boolean acceptConnection(String clientId, String clientHost);

  boolean isRecovering();

  void finalizeRecovery();

  /**
   * @param clientId
   *          id of client to unregister
   * @param clientHost
   *          address of backup for the client
   * @return true if succeeded
   */
  boolean unregisterSurvivedClient(String clientId, String clientHost, boolean showRegistrationMessage);

  /**
   * ClassCache.clearCache empties the caches and stops its cleaner thread only while this returns
   * true.
   */
  boolean isShutdown();

  TaskQueue getQueue(LockServerSessionContext sctx) throws LockException;

  void terminateQueue(LockServerSessionContext sctx);

  boolean recover(RemoteProcess process);

  void terminate();

  MessageQueueAlarm setMessageQueueAlarm(MessageQueueAlarm queueAlarm);

  MessageQueueAlarm getMessageQueueAlarm();

  ThreadInitializer getThreadInitializer();

  MessageQueueAlarm createMessageQueueAlarm();

  Class getAlarmClass();

  int getInitialThreshold();

  int getThresholdGap();

  int getMaxMessageQueueSize();

}
