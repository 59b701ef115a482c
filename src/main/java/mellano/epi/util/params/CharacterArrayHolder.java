/*
 * Stores characters as a primitive char array while ParamHolder callers see a Character[].
 * setValue keeps a char[] by reference or unboxes a Character[] into a new array. getValue boxes
 * each char through the JdkCompatibilityHelperFactory helper into a new array on every call, so
 * writes to the result never reach the holder.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of chars.
 */
public class CharacterArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -6975863516523262043L;

  /** Value */
  public char[] value;

  /** Constructor */
  public CharacterArrayHolder()
  {
  }

  /** Constructor */
  public CharacterArrayHolder(char[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public CharacterArrayHolder(Character[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new char[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].charValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    // Stays null when no array is stored, and getValue returns that null as is.
    Character[] retval = null;
    if (value != null)
    {
      retval = new Character[value.length];
      for (int i = 0; i < value.length; i++)
      {
        retval[i] = JdkCompatibilityHelperFactory.get().makeCharacter(value[i]);
      }
    }
    return retval;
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
    else if (obj instanceof char[])
    {
      this.value = (char[])obj;
    }
    else if (obj instanceof Character[])
    {
      Character[] newVal = (Character[])obj;

      this.value = new char[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].charValue();
      }
    }
    else
    {
      // A String is not a char array, so it is rejected here as well.
      throw new EpiIllegalArgumentException("CharacterArrayHolder");
    }
  }
}
