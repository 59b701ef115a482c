/*
 * Describes a message queue tied to a remote process: its size and limit, an alarm that can be
 * enabled and sent with a queue-check call, and an adjustable threshold and threshold gap.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.message.RemoteMethod;

public interface MessageQueue
{
  public int getQueueSize();

  public int getQueueLimit();

  public RemoteProcess getRemoteProcess();

  public void enableAlarm(boolean value);

  public void sendAlarmMessage(RemoteMethod queueCheck) throws LockException;

  public int getInitialThreshold();

  public int getThreshold();

  public void setThreshold(int threshold);
  
  public int getThresholdGap();

  public void setThresholdGap(int thresholdGap);

}
