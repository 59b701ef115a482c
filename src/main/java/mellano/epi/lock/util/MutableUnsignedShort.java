/*
 * Keeps the inherited short from going negative: the one-argument constructor and the setter clamp
 * negatives to 0, and inc wraps to 0 at Short.MAX_VALUE.
 */
package mellano.epi.lock.util;

/**
 * Mutable unsigned Short
 *
 */
public class MutableUnsignedShort
extends MutableShort
{
  public MutableUnsignedShort()
  {
    // Starts at -1 without clamping, because the parent constructor sets it; the first inc gives
    // (-1 + 1) % 32767 = 0.
    super((short)-1);
  }

  public MutableUnsignedShort(short shortValue)
  {
    super(shortValue);
    if(shortValue < 0)
    {
      this.shortValue = 0;
    }
  }

  public synchronized void setShortValue(short shortValue)
  {
    if(shortValue < 0)
    {
      this.shortValue = 0;
    }
    else
    {
      this.shortValue = shortValue;
    }
  }

  public synchronized short inc()
  {
    // From 32766, adding 1 gives 32767, and 32767 % 32767 is 0.
    shortValue = (short)((shortValue + 1) % Short.MAX_VALUE);
    return shortValue;
  }
}
