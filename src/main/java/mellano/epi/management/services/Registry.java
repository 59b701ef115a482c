/*
 * Tracks remote agents, the applications they belong to and their load-balanced services, and
 * talks to those agents over object streams. The constructor reads settings, register() publishes
 * this instance through RegistryFactory, and start() opens the agent server socket on a free port
 * and starts the listener, heartbeat and HTTP listener threads. Each accepted agent connection
 * must send a fixed byte header and then gets its own RequestHandlerThread. The heartbeat thread
 * removes agents that stop answering. Shared state lives in agentMap/agentNameMap, appMap/appTree
 * and loadBalancerMap, each guarded by synchronizing on the map itself; appTree is guarded by the
 * appMap lock.
 */
package mellano.epi.management.services;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.NodeInfo;
import mellano.epi.management.NodeInfoCls;
import mellano.epi.management.Registerable;
import mellano.epi.management.SessionInfo;
import mellano.epi.management.ShutdownType;
import mellano.epi.management.Unregisterable;
import mellano.epi.management.load.BalanceData;
import mellano.epi.management.load.BalanceTarget;
import mellano.epi.net.SocketConfig;
import mellano.epi.security.AuthenticationException;
import mellano.epi.session.EpiThread;
import mellano.epi.session.SessionManagerClsMBean;
import mellano.epi.session.SessionManagerFactory;
import mellano.epi.util.IoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Central registry: agent and application bookkeeping, load-balancer routing tables, shutdown
 * orchestration across agents, and the socket threads that feed requests into these structures.
 */
