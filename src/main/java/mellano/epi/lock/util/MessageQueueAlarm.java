/*
 * Receives alarm calls for a message queue and reports an alarm queue size.
 */
package mellano.epi.lock.util;

public interface MessageQueueAlarm
{
  public int getAlarmQueueSize();

  public void alarm(MessageQueue msgQueue);

}
