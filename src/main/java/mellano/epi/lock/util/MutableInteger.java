/*
 * A serializable int that can be read, set, incremented and decremented in place, starting at 0.
 */
package mellano.epi.lock.util;

import java.io.Serializable;

/**
 * Mutable Integer
 *
 */
public class MutableInteger
  implements Serializable
{
  static final long serialVersionUID = 6027728164478664385L;

  protected volatile int intValue = 0;

  public MutableInteger()
  {
      super();
  }

  public MutableInteger(int intValue)
  {
      super();
      this.intValue = intValue;
  }

  public int intValue()
  {
      return intValue;
  }

  public void setIntValue(int intValue)
  {
      this.intValue = intValue;
  }

  public int inc()
  {
    // Returns the new value, so inc on 0 gives 1; decr works the same way downward.
    return ++intValue;
  }

  public int decr()
  {
    return --intValue;
  }

  public String toString()
  {
      return intValue + "";
  }
}
