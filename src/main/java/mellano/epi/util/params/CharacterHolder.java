/*
 * Holds one primitive char and exchanges it as a Character built by the
 * JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple character.
 */
public final class CharacterHolder implements ParamHolder
{
  static final long serialVersionUID = -4180456437149496465L;

  /** Value */
  public char value;

  /** Constructor */
  public CharacterHolder()
  {
  }

  /** Constructor */
  public CharacterHolder(char val)
  {
    this.value = val;
  }

  /** Constructor */
  public CharacterHolder(Character val)
  {
    // Throws NullPointerException for a null argument.
    this.value = val.charValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeCharacter(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Only a Character is accepted. Null, or a String of length one, is refused with
    // EpiIllegalArgumentException, and the current char is left unchanged.
    if (obj instanceof Character)
    {
      this.value = ((Character)obj).charValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("CharacterHolder");
    }
  }
}
