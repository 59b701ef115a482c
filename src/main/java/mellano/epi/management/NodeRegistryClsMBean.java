package mellano.epi.management;

/**
 * Follows the JMX standard MBean naming for NodeRegistryCls, so these methods form its management
 * interface.
 */
public interface NodeRegistryClsMBean {

	/**Retrieve class name of node information bean */
	public String getNodeInfoClsName();

	/** Retrieve class name of session information bean */
	public String getSessionInfoClsName();

	/** display node info and, (if indicated), session info for all nodes in a human readable string. */
	public String displayNodes(boolean bincludeSessions);

}
