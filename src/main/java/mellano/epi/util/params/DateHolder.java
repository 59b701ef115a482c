/*
 * Holds one Date reference. Null clears it, any Date or Date subclass replaces it, and every other
 * type is refused.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Date;

/**
 * Holder for a single Date.
 */
public final class DateHolder implements ParamHolder
{
  static final long serialVersionUID = 1780622438843465910L;

  /** Value */
  public Date value = null;
  
  /** Constructor */
  public DateHolder()
  {
  }

  /** Constructor */
  public DateHolder(Date val)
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
    else if (obj instanceof Date)
    {
      // Date is mutable and is kept without a copy, so changes made through the caller's object
      // show in getValue.
      this.value = (Date)obj;
    }
    else
    {
      throw new EpiIllegalArgumentException("DateHolder");
    }
  }

}
