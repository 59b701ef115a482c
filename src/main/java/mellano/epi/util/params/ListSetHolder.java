/*
 * Holds a ListSet and keeps it non-null through its own paths. The no-arg constructor installs a
 * new TypedListSet over Object.class, and setValue replaces null with
 * EpiCollections.EMPTY_LISTSET, so getValue returns a ListSet unless the public field is assigned
 * null directly.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.EpiCollections;
import mellano.epi.util.ListSet;
import mellano.epi.util.TypedListSet;

/**
 * Holder for a ListSet.
 */
public final class ListSetHolder implements ParamHolder
{
  static final long serialVersionUID = -1634741669569778014L;

  /** Value */
  public ListSet value = null;
  
  /** Constructor */
  public ListSetHolder()
  {
    setValue(new TypedListSet(Object.class));
  }

  /** Constructor */
  public ListSetHolder(ListSet val)
  {
    // Going through setValue applies the null substitution and the type check. Passing null stores
    // the shared empty constant.
    setValue(val);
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
      this.value = EpiCollections.EMPTY_LISTSET;
    }
    else if (obj instanceof ListSet)
    {
      // The ListSet is stored by reference, so changes made through the caller's object show in
      // getValue.
      this.value = (ListSet)obj;
    }
    else
    {
      throw new EpiIllegalArgumentException("ListSetHolder");
    }
  }
}
