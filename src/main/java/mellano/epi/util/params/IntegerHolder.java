/*
 * Holds a primitive int and returns it boxed through the JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple int.
 */
public final class IntegerHolder implements ParamHolder
{
  static final long serialVersionUID = -3216191901094834977L;

  /** Value */
  public int value;

  /** Constructor */
  public IntegerHolder()
  {
  }

  /** Constructor */
  public IntegerHolder(int val)
  {
    this.value = val;
  }

  /** Constructor */
  public IntegerHolder(Integer val)
  {
    // A null Integer throws NullPointerException.
    this.value = val.intValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeInteger(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Only an Integer passes. A Long, a Short, or null is refused with
    // EpiIllegalArgumentException, because the primitive cannot hold null, and the stored int is
    // left unchanged.
    if (obj instanceof Integer)
    {
      this.value = ((Integer)obj).intValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("IntegerHolder");
    }
  }

}
