/*
 * Gives JSP pages a view of the management registry: its applications, their services and agents,
 * display names, and query-string fragments that link to them. The constructor captures the
 * registry once, and only if RegistryFactory is active at that moment. Every lookup that goes
 * through checkRegistry then fails with a JspManagementException when it was not. Most methods
 * start from getApplication(appId) and index into the arrays the contexts return, so indexes
 * should come from the matching count methods; an out-of-range index throws
 * ArrayIndexOutOfBoundsException. The class also forwards balancer and BPM refresh requests and
 * writes to a shared static log.
 */
package mellano.epi.management.jsp;

import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.services.AgentContext;
import mellano.epi.management.services.ApplicationContext;
import mellano.epi.management.services.Msg;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;
import mellano.epi.management.services.RegistrySecurity;
import mellano.epi.management.services.ServiceContext;
import mellano.epi.security.AuthenticationData;
import mellano.epi.security.AuthenticationException;

public class JspHelper {
	/**
	 * Static, so every helper writes to the same logger, which is looked up with
	 * RegistrySecurity.class rather than this class.
	 */
	private static Log log = LogManagerFactory.get().find(RegistrySecurity.class);

	/**
	 * Assigned only in the constructor, so a helper built while the factory was inactive stays
	 * null here for its whole life.
	 */
	private Registry registry = null;
	private RegistrySecurity registrySec=null;

	public JspHelper() throws JspManagementException {
		try
		{
			if (RegistryFactory.isActive())
			{
				this.registry = RegistryFactory.get();
				this.registrySec=registry.getRegistrySecurity();
			}
		}
		catch(SingletonNotSetException e) {
			// The factory's SingletonNotSetException becomes a JspManagementException, whose
			// constructor also logs the message.
			throw new JspManagementException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns 0 instead of throwing when the factory is inactive, or was inactive when this helper
	 * was built; it does not go through checkRegistry.
	 */
	public int getAppCount() {
		if (!RegistryFactory.isActive() || registry == null)
			return 0;

		ApplicationContext[] appContexts = registry.getApplications("");
		if (appContexts.length <= 0)
			return 0;
		else
			return appContexts.length;
	}

	public ApplicationContext getApplication(String appId)throws JspManagementException {
		checkRegistry();
		ApplicationContext appCtx;
		appCtx = registry.getApplicationContext(appId);

		// A null context means the id is unknown; it becomes an exception naming the id via
		// expInvAppIdCN, so callers never receive null.
		if (appCtx == null)
			throw new JspManagementException(Msg.def.get(Msg.expInvAppIdCN,appId));
		else
			return appCtx;
	}

	public String getAppId(int appIndex)throws JspManagementException {
		ApplicationContext appCtx;
		checkRegistry();
		// appIndex is a position in the array returned for the empty filter, the same array
		// getAppCount measures, so valid values run from 0 to getAppCount()-1.
		appCtx = registry.getApplications("")[appIndex];
		return appCtx.getId();
	}


	public ApplicationContext getApplication(int appIndex)throws JspManagementException {
		checkRegistry();
		return registry.getApplications("")[appIndex];
	}

	public String getAppName(String appId)throws JspManagementException {
		return  getApplication(appId).getAppName();
	}

	public ApplicationContext[] getApplications()throws JspManagementException {
		checkRegistry();
		return registry.getApplications("");
	}


	public int getServicesCount(String appId) throws JspManagementException {
		checkRegistry();
		return getApplication(appId).getServices().length;
	}

	public int getAgentsCount(String appId) throws JspManagementException {
		checkRegistry();
		int count = getApplication(appId).getAgents().length;

		return count;
	}


	public ServiceContext getService(String appId, String serviceId)throws JspManagementException {
		ApplicationContext appCtx;
		ServiceContext svcCtx;
		checkRegistry();

		appCtx = getApplication(appId);
		svcCtx = appCtx.getServiceContext(serviceId);
		if (svcCtx == null)
			throw new JspManagementException(Msg.def.get(Msg.expInvSvcIdCN,serviceId));
		else
			return svcCtx;
	}

	/**
	 *
	 * @param appId
	 * @param serviceIndex
	 * @return ServiceName(agentsCount)
	 * @throws JspManagementException
	 */
	public String getServDispName(String appId, int serviceIndex) throws JspManagementException {
		String serviceName;
		ApplicationContext appCtx = getApplication(appId);
		// serviceIndex ranges over the application's own service array, as counted by
		// getServicesCount.
		ServiceContext svcCtx     = appCtx.getServices()[serviceIndex];
		AgentContext[] agents     = svcCtx.getAgents();

		serviceName = svcCtx.getServiceName().trim();

		// The agent count is appended only when there are two or more agents: a service " Orders "
		// with 3 agents gives "Orders(3)", with 1 or 0 agents just "Orders".
		if (agents.length > 1)
			serviceName = serviceName + "(" + agents.length + ")";

		return serviceName;
	}

	public String getAgentDispName(String appId, int agentIndex) throws JspManagementException {
		AgentContext agentCtx = getApplication(appId).getAgents()[agentIndex];
		return agentCtx.getNodeName();
	}

	public int getAgentServicesCount(String appId, int agentIndex) throws JspManagementException {
		AgentContext agentCtx = getApplication(appId).getAgents()[agentIndex];
		return agentCtx.getServices().length;
	}

	public String getAgentServicesName(String appId, int agentIndex, int servIndex) throws JspManagementException {
		AgentContext agentCtx = getApplication(appId).getAgents()[agentIndex];
		return agentCtx.getServices()[servIndex].getServiceName();
	}

	public String getAppUrl(String appId) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);

		StringBuffer svcUrl = new StringBuffer("App=");
		svcUrl.append(appCtx.getId());

		return svcUrl.toString();
	}

