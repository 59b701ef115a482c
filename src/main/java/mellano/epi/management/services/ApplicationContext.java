/*
 * Tracks one application's agents and the services they offer, linking each agent to a shared
 * ServiceContext per service name. addAgent creates a service the first time any agent names it
 * and cross-links agent and service. removeAgent unlinks the agent from every service and drops
 * services left with no agents. Services are found by name or by a generated id through two maps
 * that addAgent and removeAgent keep in step, and every map access goes through synchronized
 * instance methods.
 */
package mellano.epi.management.services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class ApplicationContext
{
 /**
  * Shared by all instances and raised once per construction, so the first context gets id "1", the
  * next "2", and so on.
  */
 private static long appIdCounter = 0;


 private String appName;  
 private String appDescription;
 private String appId;

 
  /**
   * Keyed by service name, so getServiceNames and getServices come back in name order.
   */
  private TreeMap servicesMap = new TreeMap();
  private HashMap serviceIdMap = new HashMap();
  /**
   * Only ever increases, so the id of a removed service is not handed out again.
   */
  private long serviceIdCounter = 0;
  private TreeMap agentMap = new TreeMap();;
 
 ApplicationContext(String appName, String appDescription)
 {
   this.appName = appName;
   this.appDescription = appDescription;
   init();
 }
 private synchronized void init()
 {
  appIdCounter++;
  this.appId = Long.toString(appIdCounter);
 }

 public String getId() {return this.appId;}
 
 public synchronized void addAgent(AgentContext agentCtx)
 {
   String[] servicesList = agentCtx.getServicesList();
   int max = servicesList.length;
   for (int i =0;i < max; i++)
   {
    String serviceName = servicesList[i];
    
    ServiceContext serviceCtx = (ServiceContext)servicesMap.get(serviceName);
    if (serviceCtx == null)
    {
      // Post-increment, so the first new service of a context gets id "0". Example: an agent
      // offering A and B on a fresh context creates ids "0" and "1"; a later agent offering only B
      // reuses the service with id "1".
      String serviceId = Long.toString(serviceIdCounter++);
      
      serviceCtx = new ServiceContext(serviceName, serviceId);
      servicesMap.put(servicesList[i], serviceCtx);
      serviceIdMap.put(serviceId, serviceCtx);
    }
    serviceCtx.addAgent(agentCtx);
    agentCtx.addService(serviceCtx);
   }
   
   // The agent is registered under its id only after all its services are linked.
   agentMap.put(agentCtx.getId(), agentCtx);
 }
 
 public synchronized void removeAgent(AgentContext agentCtx)
 {
  
   ServiceContext serviceCtx;
   Iterator iterator= servicesMap.values().iterator();
   while(iterator.hasNext())
   {
    serviceCtx=(ServiceContext)iterator.next();
    serviceCtx.removeAgent(agentCtx);
    // A service leaves both maps once its last agent is gone; iterator.remove keeps the loop valid
    // while the TreeMap shrinks.
    if (serviceCtx.getAgents().length == 0)
    {
     iterator.remove();
     serviceIdMap.remove(serviceCtx.getId());
    }
   }
   agentMap.remove(agentCtx.getId());
 }
 
 public synchronized ServiceContext getServiceContext(String serviceId) { return (ServiceContext)serviceIdMap.get(serviceId); }

 public synchronized ServiceContext getServiceContextByName(String serviceName) { return (ServiceContext)servicesMap.get(serviceName); }
 
 /**
  * Tests the values rather than the keys, so this scans every registered agent.
  */
 public synchronized boolean isValidAgent(AgentContext agentCtx) { return this.agentMap.containsValue(agentCtx); }
 
 public synchronized AgentContext[] getAgents() { return (AgentContext[])agentMap.values().toArray(AgentContext.EMPTY_ARRAY); }
 
 public synchronized String[] getServiceNames() { return (String[])servicesMap.keySet().toArray(new String[0]); }
 
 public synchronized ServiceContext[] getServices() { return (ServiceContext[])servicesMap.values().toArray(new ServiceContext[0]); }
 
 public String getAppName() {return this.appName;} 
 
 public String getAppDescription() {return this.appDescription;}
 
 @Override
 public String toString() {return this.appName;}
}
