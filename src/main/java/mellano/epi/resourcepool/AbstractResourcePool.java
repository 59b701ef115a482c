package mellano.epi.resourcepool;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *<pre>
 * Purpose: Abstract resource pool that can be used to provide pooling for
 * any type of resource.  Any resource to be pooled must implement
 * the PooledResource interface; this must allow the pool to track
 * the attributes for the resource and may allow the resource to either
 * take some action when it is allocated to a client and/or when it is
 * returned to the pool.
 *</pre>
 *
 */
public abstract class AbstractResourcePool implements ResourcePool
{

  private static int defaultMaxPoolSize = 20;
  private static int defaultMinPoolSize = 5;
  private static int defaultWaitTime    = 1000;

  protected volatile int maxPoolSize;
  protected volatile int minPoolSize;
  protected volatile int maxWaitTime;

  /**
   * Pool size is allocatedConn plus availableConn. A resource moves between the lists and is never
   * meant to be in both.
   */
  private List allocatedConn = Collections.synchronizedList(new ArrayList());
  private List availableConn = Collections.synchronizedList(new ArrayList());

  protected Object m_argumentContainer;

  /**
   * May return null, which the callers skip. It runs inside the superclass constructor, before
   * subclass field initializers have run.
   */
  protected abstract PooledResource createResource();

  /**
   * Sizes stay zero, so isResourceAvailable is never true and getResource always returns null.
   */
  public AbstractResourcePool() {}

  public AbstractResourcePool(Object argumentContainer)
  {
    this(argumentContainer, defaultMinPoolSize, defaultMaxPoolSize, defaultWaitTime);
  }

