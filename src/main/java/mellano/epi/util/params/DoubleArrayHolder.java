/*
 * Stores numbers in a primitive double array and converts them at the ParamHolder boundary.
 * setValue keeps a double[] by reference or unboxes a Double[] into a fresh array. getValue boxes
 * every element through the JdkCompatibilityHelperFactory helper into a new Double[], or returns
 * null when nothing is stored.
 */
package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holder for an array of double.
 */
public class DoubleArrayHolder implements ParamHolder
{
  static final long serialVersionUID = -2367798030167386936L;

  /** Value */
  public double[] value;

  /** Constructor */
  public DoubleArrayHolder()
  {
  }

  /** Constructor */
  public DoubleArrayHolder(double[] val)
  {
    this.value = val;
  }

  /** Constructor */
  public DoubleArrayHolder(Double[] val)
  {
    // A null array, or any null element, throws NullPointerException while unboxing.
    this.value = new double[val.length];
    for (int i = 0; i < val.length; i++)
    {
      value[i] = val[i].doubleValue();
    }
  }

  /**
   * @see mellano.epi.util.params.ParamHolder#getValue()
   */
  public Object getValue()
  {
    Double[] retval = null;
    if (value != null)
    {
      retval = new Double[value.length];
      for (int i = 0; i < value.length; i++)
      {
        // Each element is boxed through the helper. For example, {1.5, 2.0} yields a new Double[]
        // of length two holding 1.5 and 2.0.
        retval[i] = JdkCompatibilityHelperFactory.get().makeDouble(value[i]);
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
    else if (obj instanceof double[])
    {
      // The array is stored by reference, so the caller's later writes to it are visible.
      this.value = (double[])obj;
    }
    else if (obj instanceof Double[])
    {
      Double[] newVal = (Double[])obj;

      this.value = new double[newVal.length];
      for (int i = 0; i < newVal.length; i++)
      {
        this.value[i] = newVal[i].doubleValue();
      }
    }
    else
    {
      // A float[] or Number[] is not accepted, because nothing is widened or converted.
      throw new EpiIllegalArgumentException("DoubleArrayHolder");
    }
  }
}