public class Registry extends RegistryRedirector implements Registerable,
    Unregisterable, RegistryMBean
{
    /**
     * Shared zero-length result that getApplications returns while no application is known.
     */
    static final ApplicationContext[] emptyApplicationContextArray = new ApplicationContext[0];
    /**
     * Settings key for an Integer HTTP port; when it is absent httpPortNum becomes -1 and
     * initRegistry starts no HTTP listener.
     */
    public static final String httpPortTagCN = "httpPort";
    public static final String authorizedUsersTagCN = "authorizedUsers";
    /**
     * Settings key for a Long heartbeat period in milliseconds; a value of -1 keeps initRegistry
     * from starting the heartbeat thread.
     */
    public static final String heartbeatIntervalTagCN = "heartbeatInterval";
    /**
     * Settings key for a Long delay in milliseconds between attempts to bind the HTTP port while
     * it is taken.
     */
    public static final String standbyDelayTagCN = "standbyDelay";    
    /**
     * Settings key for an Integer that the constructor hands to the local registry agent's
     * setMaxWaitTime.
     */
    public static final String maxWaitTimeTagCN = "MaxWaitTime";
    public static final String secManagerTagCN = "SecurityManager";
    /**
     * Created by initRegistry only in non-local mode with a heartbeat period other than -1;
     * shutdown stops it and sets it back to null.
     */
    private AgentHeartbeatThread agentHeartbeatThread = null;
    /**
     * Accepts agent connections on serverSocket; created by initRegistry in non-local mode.
     */
    private AgentListenerThread agentListener;

    /**
     * Agent id to AgentContext. The lock on this map also covers agentNameMap, and both maps are
     * always updated together.
     */
    private HashMap agentMap;
    /**
     * Used by the network addAgent variants to ignore a second registration with the same key; the
     * local addAgent variant keys by host name alone.
     */
    private HashMap agentNameMap; //agent context by hostName:port
    /**
     * ApplicationContext id to context; every write happens under the appMap lock together with
     * appTree.
     */
    private HashMap appMap;
    /**
     * Application name to context; being sorted, getApplications returns contexts in name order.
     */
    private TreeMap appTree;
    /**
     * Default heartbeat period: 60000 ms, one minute.
     */
    private long DEF_HEARTHBEAT_INTERVAL = 60000l;
    /**
     * Default HTTP bind retry delay: 5000 ms.
     */
    private long DEF_STANDBYINTERVAL = 5000;
    private HttpListenerThread httpListener = null;
    /**
     * Port the HTTP listener binds, or -1 when no HTTP listener is wanted.
     */
    private int httpPortNum;

    /**
     * Milliseconds between heartbeat rounds; -1 disables the heartbeat thread.
     */
    private long heartbeatInterval;
    /**
     * Milliseconds HttpListenerThread sleeps after each failed bind of the HTTP port.
     */
    private long standbyDelay;

    /**
     * Shared by the nested thread classes, which are static and log through this field.
     */
    private static Log log = LogManagerCls.findLog(Registry.class);


    // Load balancing variables
    private RedirectorAcceptorThread redirAcceptor = null;
    /**
     * RedirectorThread instances for accepted redirector connections; guarded by its own lock and
     * emptied by shutdown.
     */
    private ArrayList redirectorList = new ArrayList();
    /**
     * RequestHandlerThread instances, one per accepted agent connection; removed when the
     * handler's loop ends.
     */
    private ArrayList requestHandlers = new ArrayList();
    /**
     * Agent server socket bound to a system-chosen port; AgentListenerThread.stop closes it.
     */
    private ServerSocket serverSocket = null;
    /**
     * Local port of serverSocket, sent to agents as InitRequest.port and returned by
     * getRegistryAgentListenerPort.
     */
    private int serverSocketPort;

    /**
     * Service name to BalancerContext; lookups that create entries run under this map's lock.
     */
    private HashMap loadBalancerMap = new HashMap();

    /**
     * Server will be shutting down, everything must stop now
     */
    private boolean bShutdownInvoked = false;
    /**
     * Handles logins and permission checks; built from the same settings map as the rest of the
     * constructor.
     */
    private RegistrySecurity regSecurity = null;

    /**
     * The agent of this process; supplies host name, wait time, and the identity data that
     * addAgent sends in InitRequest.
     */
    private RegistryAgent localRegistryAgent = BootstrapFactory.get().getAgent();

    /**
     * server sockets currently opened by the registry where incoming calls can be received
     */
    final static ArrayList serverSockets = new ArrayList ();

    /**
     * Fixed 16-byte preamble: sendSocketHeader writes it, and isValidateServerSocketConnection
     * accepts a connection only if its first 16 bytes match it exactly.
     */
    private static byte[] socketHeaderBytes = new byte[] {
        0x53, 0x67, 0x1D, 0x57, 0x3F, 0x76, 0x43, 0x49,
        0x2A, 0x1C, 0x02, 0x25, 0x46, 0x73, 0x31, 0x7C
    };

    /**
     * Reads optional settings, falling back to defaults for missing keys; a value of the wrong
     * type fails with ClassCastException. For example, a map holding only heartbeatInterval=30000L
     * gives httpPortNum -1, a 30 s heartbeat and the 5000 ms standby delay.
     */
    public Registry(HashMap initialSettings) throws ManagementException
    {
        super( initialSettings );
        agentMap = new HashMap();
        agentNameMap = new HashMap();
        appMap = new HashMap();
        appTree = new TreeMap();
        log = LogManagerCls.findLog(Registry.class);

        // A missing port maps to -1, the value initRegistry checks before starting the HTTP
        // listener.
        Integer tempInt = (Integer) initialSettings.get(httpPortTagCN);
        if (tempInt == null)
        {
            httpPortNum = -1;
        }
        else
        {
            httpPortNum = tempInt.intValue();
        }

        // Start from the default so a missing key keeps 60000 ms; a present Long replaces it,
        // including -1 to disable the heartbeat.
        this.heartbeatInterval = DEF_HEARTHBEAT_INTERVAL;
        Long tempLong = (Long) initialSettings.get(heartbeatIntervalTagCN);
        if (tempLong != null)
        {
            heartbeatInterval = tempLong.longValue();
        }
        
        this.standbyDelay = DEF_STANDBYINTERVAL;
        tempLong = (Long) initialSettings.get(standbyDelayTagCN);
        if (tempLong != null)
        {
            standbyDelay = tempLong.longValue();
        }
            
                
        // Only a present value is forwarded, so the agent keeps its own wait time otherwise.
        tempInt = (Integer) initialSettings.get(maxWaitTimeTagCN);
        if( tempInt != null )
            localRegistryAgent.setMaxWaitTime( tempInt.intValue() );
        
        // Security is built last from the same settings map.
        regSecurity = new RegistrySecurity(initialSettings);
    }
    
    /**
     * Host name of the local registry agent, not of any remote one.
     */
    public String getHostName()
    {
        return localRegistryAgent.getHostName();
    }
    
    /**
     * Publishes this instance before enabling communication, because the addAgent variants return
     * without effect while RegistryFactory.isSet() is false. A second registry fails here with the
     * singleton exception wrapped in a ManagementException.
     */
    public void register() throws ManagementException
    {
        try
        {
            RegistryFactory.set( this );
            
            // now enable communication with others, if any.
            localRegistryAgent.enableCommunication();
        }
        catch( SingletonAlreadySetException ex )
        {
            throw new ManagementException( ex.getLocalizedMessage(), ex );
        }
    }

    /**
     * Clears the singleton, after which the network addAgent variants ignore new agents.
     */
    public void unregister()
    {
        RegistryFactory.setNull();
    }

    public RegistrySecurity getRegistrySecurity()
    {
        return regSecurity;
    }

    /**
     * Builds a text listing with one line per balanced service, for example "orders {a, b}" for a
     * service with two targets, under a localized title and a dash rule.
     */
    public String displayBalancableServices()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( Msg.def.get(Msg.strBalSvcsCN) );
        buf.append( "\n" );
        buf.append( "--------------------\n" );

        // Held for the whole walk so no addAgentSvc call can add a context while the values are
        // iterated.
        synchronized( loadBalancerMap )
        {
            Iterator iterator = loadBalancerMap.values().iterator();
            while( iterator.hasNext() )
            {
                BalancerContext bCtx = (BalancerContext) iterator.next();
                buf.append( bCtx.getSvcName() );
                buf.append( " {" );
                BalanceTarget[] targets = bCtx.getAllTargets();
                for( int i=0, max=targets.length; i<max; i++ )
                {
                    // A separator goes before every target except the first, so a single target
                    // prints as "{a}".
                    if( i > 0 )
                        buf.append( ", " );
                    buf.append( targets[i].toString() );
                }
                buf.append( "}\n" );
            }
        }
        return buf.toString();
    }

    /**
     * Unlike a plain map lookup, an unknown id throws a ManagementException with the id in the
     * message instead of returning null.
     */
    public AgentContext getAgentContext(String agentId)
    throws ManagementException
    {
        AgentContext ctx;
        synchronized(agentMap)
        {
            ctx = (AgentContext) agentMap.get(agentId);
            if (ctx == null)
                throw new ManagementException(Msg.def.get(Msg.expInvAgentCN, agentId));
        }
        return ctx;
    }
    
    /**
     * Lookup under the agentMap lock; true only while the id is still registered, which
     * stopServices relies on to detect that an agent has gone.
     */
    public boolean isValidAgent( String agentId ) throws ManagementException
    {
        boolean bIsValid = false;
        synchronized( agentMap )
        {
            bIsValid = ( (AgentContext) agentMap.get(agentId) ) != null;
        }
        return bIsValid;
    }

    /**
     * Lookup by application context id; returns null for an unknown id.
     */
    public ApplicationContext getApplicationContext(String appId)
    {
        return (ApplicationContext) appMap.get(appId);
    }

    /**
     * The userName argument is not used: every known application is returned, sorted by name
     * because appTree is a TreeMap.
     */
    public ApplicationContext [] getApplications(
        String userName)
    {
        if (appTree.size() == 0)
        {
            return emptyApplicationContextArray;
        }

        Collection values = appTree.values();
        return (ApplicationContext[]) 
            values.toArray(new ApplicationContext[0]);
    }


    public int getMaxWaitTime()
    {
        return localRegistryAgent.getMaxWaitTime();
    }
    
    /**
     * Converts a failed login into false after logging the AuthenticationException; any other
     * exception propagates.
     */
    public boolean logonUser(String username, String password)
    {
        try
        {
            regSecurity.login(username, password);
            return true;
        }
        catch (AuthenticationException ex)
        {
            if (log.canLogError())
            {
                log.error(ex.getLocalizedMessage(), ex);
            }
            return false;
        }
    }


    /**
     * Delegates to RegistrySecurity with the same arguments.
     */
    public boolean checkMethodPermissions(
        String username,
        String serviceName,
        String methodName)
    {
        return regSecurity.checkMethodPermissions(
            username, serviceName, methodName);
    }

    /**
     * Delegates to RegistrySecurity.
     */
    public boolean checkAttributePermissions(
        String username,
        String serviceName)
    {
        return regSecurity.checkAttributePermissions(
            username, serviceName);
    }


    /**
     * Delegates to RegistrySecurity.
     */
    public boolean canShutdownApplication(String username)
    {
        return regSecurity.canShutdownAppliction(username);
    }


    /**
     * Handles an agent's AddServicesRequest: replaces that agent's service list and remote
     * dependency list, then adds the agent as a target for each balanced service it reports. An
     * unknown nodeId throws before anything changes. Synchronized on the registry, so it cannot
     * interleave with the addAgent variants.
     */
    synchronized void addAgentSvc(RegistryRequest.AddServicesRequest req)
        throws ManagementException
    {
        AgentContext agentCtx = getAgentContext( req.nodeId );
        agentCtx.setServices(req.services);
        agentCtx.setRemoteDepSvcs( req.remoteDepSvcs );
        if (req.balanceData != null)
        {
            int max = req.balanceData.length;
            for(int i=0; i<max; i++)
            {
                BalanceData balData = req.balanceData[i];
                if( log.canLogDebug() )
                    log.debug( "Registry addingBalanceableService " +
                        req.balanceData[i].svcName );
                BalancerContext ctx;
                synchronized( loadBalancerMap )
                {
                    // Lookup and creation happen under one lock so two agents reporting the same
                    // service share one BalancerContext. Only the first report's balancer class
                    // and refresh interval are used; later reports for that name just add targets.
                    ctx = (BalancerContext) loadBalancerMap.get(balData.svcName);
                    if( ctx == null )
                    {
                        ctx = new BalancerContext(
                            balData.svcName,
                            balData.loadBalancerClass,
                            balData.refreshInterval);
                        loadBalancerMap.put(balData.svcName, ctx);
                    }
                }
                // The target is added outside the map lock, so the map lock is held only for the
                // lookup.
                ctx.addTarget( agentCtx, balData.balanceTarget );
            }
        }

    }

    /**
     * Asks every agent of the application to stop its sessions and repeats until each has answered
     * bAllStopped or failed. timeout is in milliseconds; zero or less means wait with no limit.
     * For example, with timeout 30000 and an agent that keeps reporting live sessions, the first
     * round that ends more than 30 s after the start throws.
     */
    private void stopSessions(
        ApplicationContext appCtx, long timeout)
            throws ManagementException
    {
        AgentContext[] agents = appCtx.getAgents();
        RegistryRequest.StopSessionsRequest req = new RegistryRequest.StopSessionsRequest();

        // Working list of agents still holding sessions; agents leave it as they finish.
        ArrayList  agentsList = new ArrayList();
        for( int i=0; i<agents.length; i++ )
            agentsList.add( agents[i] );

        long startTime = System.currentTimeMillis();
        while (!agentsList.isEmpty())
        {
            // A fresh array each round, because the list shrinks while its entries are visited.
            agents = (AgentContext[])
                agentsList.toArray(new AgentContext[agentsList.size()]);
            for( int i=0; i<agents.length; i++ )
            {
                try
                {
                    RegistryRequest.StopSessionsReply reply = null;
                    // Holding the agent lock across send and receive keeps other threads from
                    // interleaving their own request/reply on this agent's connection.
                    agents[i].lock();
                    try
                    {
                        agents[i].send(req);
                        reply = (RegistryRequest.StopSessionsReply) agents[i].receive();
                    }
                    finally
                    {
                        agents[i].unlock();
                    }

                    if (reply != null && reply.bAllStopped == true)
                    {
                        agentsList.remove(agents[i]);
                    }
                }
                catch (IOException e)
                {
                    if (log.canLogDebug())
                        log.debug(e.getLocalizedMessage(), e);
                    // An agent that cannot be reached counts as finished, so one dead agent cannot
                    // hold the loop forever.
                    agentsList.remove(agents[i]);
                }
            }
            // The deadline is checked only after a full round, so the wait can exceed timeout by
            // one round's duration.
            if (timeout > 0)
            {
                if (startTime + timeout < System.currentTimeMillis())
                {
                    throw new ManagementException(Msg.def.get(Msg.expSessionShtdnCN));
                }
            }
            try
            {
                // 250 ms between rounds; this sleep also runs once after the round that empties
                // the list.
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Shuts down every agent of the application in dependency order, then shuts down this
     * registry. For a graceful shutdown, each agent hosting a service another agent depends on
     * records that agent as dependent. An agent is sent a ShutdownRequest only when it has no
     * dependents left. After sending, the method waits until the registry has dropped the agent's
     * id.
     */
    private void stopServices(ApplicationContext appCtx, ShutdownType shutdownType)
        throws ManagementException
    {
        AgentContext[] agents = appCtx.getAgents();
        RegistryRequest.ShutdownRequest sdReq = new RegistryRequest.ShutdownRequest();
        sdReq.shutdownType = shutdownType;

        ArrayList agentsToShutdown = new ArrayList();
        for( int i=0; i<agents.length; i++ )
        {
            agentsToShutdown.add( agents[i] );
            // Dependencies are recorded only for graceful shutdown; a forceful shutdown sends
            // requests without ordering.
            if ( shutdownType == ShutdownType.gracefulCN )
            {
                String[] remoteDepSvcs = agents[i].getRemoteDepSvcs();

                for (int j=0; j < remoteDepSvcs.length; j++)
                {
                    String depService = remoteDepSvcs[j];
                    //todo  need to fix and use "Name" and hostname, IP, etc.
                    ServiceContext serviceCtx =
                        appCtx.getServiceContextByName(depService);

                    // A dependency that no service of the application provides aborts with a
                    // ManagementException before any ShutdownRequest is sent.
                    if (serviceCtx == null)
                    {
                        throw new ManagementException(
                            Msg.def.get(Msg.expMissDepSvcCN,
                            appCtx.getAppName(), depService));
                    }

                    //todo, dependency is assigned statically and this maybe
                    //          will need to be changed to dynamic.
                    AgentContext[] depAgents = serviceCtx.getAgents();

                    // Every agent hosting the dependency records the current agent, so none of
                    // them is shut down while that dependent is still registered.
                    for (int k=0; k < depAgents.length; k++)
                    {
                        depAgents[k].addDependentAgent(agents[i]);
                    }
                }
            }
        }

        while (!agentsToShutdown.isEmpty())
        {
            agents = (AgentContext[])
                agentsToShutdown.toArray(new AgentContext[agentsToShutdown.size()]);
            for( int i=0; i<agents.length; i++ )
            {
                // Agents the application no longer lists are dropped from the work list without a
                // request.
                if (appCtx.isValidAgent(agents[i]) == false)
                {
                    //already shut down
                    agentsToShutdown.remove(agents[i]);
                }
                else
                {
                    // Agents that still have dependents are skipped and retried on a later round.
                    if ( agents[i].hasDependentAgents() == false)
                    {                    
                        try
                        {
                            agents[i].lock();
                            try
                            {
                                agents[i].send(sdReq);
                            }
                            finally
                            {
                                agents[i].unlock();
                            }

                            // Removed from the work list before waiting, so an exception during
                            // the wait below does not cause a second request.
                            agentsToShutdown.remove(agents[i]);
                            //verify that agent unregisters before proceeding
                            while (isValidAgent(agents[i].getId()))
                            {
                                try
                                {
                                    Thread.sleep(250);
                                }
                                catch (InterruptedException e)
                                {
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // If the send fails, the agent was not yet removed from the work list,
                            // so the next round tries it again.
                            if (log.canLogDebug())
                            {
                                log.debug("failed to send shutdown request", e);
                            }
                        }
                    }
                }
            }
            // 500 ms pause before another round, taken only while agents remain.
            if (!agentsToShutdown.isEmpty())
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // The public shutdown entry points set this flag so that shutdown() does nothing while
        // agents are being stopped; clearing it here lets the final shutdown() stop the registry's
        // own threads and agent bookkeeping.
        bShutdownInvoked = false;
        shutdown();
    }

    /**
     * Graceful shutdown with timeout in seconds, for example 30 becomes 30000 ms for stopSessions.
     * In local mode only the session manager and the local agent are stopped, and the flag set
     * here stays true, so shutdown() then does nothing. Otherwise sessions are drained before
     * services are stopped in dependency order.
     */
    public void gracefulShutdown(ApplicationContext appCtx, int timeout)
            throws ManagementException
    {
        bShutdownInvoked = true;
        if (isLocalMode())
        {
            SessionManagerFactory.get().gracefulShutdown();
            localRegistryAgent.stop(ShutdownType.gracefulCN, null);
        }
        else
        {
            // this code will block until all sessions are gone OR TIMES OUT
            stopSessions(appCtx, (timeout * 1000)); // convert seconds to millis
            stopServices(appCtx, ShutdownType.gracefulCN);
        }
    }

    /**
     * Like gracefulShutdown but without waiting for sessions and with forceful requests, which
     * also skips dependency ordering in stopServices.
     */
    public void forceShutdown(ApplicationContext appCtx) throws ManagementException
    {
        bShutdownInvoked = true;
        if (isLocalMode())
        {
            localRegistryAgent.stop(ShutdownType.forcefulCN, null);
        }
        else
        {
            stopServices(appCtx,ShutdownType.forcefulCN);
        }
    }

    /**
     * Asks the balancer of svcName for its next destination; a service with no BalancerContext
     * throws a ManagementException naming it.
     */
    public String getBalancerDestination(String svcName) throws ManagementException
    {
        BalancerContext ctx = (BalancerContext) loadBalancerMap.get(svcName);
        if( ctx == null )
        {
            String errMsg = Msg.def.get(Msg.expSvcNotBalCN, svcName);
            throw new ManagementException(errMsg);
        }

        return ctx.getLoadBalancer().getNextDestination();
    }
    
    /**
     * Port of the agent server socket; zero until openServerSocket has run.
     */
    public int getRegistryAgentListenerPort()
    {
        return serverSocketPort;
    }

    /**
     * Resolves the class name with Class.forName and delegates; an unknown class becomes a
     * ManagementException.
     */
    public NodeInfo[] getNodes(String nodeInfoClsName, String sessionInfoClsName) 
            throws ManagementException
    {
        Class nodeInfoCls;
        try
        {
            nodeInfoCls = Class.forName(nodeInfoClsName);
        }
        catch (ClassNotFoundException e)
        {
            throw new mellano.epi.management.ManagementException(e.getLocalizedMessage(), e);
        }
        return getNodes(nodeInfoCls, sessionInfoClsName);
    }
    
    /**
     * Builds one NodeInfo per registered agent from a snapshot taken under the agentMap lock. Each
     * node is created with nodeInfoCls's no-argument constructor, then given its agent, its
     * sessions and an initialize() call. A failed session fetch leaves the node without sessions;
     * any other failure aborts the whole call. Array order follows the HashMap iteration order.
     */
    public NodeInfo[] getNodes(
        Class nodeInfoCls, String sessionInfoClsName) throws ManagementException
    {
        List agents;
        
        synchronized (agentMap)
        {
            agents = new ArrayList(agentMap.values());
        }
        
        NodeInfo[] nodesAr = new NodeInfo[agents.size()];
        
        int n = agents.size();
        for (int i=0 ; i<n; i++)
        {
            AgentContext agentCtx = (AgentContext) agents.get(i);
            try
            {

                NodeInfo node = (NodeInfo) nodeInfoCls.newInstance();
                node.setAgent(agentCtx);

                try
                {
                    // A null session class name skips the remote call and attaches an empty array.
                    if (sessionInfoClsName == null)
                    {
                        node.setSessions(new SessionInfo[0]);
                    }
                    else
                    {
                        node.setSessions(getSessions(agentCtx, sessionInfoClsName));
                    }
                }
                catch (mellano.epi.management.ManagementException me)
                {
                    if (log.canLogDebug())
                    {
                        log.debug("failed to retrieve sessions from node: " +
                            agentCtx.getId());
                    }
                }
                node.initialize();
                nodesAr[i] = node;
            }
            catch (Exception e)
            {
                throw new mellano.epi.management.ManagementException(e.getLocalizedMessage(), e);
            }
        }

        return nodesAr;
    }

    /**
     * Sends a BpmRefreshRequest to every agent in turn and concatenates the replies, one per line.
     * With several agents each line is prefixed by the agent name, for example "n1: ok\nn2: ok"; a
     * single agent's reply is returned bare. An IOException stops the loop and throws, leaving
     * later agents unasked.
     */
    public String sendBpmRefreshRequest() throws ManagementException
    {
        AgentContext[] agents = (AgentContext[])
            agentMap.values().toArray(new AgentContext[0]);

        RegistryRequest.BpmRefreshRequest bpmRefresh = new RegistryRequest.BpmRefreshRequest();
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < agents.length; i++)
        {
            try
            {
                if( i > 0 )
                    buf.append( "\n" );
                
                // The lock covers both the send and the receive; finally unlocks even when the
                // send fails.
                agents[i].lock();
                agents[i].send(bpmRefresh);
                if( agents.length > 1 )
                    buf.append( agents[i].getName() + ": " );
                
                RegistryRequest.BpmRefreshReply bpmReply =
                    (RegistryRequest.BpmRefreshReply) agents[i].receive();
                // A failed reply contributes its exception message instead of a response.
                if( bpmReply.isFailed() )
                    buf.append( bpmReply.getMgmtException().getLocalizedMessage() );
                else
                    buf.append( bpmReply.response );
            }
            catch (java.io.IOException e)
            {
                throw new mellano.epi.management.ManagementException(e.getLocalizedMessage(), e);
            }
            finally
            {
                agents[i].unlock();
            }
        }
        return buf.toString();
    }

    /**
     * Fetches an agent's sessions by invoking the session manager service's "___EPI___getSessions"
     * operation on that agent, passing the session info class name as its single String argument.
     * The exchange runs on a new AgentContext built from agentCtx, which is unlocked and closed in
     * finally. An IOException becomes a ManagementException.
     */
    private SessionInfo[] getSessions(
        AgentContext agentCtx, String sessionInfoClsName)
            throws mellano.epi.management.ManagementException
    {
        RegistryRequest.InvokeOperationReply reply = null;
        AgentContext tempAgent = null;

        // The empty array serves as the fallback result and as the source of the declared return
        // type string.
        SessionInfo[] sessions = new SessionInfo[0];

        String[] parameterTypes = new String[]
        {
            String.class.getName()
        };

        String[] parameterValues = new String[]
        {
            sessionInfoClsName
        };

        ServiceOperation servOper = new ServiceOperation(
            "___EPI___getSessions",
            sessions.getClass().toString(),
            parameterTypes);

        servOper.setParameterValues(parameterValues);

        RegistryRequest.InvokeOperationRequest invokeReq = new RegistryRequest.InvokeOperationRequest();
        invokeReq.serviceName = ((SessionManagerClsMBean)SessionManagerFactory.get()).getName();
        invokeReq.serviceOperation = servOper;
        // Requests the operation's result object, which arrives in reply.objectReturn.
        invokeReq.getObject = true;

        try
        {
            tempAgent = new AgentContext(agentCtx);
            tempAgent.lock();
            tempAgent.send(invokeReq);
            reply = (RegistryRequest.InvokeOperationReply) tempAgent.receive();
        }
        catch (java.io.IOException e)
        {
            throw new mellano.epi.management.ManagementException(e.toString(), e);
        }
        finally
        {
            if (tempAgent != null)
            {
                tempAgent.unlock();
                tempAgent.closeConnection();
            }
        }

        // A null result object is reported as no sessions.
        if (reply.objectReturn == null)
        {
            return new SessionInfo[0];
        }

        return (SessionInfo[]) reply.objectReturn;
    }

    /**
     * Tells the base class that this registry supports autostarting its redirector.
     */
    protected boolean autostartRedirectorSupported()
    {
        return true;
    }

    /**
     * Entry point for requests relayed by redirector threads: locate requests register a new
     * agent, heartbeats are ignored, and other types are only logged at debug.
     */
    protected void forwardRequest(RegistryRequest request)
        throws ManagementException
    {
        if (log.canLogDebug()) log.debug("Registry.forwardRequest() " + request.toString());

        switch (request.getRequestType().value)
            {
                case RegistryRequestType.locateEnumValCN:
                addAgent((RegistryRequest.LocateRequest) request);
                break;

                case RegistryRequestType.heartbeatRequestEnumValCN:
                break;
                
                default:
                if (log.canLogDebug()) log.debug("Registry.forwardRequest() unknown request: " + request.getRequestType().value);
            }
    }
    /**
     * Tells the base class that this registry has an internal redirector.
     */
    protected boolean internalRedirector()
    {
        return true;
    }

    /**
     * Stops, in order, the base class, the redirector acceptor, the heartbeat thread, the HTTP
     * listener, the agent listener and every redirector thread, then empties each balancer and
     * removes every agent. The whole body is skipped while bShutdownInvoked is set.
     */
    protected void shutdown()
    {
        if( !bShutdownInvoked )
        {
            if (log.canLogDebug()) log.debug( "Registry.shutdown()" );
            super.shutdown();

            if (redirAcceptor != null)
            {
                redirAcceptor.stop();
                redirAcceptor = null;
            }
            
            if (agentHeartbeatThread != null)
            {
                agentHeartbeatThread.stop();
                agentHeartbeatThread = null;
            }
            
            if (httpListener != null)
            {
                httpListener.stop();
                httpListener = null;
            }

            if (agentListener != null)
            {
                agentListener.stop();
            }


            // The size is read once and index 0 is removed that many times, so the list ends
            // empty.
            int max = redirectorList.size();
            for (int i = 0; i < max; i++)
            {
                RedirectorThread redirThrd = (RedirectorThread) redirectorList.remove(0);
                redirThrd.stop();
            }

            Iterator iterator = loadBalancerMap.values().iterator();
            while( iterator.hasNext() )
            {
                BalancerContext bCtx = (BalancerContext) iterator.next();
                bCtx.removeAll();
            }
            // Done last, after the accepting threads have stopped.
            removeAgents();
        }
    }

    /**
     * Opens sockets and starts the registry threads before the base class starts. If initRegistry
     * throws, the error is logged and super.start() is not called.
     */
    protected void start()
    {
        try
        {
            initRegistry();
            super.start();
        }
        catch (ManagementException e)
        {
            if (log.canLogError()) log.error(e.getLocalizedMessage(), e.getCause());
        }
        if (log.canLogDebug()) log.debug("Registry.start()");
    }

    /**
     * Returns the local ports of every server socket currently in the shared list, including the
     * agent, HTTP and redirector sockets as each binds. The list lock gives a consistent snapshot.
     */
    public static int[] getRegistryPorts()
    {
        int[] ports;

        synchronized( serverSockets )
        {
            int n = serverSockets.size();
            ports = new int[n];
            for( int i=0; i<n; i++ ){
                ServerSocket s = (ServerSocket) serverSockets.get( i );
                ports[ i ] = s.getLocalPort();
            }
        }
        return ports;
    }

    /**
     * Registers an agent announced by a LocateRequest. The key is "host:port"; the display name is
     * that key when nodeName equals hostName, otherwise nodeName. For example, host "h1", port
     * 4000, node "h1" gives name "h1:4000". A known key is ignored. Otherwise the registry sends
     * an InitRequest describing itself and waits for the InitReply. Only a successful reply
     * records the agent and, if needed, a new application.
     */
    private synchronized void addAgent(RegistryRequest.LocateRequest request)
        throws ManagementException
    {
        // Requests that arrive before register() or after unregister() are dropped.
        if (RegistryFactory.isSet() == false)
        {
            return;
        }

        String agentKeyName = request.hostName + ":" + request.port;
        String agentName;
        // compareTo returning zero means the two names are equal.
        if( request.nodeName.compareTo( request.hostName) == 0 )
            agentName = agentKeyName;
        else
            agentName = request.nodeName;

        if (agentNameMap.containsKey(agentKeyName) == false)
        {
            String appName = request.appName;
            AgentContext agentCtx = new AgentContext(
                request.addr, request.hostName, request.port, agentName, agentKeyName,
                request.nodeName, request.appserverName, request.epiConfiguration,
                request.startupTime);

            RegistryRequest.InitRequest initReq = new RegistryRequest.InitRequest();

            AppServerInfo appServerInfo = AppServerInfoFactory.get();

            // The agent learns the registry's agent server socket port from this field.
            initReq.port = serverSocketPort;
            initReq.nodeId = agentCtx.getId();
            
            initReq.registryListenerPort = localRegistryAgent.getRegistryListenerPort();
            initReq.hostName = localRegistryAgent.getHostName();
            initReq.appName = localRegistryAgent.getAppName();
            initReq.nodeName = localRegistryAgent.getNodeName();
            // Name and version of the application server, joined by a single space.
            initReq.appserverName = appServerInfo.getAppServerName() + " " +
            	appServerInfo.getAppServerVersion();
            initReq.startupTime = localRegistryAgent.getStartupTime();
            initReq.epiConfiguration = appServerInfo.getConfNodeName();
            initReq.appDescription = localRegistryAgent.getAppDescription();

            if( log.canLogInfo() )
            {
                log.info( "Registry.addAgent(" + request.toString() + "): " +
                    agentKeyName + "\n" +
                    request.addr + "\n" +
                    request.hostName + "\n" +
                    request.port + "\n" +
                    agentName + "\n" +
                    agentKeyName + "\n" +
                    request.nodeName + "\n" +
                    request.appserverName + "\n" +
                    request.epiConfiguration + "\n" +
                    request.startupTime );
            
                log.info( initReq.nodeName + " is waiting for " + request.nodeName +
                    " on " + initReq.hostName + ":" + initReq.registryListenerPort );
            }

            RegistryRequest.InitReply initReply = null;
            boolean bSuccess = true;

            try
            {
                // The lock spans the send and the receive so the InitReply read is the reply to
                // this request.
                agentCtx.lock();
                if( log.canLogDebug() )
                    log.debug( "Registry.addAgent( RegistryRequest.LocateRequest): sends init request: " +
                        agentKeyName + "//" + request.toString() );
                agentCtx.send( initReq );
                initReply = (RegistryRequest.InitReply) agentCtx.receive();
                if( log.canLogDebug() )
                    log.debug( "Registry.addAgent( RegistryRequest.LocateRequest) receives init reply: " +
                        agentKeyName + "//" + request.toString() );
            }
            catch (java.io.IOException ie)
            {
                bSuccess = false;
                if (log.canLogError())
                {
                    log.error(Msg.def.get(Msg.errReqReplyCN,
                        RegistryRequest.InitReply.class.toString()), ie);
                }
                bSuccess = false;
            }
            finally 
            {
                agentCtx.unlock();
            }

            // On a failed exchange the agent is left unregistered, and a later LocateRequest with
            // the same key will try again.
            if (bSuccess == false)
            {
                return;
            }


            // The application is found by name; a new one takes its description from the agent's
            // InitReply.
            ApplicationContext appCtx = (ApplicationContext) appTree.get(appName);
            if (appCtx == null)
            {
                appCtx = new ApplicationContext( appName, initReply.appDescription );
                // appTree and appMap change together under the appMap lock, the lock removeAgent
                // takes before editing them.
                synchronized (appMap)
                {
                    appTree.put(appName, appCtx);
                    appMap.put(appCtx.getId(), appCtx);
                }
            }
            agentCtx.setAppCtx(appCtx);
            // Both agent maps change together under one lock so lookups by id and by key agree.
            synchronized(agentMap)
            {
                agentMap.put(agentCtx.getId(), agentCtx);
                agentNameMap.put(agentKeyName, agentCtx);
            }
        }
        else
        {
            if( log.canLogDebug() )
                log.debug( "Registry.addAgent(" + request.toString() +
                    ") ignored: " + agentKeyName );
        }
    }

    /**
     * Registers an agent from an InitRequest, but only when hostName, appName, nodeName and
     * appserverName are all non-null; otherwise it returns without effect. The key uses the
     * request's registryListenerPort. The InitRequest sent back carries only this registry's port
     * and the new node id.
     */
    synchronized void addAgent( RegistryRequest.InitRequest request )
        throws ManagementException
    {
        if (RegistryFactory.isSet() == false)
        {
            return;
        }
        
        // These nested ifs act as a single condition: the block below runs only if all four fields
        // are non-null.
        if( request.hostName != null )
        if( request.appName != null )
        if( request.nodeName != null )
        if( request.appserverName != null )
        
        {
            // wait, not sleep: the registry's monitor is free to other callers during the pause
            try{ wait( 30000l ); } catch( Throwable t ) {} ;
        
            // Same naming rule as the LocateRequest variant, with registryListenerPort in place of
            // port.
            String agentKeyName = request.hostName + ":" + request.registryListenerPort;
            String agentName;
            if( request.nodeName.compareTo( request.hostName) == 0 )
                agentName = agentKeyName;
            else
                agentName = request.nodeName;
    
            if (agentNameMap.containsKey(agentKeyName) == false)
            {
                String appName = request.appName;
                AgentContext agentCtx = new AgentContext(
                    request.addr, request.hostName, request.registryListenerPort,
                    agentName, agentKeyName,
                    request.nodeName, request.appserverName, request.epiConfiguration,
                    request.startupTime);
    
                if( log.canLogInfo() )
                {
                    log.info( "Registry.addAgent(" + request.toString() + "): " +
                        agentKeyName + "\n" +
                        request.addr + "\n" +
                        request.hostName + "\n" +
                        request.registryListenerPort + "\n" +
                        agentName + "\n" +
                        agentKeyName + "\n" +
                        request.nodeName + "\n" +
                        request.appserverName + "\n" +
                        request.epiConfiguration + "\n" +
                        request.startupTime );
                }
    
                RegistryRequest.InitRequest initReq = new RegistryRequest.InitRequest();
    
                AppServerInfoFactory.get();
    
                // Only the port and node id are filled in here, unlike the LocateRequest variant.
                initReq.port = serverSocketPort;
                initReq.nodeId = agentCtx.getId();
    
                RegistryRequest.InitReply initReply = null;
                boolean bSuccess = true;
                try
                {
                    agentCtx.lock();
                    agentCtx.send(initReq);
                    initReply = (RegistryRequest.InitReply) agentCtx.receive();
                }
                catch (java.io.IOException ie)
                {
                    bSuccess = false;
                    if (log.canLogError())
                    {
                        log.error(Msg.def.get(Msg.errReqReplyCN,
                            RegistryRequest.InitReply.class.toString()), ie);
                    }
                    bSuccess = false;
                }
                finally 
                {
                    agentCtx.unlock();
                }
    
                // As in the LocateRequest variant, a failed exchange leaves nothing recorded.
                if (bSuccess == false)
                {
                    return;
                }
    
    
                ApplicationContext appCtx = (ApplicationContext) appTree.get(appName);
                if (appCtx == null)
                {
                    appCtx = new ApplicationContext( appName, initReply.appDescription );
                    synchronized (appMap)
                    {
                        appTree.put(appName, appCtx);
                        appMap.put(appCtx.getId(), appCtx);
                    }
                }
                agentCtx.setAppCtx(appCtx);
                synchronized(agentMap)
                {
                    agentMap.put(agentCtx.getId(), agentCtx);
                    agentNameMap.put(agentKeyName, agentCtx);
                }
            }
            else
            {
                if( log.canLogDebug() )
                    log.debug( "Registry.addAgent(" + request.toString() +
                        ") ignored: " + agentKeyName );
            }
        }
    }

    /**
     * Registers an agent in the same process without any network exchange and returns its new id.
     * The key is the bare host name, and a second call with the same host replaces the
     * agentNameMap entry while agentMap keeps both ids. Not synchronized on the registry.
     */
    String addAgent( RegistryAgent registryAgent, String epiConfiguration,
        String appName, String appDescription, String[] services, long startupTime )
            throws ManagementException
    {
        String agentKeyName = registryAgent.getHostName();

        ApplicationContext appCtx = (ApplicationContext) appTree.get(appName);
        if (appCtx == null)
        {
            appCtx = new ApplicationContext( appName, appDescription );
            synchronized (appMap)
            {
                appTree.put(appName, appCtx);
                appMap.put(appCtx.getId(), appCtx);
            }
        }
        // Built directly from the RegistryAgent object, with the initial service list set right
        // away.
        AgentContext agentCtx = new AgentContext(
            registryAgent, agentKeyName, epiConfiguration, startupTime );
        agentCtx.setAppCtx(appCtx);
        agentCtx.setServices(services);

        synchronized(agentMap)
        {
            agentMap.put(agentCtx.getId(), agentCtx);
            agentNameMap.put(agentKeyName, agentCtx);
        }
        return agentCtx.getId();
    }

    /**
     * Each agent connection gets its own handler thread. The handler's constructor builds the
     * object streams, and ObjectInputStream's constructor reads the peer's stream header, so this
     * call blocks until the peer has sent it.
     */
    private void addAgentConnection(Socket socket) throws java.io.IOException
    {
        RequestHandlerThread  requestHandler = new RequestHandlerThread(this, socket);
        Thread thrd = new Thread(requestHandler);
        thrd.start();
        synchronized (requestHandlers)
        {
            requestHandlers.add(requestHandler);
        }
    }

    /**
     * Starts a thread that reads LocateRequests from a redirector connection and tracks it in
     * redirectorList for shutdown.
     */
    private void addRedirector(Socket s) throws java.io.IOException
    {
        if (log.canLogDebug()) log.debug("Registry.addRedirector() from " +
            s.getInetAddress().getHostName() + ":" +
            s.getPort());

        Registry.RedirectorThread redirThrd = new Registry.RedirectorThread(this, s);
        Thread thrd = new Thread(redirThrd);
        thrd.start();
        synchronized (redirectorList)
        {
            redirectorList.add(redirThrd);
        }
    }


    /**
     * Reads the next request; end of stream and any read or cast failure both give null, which
     * RequestHandlerThread treats as a lost connection, so one unreadable object ends that
     * connection.
     */
    private RegistryRequest getRequest(ObjectInputStream ois) throws Exception
    {
        RegistryRequest request = null;

        try
        {
            request = (RegistryRequest) ois.readObject();
        }
        catch (java.io.EOFException eofE)
        {
            request = null;
        }
        catch (Exception e)
        {
            if (log.canLogDebug())
            {
                log.debug("readObject failed: " +
                    " Error = " + e.getLocalizedMessage());
            }
            request = null;
        }
        return request;
    }


    /**
     * In non-local mode opens the agent server socket, then starts the listener and, unless the
     * period is -1, the heartbeat thread. The HTTP listener starts in either mode when a port was
     * configured.
     */
    private void initRegistry() throws ManagementException
    {
        if( isLocalMode() == false )
        {
            // The socket has to be bound before the listener thread runs, because the thread calls
            // accept on it immediately.
            openServerSocket();
            agentListener = new AgentListenerThread(this);
            Thread thrd = new Thread(agentListener);
            thrd.start();
            
            if( heartbeatInterval != -1 )
            {
                agentHeartbeatThread = new AgentHeartbeatThread( this, heartbeatInterval );
                thrd = new Thread( agentHeartbeatThread );
                thrd.start();            
            }
        }
        
        if( httpPortNum != -1 )
        {
            httpListener = new HttpListenerThread(this, httpPortNum);
            Thread thrd = new Thread(httpListener);
            thrd.start();
        }
    }

    /**
     * Port 0 lets the operating system pick a free port; the chosen port is stored and the socket
     * joins the shared list read by getRegistryPorts. A bind failure becomes a
     * ManagementException.
     */
    private void openServerSocket() throws ManagementException{
        SocketConfig scConf = getSocketConfig();
        try{
            serverSocket = scConf.createServerSocket( 0 );
            serverSocketPort = serverSocket.getLocalPort();

            synchronized( serverSockets ){
                serverSockets.add( serverSocket );
            }

            if( log.canLogInfo() )
            {
                log.info( Msg.def.get(Msg.msgServerSocketBoundCN, "Registry",
                    "" + serverSocketPort ) );
            }          
        }catch( IOException ie ){
            throw new ManagementException( ie.toString(), ie );
        }
    }

    /**
     * Removes an agent from every application, dropping any application left with no services,
     * then closes the agent's connection, removes it from both agent maps and removes it as a
     * target from every balancer. Each lock is taken and released in turn: appMap, agentMap,
     * loadBalancerMap.
     */
    private void removeAgent( AgentContext agentContext )
    {
        if( log.canLogDebug() )
            log.debug( "Registry.removeAgent() " + agentContext.getId() );

        synchronized( appMap )
        {
            // A copy is iterated because applications may be removed from appMap inside the loop.
            List appContexts = new ArrayList(appMap.values());
            int n = appContexts.size();
            for (int i=0; i<n; i++)
            {
                ApplicationContext appCtx = (ApplicationContext)appContexts.get(i);
                appCtx.removeAgent(agentContext);
                // An application is dropped from both maps once removing this agent leaves it with
                // zero services.
                if (appCtx.getServices().length == 0)
                {
                    appMap.remove(appCtx.getId());
                    appTree.remove(appCtx.getAppName());
                }
            }
        }
        agentContext.closeConnection();
        synchronized( agentMap )
        {
            agentMap.remove(agentContext.getId());
            agentNameMap.remove(agentContext.getKeyName());
        }
        synchronized( loadBalancerMap )
        {
            BalancerContext[] balCtxs = (BalancerContext[])
                loadBalancerMap.values().toArray(new BalancerContext[0]);
            for( int i=0; i<balCtxs.length; i++ )
            {
                balCtxs[i].removeTarget( agentContext );
            }
        }
    }

    /**
     * Called when a RequestHandlerThread ends. If the handler had learned its node id from an
     * AddServicesRequest and that agent is still registered, the agent is removed as well; a
     * connection that never sent one removes no agent.
     */
    private void removeRegistryConnection(RequestHandlerThread  requestHandler)
    {
        synchronized( requestHandlers )
        {
            requestHandlers.remove( requestHandler );
        }
        String agentId = requestHandler.getNodeId();
        if( agentId != null )
        {
            synchronized( agentMap )
            {
                // Java locks are reentrant, so removeAgent can take the agentMap lock again while
                // it is held here.
                AgentContext ctx = (AgentContext) agentMap.get( agentId );
                if( ctx != null )
                { 
                    removeAgent( ctx );
                }
            }
        }


    }

    /**
     * Sends a RegistryStopRequest to every agent, ignoring send errors, removes each agent, and
     * finally clears all four maps so nothing is left even if a removal missed an entry.
     */
    private void removeAgents()
    {
        if( log.canLogDebug() )
            log.debug( "Registry.removeAgents()" );

        synchronized( agentMap )
        {
            // A copy is iterated because removeAgent deletes entries from agentMap.
            List agents = new ArrayList(agentMap.values());
            RegistryRequest.RegistryStopRequest request = new RegistryRequest.RegistryStopRequest();
            int n = agents.size();
            for( int i=0 ; i<n ; i++ )
            {
                AgentContext agentCtx = (AgentContext) agents.get(i);
                try
                {
                    agentCtx.send(request);
                }
                catch (IOException e)
                {
                    //do nothing, we don't care
                }

                removeAgent( agentCtx );
            }
            appTree.clear();
            appMap.clear();
            agentMap.clear();
            agentNameMap.clear();
        }
    }

    private void removeRedirector(RedirectorThread redirThread)
    {
        if (log.canLogDebug()) log.debug("Registry.removeRedirector() from " +
            redirThread.socket.getInetAddress().getHostName() + ":" +
            redirThread.socket.getPort());

        synchronized (redirectorList)
        {
            redirectorList.remove(redirThread);
        }
    }

    /**
     * Called by the HTTP listener once its port is bound; starts the redirector acceptor only when
     * the base class reports a non-zero redirector port.
     */
    private void setActive()
    {
        if (log.canLogDebug()) log.debug("Registry.setActive()");
        if (getRedirectorPort() != 0)
        {
            redirAcceptor = new RedirectorAcceptorThread(this, getRedirectorPort());
	        Thread thrd = new Thread(redirAcceptor);
            thrd.start();
        }
    }

    /**
     * Answers whether a named service exists in the requesting agent's application. The reply
     * travels over the AgentContext connection, not the handler's stream, and a send failure is
     * dropped without logging. An unknown nodeId throws.
     */
    private void sendQueryServiceReply( RegistryRequest.QueryServiceRequest qsr )
        throws ManagementException
    {
        AgentContext agent = getAgentContext( qsr.nodeId );

        RegistryRequest.QueryServiceReply reply = new RegistryRequest.QueryServiceReply();

        reply.bSvcStarted = agent.getAppCtx().getServiceContextByName(qsr.svcName) != null;

        try
        {
            agent.lock();
            agent.send( reply );
        }
        catch ( IOException e )
        {
            return;
        }
        finally
        {
            agent.unlock();
        }
    }

    /**
     * Writes the GetNodesReply onto the requesting connection's stream. reset() clears the
     * stream's record of objects already written, so the next reply sends current copies instead
     * of references to earlier ones. Write failures are ignored.
     */
    private void sendGetNodesReply( RegistryRequest.GetNodesRequest req,
        ObjectOutputStream oos ) throws ManagementException
    {
        RegistryRequest.GetNodesReply reply = new RegistryRequest.GetNodesReply();

        reply.allNodes = getNodes( req.nodeInfoCls, req.sessInfoCls );

        try
        {
            oos.writeObject( reply );
            oos.reset();
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Runs a Runnable on every agent and then answers the requester. Each agent is locked before
     * anything is sent. Requests go out to all agents, then one reply is read per agent and that
     * agent is unlocked. Send and receive failures are ignored, and the reply to the requester
     * carries no per-agent results.
     */
    private void sendBroadcastRunnableReply( RegistryRequest.BroadcastRunnableRequest bReq,
        ObjectOutputStream oos ) throws ManagementException
    {
        AgentContext[] agents;

        synchronized( agentMap )
        {
            agents = (AgentContext[]) agentMap.values().toArray(new AgentContext[0]);
        }

        RegistryRequest.InvokeRunnableRequest irReq = new RegistryRequest.InvokeRunnableRequest();
        irReq.runnable = bReq.runnable;

        // we lock all to have synchronization
        for( int i=0; i<agents.length; i++ )
            agents[i].lock();

        // All requests are sent before any reply is read, so the agents can run the Runnable at
        // the same time.
        for( int i=0; i<agents.length; i++ )
        {
            try
            {
                agents[i].send( irReq );
            }
            catch (IOException e)
            {
            }
        }

        for( int i=0; i<agents.length; i++ )
        {
            try
            {
                agents[i].receive();
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Unlocking in finally releases each agent even when its receive fails.
                agents[i].unlock();
            }
        }

        // An empty reply just tells the requester that the broadcast has finished.
        RegistryRequest.BroadcastRunnableReply reply =
            new RegistryRequest.BroadcastRunnableReply();

        try
        {
            oos.writeObject( reply );
            oos.reset();
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Every delay milliseconds, sends a HeartbeatRequest to each registered agent and removes any
     * agent whose send fails. With the default 60000 ms a dead agent is noticed within about a
     * minute plus one round.
     */
    private static class AgentHeartbeatThread implements Runnable
    {
        private Registry registry;
        private long delay;
        /**
         * Volatile so stop() on another thread is seen by the loop without further locking.
         */
        private volatile boolean bRunning = true;
        private Thread thread;         // used to interrupt
        
        AgentHeartbeatThread( Registry registry, long delay )
        {
            this.registry = registry;
            this.delay = delay;
        }
        
        /**
         * Clears the flag and interrupts the sleep so the loop exits without waiting out the
         * delay.
         */
        void stop()
        { 
            bRunning = false;
            interruptThread( thread );
        }
    
        public void run()
        {
            RegistryRequest heartbeatRequest = new RegistryRequest.HeartbeatRequest();
            
            // Recorded so stop() can interrupt this thread; a stop() before this line has nothing
            // to interrupt.
            thread = Thread.currentThread();
             
            if( log.canLogDebug() )
                log.debug( "Registry.AgentHeartbeatThread started" );
            try
            {
                while( bRunning )
                {
                    List agents;
                    
                    // The agent list is copied under the lock, and the sends run without holding
                    // agentMap.
                    synchronized( registry.agentMap )
                    {
                        agents = new ArrayList(registry.agentMap.values());
                    }
                    int n = agents.size();
                    for( int i=0; i<n; i++ )
                    {
                        AgentContext agentCtx = (AgentContext) agents.get(i);
                        
                        agentCtx.lock();
                        // Ensures the agent is unlocked exactly once: the catch unlocks before
                        // removeAgent runs, and finally then skips the unlock.
                        boolean isLocked = true; 
                        try
                        {
                            agentCtx.send( heartbeatRequest );  // send nop, to see if agent still alive
                        }
                        catch( IOException e )
                        {
                            if( isLocked )
                            {
                                isLocked = false;
                                agentCtx.unlock();
                            }
                            // Only the send is checked; the heartbeat expects no reply.
                            registry.removeAgent( agentCtx );
                            if( log.canLogDebug() )
                                log.debug( "Registry.AgentHeartbeatThread.run() invalid registry detected: " +
                                    agentCtx.getId() );
                        }
                        finally
                        {
                            if( isLocked )
                                agentCtx.unlock();
                        }
                    }
                    try
                    {
                        // An interrupt only ends the sleep early; the loop then re-checks
                        // bRunning.
                        Thread.sleep( delay );
                    }catch( InterruptedException ie ){ };
                }
            }catch( Exception e )
            {
                // Errors after stop() are expected as threads shut down and are not logged.
                if( bRunning )
                {
                    if( log.canLogError() )
                        log.error( e.getLocalizedMessage(), e );
                }
            }
            if( log.canLogDebug() )
                log.debug( "Registry.AgentHeartbeatThread stopped" );
        }
    }

    /**
     * Accepts connections on the agent server socket, checks the header of each, and hands valid
     * ones to addAgentConnection.
     */
    private static class AgentListenerThread implements Runnable
    {
        private volatile boolean bRunning = true;
        private Registry registry;
        private Thread thread;         // used to interrupt

        AgentListenerThread(Registry registry)
        {
            this.registry = registry;
        }

        /**
         * Clears the flag and interrupts the thread, then connects to its own port so a blocked
         * accept() returns. Finally it removes the server socket from the shared list and closes
         * it.
         */
        public void stop()
        {
            bRunning = false;
            interruptThread( thread );

            if( registry.serverSocket != null )
            {
                try
                {
                    SocketConfig scConf = registry.getSocketConfig();
                    // The throwaway connection is closed at once; the accepting loop sees bRunning
                    // false and closes its end.
                    Socket s = scConf.createSocket(InetAddress.getLocalHost(),
                        registry.serverSocket.getLocalPort() );
                    s.close();
                }
                catch (IOException ie)
                {
                    if( log.canLogDebug() )
                        log.warning( ie.getLocalizedMessage(), ie );
                }
                finally{
                    synchronized( serverSockets ){
                        serverSockets.remove(registry.serverSocket);
                    }
                    try{
                        registry.serverSocket.close();
                    }catch( IOException ie ){
                        if( log.canLogDebug() )
                        {
                            log.warning( ie.getLocalizedMessage(), ie );
                        }
                    }
                }
            }

        }

        public void run()
        {
            thread = Thread.currentThread();
            if (log.canLogDebug()) log.debug("Registry.AgentListenerThread started");
            SocketConfig scConf = registry.getSocketConfig();
            while (bRunning)
            {
                try
                {
                    // The loop blocks here until a connection arrives.
                    Socket socket = registry.serverSocket.accept(); // blocks until connect
                    if( bRunning ){
                        scConf.initSocket(socket);
                        // A connection must send the 16 header bytes within 30 s;
                        // isValidateServerSocketConnection closes it otherwise.
                        if (isValidateServerSocketConnection(registry.serverSocket,
                            socket, "Registry"))
                        {
                            registry.addAgentConnection(socket);
                        }
                    }else{
                        socket.close();
                    }
                }
                catch (Exception ie)
                {
                    // Failures are logged only while running, so the exceptions caused by stop()
                    // stay quiet.
                    if (bRunning)
                    {
                        if (log.canLogError())
                        {
                            log.error(ie.toString(), ie);
                        }
                    }
                }
            }
            if (log.canLogDebug()) log.debug("Registry.AgentListenerThread stopped");
        }
    }

    /**
     * Binds the configured HTTP port, retrying every standbyDelay ms while the port is taken, then
     * activates the redirector acceptor and starts an HttpClientThread for each accepted
     * connection. Client threads are tracked in clientThreads so stop() can end them.
     */
    private static class HttpListenerThread implements Runnable
    {
        private int port;
        private Registry registry;
        private ClientHandler handler;
        private ServerSocket socket;
        private volatile boolean bRunning = true;
        /**
         * Active client threads; shared with the client threads, which remove themselves, so every
         * access locks it.
         */
        private HashSet clientThreads = new HashSet();
        private Thread thread;       // used to interrupt

        HttpListenerThread(Registry registry, int httpPort)
        {
            this.registry = registry;
            handler = new ClientHandler(registry);
            port = httpPort;
        }

        /**
         * Wakes accept() with a throwaway connection, closes and unlists the server socket, then
         * stops every client thread and empties the set.
         */
        private void stop()
        {
            if (log.canLogDebug())
            {
                log.debug("Registry.HttpListenerThread.stop() for port " + port);
            }

            bRunning = false;
            interruptThread( thread );

            if( socket != null )
            {
                try
                {
                    SocketConfig scConf = registry.getSocketConfig();
                    Socket s = scConf.createSocket(InetAddress.getLocalHost(),
                        socket.getLocalPort() );
                    s.close();
                }catch (IOException ie){
                    if( log.canLogDebug() )
                    {
                        log.warning( ie.getLocalizedMessage(), ie );
                    }
                }
                finally{
                    synchronized( serverSockets ){
                        serverSockets.remove( socket );
                    }
                    try{
                        socket.close();
                    }catch( IOException ie ){
                        if( log.canLogDebug() )
                        {
                            log.warning( ie.getLocalizedMessage(), ie );
                        }
                    }
                }
            }

            // Locked so client threads finishing at the same time cannot modify the set during the
            // walk.
            synchronized (clientThreads)
            {
                Iterator iterator = clientThreads.iterator();
                while (iterator.hasNext())
                {
                    HttpClientThread httpThread = (HttpClientThread) iterator.next();
                    httpThread.stop();
                }
                clientThreads.clear();
            }
        }



        public void run()
        {
            thread = Thread.currentThread();
            if (log.canLogDebug())
            {
                log.debug("Registry.HttpListenerThread started for port " + port);
            }
            // Ensures the standby message is logged once per run, not on every retry.
            boolean bStandbyReported = false;
            boolean bStandby = true;
            SocketConfig scConf = registry.getSocketConfig();
            while (bStandby && bRunning)
            {
                try
                {
                    // The loop repeats while the port is taken; a bind on the first try leaves
                    // after one pass.
                    socket = scConf.createServerSocket(port);
                    synchronized( serverSockets ){
                        serverSockets.add( socket );
                    }

                    if( log.canLogInfo() )
                    {
                        log.info( Msg.def.get(Msg.msgServerSocketBoundCN, "Registry",
                            "" + socket.getLocalPort() ) );
                    }
                }
                catch (java.net.BindException be)
                {
                    // A BindException means the port is taken, for example by another registry;
                    // this instance waits in standby and retries.
                    if( bStandbyReported == false )
                    {
                        if( log.canLogInfo() )
                        {
                            log.info(Msg.def.get(Msg.msgRegistryStandbyCN, Integer.toString(port)));
                        }
                        bStandbyReported = true;
                    }
                    // After the delay, continue re-checks bRunning, so stop() ends the standby
                    // loop.
                    try { Thread.sleep(registry.standbyDelay); } catch (InterruptedException e) {}
                    continue; //try again
                }
                catch (java.io.IOException ie)
                {
                    if (log.canLogError())
                    {
                        log.error(ie.toString(), ie);
                    }
                }
                // Reached on success or on any other IOException; either way the retry loop ends.
                bStandby = false;
            }


            try
            {
                // Redirector acceptance starts only after the standby wait is over.
                registry.setActive();
                while (bRunning)
                {
                    Socket connection;
                    try
                    {
                        // The loop blocks here until a client connects.
                        connection = socket.accept(); // blocks until connect
                        if( bRunning )
                        {
                        	scConf.initSocket(connection);
                        }
                        else
                            connection.close();
                    }
                    catch (java.net.SocketException e)
                    {
                        if (log.canLogError()) log.error(Msg.def.get(Msg.errHttpAcceptCN, e.getLocalizedMessage()), e);
                        // After a SocketException the loop goes round again and re-checks
                        // bRunning.
                        connection = null;
                        continue;
                    }
                    if( bRunning )
                    {
                        try
                        {
                            HttpClientThread httpThread =
                                new HttpClientThread(connection, handler, this);
                            synchronized (clientThreads)
                            {
                                // Registered before the thread starts so stop() can find it from
                                // the moment it runs.
                                clientThreads.add(httpThread);
                            }
    
                            Thread thrd = new Thread(httpThread);
                            thrd.start();
                        }
                        catch (Exception e)
                        {
                            if (log.canLogError()) log.error(e.getLocalizedMessage(), e);
                        }
                    }
                }
            }
            catch (java.io.IOException ie)
            {
                if( bRunning )
                {
                    if (log.canLogError())
                    {
                        log.error(ie.toString(), ie);
                    }
                }
            }
            if (log.canLogDebug())
            {
                log.debug("Registry.HttpListenerThread stopped for port " + port);
            }
        }

        /**
         * Called by a client thread that finishes by itself.
         */
        public void removeClientThread(HttpClientThread thread)
        {
            synchronized (clientThreads)
            {
                clientThreads.remove(thread);
            }
        }
    }

    /**
     * Serves one HTTP connection: opens data streams on the socket and passes itself to the shared
     * ClientHandler, which uses the stream getters and may poll isRunning.
     */
    static class HttpClientThread implements Runnable
    {
        private Socket s;
        private HttpListenerThread parent;
        private ClientHandler clientHandler;
        private volatile boolean bRunning = true;
        private DataInputStream in;
        private DataOutputStream out;
        private Thread thread;      // used to interrupt

        HttpClientThread(Socket s, ClientHandler clientHandler, HttpListenerThread parent)
        {
            this.s = s;
            this.clientHandler = clientHandler;
            this.parent = parent;
        }

        /**
         * Cleared by stop(); lets the handler notice that the listener is shutting down.
         */
        public boolean isRunning()
        {
            return bRunning;
        }

        public InputStream getInputStream()
        {
            return in;
        }

        public OutputStream getOutputStream()
        {
            return out;
        }

        /**
         * Closes the input stream, the output stream and the socket separately, so a failure on
         * one still closes the others.
         */
        private void closeConnections()
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (java.io.IOException e)
            {
            }
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (java.io.IOException e)
            {
            }
            try
            {
                if (s != null)
                {
                    s.close();
                }
            }
            catch (java.io.IOException e)
            {
            }
        }

        /**
         * Clears the flag, interrupts, and closes the streams and socket so blocked I/O in the
         * handler ends.
         */
        private void stop()
        {
            if (log.canLogDebug()) log.debug("Registry.HttpClientThread.stop()");

            bRunning = false;
            interruptThread( thread );
            closeConnections();
        }


        public void run()
        {
            thread = Thread.currentThread();
            if (log.canLogDebug()) log.debug("Registry.HttpClientThread started");
    
            try
            {
                in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
            }
            catch (java.io.IOException e)
            {
                if (log.canLogError()) log.error(e.getLocalizedMessage(), e);
            }
            // The ClientHandler runs on this thread until it returns.
            clientHandler.process(this);
            // When stop() ended the run, the parent has already cleared its set and the
            // connections are closed, so this cleanup runs only for a normal finish.
            if( bRunning )
            {
                parent.removeClientThread(this);
                closeConnections();
            }
            if (log.canLogDebug()) log.debug("Registry.HttpClientThread stopped");
        }
    }



    /**
     * Binds the redirector port once, without retries, and passes every accepted connection to
     * addRedirector.
     */
    private static class RedirectorAcceptorThread implements Runnable
    {
        private Registry registry;
        private int redirectorPort;
        private ServerSocket redirSocket;
        private volatile boolean bRunning = true;
        private Thread thread;        // used to interrupt

        RedirectorAcceptorThread(Registry registry, int redirectorPort)
        {
            this.registry = registry;
            this.redirectorPort = redirectorPort;
        }

        /**
         * Same shutdown sequence as the other acceptors: flag, interrupt, throwaway connection to
         * wake accept(), unlist, close.
         */
        private void stop()
        {
            bRunning = false;
            interruptThread( thread );

            if( redirSocket != null )
            {
                try
                {
                    SocketConfig scConf = registry.getSocketConfig();
                    Socket s = scConf.createSocket(InetAddress.getLocalHost(),
                        redirSocket.getLocalPort() );
                    s.close();
                }
                catch (IOException ie)
                {
                    if( log.canLogDebug() )
                    {
                        log.warning( ie.getLocalizedMessage(), ie );
                    }
                }
                finally{
                    synchronized( serverSockets ){
                        serverSockets.remove(redirSocket);
                    }
                    try{
                        redirSocket.close();
                    }catch( IOException ie ){
                        if( log.canLogDebug() )
                        {
                            log.warning( ie.getLocalizedMessage(), ie );
                        }
                    }
                }
            }
        }


        public void run()
        {
            thread = Thread.currentThread();
            if (log.canLogDebug())
            {
                log.debug("Registry.RedirectorAcceptorThread started for port " +
                    redirectorPort);
            }

            SocketConfig scConf = registry.getSocketConfig();
            try
            {
                // A bind failure here ends the thread; the error is logged if it was not caused by
                // stop().
                redirSocket = scConf.createServerSocket(redirectorPort);
                synchronized( serverSockets ){
                    serverSockets.add( redirSocket );
                }
                if( log.canLogInfo() )
                {
                    log.info( Msg.def.get(Msg.msgServerSocketBoundCN,
                        "RegistryRedirectorAcceptor",
                        "" + redirSocket.getLocalPort()) );
                }


                while (bRunning)
                {
                    try
                    {
                        Socket connection = redirSocket.accept(); // blocks until connects
                        if( bRunning )
                        {
                            scConf.initSocket( connection );
                            registry.addRedirector( connection );
                        }else
                            connection.close();
                    }
                    catch (Exception e)
                    {
                        // A failure on one connection is logged and the loop keeps accepting.
                        if (log.canLogError())
                        {
                            log.error(e.toString(), e);
                        }
                    }
                }
            }
            catch (java.io.IOException ie)
            {
                if( bRunning )
                {
                    if (log.canLogError())
                    {
                        log.error(ie.toString(), ie);
                    }
                }
            }
            if (log.canLogDebug())
            {
                log.debug("Registry.RedirectorAcceptorThread stopped for port " +
                    redirectorPort);
            }
        }
    }



    /**
     * Reads RegistryRequest objects from one redirector connection. LocateRequests are forwarded
     * with the sender's address; other types are logged at debug.
     */
    private static class RedirectorThread implements Runnable
    {
        private Socket socket;
        private Registry registry;
        private volatile boolean bRunning = true;
        private ObjectInputStream ois;
        private Thread thread;       // used to interrupt

        RedirectorThread(Registry registry, Socket s)
        {
            this.registry = registry;
            socket = s;
        }

        /**
         * Clears the flag and interrupts the thread; the socket stays open.
         */
        void stop()
        {
            bRunning = false;
            interruptThread( thread );
        }

        public void run()
        {
            thread = Thread.currentThread();
            int port = socket.getPort();
            if (log.canLogDebug()) log.debug("Registry.RedirectorThread started for port " + port);

            try
            {
                ois = new ObjectInputStream(socket.getInputStream());
                // The filter is installed before the first readObject, so every object read on
                // this stream passes through it.
                ois.setObjectInputFilter(IoUtil.serialFilterCN);
                RegistryRequest request;
                while (bRunning)
                {
                    request = null;
                    try
                    {
                        // Blocks until the next object arrives.
                        request = (RegistryRequest) ois.readObject(); // blocks until connects
                        if (bRunning)
                        {
                            switch (request.getRequestType().value)
                            {
                                case RegistryRequestType.locateEnumValCN:
                                    RegistryRequest.LocateRequest lRequest =
                                        (RegistryRequest.LocateRequest) request;
                                    // The agent address is taken from the socket's peer address,
                                    // replacing any value carried in the request.
                                    lRequest.addr = socket.getInetAddress();
                                    registry.forwardRequest(lRequest);
                                    break;

                                default:
                                    if( log.canLogDebug() )
                                    {
                                        log.debug("Unexpected request type.");
                                    }
                                    break;
                            }
                        }
                    }
                    catch (java.io.IOException e)
                    {
                        // Rethrown to the outer catch, which ends the loop; only non-I/O failures
                        // below keep the connection alive.
                        throw e; // the stream is closed or broken: the connection ends
                    }
                    catch (Exception e)
                    {
                        // Unknown classes, filter rejections and bad casts are logged at debug and
                        // reading continues with the next object.
                        if (log.canLogDebug())
                        {
                            log.debug("readObject failed: " +
                                " Error = " + e.getLocalizedMessage());
                        }
                    }
                }

            }
            catch (java.io.IOException e)
            {
                if( bRunning )
                {
                    if (log.canLogError())
                    {
                        log.error(Msg.def.get(Msg.errRegistryRedirSocketCN, Integer.toString(port),
                            e.getLocalizedMessage()), e);
                    }
                }
            }
            // After a stop() the list is managed by shutdown, so the thread removes itself only
            // after a normal end.
            if( bRunning )
            {
                registry.removeRedirector( this );
            }
            if (log.canLogDebug()) log.debug("Registry.RedirectorThread stopped for port " + port);
        }
    }


    /**
     * Serves one agent connection: reads requests in a loop and dispatches them to the registry
     * until the stream fails, a ShutdownReply arrives or stop() is called, then deregisters
     * itself.
     */
    private static class RequestHandlerThread implements Runnable
    {
        private Registry registry;
        private Socket s;
        private volatile boolean bRunning = true;
        private ObjectOutputStream oos;
        private ObjectInputStream ois;
        private Thread thread;        // used to interrupt
        /**
         * Set from the first AddServicesRequest on this connection; removeRegistryConnection uses
         * it to remove the agent when the connection ends.
         */
        private String nodeId = null;

        public RequestHandlerThread(Registry registry, Socket s) throws java.io.IOException
        {
            this.registry = registry;
            this.s = s;
            // The output stream is created first because its constructor writes the stream header
            // that the peer's ObjectInputStream constructor waits for. If both sides built their
            // input stream first, each would wait for the other.
            oos = new ObjectOutputStream(s.getOutputStream());
            ois = new ObjectInputStream(s.getInputStream());
        }

        public String getNodeId()
        {
            return nodeId;
        }

        /**
         * Closing the socket and streams makes a blocked readObject fail, so the loop ends even
         * without the interrupt.
         */
        public void stop()
        {
            bRunning = false; 
            interruptThread( thread );

            if( s != null )
            {
                try
                {
                    s.close();
                }catch( IOException ie ){ };
            }
            if( oos != null )
            {
                try
                {
                    oos.close();
                }catch( IOException ie ){ };
                oos = null;
            }
            if( ois != null )
            {
                try
                {
                    ois.close();
                }catch( IOException ie ){ };
                ois = null;
            }
        }

        public void run()
        {
            thread = Thread.currentThread();
            int port = s.getPort();
            if (log.canLogDebug())
            {
                log.debug("Registry.RequestHandlerThread started for port " + port);
            }
            
            try
            {
                // Each request runs fully on this thread, so the requests on one connection are
                // handled in order.
                while (bRunning)
                {
                    RegistryRequest request = registry.getRequest( ois );
                    if( request == null )
                    {
                        if( log.canLogDebug() )
                        {
                            log.debug("Registry.RequestHandlerThread connection has been lost; port=" +
                                port);
                        }
                        // A null request means the stream ended or held an unreadable object, and
                        // the loop stops.
                        bRunning = false;
                    }
                    else
                    {
                        if( log.canLogDebug() )
                        {
                            log.debug("Registry.RequestHandler thread process request = " +
                                request.getRequestType());
                        }
                        switch (request.getRequestType().value)
                        {
                            case RegistryRequestType.queryServiceRequestEnumValCN:
                                RegistryRequest.QueryServiceRequest qsr =
                                    (RegistryRequest.QueryServiceRequest) request;
                                registry.sendQueryServiceReply( qsr );
                                break;
                
                            case RegistryRequestType.addServicesRequestEnumValCN:
                                RegistryRequest.AddServicesRequest  svcAddReq =
                                    (RegistryRequest.AddServicesRequest) request;
                                // Recorded before the services are added, so the agent is removed
                                // on disconnect even if addAgentSvc throws.
                                nodeId = svcAddReq.nodeId;
                                registry.addAgentSvc(svcAddReq);
                                break;
                            
                            case RegistryRequestType.shutdownReplyEnumValCN:
                                RegistryRequest.ShutdownReply sdr =
                                    (RegistryRequest.ShutdownReply) request;
                                // Removing the agent lets stopServices' wait loop go on to the
                                // next agent.
                                if( registry.isValidAgent( sdr.nodeId ))
                                {
                                    AgentContext agentCtx = registry.getAgentContext( sdr.nodeId );
                                    registry.removeAgent( agentCtx );
                                }
                                // stop() clears bRunning, so the loop exits and the closing
                                // exceptions are not logged.
                                stop(); // end this thread
                                break;
                                
                            case RegistryRequestType.heartbeatRequestEnumValCN:
                                break; // ignored
                
                            case RegistryRequestType.broadcastRunnableRequestEnumValCN:
                                RegistryRequest.BroadcastRunnableRequest req =
                                    (RegistryRequest.BroadcastRunnableRequest) request;
                                // The reply goes back over this connection's own output stream.
                                registry.sendBroadcastRunnableReply( req, oos );
                                break;
                                
                            case RegistryRequestType.getNodesRequestEnumValCN:
                                RegistryRequest.GetNodesRequest req1 =
                                        (RegistryRequest.GetNodesRequest) request;
                                registry.sendGetNodesReply( req1, oos );
                                break;
                                
                            default:
                                if( log.canLogDebug() ) log.debug("Unexpected request type.");
                                break;
                        }
                    }
                }

            }
            catch (Exception e)
            {
                if( bRunning )
                {
                    if (log.canLogError())
                    {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // Whichever way the loop ended, the socket is closed and the handler deregistered.
            try
            {
                s.close();
            }catch( java.io.IOException ie ){ };
            registry.removeRegistryConnection( this );

            if (log.canLogDebug()) log.debug("Registry.RequestHandlerThread stopped for port " + port);
        }
    }
    
    /**
     * Skips the interrupt when the thread field is still null, which happens when stop() is called
     * before run() has recorded its thread.
     */
    private static void interruptThread( Thread thread )
    {
        if( thread != null )
        {
            EpiThread.interrupt( thread );
        }
    }

    /**
     * Client half of the header handshake: writes the 16 preamble bytes and flushes so they leave
     * immediately.
     */
    static void sendSocketHeader(
        Socket socket) throws java.io.IOException
    {
        OutputStream os = socket.getOutputStream();
        os.write(socketHeaderBytes);
        os.flush();
    }


    /**
     * Checks that a new connection starts with the 16 preamble bytes, allowing 30 s in total. The
     * first read may block up to 30 s. While bytes are missing, it sleeps 1 s and reads again with
     * the remaining time as the timeout. An exact match returns true; anything else closes the
     * socket, logs a warning with the caller, the local port and the peer, and returns false.
     */
    static boolean isValidateServerSocketConnection(
        ServerSocket serverSocket,
        Socket socket,
        String caller)
    throws java.net.SocketException
    {
        boolean valid = false;
        int maxWaitTime = 30000;

        if (log.canLogDebug())
        {
            log.debug("Validating socket connection from " +
                socket.getInetAddress().getHostAddress() + ":" +
                socket.getPort());
        }

        // Saved so finally can restore it; the caller's later reads are not bound by the 30 s
        // timeout.
        int origSoTimeout = socket.getSoTimeout();
        socket.setSoTimeout(maxWaitTime);
        try
        {
            InputStream inputStream = socket.getInputStream();

            int newBytes;
            long endTime = System.currentTimeMillis() + maxWaitTime;
            byte[] readBytes = new byte[socketHeaderBytes.length];
            int numReadBytes = inputStream.read(readBytes,  0, socketHeaderBytes.length);
            // A read of -1, end of stream, is counted as zero bytes.
            if (numReadBytes < 0)
                numReadBytes = 0;
            // Remaining milliseconds; for example, a first read that returned after 2 s leaves
            // about 28000.
            int tm = (int)(endTime - System.currentTimeMillis());
            while (numReadBytes < socketHeaderBytes.length && tm > 0)
            {
                try
                {
                    // A 1 s pause between partial reads; an interrupt gives up, and the header is
                    // then judged as read so far.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    break;
                }

                // The loop runs only while tm is positive, so the timeout is never 0, which would
                // mean waiting without limit.
                socket.setSoTimeout(tm);
                newBytes = inputStream.read(readBytes, numReadBytes,
                    socketHeaderBytes.length - numReadBytes);
                if (newBytes < 0)
                    break; // peer closed the connection
                numReadBytes += newBytes;
                tm = (int)(endTime - System.currentTimeMillis());
            }

            // Short input is rejected; a full header must match at every position.
            if (numReadBytes == socketHeaderBytes.length)
            {
                valid = true;
                for (int i = 0; i < socketHeaderBytes.length; i++)
                {
                    if (readBytes[i] != socketHeaderBytes[i])
                    {
                        valid = false;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Timeouts and other read errors leave valid false, so the connection is rejected
            // below.
            if (log.canLogError())
                log.error(e.getLocalizedMessage(), e);
        }
        finally
        {
            // Restoring can itself throw SocketException, which the signature passes on to the
            // caller.
            socket.setSoTimeout(origSoTimeout);
        }
        if (valid == false)
        {
            try
            {
                // Rejected sockets are closed here, so callers only act on true.
                socket.close();
            }
            catch (IOException e)
            {
                log.error(e.getLocalizedMessage(), e);
            }

            String hostStr = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            log.warning(Msg.def.get(Msg.wrnUnAuthSocketConnectCN,
                caller, "" + serverSocket.getLocalPort(), hostStr));
        }
        return valid;
    }
    
    /**
     * Enables the destination in the local balancers. Only if some balancer accepted the change is
     * it broadcast to the other registry nodes of this application.
     */
    public boolean enableDestination( String destination )
    {
        boolean bRet = ___EPI___enableDestination( true, destination );
        if( bRet )
            broadcastEnabledChange( true, destination );
        return bRet;
    }
    
    /**
     * Disabling counterpart of enableDestination, with the same broadcast rule.
     */
    public boolean disableDestination( String destination )
    {
        boolean bRet = ___EPI___enableDestination( false, destination );
        if( bRet )
            broadcastEnabledChange( false, destination );
        return bRet;
    }
    
    /**
     * Reports the state of the first target whose destination equals the trimmed argument,
     * searching balancers in map order. A destination no balancer knows counts as enabled.
     */
    public boolean isDestinationEnabled( String destination )
    {
        destination = destination.trim();
        BalancerContext[] balCtxs;
        synchronized( loadBalancerMap )
        {
            balCtxs = (BalancerContext[])
                loadBalancerMap.values().toArray( new BalancerContext[0] );
        }
        for( int i=0; i<balCtxs.length; i++ )
        {
            BalanceTarget[] targets = balCtxs[i].getLoadBalancer().getAllTargets(); 
            for( int j=0; j<targets.length; j++ )
            {
                if( targets[j].getDestination().equals( destination ))
                {
                    return targets[j].isEnabled();
                }
            }
        }
        return true;
    }
    
    /**
     * Applies an enable or disable to the first balancer that accepts the destination and returns
     * whether any did. broadcastEnabledChange invokes this method by name on other nodes; it does
     * not broadcast again itself, so a change is not echoed back.
     */
    public boolean ___EPI___enableDestination( boolean bEnable, String destination )
    {
        BalancerContext[] balCtxs;
        
        // The balancers are copied under the lock, and the balancer calls run outside it.
        synchronized( loadBalancerMap )
        {
            balCtxs = (BalancerContext[])
                loadBalancerMap.values().toArray( new BalancerContext[0] );
        }
        
        destination = destination.trim();
        
        for( int i=0; i<balCtxs.length; i++ )
        {
            if( bEnable )
            {
                if( balCtxs[i].getLoadBalancer().enableDestination(destination.trim()))
                    return true;
            }
            else
            {
                if( balCtxs[i].getLoadBalancer().disableDestination(destination.trim()))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Formats a table of every balancer target: destination, service name, load and enabled flag.
     * Each of the first three columns is as wide as its longest entry or header, plus two. For
     * example, a 10-character header with a longest destination of 15 gives a 17-wide column. An
     * '=' rule as long as the header line separates the header from the rows.
     */
    public String listDestinations()
    {
        String destStr = Msg.def.get(Msg.msgDestCN);
        String svcNameStr = Msg.def.get(Msg.msgSvcNameCN);
        String loadStr = Msg.def.get(Msg.msgLoadCN);
        String enabledStr = Msg.def.get(Msg.msgEnabledCN);
        int destLen = destStr.length();
        int svcNameLen = svcNameStr.length();
        int loadLen = loadStr.length();
        StringBuffer buf = new StringBuffer();
        BalancerContext[] balCtxs;

        synchronized( loadBalancerMap )
        {
            balCtxs = (BalancerContext[])
                loadBalancerMap.values().toArray(new BalancerContext[0]);
        }
            
        for( int i=0; i<balCtxs.length; i++ )
        {
            int len = balCtxs[i].getSvcName().length();
            if( len > svcNameLen )
                svcNameLen = len;

            BalanceTarget[] targets = balCtxs[i].getLoadBalancer().getAllTargets(); 
            for( int j=0; j<targets.length; j++ )
            {
                len = targets[j].getDestination().length();
                if( len > destLen )
                    destLen = len;
                
                // Loads are measured by their decimal digits, so a load of 1234 needs four
                // characters.
                len = Integer.toString( targets[j].getLoad()).length();
                if( len > loadLen )
                    loadLen = len;
            }
        }
        // Two extra characters separate the columns.
        destLen += 2;
        svcNameLen += 2;
        loadLen += 2;
        
        buf.append( getPaddedStr( destStr, destLen, ' ' ));
        buf.append( getPaddedStr( svcNameStr, svcNameLen, ' ' ));
        buf.append( getPaddedStr( loadStr, loadLen, ' ' ));
        buf.append( enabledStr );
        int len = buf.length();
        // The rule matches the header line's length, including the enabled header, which is not
        // padded.
        buf.append( "\n" ).append( getPaddedStr( null, len, '=' )).append( "\n" );

        for( int i=0; i<balCtxs.length; i++ )
        {
            BalanceTarget[] targets = balCtxs[i].getLoadBalancer().getAllTargets(); 
            for( int j=0; j<targets.length; j++ )
            {
                buf.append( getPaddedStr( targets[j].getDestination(), destLen, ' ' ));
                buf.append( getPaddedStr( balCtxs[i].getSvcName(), svcNameLen, ' ' ));
                buf.append( getPaddedStr( "" + targets[j].getLoad(), loadLen, ' ' ));
                buf.append( targets[j].isEnabled() ).append( "\n" );
            }
        }
        return buf.toString();
    }
    
    /**
     * Repeats a destination change on the other registry nodes. It picks the application whose
     * name matches the local agent's, and does nothing unless that application has more than one
     * agent. Each agent hosting a service named like this registry gets ___EPI___enableDestination
     * with the flag as "true" or "false" and the destination.
     */
    private void broadcastEnabledChange( boolean bEnable, String destination )
    {
        String appName = BootstrapFactory.get().getAgent().getAppName();
        String registryName = getName();
        String[] paramValues = new String[]{ Boolean.toString(bEnable), destination }; 
        // The user argument is not used by getApplications, so every application is searched.
        ApplicationContext[] appCtx = getApplications("");
        AgentContext[] agents = null;
        for( int i=0; i<appCtx.length; i++ )
        {
            if( appCtx[i].getAppName().equals( appName))
            {
                agents = appCtx[i].getAgents();
                break;
            }
        }
        
        // A single agent means there is no other node to tell.
        if( agents != null && agents.length > 1 )
        {
            for( int i=0; i< agents.length; i++ )
            {
                ServiceContext[] svcs = agents[i].getServices();
                boolean bRegistry = false;
                for( int j=0; j<svcs.length; j++ )
                {
                    if( svcs[j].getServiceName().equals( registryName ))
                    {
                        bRegistry = true;
                        break;
                    }
                }
                
                if( bRegistry )
                {
                    NodeInfoCls node = new NodeInfoCls();
                    node.setAgent( agents[i] );
                    try
                    {
                        node.invokeMethod(
                            registryName,
                            "___EPI___enableDestination", paramValues );
                    }
                    catch( ManagementException e )
                    {
                        // A failure on one agent is logged and the remaining agents are still
                        // tried.
                        if (log.canLogError())
                        {
                            log.error(e.getLocalizedMessage(), e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Right-pads str with padChar up to len; a null str yields len pad characters, and a longer
     * str is returned whole. For example ("ab", 5, ' ') gives "ab   ".
     */
    private String getPaddedStr( String str, int len, char padChar )
    {
        StringBuffer buf = new StringBuffer( len );
        if( str != null )
            buf.append( str );
        while( buf.length() < len )
            buf.append( padChar );
        return buf.toString();
    }
}
