package mellano.epi.management;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.services.AgentContext;
import mellano.epi.management.services.RegistryRequest;
import mellano.epi.management.services.ServiceOperation;
import mellano.epi.util.TwoKeyMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;

/**
 * 
 * <p>
 * 
 * Data concerning a node.
 * 
 * </p>
 */

public class NodeInfoCls implements NodeInfo {

	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	static final long serialVersionUID = -9152928164887727773L;
	//The ip-address of the Agent
	private InetAddress agentHost = null;
	/**
	 * A negative port, or a null agentHost, means a fresh agent connection cannot be built from
	 * these fields.
	 */
	private int agentPortNum;
	
	//The name of the agent
	private String agentName = null;
	
	// The key name of the agent
	private String agentKeyName = null;
	
	//The name of the deployment node
	private String nodeName = null;
		
	//The host name of the agent
	private String hostName = null;
	
	//The application server name of the agent
	private String appserverName = null;
	
	//The epi-configuration which this node is running
	private String epiConfiguration = null;
	
	//The epi-application which this node is running
	private String appName = null;
	
	//The date at which this node was started
	private Date startupDate = null;
		
	//The names of the services of this node
	private String[] serviceNames = null;
		
	// The node's Agent, kept only when it has no usable host or port
	private transient AgentContext localAgent = null;
	
	/**
	 * Keyed by service name and method name. Every access synchronizes on the map itself.
	 */
	private transient TwoKeyMap cachedSvcOpers = new TwoKeyMap();
	
	/**
	 * Written only by setAgent. The remote-call methods throw UnsupportedOperationException while
	 * it is false.
	 */
	private transient volatile boolean isAgentIsSet = false;
	
	// The node's sessions
	private SessionInfo[] sessions;
	
