/*
 * Holds a primitive boolean and exchanges it as a Boolean through ParamHolder, returning one of
 * the two shared Boolean constants.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Holder for a simple boolean.
 */
public final class BooleanHolder implements ParamHolder
{
  static final long serialVersionUID = -242737163580449648L;

  /** Value */
  public boolean value;

  /** Constructor */
  public BooleanHolder()
  {
  }

  /** Constructor */
  public BooleanHolder(boolean val)
  {
    this.value = val;
  }

  /** Constructor */
  public BooleanHolder(Boolean val)
  {
    // A null Boolean throws NullPointerException here.
    this.value = val.booleanValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return value ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Null fails this instanceof test, so a null argument is rejected rather than clearing the
    // flag, because a primitive has no null state.
    if (obj instanceof Boolean)
    {
      this.value = ((Boolean)obj).booleanValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("BooleanHolder");
    }
  }
}
