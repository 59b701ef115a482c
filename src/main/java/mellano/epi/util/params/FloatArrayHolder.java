/*
 * Stores numbers in a primitive float array while ParamHolder callers see a Float[]. setValue
 * keeps a float[] by reference or unboxes a Float[] into a new array. getValue builds a new
 * Float[] through the JdkCompatibilityHelperFactory helper, or returns null when no array is
 * stored.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of float.
 */
public class FloatArrayHolder implements ParamHolder
{
  static final long serialVersionUID = 7651421169212790997L;

  /** Value */
  public float[] value;

  /** Constructor */
  public FloatArrayHolder()
  {
  }

  /** Constructor */
  public FloatArrayHolder(float[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public FloatArrayHolder(Float[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new float[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].floatValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Float[] retval = null;
    if (value != null)
    {
      retval = new Float[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // For example, {0.5f, 3f} becomes a two-element Float[] holding 0.5 and 3.0, created fresh
        // on every call.
        retval[i] = JdkCompatibilityHelperFactory.get().makeFloat(value[i]);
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
    else if (obj instanceof float[])
    {
      // The array is stored by reference, so edits made through the caller's array show in
      // getValue.
      this.value = (float[])obj;
    }
    else if (obj instanceof Float[])
    {
      Float[] newVal = (Float[])obj;

      this.value = new float[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].floatValue();
      }
    }
    else
    {
      // A double[] or Double[] lands here, because values are never narrowed to float.
      throw new EpiIllegalArgumentException("FloatArrayHolder");
    }
  }

}
