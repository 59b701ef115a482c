package mellano.epi.resourcepool;

import java.lang.reflect.Constructor;

/**
 *<pre>
 * Purpose: Resource Factory to create new pooled resources.
 *</pre>
 *
 */
public class ResourceFactoryCls implements ResourceFactory
{
  protected Constructor m_constructor;
  protected Object[] m_args;

  /**
   * m_constructor stays unset here, so a subclass must assign it before newInstance or
   * getCreatedClass is called.
   */
  protected ResourceFactoryCls(){};

  public ResourceFactoryCls(Constructor constructor, Object[] args)
  {
    m_args = args;
    m_constructor = constructor;
  }

  public ResourceFactoryCls(Class resourceClass, Class[] argClasses, Object[] args) throws NoSuchMethodException
  {
    this(resourceClass.getConstructor(argClasses), args);
  }

/*
 * If the class has a public constructor with no args
 * it can be used to build the resource factory without specifying the args metadata.
 */
  public ResourceFactoryCls(Class resourceClass) throws NoSuchMethodException
  {

    // Null argClasses makes getConstructor look up the public no-argument constructor. It throws
    // NoSuchMethodException if there is none.
    this(resourceClass, null, null);
  }

  @Override
  public Class getCreatedClass()
  {
    return m_constructor.getDeclaringClass();
  }

  @Override
  public PooledResource newInstance()
  {
    PooledResource resource = null;
    try
    {
      resource = (PooledResource) m_constructor.newInstance(m_args);
    }
    catch(Exception e)
    {
      // Any construction failure is wrapped in a ResourcePoolException, including a
      // ClassCastException when the class is not a PooledResource.
      throw new ResourcePoolException(Msg.def.get(Msg.expCannotInstantiateCN, m_constructor.getDeclaringClass().getName()), e);
    }
    return resource;
  }

}
