package mellano.epi.resourcepool;

/**
 *<pre>
 * Purpose: Interface for managing the checkout/checkin of pooled
 * resources.
 *</pre>
 *
 */
public interface ResourcePool
{
  /** Call release immediately after using the pooled resource.
  *  @param thisConn the pooled resource to release
  *  @see mellano.epi.resourcepool.PooledResource
  *  @return true if successfully returned
  */
  public boolean release(PooledResource thisConn);

  /** Use this method to disassociate an object from the pool.  This has
    * the effect of making the pool smaller, by reducing the allocatedConn
    * counter.
    * @param thisConn the pooled resource to disassociate
    * @see mellano.epi.resourcepool.PooledResource
  */
  public boolean disavow(PooledResource thisConn);

  /** Get the current size of the pool,
  *  @return int current size.
  */
  public int getCurrentPoolSize();

  /** Get the next available pooled resource from this pool.  If none are
  *   available then wait maxWaitTime milliseconds for one to become
  *   available.  If time ends, then null is returned.
  *  @return PooledResource
  *  @see mellano.epi.resourcepool.PooledResource
  */
  public PooledResource getResource();

  /** Get the next available pooled resource from this pool.  If none are
  *   available then wait wait_timer milliseconds for one to become
  *   available.  If wait_timer ends, then null is returned.
  *  @return PooledResource
  *  @see mellano.epi.resourcepool.PooledResource
  */
  public PooledResource getResource(long wait_timer);

}
