/*
 * Keeps a BigDecimal array reference for ParamHolder callers. setValue accepts null or a
 * BigDecimal array and rejects every other type, while getValue returns the stored array itself.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.math.BigDecimal;

/**
 * Holder for an array of BigDecimal.
 */
public class BigDecimalArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -1981287041061575764L;

  /** Value */
  public BigDecimal[] value = null;
  
  /** Constructor */
  public BigDecimalArrayHolder()
  {
  }

  /** Constructor */
  public BigDecimalArrayHolder(BigDecimal[] val)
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
    else if (obj instanceof BigDecimal[])
    {
      // The array is stored by reference, so later edits made through the caller's array show
      // through getValue.
      this.value = (BigDecimal[])obj;
    }
    else
    {
      // A wrong type leaves the current value as it was.
      throw new EpiIllegalArgumentException("BigDecimalArrayHolder");
    }
  }
}
