/*
 * Stores longs in a primitive array and converts them at the ParamHolder boundary. setValue keeps
 * a long[] by reference or unboxes a Long[] into a fresh array. getValue boxes each element
 * through the JdkCompatibilityHelperFactory helper into a new Long[], or returns null when nothing
 * is stored.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of long.
 */
public class LongArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -5826397845373411858L;

  /** Value */
  public long[] value;

  /** Constructor */
  public LongArrayHolder()
  {
  }

  /** Constructor */
  public LongArrayHolder(long[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public LongArrayHolder(Long[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new long[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].longValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Long[] retval = null;
    if (value != null)
    {
      retval = new Long[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // For example, {10L, 20L} yields a new two-element Long[]. Writing to that result never
        // changes the stored primitives.
        retval[i] = JdkCompatibilityHelperFactory.get().makeLong(value[i]);
      }
    }
    return retval;
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    if (obj == null)
    {
      this.value = null;
    }
    else if (obj instanceof long[])
    {
      // The array is stored by reference, so the caller's later writes to it are visible.
      this.value = (long[])obj;
    }
    else if (obj instanceof Long[])
    {
      Long[] newVal = (Long[])obj;

      this.value = new long[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].longValue();
      }
    }
    else
    {
      // An int[] or Integer[] is not widened and is refused here.
      throw new EpiIllegalArgumentException("LongArrayHolder");
    }
  }
}
