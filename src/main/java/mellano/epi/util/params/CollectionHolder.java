/*
 * Keeps a raw Collection reference for ParamHolder callers. setValue accepts null or any
 * Collection, lists and sets included, and refuses every other type.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Collection;

/**
 * Holder for a Collection.
 */
public final class CollectionHolder implements ParamHolder
{
  static final long serialVersionUID = -5447083202052660018L;

  /** Value */
  public Collection value = null;
  
  /** Constructor */
  public CollectionHolder()
  {
  }

  /** Constructor */
  public CollectionHolder(Collection val)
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
    else if (obj instanceof Collection)
    {
      // The collection is stored by reference, so adding elements through the caller's collection
      // changes what getValue returns.
      this.value = (Collection)obj;
    }
    else
    {
      throw new EpiIllegalArgumentException("CollectionHolder");
    }
  }
}
