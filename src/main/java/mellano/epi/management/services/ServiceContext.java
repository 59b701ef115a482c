/*
 * Pairs a service's name and id with a list of AgentContext entries. The list may hold duplicates,
 * since addAgent does not check. getAgents copies the list into a new array, so callers can
 * iterate it while others add or remove entries.
 */
package mellano.epi.management.services;

import java.util.ArrayList;

public class ServiceContext
{

	private String serviceName;
	private String id;
	/**
	 * Guarded by this object's lock in addAgent, removeAgent and getAgents.
	 */
	private ArrayList agentList = new ArrayList();

	public ServiceContext(String serviceName,String id)
	{
		this.serviceName = serviceName;
		this.id = id;
	}

	public synchronized void addAgent(AgentContext agentCtx)
	{
		agentList.add(agentCtx);
	}

	public synchronized void removeAgent(AgentContext agentCtx)
	{
		// Only the first equal entry is removed; an absent one is ignored.
		int index = agentList.indexOf(agentCtx);
		if ( index != -1 )
		{
			agentList.remove(index);
		}
	}

	public synchronized AgentContext[] getAgents()
	{
		return (AgentContext[]) agentList.toArray( new AgentContext[agentList.size()] );
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getId()
	{
		return id;
	}

}
