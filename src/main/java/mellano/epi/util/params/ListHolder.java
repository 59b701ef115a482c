/*
 * Holds a List and keeps it non-null through its own paths. The no-arg constructor installs a new
 * TypedList over Object.class, and setValue swaps null for Collections.EMPTY_LIST, so getValue
 * yields a list unless the public field is set to null directly.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;

import java.util.Collections;
import java.util.List;

/**
 * Holder for a List.
 */
public final class ListHolder implements ParamHolder
{
  static final long serialVersionUID = -7035564485053285291L;

  /** Value */
  public List value = null;
  
  /** Constructor */
  public ListHolder()
  {
    setValue(new TypedList(Object.class));
  }

  /** Constructor */
  public ListHolder(List val)
  {
    // Routing through setValue applies the null rule. setValue's EpiIllegalArgumentException needs
    // no throws clause here, so that exception type is unchecked.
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
      // Collections.EMPTY_LIST is immutable, so adding to the list returned after a null set
      // throws UnsupportedOperationException.
      this.value = Collections.EMPTY_LIST;
    }
    else if (obj instanceof List)
    {
      this.value = (List)obj;
    }
    else
    {
      throw new EpiIllegalArgumentException("ListHolder");
    }
  }
}
