package mellano.epi.util;

import java.util.Set;

//
// This class is an implementation of a delegator pattern for classes which 
// implement set.
//

public class SetDelegator extends CollectionDelegator implements Set
{
  static final long serialVersionUID = -470059490528284835L;

  /**
   * Set declares no methods beyond Collection, so nothing here needs overriding.
   */
  public SetDelegator(Set    delegate)
  {
    super(delegate);
  }
}
