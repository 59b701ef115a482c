/*
 * Holds a primitive long and returns it boxed through the JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple long.
 */
public final class LongHolder implements ParamHolder
{
  static final long serialVersionUID = 3841631267997436020L;

  /** Value */
  public long value;

  /** Constructor */
  public LongHolder()
  {
  }

  /** Constructor */
  public LongHolder(long val)
  {
    this.value = val;
  }

  /** Constructor */
  public LongHolder(Long val)
  {
    // A null Long throws NullPointerException.
    this.value = val.longValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeLong(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Only a Long passes. An Integer, or null, is refused with EpiIllegalArgumentException,
    // because the primitive cannot be cleared, and the stored long stays as it was.
    if (obj instanceof Long)
    {
      this.value = ((Long)obj).longValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("LongHolder");
    }
  }
}