	private static Log log = LogManagerFactory.get().find(NodeInfoCls.class);
	
	
	/**
	 * The agent for this node.
	 * 
	 * @param agent
	 *            the agent
	 * @throws EpiIllegalArgumentException if the agent arg is null. 
	 */
	public final void setAgent(AgentContext agent) {
	
		// Rejects null before any field is changed, so a failed call leaves the previous state
		// intact.
		if(agent == null)
			throw new EpiIllegalArgumentException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNullArgCN, "AgentContext"));
			
		agentHost = agent.getAgentHostName();
		agentPortNum =agent.getAgentPortNum();
		// Only an agent without a usable host or port is kept by reference. Otherwise each call
		// rebuilds a connection from the copied fields.
		localAgent = (agentHost == null || agentPortNum < 0) ? agent : null;
		hostName = agent.getAgentHostNameByString();
		agentName = agent.getName();
		agentKeyName= agent.getKeyName();
		nodeName = agent.getNodeName();
		appserverName = agent.getAppserverName();
		epiConfiguration = agent.getEpiConfiguration();
		startupDate =  agent.getStarupDate(); 
		// getAppCtx() must return non-null here, or setAgent fails after earlier
		// fields are already set.
		appName = agent.getAppCtx().getAppName();
		serviceNames = agent.getServicesList();
		isAgentIsSet = true;
	}

	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		cachedSvcOpers = new TwoKeyMap();
	}

	private ServiceOperation lookupServiceOperation(String serviceName, String methodName) {
		synchronized(cachedSvcOpers)
		{
			return (ServiceOperation)cachedSvcOpers.get(serviceName, methodName);
		}
	}
	
	/**
	 * Returns true only if this call stored the operation. An entry already present is kept, so
	 * the first writer wins.
	 */
	private boolean cacheServiceOperation(String serviceName, String methodName, ServiceOperation svcOper) {
		synchronized(cachedSvcOpers)
		{
			ServiceOperation so = (ServiceOperation)cachedSvcOpers.get(serviceName, methodName);
			
			// only cache if not already cached by another thread
			
			if(so == null) {
				cachedSvcOpers.put(serviceName, methodName, svcOper);
				return true;
			} 
		}
		return false;
	}

	/**
	 * The application name of this node
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * The name of this node
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * The host on which this node runs
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * 
	 * Retrieve the startup date of this node.
	 *
	 * @return a Date representing the startup time of this node
	 */
	public Date getStartupDate() {
		return startupDate;
	}

	/**
	 * Get a list of sessions managed by this node
	 * @return an array of session objects
	 */
	public SessionInfo[] getSessions() {
		return sessions;
	}

	/**
	 * Set the sessions for this node
	 * @param sessions an array of session objects
	 */
	public void setSessions(SessionInfo[] sessions) {
		this.sessions = sessions;
	}

	/**
	 * Empty implementation.
	 */
	public void initialize() {
		
	}
	
	/**
	 * Get a list of services for this node
	 * @return an array of strings representing the service names
	 */
	public String[] getServiceNames() {
		return serviceNames;
	}

	/**
	 * Retrieves the configuration for a given service
	 * 
	 * @param serviceName
	 *            the name of the service to query
	 * @return Map the settings map for this service
	 * @throws ManagementException
	 */
	public Map getServiceSettings(String serviceName) throws ManagementException {
		
		if (log.canLogDebug())
			log.debug("NodeInfoCls.GetServiceSettings called for service = " + serviceName);
		
		// Cannot reach the node until setAgent has supplied connection details.
		if(!isAgentIsSet) throw new UnsupportedOperationException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNoAgentContextCN));
		
		RegistryRequest.GetServiceSettingsRequest regReq = new RegistryRequest.GetServiceSettingsRequest();
		regReq.serviceName = serviceName;
		AgentContext tempAgent = null;
		RegistryRequest.GetServiceSettingsReply reply;
		try {
			// Each call opens its own connection: lock, send, receive, then unlock and close in
			// finally, even on failure.
			if(localAgent == null) {
				tempAgent =  new AgentContext
					(agentHost, hostName, agentPortNum, agentName, agentKeyName, nodeName, 
					 appserverName, epiConfiguration,startupDate.getTime(), true);
			} else {
				tempAgent = new AgentContext(localAgent);
			}
			tempAgent.lock();
			tempAgent.send(regReq);
			reply = (RegistryRequest.GetServiceSettingsReply)tempAgent.receive();
			if(reply.isFailed()) {
				Exception e = reply.getMgmtException();
				// This exception is caught by the catch below and wrapped again, so callers see it
				// as the cause of the outer ManagementException.
				throw new ManagementException(e.getLocalizedMessage(), e);
			}
		}
		catch(Exception e) {
			throw new ManagementException(e.getLocalizedMessage(), e);
		}
		finally {
			if(tempAgent != null) {
				tempAgent.unlock();
				tempAgent.closeConnection();
			}
		}
				
		return reply.initialSettings;
		
	}

	/**
	 * Invokes a methods supported by the specified service
	 * 
	 * @param serviceName
	 *            the name of the service
	 * @param method
	 *            the method to invoke
	 * @param paramValues
	 *            an ordered array of the method parameters
	 * @return the result of the method invocation, or null
	 * @throws ManagementException
	 */
	public Object invokeMethod(String serviceName, String method, String[] paramValues) throws ManagementException  {
		
		if (log.canLogDebug())
			log.debug("NodeInfoCls.InvokeMethod called for service = " + serviceName + " method = " + method);
				
		if(!isAgentIsSet) throw new UnsupportedOperationException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNoAgentContextCN));
		
		Object retVal = null;		
		AgentContext tempAgent = null;
		try {		
			if(localAgent == null) {
				tempAgent =  new AgentContext
					(agentHost, hostName, agentPortNum, agentName, agentKeyName, nodeName, 
					 appserverName, epiConfiguration,startupDate.getTime(), true);
			} else {
				tempAgent = new AgentContext(localAgent);
			}
			tempAgent.lock();
			
			// The operation is either cached or fetched over a separate connection of its own.
			ServiceOperation servOper = getMethodInfo(serviceName, method);			
			servOper.setParameterValues(paramValues);
			
			RegistryRequest.InvokeOperationRequest invokeReq = new RegistryRequest.InvokeOperationRequest();
			invokeReq.serviceOperation = servOper;
			invokeReq.serviceName = serviceName;
	
			//ask for the returned object as well
			invokeReq.getObject = true;
 	
			RegistryRequest.InvokeOperationReply reply = new RegistryRequest.InvokeOperationReply();
			tempAgent.send(invokeReq);
			reply = (RegistryRequest.InvokeOperationReply)tempAgent.receive();
			
			// A returned object wins. A one-element operationReturn is unwrapped to that element.
			// Otherwise the array itself is returned, which may be null.
			if(reply.objectReturn != null) {
				retVal = reply.objectReturn;			
			}
			else if(reply.operationReturn != null && reply.operationReturn.length == 1) {
				retVal = reply.operationReturn[0];
			}
				else retVal = reply.operationReturn;
		}
		catch(Exception e) {
			throw new ManagementException(e.toString(), e);
		}
		finally {
			if(tempAgent != null) {
				tempAgent.unlock();
				tempAgent.closeConnection();
			}
		}
				
		return retVal;	
	}
	
	private ServiceOperation getMethodInfo(String serviceName, String methodName) throws  ManagementException {
		
		ServiceOperation svcOper = lookupServiceOperation(serviceName, methodName);
		
		if(svcOper != null) {
			if (log.canLogDebug())
				log.debug("ServiceOperation retrieved from the cache for Service = " + serviceName + " Method = " + methodName);
			return svcOper;
		}
	
		if(!isAgentIsSet) throw new UnsupportedOperationException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expNoAgentContextCN));
		
		RegistryRequest.GetServiceInfoRequest regReq = new RegistryRequest.GetServiceInfoRequest();
		regReq.serviceName = serviceName;
		//If it is an invocation of an InternalMethod
		if(methodName.startsWith("___EPI___"))
			regReq.bInternalMethods = true;			
		AgentContext tempAgent = null;
		RegistryRequest.GetServiceInfoReply reply;
		try {
			if(localAgent == null) {
				tempAgent =  new AgentContext
					(agentHost, hostName, agentPortNum, agentName, agentKeyName, nodeName, 
					 appserverName, epiConfiguration,startupDate.getTime(), true);
			} else {
				tempAgent = new AgentContext(localAgent);
			}
			tempAgent.lock();
			tempAgent.send(regReq);
			reply = (RegistryRequest.GetServiceInfoReply)tempAgent.receive();
		}
		catch(IOException e) {
			throw new  ManagementException(e.getLocalizedMessage(), e);
		}
		finally {
			if(tempAgent != null) {
				tempAgent.unlock();
				tempAgent.closeConnection();
			}
		}
				
		// Caches every operation of the service, not only the requested one, so later calls for
		// its other methods skip the round trip.
		if(reply.serviceOperations != null) {
			for(int i=0; i < reply.serviceOperations.length; i++) {
				String mthdName = reply.serviceOperations[i].getName();
				if(cacheServiceOperation(serviceName, mthdName, reply.serviceOperations[i])) {
					if(log.canLogDebug())
						log.debug("ServiceOperation added to the cache for Service = " + serviceName + " Method = " + mthdName);
				}
			}
			svcOper = lookupServiceOperation(serviceName, methodName);
		}
		
		// Also reached when the reply lists no operations, or none with this method name.
		if(svcOper == null) {
			throw new  ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.expMethodNotFoundCN, methodName, serviceName));			 
		}
		
		return svcOper;
	}
}
