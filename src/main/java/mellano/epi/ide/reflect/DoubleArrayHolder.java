package mellano.epi.ide.reflect;

/**
 * A null value is sent as an empty array when passed by reference.
 */
public class DoubleArrayHolder
  extends Holder
{
  /** 
   Value used as in/out/inout storage
  */
  public double[] value;
  
  /** 
   Creates an uninitialized holder
  */
  public DoubleArrayHolder()
  {
    value = null;
  }
  
  /** 
   Creates an initialized holder
  */
  public DoubleArrayHolder(double[] initial)
  {
    value = initial;
  }
  public String getSnapType()
  {
    return "list<double>";
  }
}
