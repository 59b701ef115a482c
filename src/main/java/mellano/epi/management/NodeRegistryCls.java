package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.services.RegistryFactory;

import java.util.HashMap;

/**
 * <p>
 * 
 * Used by applications and administration tools to obtain the list of all
 * running nodes in the system.
 * 
 * <p>
 *
 * Configuration Parameters: nodeInfoCls, sessionInfoCls
 * 
 * </p>
 */
public class NodeRegistryCls extends ConfigurableCls implements
		Registerable, NodeRegistryClsMBean, NodeRegistry {

	private static final Log log = LogManagerCls.findLog(NodeRegistryCls.class); 
	
	//1 configuration attribute names
	private static String nodeInfoClsNameTagCN = "nodeInfoCls";
	private static String sessionInfoClsNameTagCN = "sessionInfoCls";
	private String nodeInfoClsName; // name of class NodeInfo
	/**
	 * Static, so it is loaded once per class loader from the first instance's class name. Later
	 * instances keep that class even if they are configured with another name.
	 */
	private static Class nodeInfoCls = null;
	private String sessionInfoClsName;  // name of class SessionInfo
	
	/**
	 * initialize the bean: choose name of class of NodeInfo
	 * @param initialSettings Map of configuration parameter settings for this bean.
	 */
	public NodeRegistryCls(HashMap initialSettings) throws ManagementException {
		super(initialSettings);
		nodeInfoClsName =
			(String)initialSettings.get(nodeInfoClsNameTagCN);
		if(nodeInfoClsName == null)
			nodeInfoClsName = NodeInfoCls.class.getName();
			// Despite the indentation, this runs whether or not the if above applied.
			sessionInfoClsName =
				(String)initialSettings.get(sessionInfoClsNameTagCN);
			if(sessionInfoClsName == null)
				sessionInfoClsName = SessionInfoCls.class.getName();
	}
	
	/**
	 * Get an array of the information presented by the active nodes with information
	 * about their sessions, if any. 
	 * @return array of metadata for nodes.
	 * @throws ManagementException if the nodes cannot be accessed. 
	 */
	public NodeInfo[] getNodes() throws ManagementException {
		return getNodes(true);
	}
	
	/**
	 * Get an array of the information presented by the active nodes, with information
	 * about their sessions only if requested. 
	 * @param bGetSessions whether to query the sessions of each node
	 * @return array of metadata for nodes.
	 * @throws ManagementException if the nodes cannot be accessed. 
	 */
	public NodeInfo[] getNodes(boolean bGetSessions) throws ManagementException {
		// A null session class name tells the lookup to skip sessions.
		String sessInfo = null;
		if (bGetSessions)
			sessInfo = sessionInfoClsName;
		
		if(nodeInfoCls == null)
		{
			try {
				nodeInfoCls = Class.forName(nodeInfoClsName);
			}
			catch(ClassNotFoundException e) {
				throw new ManagementException(e.getLocalizedMessage(), e);
			}
		}
		
		// Prefers the active registry. Otherwise it asks the bootstrap agent of this process.
		if(RegistryFactory.isActive()) 	
			return RegistryFactory.get().getNodes(nodeInfoCls, sessInfo);
		else {
			Bootstrap bs = BootstrapFactory.get();
			return bs.getAgent().getNodes(nodeInfoCls, sessInfo);
		}
	}
	
	/**
	 * Register this instance as the singleton of
	 * mellano.epi.management.NodeRegistryFactory.
	 */
	public void register() throws ManagementException {
		// Only the first registration succeeds. Any later one surfaces as ManagementException.
		try {
			NodeRegistryFactory.set(this);
		} catch(SingletonAlreadySetException e) {
			throw new ManagementException(e.getLocalizedMessage(), e);	
		}
	}

	/**
	 * Retrieve class name of node information bean
	 * @return NodeInfo bean class
	 */
	public String getNodeInfoClsName()
	{
		return nodeInfoClsName;
	}
	
	/**
	 * Retrieve class name of session information bean
	 * @return SessionInfo bean class
	 */
	public String getSessionInfoClsName()
	{
		return sessionInfoClsName;
	}
	
	/** display node info and possibly session info for all nodes in a human readable string. */
	public String displayNodes(boolean bincludeSessions) {
		// A lookup failure is appended to the text instead of being thrown, so callers always get
		// a string.
		StringBuffer buf = new StringBuffer();
		try {
			
			NodeInfo[] nodeInfo = getNodes(bincludeSessions);
			for (int i=0; i <nodeInfo.length; i++){
				buf.append(Msg.def.get(Msg.msgNodeInfoCN,nodeInfo[i].getNodeName()));
				buf.append("\n   " +Msg.def.get(Msg.msgNodeInfoHostCN,nodeInfo[i].getHostName()));
				buf.append("\n   " +Msg.def.get(Msg.msgNodeInfoDateCN, ""+ nodeInfo[i].getStartupDate()));
				SessionInfo [] sessInfo = nodeInfo[i].getSessions();
				buf.append("\n   " + Msg.def.get(Msg.msgNodeInfoSessCN, ""+  sessInfo.length));
				buf.append("\n");

				for (int j=0; j < sessInfo.length; j++){
					buf.append("      ");
					buf.append(Msg.def.get(Msg.msgNodeInfoSessDataCN, ""+ j, 
							sessInfo[j].getPrincipalName(), ""+ sessInfo[j].getCreationDate()));
					buf.append("\n");
				}
			}
		} catch (ManagementException ex){
			buf.append(ex.getLocalizedMessage());
		}
		return buf.toString();
	}

}
