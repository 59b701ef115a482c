/*
 * Keeps bytes in a primitive array and converts them at the ParamHolder boundary. setValue keeps a
 * byte[] as is or unboxes a Byte[] into a new array. getValue boxes each byte into a fresh Byte[]
 * through the JdkCompatibilityHelperFactory helper, or returns null when nothing is stored.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of byte.
 */
public class ByteArrayHolder implements ParamHolder
{
  static final long serialVersionUID = 1838469696805602716L;

  /** Value */
  public byte[] value;

  /** Constructor */
  public ByteArrayHolder()
  {
  }

  /** Constructor */
  public ByteArrayHolder(byte[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public ByteArrayHolder(Byte[] val)
  {
    // Unboxing fails with NullPointerException on a null array or a null element.
    this.value = new byte[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].byteValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Byte[] retval = null;
    if (value != null)
    {
      retval = new Byte[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // The helper is fetched again for every element, so a three-byte array makes three get()
        // calls.
        retval[i] = JdkCompatibilityHelperFactory.get().makeByte(value[i]);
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
    else if (obj instanceof byte[])
    {
      // The array is stored by reference, so the caller's later writes to it are visible through
      // getValue.
      this.value = (byte[])obj;
    }
    else if (obj instanceof Byte[])
    {
      Byte[] newVal = (Byte[])obj;

      this.value = new byte[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].byteValue();
      }
    }
    else
    {
      throw new EpiIllegalArgumentException("ByteArrayHolder");
    }
  }
}
