/*
 * Holds a Date array reference, accepting null or a Date[] in setValue and returning the same
 * array from getValue.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Date;

/**
 * Holder for an array of Date.
 */
public class DateArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -380560326571692287L;

  /** Value */
  public Date[] value = null;
  
  /** Constructor */
  public DateArrayHolder()
  {
  }

  /** Constructor */
  public DateArrayHolder(Date[] val)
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
    else if (obj instanceof Date[])
    {
      // Arrays of a Date subclass, such as java.sql.Timestamp[], also pass because arrays are
      // covariant. The array and its mutable Date elements are shared with the caller.
      this.value = (Date[])obj;
    }
    else
    {
      // On a mismatch the stored array is left unchanged.
      throw new EpiIllegalArgumentException("DateArrayHolder");
    }
  }
}
