/*
 * Holds a primitive byte, accepts only a Byte in setValue, and returns a boxed Byte built by the
 * JdkCompatibilityHelperFactory helper.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for a simple byte.
 */
public final class ByteHolder implements ParamHolder
{
  static final long serialVersionUID = -4394028055651488559L;

  /** Value */
  public byte value;

  /** Constructor */
  public ByteHolder()
  {
  }

  /** Constructor */
  public ByteHolder(byte val)
  {
    this.value = val;
  }

  /** Constructor */
  public ByteHolder(Byte val)
  {
    // A null Byte throws NullPointerException.
    this.value = val.byteValue();
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    return JdkCompatibilityHelperFactory.get().makeByte(value);
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#setValue(java.lang.Object)
   */
  public void setValue(Object obj) throws EpiIllegalArgumentException
  {
    // Null and every other type, including other wrappers such as Integer, are rejected with
    // EpiIllegalArgumentException, and the stored byte keeps its old value.
    if (obj instanceof Byte)
    {
      this.value = ((Byte)obj).byteValue();
    }
    else
    {
      throw new EpiIllegalArgumentException("ByteHolder");
    }
  }
}
