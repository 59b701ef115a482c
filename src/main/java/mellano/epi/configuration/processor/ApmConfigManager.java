package mellano.epi.configuration.processor;

import mellano.core.config.CNodeAccessor;
import mellano.epi.management.ManagementException;

import com.mellano.config.CNode;

/**
 * This internal facade performs various management tasks for the APM configuration nodes (XML), synchronizing <br>
 * the usage for various components (using this for client and server).
 */
public interface ApmConfigManager
{
	/**
	 * Setting the current context-node to be used for APM MD-configuration.
	 * @param rootAccessor aligned with ApM root-node
	 * @throws ManagementException If failed to do the context processing
	 */
	public void setContext( CNodeAccessor rootAccessor ) throws ManagementException;
	
	/**
	 * Clearing the previous context-node that was used for APM MD-configuration.
	 */
	public void clearCache();
	
	/**
	 * Retrieve the current context node for the APM configuration.
	 * @return The current APM context node.
	 */
	public CNode getApmContextCNode();
	
}
