package mellano.epi.configuration.processor;

import mellano.core.config.CNodeAccessor;
import mellano.epi.management.ManagementException;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * The implementation class for {@link ApmConfigManager}. 
 */
class ApmConfigManagerCls	implements ApmConfigManager
{
	/**
	 * Volatile because isSet reads the flag without holding the lock.
	 */
	private volatile boolean isInitialized = false;
	private CNode m_contextApmNode = null;
	
	ApmConfigManagerCls() 
	{ // No required initialization so far
	}
	
	private void validate(CNodeAccessor newNodeAccessor)
		throws ConfigException
	{
		if (newNodeAccessor == null)
		{ // Currently not allowing a null to be the set context  
			throw new ConfigException(Msg.def.get(Msg.expNullArgCN, "newNodeAccessor"));
		}
		// Before the first setContext, or after clearCache, any non-null accessor is accepted.
		if (!isInitialized)
		{ // Just allow setting the context first time, after an init
			return;
		}
		final CNode newApm = newNodeAccessor.getNode(); 
		// Only node paths are compared, so setting again with another node at the same path
		// passes.
		if (!isEquivalent(m_contextApmNode, newApm))
		{ // Switching context is not supported
			throw new ConfigException(Msg.def.get(Msg.expImmutableArgCN,toString()));
		}
		return;
	}

	public synchronized void setContext(CNodeAccessor cnodeAccessor)
	throws ManagementException
	{
		try
		{
			validate(cnodeAccessor);
			// If the setting of new context is successful
			m_contextApmNode = cnodeAccessor.getNode();
			// Reached only after validate succeeds, so a rejected accessor leaves the previous
			// context in place.
			isInitialized = true;
				
		} catch (ConfigException ce)
		{
			throw new ManagementException(Msg.def.get(Msg.expUnexpectedExceptionCN, ce.getMessage()),ce);
		}
	}
	
	private static boolean isEquivalent(CNode node1, CNode node2)
	{
		boolean retval = false;
		if (node1 == null && node2 == null)
		{
			retval = true;
		} else if (node1 != null && node2 != null)
		{
			retval = node1.getPath().equals(node2.getPath());
		} else
		{
			retval = false;
		}
		return retval;
	}

	/**
	 * Indicates whether the current context node has been set.
	 * @return <b>True</b> if the current context node is set, otherwise false
	 */
	protected boolean isSet()
	{
		return isInitialized;
	}

	public CNode getApmContextCNode()
	{
		return m_contextApmNode;
	}

	public synchronized void clearCache()
	{
		m_contextApmNode = null;
		isInitialized = false;
	}
}
