/*
 * A boolean that can be changed in place and read across threads; the no-argument constructor
 * starts it as true.
 */
package mellano.epi.lock.util;

/**
 * Mutable Boolean
 *
 */
public class MutableBoolean
{
  private volatile boolean boolValue = true;

  public MutableBoolean()
  {
    super();
  }

  public MutableBoolean(boolean boolValue)
  {
    super();
    this.boolValue = boolValue;
  }

  public boolean boolValue()
  {
    return boolValue;
  }

  public synchronized void setBoolValue(boolean boolValue)
  {
    this.boolValue = boolValue;
  }
}
