package mellano.epi.ide.reflect;

import java.math.BigDecimal;

/**
 * The no-argument constructor leaves value null, unlike BigDecimalHolder, which starts at zero.
 */
public class BigDecimalArrayHolder
  extends Holder
{
  /** 
   Value used as in/out/inout storage
  */
  public BigDecimal[] value;
  
  /** 
   Creates an uninitialized holder
  */
  public BigDecimalArrayHolder()
  {
    value = null;
  }
  
  /** 
   Creates an initialized holder
  */
  public BigDecimalArrayHolder(BigDecimal[] initial)
  {
    value = initial;
  }
  public String getSnapType()
  {
    return "list<fixed<2> >";
  }
}
