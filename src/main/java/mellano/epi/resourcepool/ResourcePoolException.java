package mellano.epi.resourcepool;

import mellano.epi.error.ContractException;

/**
 *<pre>
 * Purpose: ContractException for the Resource Pool
 *</pre>
 *
 */
public class ResourcePoolException extends ContractException
{
  /**
   * A fixed value keeps serialized exceptions readable across changes to the class.
   */
  static final long serialVersionUID = 2613421049479911329L;

  public ResourcePoolException(String s) {
    super(s);
  }
  public ResourcePoolException(String s, Throwable e) {
    super(s, e);
  }
}
