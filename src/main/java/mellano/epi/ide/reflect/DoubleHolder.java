package mellano.epi.ide.reflect;

/**
 * Mutable double cell for passing values by reference; it starts at 0.0.
 */
public class DoubleHolder
  extends Holder
{
  /** 
   Value used as in/out/inout storage
  */
  public double value;
  
  /** 
   Creates an uninitialized holder
  */
  public DoubleHolder()
  {
    value = 0.0;
  }
  
  /** 
   Creates an initialized holder
  */
  public DoubleHolder(double initial)
  {
    value = initial;
  }
  
  public String getSnapType()
  {
    return "double";
  }
}
