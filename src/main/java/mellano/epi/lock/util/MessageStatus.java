/*
 * MessageStatus tracks one message by its short id: a status byte, a list of waiting requests, and
 * nanosecond timestamps for its stages. receiveCIM counts each receipt and stamps the reading
 * time, processCIM and finishInvalidation stamp later stages, and completeCIM sets the final
 * status with a finish time. toString prints all of this for tracing.
 */
package mellano.epi.lock.util;

import java.util.ArrayList;
import java.util.List;

public class MessageStatus
{
  /**
   * Stays 0 until setCreationTime is called.
   */
  private long nanoTime = 0L;
  private final short shortId;
  private volatile byte byteValue;
  private final List<Request> waitingRequests = new ArrayList<Request>();

  private volatile int msgCounter;
  private volatile long readingTm = 0, processTm = 0, endInvTm = 0, finishTm = 0;

  public MessageStatus(short id)
  {
    shortId = id;
    // Without an explicit value, the status starts at Byte.MIN_VALUE.
    byteValue = Byte.MIN_VALUE;
  }

  public MessageStatus(short id, byte value)
  {
    shortId = id;
    byteValue = value;
  }

  public short getMessageId()
  {
    return shortId;
  }

  /**
   * Returns the live list itself, so callers change the waiting requests directly.
   */
  public List<Request> getWaitingRequests()
  {
    return waitingRequests;
  }

  public byte byteValue()
  {
    return byteValue;
  }

  public void setByteValue(byte value)
  {
    byteValue = value;
  }

  public boolean hasStatus(byte value)
  {
    return (value == byteValue);
  }

  /**
   * Equality and hash use only the status byte, so statuses with different ids but the same byte
   * are equal.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof MessageStatus)
    {
      return ((MessageStatus)obj).byteValue == byteValue;
    }
    return false;
  }

  public int hashCode()
  {
    return byteValue;
  }

  public long getCreationTime()
  {
    return nanoTime;
  }

  public void setCreationTime(long value)
  {
    nanoTime = value;
  }

  public void receiveCIM()
  {
    msgCounter++;
    readingTm = System.nanoTime();
  }

  public void processCIM()
  {
    processTm = System.nanoTime();
  }

  public void finishInvalidation()
  {
    endInvTm = System.nanoTime();
  }

  public void completeCIM(byte value)
  {
    byteValue = value;
    finishTm = System.nanoTime();
  }

  public String toString()
  {
    final StringBuilder buf = new StringBuilder();
    buf.append('[').append(shortId).append(':');
    buf.append(byteValue).append('-');
    buf.append(nanoTime).append('(').append(msgCounter);
    buf.append(':').append(readingTm);
    buf.append(':').append(processTm);
    buf.append(':').append(endInvTm);
    buf.append(':').append(finishTm).append(")]");
    return buf.toString();
  }
}
