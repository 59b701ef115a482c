package mellano.epi.resourcepool;

/**
 *<pre>
 * Purpose: Basic resource to simplify the implementation of the pooled objects.
 * Can easily be extended.
 *</pre>
 *
 */
public class PooledResourceCls implements PooledResource
{
  /**
   * Null until a pool calls setPool, which the pool does when it creates the resource.
   */
  private ResourcePool m_pool;
  /** Command to set the owner resource pool for the pooled resource
    *
    */
  @Override
  public void setPool(ResourcePool pool)
  {
    m_pool = pool;
  }


 /** Command to get the owner resource pool for the pooled resource
    *
    */
  @Override
  public ResourcePool getPool()
  {
    return m_pool;
  }



}
