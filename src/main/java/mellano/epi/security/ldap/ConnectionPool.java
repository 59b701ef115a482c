package mellano.epi.security.ldap;

import mellano.epi.resourcepool.AbstractResourcePool;
import mellano.epi.resourcepool.PooledResource;
import mellano.epi.resourcepool.ResourcePoolException;

import java.util.Properties;

/**
 * Implementation of a Resource Pool of LDAP connection resources.
 * New connections are created as needed and unused connections
 * are returned to the pool for reuse.
 */
public class ConnectionPool extends AbstractResourcePool
{
	/**
	 * @param connProp Properties for connection to LDAP server
	 */
	public ConnectionPool(Properties connProp)
	{
		super(connProp);
	}
	/**
	 * @param connProp Properties for connection to LDAP server
	 */
	public ConnectionPool(Properties connProp, int minPool, int maxPool, int waitTime)
	{
		super(connProp, minPool, maxPool, waitTime);
	}
	/* (non-Javadoc)
	 * @see mellano.epi.resourcepool.AbstractResourcePool#createResource()
	 */
	protected PooledResource createResource()
	{
		// The cast assumes the argument container is the connection Properties given to the
		// constructor.
		Properties props = (Properties)getArgumentContainer();
		try
		{
			return new PooledConnection(props, this);
		}
		catch(Exception e)
		{
			// Any failure to open a connection is reported as a ResourcePoolException, with the
			// cause kept.
			throw new ResourcePoolException(Msg.def.get(Msg.expCreateConnFailCN), e);
		}
	}
	/**
	 * Get a connection from the pool.
	 * @return con PooledConnection object from the pool or null if it fails.
	 */
	public PooledConnection getConnection()
	{
		// A null from the pool is passed back unchanged, so callers must check for it.
		PooledResource thisRes = getResource();
		if(thisRes != null)
		{
			// The cast assumes every pooled resource was made by createResource().
			return (PooledConnection)thisRes;
		}
		else
			return null;
	}

}
