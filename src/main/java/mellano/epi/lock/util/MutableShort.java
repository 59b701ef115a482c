/*
 * A short that can be read, set, incremented and decremented in place; the no-argument constructor
 * starts it at Short.MIN_VALUE.
 */
package mellano.epi.lock.util;

/**
 * Mutable Short
 *
 */
public class MutableShort
{
  protected volatile short shortValue = Short.MIN_VALUE;

  public MutableShort()
  {
    super();
  }

  public MutableShort(short shortValue)
  {
    super();
    this.shortValue = shortValue;
  }

  public short shortValue()
  {
    return shortValue;
  }

  public void setShortValue(short shortValue)
  {
    this.shortValue = shortValue;
  }

  public short inc()
  {
    // Wraps on overflow, so 32767 becomes -32768.
    return ++shortValue;
  }

  public short decr()
  {
    return --shortValue;
  }
  
  
}
