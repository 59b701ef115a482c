/*
 * Holds a primitive double and returns it boxed through the JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple double.
 */
public final class DoubleHolder implements ParamHolder
{
  static final long serialVersionUID = -8155112941748087553L;

  /** Value */
  public double value;

  /** Constructor */
  public DoubleHolder()
  {
  }

  /** Constructor */
  public DoubleHolder(double val)
  {
    this.value = val;
  }

  /** Constructor */
  public DoubleHolder(Double val)
  {
    // A null Double throws NullPointerException.
    this.value = val.doubleValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeDouble(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Only a Double passes. An Integer or Float is refused rather than converted, and null is
    // refused because the primitive cannot be cleared.
    if (obj instanceof Double)
    {
      this.value = ((Double)obj).doubleValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("DoubleHolder");
    }
  }
}
