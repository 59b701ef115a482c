/*
 * Stores one Object reference of any type, including null, and hands it back unchanged through the
 * ParamHolder get and set pair.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Holder for a single generic object.
 */
public final class AnyObjectHolder implements ParamHolder
{
  static final long serialVersionUID = -7032964068435709272L;

  /** Value */
  public Object value = null;
  
  /** Constructor */
  public AnyObjectHolder()
  {
  }

  /** Constructor */
  public AnyObjectHolder(Object val)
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
    // No type check is made, so this setValue never throws despite its declared exception.
    this.value = obj;
  }
}
