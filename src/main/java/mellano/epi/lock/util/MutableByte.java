/*
 * A byte that can be read, set, incremented and decremented in place, starting at Byte.MIN_VALUE
 * by default.
 */
package mellano.epi.lock.util;

/**
 * Mutable Byte
 *
 */
public class MutableByte 
{
  protected volatile byte byteValue = Byte.MIN_VALUE;

  public MutableByte()
  {
    super();
  }

  public MutableByte(byte value)
  {
    super();
    byteValue = value;
  }

  public byte byteValue()
  {
    return byteValue;
  }

  public void setByteValue(byte value) 
  {
    byteValue = value;
  }

  public byte inc() 
  {
    // Wraps on overflow, so 127 becomes -128.
    return ++byteValue;
  }
  
  public byte decr() 
  {
    return --byteValue;
  }
  
  /**
   * Overload for a raw byte; equals(Object) compares two holders by value, consistent with
   * hashCode.
   */
  public boolean equals(byte value) 
  {
    return (value == byteValue);
  }

  public int hashCode()
  {  
    return byteValue();
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof MutableByte)
    {
      return ((MutableByte)obj).byteValue == byteValue;
    }
    return false;
  }
  
}
