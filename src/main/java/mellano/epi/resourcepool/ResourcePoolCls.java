package mellano.epi.resourcepool;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 *<pre>
 * Purpose: Resource Pool creates the pooled resource by acquiring new instance
 * from the associated ResourceFactory.
 *</pre>
 *
 */
public class ResourcePoolCls extends AbstractResourcePool
{

  public ResourcePoolCls(ResourceFactory factory)
  {
    // The Object constructor rejects a null factory and uses minimum 5, maximum 20 and a 1000 ms
    // wait.
    super(factory);
  }

  public ResourcePoolCls(ResourceFactory factory, int minPool, int maxPool, int waitTime)
  {
    super(factory, minPool, maxPool, waitTime);
  }

  @Override
  protected PooledResource createResource()
  {
    PooledResource result = null;
    // The argument container is set before the superclass constructor creates the initial
    // resources, so the factory is already readable then.
    ResourceFactory factory = (ResourceFactory)getArgumentContainer();
    if (factory == null)
    {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNoResourceFactoryCN));
    }
    result = factory.newInstance();
    return result;
  }


}
