/*
 * Serializable description of one running node (application, node and host names, startup date,
 * sessions, service names) that also lets callers read a service's settings or invoke its methods
 * by name.
 */
package mellano.epi.management;

import mellano.epi.management.services.AgentContext;

import java.io.Serializable;
import java.util.Map;

public interface NodeInfo extends Serializable {
	
	public String getAppName();
	public String getNodeName();
	/**
	 * NodeInfoCls needs this before either remote call below.
	 */
	public void setAgent(AgentContext agent);
	public String getHostName();
	public java.util.Date getStartupDate();
	public SessionInfo[] getSessions();
	public String[] getServiceNames();
	public void setSessions(SessionInfo[] sessions);
	public void initialize();
	public Map getServiceSettings(String serviceName) throws ManagementException;
	public Object invokeMethod(String serviceName, String method, String[] paramValues) throws ManagementException;
	
}
