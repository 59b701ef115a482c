package mellano.epi.ide.reflect;

/**
 * Mutable boolean cell for passing values by reference; it defaults to false.
 */
public class BooleanHolder
  extends Holder
{
  /** 
   Value used as in/out/inout storage
  */
  public boolean value;
  
  /** 
   Creates an uninitialized holder
  */
  public BooleanHolder()
  {
    value = false;
  }
  
  /** 
   Creates an initialized holder
  */
  public BooleanHolder(boolean initial)
  {
    value = initial;
  }
  
  public String getSnapType()
  {
    return "boolean";
  }
}
