/*
 * Keeps the inherited int from going negative: the one-argument constructor and both setters clamp
 * negative input to 0, and inc wraps back to 0.
 */
package mellano.epi.lock.util;

/**
 * Mutable unsigned Integer
 *
 */
public class MutableUnsignedInteger
  extends MutableInteger
{

  static final long serialVersionUID = -2915110165872390568L;

  public MutableUnsignedInteger()
  {
    super(0);
  }

  public MutableUnsignedInteger(int value)
  {
    super(value);
    if (intValue < 0)
    {
      intValue = 0;
    }
  }

  public synchronized void setIntValue(int value)
  {
    intValue = value < 0 ? 0 : value;
  }

  /**
   * The short overload clamps the same way as the int setter.
   */
  public synchronized void setIntValue(short value)
  {
    if (value < 0)
    {
      intValue = 0;
    }
    else
    {
      intValue = value;
    }
  }

  public synchronized int inc()
  {
    // From Integer.MAX_VALUE - 1, adding 1 gives MAX_VALUE, and MAX_VALUE % MAX_VALUE is 0.
    intValue = (intValue + 1) % Integer.MAX_VALUE;
    return intValue;
  }
  
}
