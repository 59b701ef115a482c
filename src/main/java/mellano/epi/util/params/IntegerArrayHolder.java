/*
 * Stores ints in a primitive array and converts them at the ParamHolder boundary. setValue keeps
 * an int[] by reference or unboxes an Integer[] into a new array. getValue boxes each int through
 * the JdkCompatibilityHelperFactory helper into a new Integer[], or returns null when nothing is
 * stored.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of int.
 */
public class IntegerArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -1052552383067787965L;

  /** Value */
  public int[] value;

  /** Constructor */
  public IntegerArrayHolder()
  {
  }

  /** Constructor */
  public IntegerArrayHolder(int[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public IntegerArrayHolder(Integer[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new int[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].intValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Integer[] retval = null;
    if (value != null)
    {
      retval = new Integer[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // For example, {7, -2} yields a new Integer[] holding 7 and -2. The helper is fetched once
        // per element.
        retval[i] = JdkCompatibilityHelperFactory.get().makeInteger(value[i]);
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
    else if (obj instanceof int[])
    {
      // The array is stored by reference, so the caller's later writes to it are visible through
      // getValue.
      this.value = (int[])obj;
    }
    else if (obj instanceof Integer[])
    {
      Integer[] newVal = (Integer[])obj;

      this.value = new int[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].intValue();
      }
    }
    else
    {
      // A long[] or short[] is not converted and is refused here.
      throw new EpiIllegalArgumentException("IntegerArrayHolder");
    }
  }

}
