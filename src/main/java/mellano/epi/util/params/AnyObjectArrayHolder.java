/*
 * Wraps a reference to an Object array behind ParamHolder's untyped get and set pair, so callers
 * can store it and read it back as a plain Object.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Holder for an array of generic objects.
 */
public class AnyObjectArrayHolder implements ParamHolder
{
  static final long serialVersionUID = 184517233459772410L;

  /** Value */
  public Object[] value = null;
  
  /** Constructor */
  public AnyObjectArrayHolder()
  {
  }

  /** Constructor */
  public AnyObjectArrayHolder(Object[] val)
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
    else
    {
      // Arrays of any reference type, such as String[], pass this cast because arrays are
      // covariant. Primitive arrays or non-arrays fail here with ClassCastException, not
      // EpiIllegalArgumentException.
      this.value = (Object[])obj;
    }
  }
}
