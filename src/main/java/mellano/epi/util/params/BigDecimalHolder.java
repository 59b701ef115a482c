/*
 * Keeps one BigDecimal for ParamHolder callers. Null clears it, a BigDecimal replaces it, and any
 * other type is refused with EpiIllegalArgumentException naming this holder.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.math.BigDecimal;

/**
 * Holder for a single BigDecimal.
 */
public final class BigDecimalHolder implements ParamHolder
{
  static final long serialVersionUID = -2418845636929922558L;

  /** Value */
  public BigDecimal value = null;
  
  /** Constructor */
  public BigDecimalHolder()
  {
  }

  /** Constructor */
  public BigDecimalHolder(BigDecimal val)
  {
    this.value = val;
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return this.value;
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
    else if (obj instanceof BigDecimal)
    {
      this.value = (BigDecimal)obj;
    }
    else
    {
      // The message is only the holder's name, so it does not say which object was rejected. The
      // previous value is kept.
      throw new EpiIllegalArgumentException("BigDecimalHolder");
    }
  }
}
