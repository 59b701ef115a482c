/*
 * Stores a primitive boolean array but uses wrapper types at the ParamHolder boundary. Callers may
 * set a boolean[] or a Boolean[], and a Boolean[] is unboxed into a fresh primitive array.
 * getValue boxes into a new Boolean[] on each call, or returns null, so readers never get the
 * primitive array itself.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Holder for an array of boolean.
 */
public class BooleanArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -6148589071559306824L;

  /** Value */
  public boolean[] value;

  /** Constructor */
  public BooleanArrayHolder()
  {
  }

  /** Constructor */
  public BooleanArrayHolder(boolean[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public BooleanArrayHolder(Boolean[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new boolean[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].booleanValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Boolean[] retval = null;
    if (value != null)
    {
      retval = new Boolean[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // Example: {true, false} becomes {Boolean.TRUE, Boolean.FALSE}. Using the shared constants
        // means no new wrapper objects are created.
        retval[i] = value[i] ? Boolean.TRUE : Boolean.FALSE;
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
    else if (obj instanceof boolean[])
    {
      // A primitive array is kept by reference, while the Boolean[] branch below builds a new
      // array.
      this.value = (boolean[])obj;
    }
    else if (obj instanceof Boolean[])
    {
      Boolean[] newVal = (Boolean[])obj;

      this.value = new boolean[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].booleanValue();
      }
    }
    else
    {
      throw new EpiIllegalArgumentException("BooleanArrayHolder");
    }
  }
}
