package mellano.epi.resourcepool;

/**
 *<pre>
 * Purpose: Creates new pooled resources.
 *</pre>
 *
 */
public interface ResourceFactory
{
  /**
   * Creates new instance and returns it in the generic PooledResource interface.
   */
  public PooledResource newInstance();
  /**
   * The class of the resources that newInstance creates.
   */
  public Class getCreatedClass();
}