  /**
   * A negative minPool passes these checks and creates nothing. waitTime is stored unchecked.
   * Resources that come back null are skipped, so the pool can start below minPool.
   */
  public AbstractResourcePool(Object argumentContainer, int minPool, int maxPool, int waitTime)
  {
    // If argumentContainer is null, throw an exception
    if (argumentContainer == null)
    {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "argumentContainer"));
    }

    // If the max pool size is less than the min pool size, throw an exception
    if (maxPool < minPool)
    {
      throw new ResourcePoolException(
        Msg.def.get(Msg.expBadPoolSizeCN,
                    Integer.toString(maxPool),
                    Integer.toString(minPool)));
    }

    if (minPool == 0)
    {
      throw new ResourcePoolException(Msg.def.get(Msg.expZeroMinPoolSizeCN));
    }

    m_argumentContainer = argumentContainer;
    maxPoolSize = maxPool;
    minPoolSize = minPool;
    maxWaitTime = waitTime;

    for (int i=0; i<minPool; i++)
    {
      PooledResource thisConn = createResource();
      if (thisConn != null)
      {
        thisConn.setPool(this);
        // Initialize the resource
        if (thisConn instanceof mellano.epi.resourcepool.Initializable)
        {
            ((mellano.epi.resourcepool.Initializable) thisConn).initializeResource();
        }
        setAvailable(thisConn);
      }
    }
  }

  protected Object getArgumentContainer()
  {
    return m_argumentContainer;
  }

  protected boolean setAvailable(PooledResource thisConn)
  {
    return availableConn.add(thisConn);
  }

  /** Call release immediately after using the pooled resource.
   *  @param thisConn the pooled resource to release
   *  @see mellano.epi.resourcepool.PooledResource
   *  @return true if the pooled resource is successfully returned
   */
  @Override
  public boolean release(PooledResource thisConn)
  {
    boolean retval = false;

    synchronized (this)
    {
      // if the removal fails, disavow() had already removed the object
      if (allocatedConn.remove(thisConn))
      {
        retval = setAvailable(thisConn);
      }
      // notify is called even when nothing was returned, so one waiter re-checks its condition.
      notify(); // wake a waiting thread
    }
    return retval;
  }
  /** Use this method to disassociate an object from the pool.  This has
    * the effect of making the pool smaller, by reducing the allocatedConn
    * counter.
    * @param thisConn the pooled resource to disassociate
    * @see mellano.epi.resourcepool.PooledResource
  */
  @Override
  public synchronized boolean disavow(PooledResource thisConn) {
    // The removed resource no longer counts toward the pool size, and a later release of it
    // returns false.
    return allocatedConn.remove(thisConn);
  }

   /** Get the current size of the pool,
  *  @return int current size.
  */
   @Override
   public synchronized int getCurrentPoolSize() {
      int allocatedSize = allocatedConn.size();
      int availableSize = availableConn.size();
      return allocatedSize + availableSize;
   }

   /** Get the next available pooled resource from this pool.  If none are
  *   available then wait maxWaitTime milliseconds for one to become
  *   available.  If time ends, then null is returned.
  *  @return PooledResource
  *  @see mellano.epi.resourcepool.PooledResource
  */

  @Override
  public PooledResource getResource()
  {
    return getResource(maxWaitTime);
  }

  

  private boolean isResourceAvailable()
  {
    // True if a free resource exists or a new one may be created. Only the allocated count is
    // compared with maxPoolSize.
    return (availableConn.size() > 0 || allocatedConn.size() < maxPoolSize);
  }
  
  /** Get the next available pooled resource from this pool.  If none are
  *   available then wait msecs milliseconds for one to become
  *   available.  If the time ends, then null is returned.
  *   A negative value waits without a time limit.
  *  @return PooledResource
  *  @see mellano.epi.resourcepool.PooledResource
  */

  @Override
  public PooledResource getResource(long msecs)
  {
    PooledResource thisConn;
    synchronized (this)
    {
	if (msecs < 0)
	{

          try 
          {
            while (!isResourceAvailable())
            {
              wait();
            }
            thisConn = getNextAvailable();
            // Passes the wake-up on so that another waiter can check whether more resources are
            // available.
            notify();
            return thisConn;
          }
          catch(InterruptedException ex)
          {
            // interrupted by another thread: give up and return null
            notify();
            return null;
          }
	}

	// Check for an available resource.  If one is not available
	// then wait the specified wait time
	if (isResourceAvailable())
	{
            thisConn = getNextAvailable();
            notify();
            return thisConn;
        }
	else
	{
	    // If the wait time is zero, then don't wait - just return null
	    if (msecs == 0)
	    {
                notify();
		return null;
	    }

	    // If we get to here, then wait for a connection to become available or
	    // the timeout to expire
        long waitTime = msecs;
        long start = System.currentTimeMillis();

        try {
	    do {
	        // wait can return early, so the remaining time is recomputed from start. For example,
	        // msecs 1000 with 300 ms elapsed leaves waitTime 700.
	        wait(waitTime);

	        if (isResourceAvailable())
	        {
	          // This can still be null if createResource returns null.
	          thisConn = getNextAvailable();
	          return(thisConn);
	        }
                else
                {
                  // keep waiting for the rest of the requested time
                  waitTime = msecs - (System.currentTimeMillis() - start);
                }
            } while (waitTime > 0);
          }
          catch(InterruptedException ex)
          {
            // interrupted by another thread: give up and return null
          }
          finally
          {
            // Runs on every exit from the timed wait, including the successful return.
            notify();
          }
        }
   }
   return null;
  }
  
  private PooledResource getNextAvailable() 
  {
    PooledResource thisConn = null;

    // Takes the first resource in list order.
    if (availableConn.size() > 0)
    {
       Iterator i = availableConn.iterator();
        thisConn = (PooledResource) i.next();

        if (thisConn != null)
        {
          availableConn.remove(thisConn);
        }
    }
    else
    {
      // There are no connections available so create one,
      // only if allocatedConn + newly created <= maxPoolSize
      if (allocatedConn.size() < maxPoolSize)
      {
        thisConn = createResource();
        if (thisConn != null)
        {
          thisConn.setPool(this);
          // Initialize the resource
          if (thisConn instanceof mellano.epi.resourcepool.Initializable)
          {
	      
              ((mellano.epi.resourcepool.Initializable) thisConn).initializeResource();
          }
        }
      }
    } 

    if (thisConn != null)
    {
      // Add the connection to the allocated list
      allocatedConn.add(thisConn);
    }
    return thisConn;
  }
}
