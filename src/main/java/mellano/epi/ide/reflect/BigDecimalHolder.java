package mellano.epi.ide.reflect;

import java.math.BigDecimal;

public class BigDecimalHolder
  extends Holder
{
  /** 
   Value used as in/out/inout storage
  */
  public BigDecimal value;
  
  /** 
   Creates an uninitialized holder
  */
  public BigDecimalHolder()
  {
    // Starts as a zero with scale 1 rather than null, so readers always get a number.
    value = new BigDecimal("0.0");
  }
  
  /** 
   Creates an initialized holder
  */
  public BigDecimalHolder(BigDecimal initial)
  {
    value = initial;
  }
  
  public String getSnapType()
  {
    return "fixed<2>";
  }
}
