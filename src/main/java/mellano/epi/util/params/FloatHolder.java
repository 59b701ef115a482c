/*
 * Holds a primitive float, accepts only a Float in setValue, and returns a boxed Float built by
 * the JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple float.
 */
public final class FloatHolder implements ParamHolder
{
  static final long serialVersionUID = 6205850559233609654L;

  /** Value */
  public float value;

  /** Constructor */
  public FloatHolder()
  {
  }

  /** Constructor */
  public FloatHolder(float val)
  {
    this.value = val;
  }

  /** Constructor */
  public FloatHolder(Float val)
  {
    // A null Float throws NullPointerException.
    this.value = val.floatValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeFloat(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Null and other number types, such as Double, are refused with EpiIllegalArgumentException,
    // and the stored float is left unchanged.
    if (obj instanceof Float)
    {
      this.value = ((Float)obj).floatValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("FloatHolder");
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    // Formats the primitive with Float.toString, so 1.5f prints as 1.5 and NaN prints as NaN.
    return Float.toString(value);
  }
}