	public String getAgentUrl(String appId, int agentIndex) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);
		AgentContext agentCtx = getApplication(appId).getAgents()[agentIndex];

		// Builds a query fragment such as "App=a1&Agent=x" from the two ids.
		StringBuffer svcUrl= new StringBuffer("App=");
		svcUrl.append(appCtx.getId());
		svcUrl.append("&Agent=");
		svcUrl.append(agentCtx.getId());

		return svcUrl.toString();
	}

	public String getAgentServUrl(String appId, int agentIndex, int serviceIndex) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);
		AgentContext agentCtx     = getApplication(appId).getAgents()[agentIndex];
		// serviceIndex ranges over this agent's services, as counted by getAgentServicesCount, not
		// over the application's services.
		ServiceContext svcCtx     = agentCtx.getServices()[serviceIndex];

		StringBuffer svcUrl= new StringBuffer("App=");
		svcUrl.append(appCtx.getId());
		svcUrl.append("&Agent=");
		svcUrl.append(agentCtx.getId());
		svcUrl.append("&Service=");
		svcUrl.append(svcCtx.getId());

		return svcUrl.toString();
	}

	public String getServUrl(String appId, int serviceIndex) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);
		ServiceContext svcCtx     = appCtx.getServices()[serviceIndex];
		// Links through the service's first agent, so the service must have at least one agent or
		// this index throws.
		AgentContext agentCtx     = svcCtx.getAgents()[0];

		StringBuffer svcUrl= new StringBuffer("App=");
		svcUrl.append(appCtx.getId());
		svcUrl.append("&Agent=");
		svcUrl.append(agentCtx.getId()); //the first agent
		svcUrl.append("&Service=");
		svcUrl.append(svcCtx.getId());

		return svcUrl.toString();
	}

	public AgentContext getAgent(String agentId)throws JspManagementException {
		AgentContext agentCtx;
		checkRegistry();

		try
		{
			// JspManagementException is itself a ManagementException, so the not-found exception
			// thrown in this block is caught below and rewrapped with the same message.
			agentCtx = registry.getAgentContext(agentId);
			if (agentCtx == null)
				throw new JspManagementException(Msg.def.get(Msg.expInvAgentIdCN,agentId));
			else
				return agentCtx;
		}
		catch(ManagementException e)
		{
			throw new JspManagementException(e.getLocalizedMessage(), e);
		}
	}

	public int getAgentCount(String appId) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);
		return appCtx.getAgents().length;
	}

	public String getAgentName(String appId, int index) throws JspManagementException {
		ApplicationContext appCtx = getApplication(appId);
		AgentContext agentCtx     = appCtx.getAgents()[index];

		// Joins the agent name and host with a colon, for example "agent1:host7".
		return agentCtx.getName()+":"+agentCtx.getAgentHostNameByString();
	}

	public String getBalancerDestination(String balSvc) throws Exception {

		checkRegistry();
		return registry.getBalancerDestination(balSvc);
	}


	/*
	        BPM REFRESH
	 */


	/*
	 * Invokes Bpm Naming Service Refresh.
	 * Returns Bpm Refresh result String.
	 */
	public String invokeBpmRefresh(AuthenticationData ad) throws Exception {
		checkRegistry();

		// ad is used only for this info log entry; the refresh request is sent without it.
		if(RegistrySecurity.log.canLogInfo())
			RegistrySecurity.logInfo("invokeBpmRefresh", ad);

		return registry.sendBpmRefreshRequest();
	}


	/*
	        LOG STUFF
	 */
	public void logMsg(String msg) {
		if (log.canLogInfo())
			log.info(msg);
	}

	public void logError(String msg, Throwable t) {
		if (log.canLogError())
			log.error(msg, t);
	}
	/**
	 * Guards every registry call; expNoRegistrySvcCN results when the factory was inactive at
	 * construction.
	 */
	private void checkRegistry() throws JspManagementException {
		if (registry == null)
			throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN));
	}


	/**
	 * Static and given the security object explicitly, so it works without a helper or an active
	 * registry.
	 */
	public static boolean checkMethodPermissions(RegistrySecurity secMng, AuthenticationData ad,String serviceName,String methodName) throws JspManagementException
	{

		try
		{
			return secMng.checkMethodPermissions(ad,serviceName,methodName);
		} catch (AuthenticationException ex)
		{
			// The variant taking ad is used so the failure is logged together with the caller's
			// authentication data.
			throw new JspManagementException(ex.getLocalizedMessage(), ex, ad);
		}
	}

}
