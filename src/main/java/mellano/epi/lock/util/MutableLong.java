/*
 * A long that can be read, set, incremented and decremented in place, starting at 0; inc and decr
 * return the new value.
 */
package mellano.epi.lock.util;

/**
 * Mutable Long
 *
 */
public class MutableLong
{
  private volatile long longValue = 0;

  public MutableLong()
  {
    super();
  }

  public MutableLong(long longValue)
  {
    super();
    this.longValue = longValue;
  }

  public long longValue()
  {
    return longValue;
  }

  public void setLongValue(long longValue)
  {
    this.longValue = longValue;
  }

  public long inc()
  {
    return ++longValue;
  }

  public long decr()
  {
    return --longValue;
  }

  public String toString()
  {
    return longValue + "";
  }
}
