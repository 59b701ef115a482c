package mellano.epi.resourcepool;

/**
 *<pre>
 * Purpose: This interface should be implemented by all pooled resources.
 * The key point for doing so is to place a link to the resource in the
 * pool.  This provides a mechanism by which release methods can be
 * implemented more easily.
 *</pre>
 *
 */
public interface PooledResource
{

  /** Command to set the owner resource pool for the pooled resource
    *
    */
  public void setPool(ResourcePool pool);

  /** Command to get the owner resource pool for the pooled resource
    *
    */
  public ResourcePool getPool();

}
