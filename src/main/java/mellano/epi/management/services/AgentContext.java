/*
 * Represents one registry agent, either remote or in-process, and carries requests to it. A remote
 * context opens a socket to the agent's host and port, sends a header through
 * Registry.sendSocketHeader and wraps the socket in object streams. A local context holds a
 * RegistryAgent and calls it directly. send runs the request in a RequestRunnable, waiting up to
 * the registry's maximum wait time, and receive then reads the reply from the stream or takes the
 * local result send stored, so each receive follows a send. The context also records agent
 * identity, offered services and dependent agents, and offers a token lock.
 */
package mellano.epi.management.services;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ServiceStatus;
import mellano.epi.net.SocketConfig;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.SyncExecutor;
import mellano.epi.util.TestUtil;
import mellano.epi.util.TimeManagerFactory;
import mellano.epi.util.params.AnyObjectHolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class AgentContext {

    static final AgentContext[] EMPTY_ARRAY = new AgentContext[0];

    /**
     * Global id sequence, advanced under the class lock in init, so the first context to get an id
     * gets "1", the next "2".
     */
    private static long agentIdCounter = 0;

    /**
     * Both streams stay null for local contexts; the output stream also serves as the lock that
     * keeps concurrent requests from interleaving their writes.
     */
    private ObjectInputStream ois = null;

    private ObjectOutputStream oos = null;

    private Socket socket;

    private InetAddress agentHost;
    /**
     * Replaced by the given or resolved host name when one is available; dispLocalRegistry treats
     * this default as a cue to show the address instead.
     */
    private String agentHostName = "localhost";

    private String nodeName;

    private String appserverName;

    /**
     * Stays -1 for local contexts, whose constructor never sets a port.
     */
    private int agentPortNum = -1;

    private String agentName;

    /**
     * Set only by init, so it stays null for temporary and copied contexts.
     */
    private String agentId;

    private ApplicationContext appCtx;

    /**
     * Services keyed by service name: the TreeMap keeps getServices in name order, and adding a
     * second service with the same name replaces the first.
     */
    private TreeMap serviceMap = new TreeMap();

    private String[] servicesList = null;

    private static final Log log = LogManagerCls
            .findLog(AgentContext.class);

    /**
     * Token holder behind lock and unlock.
     */
    private SyncExecutor syncExecutor = new SyncExecutor();

    private Date startupDate;
    
    private String epiConfiguration;

    private String[] remoteDepSvcs = null;

    /**
     * Agents that depend on this one; hasDependentAgents prunes entries the application context no
     * longer accepts.
     */
    private ArrayList depAgentList = new ArrayList();

    private String keyName;

    /**
     * Non-null only for an in-process agent; whether it is null switches send, receive and
     * RequestRunnable between the socket path and direct calls.
     */
    private RegistryAgent localRegistryAgent;

    /**
     * Outcome of the last local request, left by send for the following receive.
     */
    private Object localRequestObj;

    /**
     * Copies only the address and local agent of another context, not its names, id, services or
     * startup date; setDispName is not called here, so toString returns an empty string.
     */
    public AgentContext(AgentContext agent) throws ManagementException {

        this.agentHost = agent.agentHost;
        this.agentPortNum = agent.agentPortNum;
        this.agentHostName = agent.agentHostName;

        this.localRegistryAgent = agent.localRegistryAgent;

        if (this.localRegistryAgent == null) {
            try {
                SocketConfig sc = RegistryFactory.get().getSocketConfig();
                socket = sc.createSocket(agentHost, agentPortNum);
                // A 120-second read timeout (120*1000 ms) makes a stalled reply fail the read with
                // a SocketTimeoutException instead of blocking forever.
                socket.setSoTimeout(120*1000);

                // The header goes out before the object streams are built, so the peer sees it
                // ahead of the stream header that ObjectOutputStream writes when it is
                // constructed.
                Registry.sendSocketHeader(socket);
                // The output stream is created first because ObjectInputStream's constructor
                // blocks until the peer's stream header arrives; if both ends created their input
                // streams first, each would wait on the other.
                oos = new ObjectOutputStream(socket.getOutputStream());
                ois = new ObjectInputStream(socket.getInputStream());
            } catch (IOException ie) {
                // A half-opened socket is closed before the I/O error is rethrown wrapped in a
                // ManagementException.
                if (socket != null) {
                    try { socket.close(); } catch (IOException e) {}
                }
                throw new ManagementException(ie.toString(), ie);
            }
        }
    }
    
    /**
     * These convenience constructors all delegate to the full constructor, passing the current
     * time as the startup time and null for the names and the key.
     */
    public AgentContext(InetAddress agentHost, int agentPortNum)
    throws ManagementException {
        this( agentHost, null, agentPortNum,
          null, null, null, null, null, TimeManagerFactory.get().getCurrentTimeMillis(), false );
    }

    public AgentContext(InetAddress agentHost, String hostName, int agentPortNum)
    throws ManagementException {
        this( agentHost, hostName, agentPortNum,
          null, null, null, null, null, TimeManagerFactory.get().getCurrentTimeMillis(), false );
    }

    /**
     * isTemporary is false here, so the new context is given an id.
     */
    public AgentContext(InetAddress agentHost, int agentPortNum, String agentName,
            String key, String nodeName, String serverName, String epiConfiguration, long startupTime)
            throws ManagementException {
        this( agentHost, null, agentPortNum, agentName, key, nodeName, serverName, epiConfiguration, startupTime, false);
    }

    public AgentContext(InetAddress agentHost, String hostName, int agentPortNum, String agentName,
            String key, String nodeName, String serverName, String epiConfiguration, long startupTime)
            throws ManagementException {
        this( agentHost, hostName, agentPortNum, agentName, key, nodeName, serverName, epiConfiguration, startupTime, false);
    }

    public AgentContext(InetAddress agentHost, int agentPortNum, String agentName,
            String key, String nodeName, String serverName, String epiConfiguration, long startupTime, boolean isTemporary)
            throws ManagementException {
        this( agentHost, null, agentPortNum, agentName, key, nodeName, serverName, epiConfiguration, startupTime, isTemporary);
    }

    public AgentContext(InetAddress agentHost, String hostName, int agentPortNum, String agentName,
            String key, String nodeName, String serverName, String epiConfiguration, long startupTime, boolean isTemporary)
            throws ManagementException {

        this.agentHost = agentHost;
        // A null hostName falls back to the reverse-resolved name of agentHost, and stays
        // "localhost" when agentHost is also null.
        if ( hostName == null ) {
            if ( this.agentHost != null ) {
                this.agentHostName = this.agentHost.getHostName();
            }
        }else {
            this.agentHostName = hostName;
        }
        this.agentPortNum = agentPortNum;
        this.agentName = agentName;
        this.nodeName = nodeName;
        this.appserverName = serverName;
        this.epiConfiguration = epiConfiguration;
        this.startupDate = new Date(startupTime);
        this.keyName = key;

        try {
            SocketConfig sc = RegistryFactory.get().getSocketConfig();
            socket = sc.createSocket(agentHost, agentPortNum);

            Registry.sendSocketHeader(socket);
            System.out.println("AgentContext Socket: " + SocketConfig.displaySocket(socket));
            oos = new ObjectOutputStream(socket.getOutputStream());
            ois = new ObjectInputStream(socket.getInputStream());
        } catch (IOException ie) {
            if (socket != null) {
                try { socket.close(); } catch (IOException e) {}
            }
            throw new ManagementException(ie.toString(), ie);
        }

        // Run after the socket opens so the display text can report it.
        setDispName();
        
        // A temporary context skips init, does not consume a counter value and reports a null id.
        if ( isTemporary == false ) {
            init();
        }
    }

    /**
     * Builds an in-process context: no socket is opened, the key is fixed to "local", and the app
     * server name is the server's name and version joined by a space.
     */
    public AgentContext(RegistryAgent registryAgent, String name, String configuration, long startupTime)
        throws ManagementException {

        localRegistryAgent = registryAgent;
        this.epiConfiguration = configuration;
        this.startupDate = new Date(startupTime);

        AppServerInfo appServerInfo = AppServerInfoFactory.get();
        this.appserverName = appServerInfo.getAppServerName() + " "
            + appServerInfo.getAppServerVersion();

        this.agentName = name;
        this.keyName = "local";
        this.nodeName = registryAgent.getNodeName();

        // If the local host cannot be resolved, agentHost becomes null and the host name keeps its
        // "localhost" default; otherwise the name is taken from the registry agent, not from DNS.
        try {
	        agentHost = InetAddress.getLocalHost();
	    } catch (UnknownHostException e) {
	        agentHost = null;
	    }

        if ( agentHost != null ) {
            this.agentHostName = registryAgent.getHostName();
        }

        setDispName();
        
        init();
    }

    /**
     * Cached toString text; empty until setDispName runs.
     */
    private String dispName = "";

    @Override
    public String toString() {
        return dispName;
    }

    /**
     * Records whether a socket exists; for example, a local agent named "A" whose host could not
     * be resolved gives "[AgentContext]A is listening on null:-1" followed by "( NO SOCKET )" on a
     * new line.
     */
    private void setDispName() {
        StringBuffer buf = new StringBuffer("[AgentContext]");
        buf.append(agentName);
        buf.append(" is listening on ");
        buf.append(agentHost).append(':').append(agentPortNum);
        if ( socket != null ) {
            buf.append("\n( YES SOCKET >>> ").append(socket.toString()).append(")");
        }else {
            buf.append("\n( NO SOCKET )");
        }
        dispName = buf.toString();
    }
    
    /**
     * Despite its name, returns the InetAddress; the string form comes from
     * getAgentHostNameByString.
     */
    public InetAddress getAgentHostName() {
        return agentHost;
    }

    public String getAgentHostNameByString() {
        return agentHostName;
    }

    public int getAgentPortNum() {
        return agentPortNum;
    }

    private synchronized void init() {
        // The class lock is needed because the counter is static, and an instance lock alone would
        // let two contexts read the same value; since += 1 runs before toString, ids start at "1".
        synchronized (AgentContext.class) {
            agentId = Long.toString(agentIdCounter += 1);
        }
    }

    /**
     * Same as closeConnection; both close only the socket and leave the stream fields set.
     */
    public void closeSocket() {
        closeConnection();
    }

    public void closeConnection() {
        if (socket != null) {
            try { socket.close(); } catch (IOException e) {}
        }
    }

    public ApplicationContext getAppCtx() {
        return appCtx;
    }

    public void setAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    public String getName() {
        return agentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getKeyName() {
		return this.keyName;
    }

    public String getId() {
        return this.agentId;
    }

    public String getAppserverName() {
        return appserverName;
    }

    public Date getStarupDate() {
        return startupDate;
    }
    
    public String getEpiConfiguration() {
        return epiConfiguration;
    }

    /**
     * When the agent is remote, or the local agent is not stopped, the runnable is handed to
     * EpiSessionContext.run and this thread waits for it; a stopped local agent has the request
     * run inline on the calling thread.
     */
    public void send(RegistryRequest request) throws IOException {
        AnyObjectHolder retValHolder = new AnyObjectHolder();

        try {
        	RequestRunnable reqRun = new RequestRunnable(
                    this, request, retValHolder, true);

	        if ( localRegistryAgent == null
                  || localRegistryAgent.getStatus() != ServiceStatus.stoppedCN ) {

                long waitTime = RegistryFactory.get().getMaxWaitTime();
                long start = System.currentTimeMillis();
                // The runnable's lock is taken before it is dispatched, so its notifyAll, which
                // needs the same lock, cannot fire before wait starts; isDone is rechecked after
                // each wakeup.
                synchronized( reqRun ) {
                    EpiSessionContext.run(reqRun);
                    while( reqRun.isDone == false ) {
                        reqRun.wait(waitTime);
                        if ( reqRun.isDone ) break;

                        // The remaining wait shrinks by the time that has passed: with a 30000 ms
                        // maximum, a wakeup after 12000 ms leaves 18000 ms. Once it reaches zero,
                        // the worker thread, if it has been recorded, is interrupted, and an
                        // IOException naming the full maximum is thrown.
                        long currTm = System.currentTimeMillis();
                        waitTime -= currTm - start;
                        start = currTm;
                        if ( waitTime <= 0 ) {
                            Thread thr = reqRun.rrThread;
                            if ( thr != null ) {
                                thr.interrupt();
                            }
                            throw new IOException(Msg.def.get(Msg.expWaitTimeoutCN,
                                ""+RegistryFactory.get().getMaxWaitTime()));
                        }
                    }
                }
	        }else {
                reqRun.run();
	        }
        }catch (EpiIllegalArgumentException e) {
            // Both failures are logged and rethrown as IOException, so callers handle a single
            // exception type.
            if ( log.canLogError() ) {
                log.error(e.getLocalizedMessage(), e);
            }
            throw new IOException(e.getLocalizedMessage(), e);
        }catch (InterruptedException e) {
            if ( log.canLogError() ) {
                log.error(e.getLocalizedMessage(), e);
            }
            throw new IOException(e.getLocalizedMessage(), e);
        }

        // For a remote agent the holder carries only an error from writing the request: an
        // IOException is rethrown as it is, and any other Throwable is wrapped. The empty string a
        // successful write leaves is ignored.
        if (localRegistryAgent == null) {

            if (retValHolder.value != null && 
                    retValHolder.value instanceof Throwable) {

                    if ( retValHolder.value instanceof IOException ) {
                        throw (IOException) retValHolder.value;
                    }
                Throwable ex = (Throwable) retValHolder.value;

                throw new IOException(ex.getLocalizedMessage(), ex);
            }

        } else {
            // For a local agent the holder's value, a reply or a Throwable, is kept for receive to
            // interpret.
            localRequestObj = retValHolder.value;
        }
    }

    /**
     * For a remote agent, reads the next object from the stream, so it must follow a send whose
     * write succeeded; a null object is an error. For a local agent, returns what the previous
     * send stored.
     */
    public RegistryRequest receive() throws ManagementException, IOException {
        Object rt;
        
        if (localRegistryAgent == null) {
            try {
                rt = ois.readObject();
            } catch (ClassNotFoundException cnfe) {
                throw new ManagementException(cnfe.toString(), cnfe);
            }

            if (rt == null) {
                throw new ManagementException(Msg.def.get(Msg.expNullReplyCN));
            }
        } else {
            rt = localRequestObj;
        }

        // A RegistryRequest reply is returned and a Throwable becomes a ManagementException;
        // anything else, such as the empty string stored when a local call returned null, yields
        // null.
        if ( rt instanceof RegistryRequest ) {
            return (RegistryRequest) rt;
        }
        if ( rt instanceof Throwable ) {
            Throwable ex = (Throwable) rt;
            throw new ManagementException(ex.getLocalizedMessage(), ex);
        }
        return null;
    }

    /**
     * Takes the agent's token from syncExecutor, and callers pair it with unlock; the debug lines
     * name the agent id and the thread so holders can be traced.
     */
    public void lock() throws ManagementException {
        if (log.canLogDebug())
            log.debug("agent(" + this.getId() + ") ThrdId = "
                    + Thread.currentThread().toString() + " lock() called");
        syncExecutor.acquireToken(null, false);
    }

    public void unlock() {
        if (log.canLogDebug())
            log.debug("agent(" + this.getId() + ") ThrdId = "
                    + Thread.currentThread().toString() + " unlock() called");
        syncExecutor.releaseToken(null);
    }

    /**
     * Also registers this agent with the application context, so setAppCtx must be called first.
     */
    public void setServices(String[] servicesList) {
        this.servicesList = servicesList;
        appCtx.addAgent(this);
    }

    public String[] getServicesList() {
        return this.servicesList;
    }

    public void addService(ServiceContext servCtx) {
        serviceMap.put(servCtx.getServiceName(), servCtx);
    }

    /**
     * Returns a new array in service-name order.
     */
    public ServiceContext[] getServices() {
        return (ServiceContext[]) serviceMap.values().toArray(new ServiceContext[0]);
    }

    public String[] getRemoteDepSvcs() {
        return remoteDepSvcs;
    }

    public void setRemoteDepSvcs(String[] remoteDepSvcs) {
        this.remoteDepSvcs = remoteDepSvcs;
    }

    public void addDependentAgent(AgentContext depAgent) {
        this.depAgentList.add(depAgent);
    }

    /**
     * Iterates over a snapshot array so that entries can be removed from the list inside the loop;
     * needs appCtx to be set.
     */
    public boolean hasDependentAgents() {
        AgentContext[] depAgents = (AgentContext[]) depAgentList
                .toArray(new AgentContext[depAgentList.size()]);
        AgentContext currAgent;

        for (int i = 0; i < depAgents.length; ++i) {
            currAgent = depAgents[i];
            if (!appCtx.isValidAgent(currAgent)) {
                this.depAgentList.remove(currAgent);
            }
        }
        // True only if at least one dependent agent is still valid after pruning.
        return !this.depAgentList.isEmpty();
    }
    
    public Socket getSocket() {
        return socket;
    }

    /**
     * Work unit for send: it writes the request to the socket or calls the local agent, stores the
     * outcome in the holder and signals completion. send reads isDone to wait and rrThread to
     * interrupt the worker on timeout.
     */
    public static class RequestRunnable implements Runnable {
        private RegistryRequest request;
        private RegistryAgent localRegistryAgent;
        private AnyObjectHolder retValHolder;
        private boolean ignoreShutdown = false;
        private boolean isDone = false;
        private Thread rrThread = null;
        private AgentContext agentContext;
        
        RequestRunnable(AgentContext agentCtx, RegistryRequest request_,
                AnyObjectHolder retValHolder_, boolean ignoreShutdown_ ) {
            this.request = request_;
            this.agentContext = agentCtx;
            this.localRegistryAgent = agentCtx.localRegistryAgent;
            this.retValHolder = retValHolder_;
            this.ignoreShutdown = ignoreShutdown_;
        }
        
        /**
         * send always passes true; within this class the flag is read only through this getter.
         */
        public boolean getIgnoreShutdown() {
            return ignoreShutdown;
        }

        public void run() {
        	// Records the running thread so that a timed-out send can interrupt it.
        	rrThread = Thread.currentThread();
            Serializable rt = null;
            try {
                if ( TestUtil.IsInTestCN ) {
                    TestUtil.get().onRequest();
                }

                if (localRegistryAgent == null) {
                    ObjectOutputStream oos = this.agentContext.oos;
                    if ( oos != null ) {
                        // Locking the stream keeps requests from different threads from
                        // interleaving, and reset clears the stream's back-reference table, so
                        // later writes send objects in full and the table does not keep growing.
                        synchronized(oos) {
                            oos.writeObject(request);
                            oos.flush();

                            oos.reset();
                        }
                    }else {
                        // A missing stream means there is no connection; this is handed back to
                        // send as an IOException value rather than thrown.
                        String msg = Msg.def.get(Msg.expSendRequestCN, agentContext.toString(),
                          request.toString());
                        if ( log.canLogError() ) {
                            log.error(msg);
                        }
                        rt = new IOException(msg);
                    }
                } else {
                    rt = localRegistryAgent.invokeRequest(request);
                }

            } catch (Throwable e) {
                // Any failure, including an Error, becomes the result, so send sees it instead of
                // waiting out the timeout.
                if ( log.canLogWarning() ) {
	                log.warning(dispLocalRegistry(this.agentContext, request.toString(), e), e);
                }
                rt = e;
            }finally {
                // A null result is stored as "", so the holder is set after every run; send and
                // receive treat that empty string as no error and no reply.
                if ( rt == null ) {
                    retValHolder.value = "";
                }else {
                    retValHolder.value = rt;
                }
                // isDone is set and waiters are woken under the runnable's own lock, the lock send
                // waits on.
                synchronized(this) {
                    this.isDone = true;
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Builds the warning text for a failed request from three messages: the failure itself,
     * details of this process's registry agent and app server, and details of the remote agent.
     */
    private static String dispLocalRegistry(AgentContext agent, String request, Throwable e) {
        RegistryAgent ra = BootstrapFactory.get().getAgent();
        AppServerInfo appServerInfo = AppServerInfoFactory.get();
    	String agH = agent.agentHostName;
        // When the remote host name is still the "localhost" default but an address is known, the
        // address text is shown instead.
        if ( agent.agentHost != null
            && "localhost".equals(agH) ) {
            agH = agent.agentHost.toString();
        }
        String msg = Msg.def.get(Msg.expErrorSendRequestDetailedCN,
	            agent.toString(), request, e.getLocalizedMessage(),
                Msg.def.get(Msg.dispLocalRegistryConnectionErrorCN,
                  ra.getAppName(), ra.getNodeName(),
                  appServerInfo.getAppServerName(),
                  String.valueOf(appServerInfo.getAppServerVersion()),
                  ra.getHostName(),
                  String.valueOf(ra.getRegistryListenerPort())),
                Msg.def.get(Msg.dispRemoteRegistryConnectionErrorCN,
                  agent.nodeName, agent.appserverName,
                  agH, String.valueOf(agent.agentPortNum), String.valueOf(agent.agentId)
                )
        );

        return msg;
    }
}
