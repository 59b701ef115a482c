package mellano.epi.lock.recovery;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * 
 * This abstract class is used for survival environment.
 * 
 * Sub classes should:
 * <ul>
 * <li> detect that lock server is alive.
 * <li> Get back all the locks for server to be recovered.
 * <li> Kill the client connection to the server.
 * </ul>
 * 
 * 
 */

public abstract class ClientSurvivalAgent implements SurvivalAgent {

    /** The logger used along this assignment. */
    private static final Log log = LogManagerFactory.get().find(ClientSurvivalAgent.class);
    /**
     * One thread group is shared by the whole class and named after it.
     */
    public static final ThreadGroup recoveryThreadGroupCN = new ThreadGroup(ClientSurvivalAgent.class.getName());

    /**
     * The process status. Make sure to access it in an atomic manner. So if for instance we read this value as <br>
     * public synchronized LockClientStatus getProcessStatus() { return processStatus; } <br>
     * we well read the same thread if in parallel we call into <br>
     * processStatus = LockClientStatus.inRecoveryObj; <br>
     * it is something that we must avoid by having the read operation occurs at the very end of the constructor.
     */
    protected LockClientStatus processStatus = LockClientStatus.activeCN;

    /** The time we wait for the recovery thread to complete. */
    protected final int waitForNextLoop = 30000;

    /** Back up lock server host name. */
    protected String serverHost;

    /** Back up lock server port. */
    protected int serverPort;

    /** Back up lock server identifier. */
    protected int serverBackupId;

    /** Previous client server id. */
    protected String prevServerId = null;

    /** Previous client node id. */
    protected String prevNodeId = null;

    /** The unique handle on the current remote process. this semi reference is attached to the object. */
    protected final RemoteLockManager remoteProcess;
    protected SocketAdapter initSocket = null;

    /**
     * 
     * Constructor for all client survival agents.
     * 
     * @param i_remoteProcess This reference is provided so implementations can call methods on this remote process if
     *            needed.
     */
    public ClientSurvivalAgent(RemoteProcess i_remoteProcess) {
        // Throws ClassCastException if the given process is not a RemoteLockManager.
        remoteProcess = (RemoteLockManager) i_remoteProcess;
    }

    /**
     * Returns 0 until a subclass sets serverPort; serverHost is likewise null until set.
     */
    public int getServerListenerPort() {
        return serverPort;
    }

    public String getServerListenerHost() {
        return serverHost;
    }

    public int getServerBackupId() {
        return serverBackupId;
    }

    /** Access to the server unique id. */
    public String getPreviousServerId() {
        // Null until a subclass records the previous server id.
        return prevServerId;
    }

    /** Access to the node unique id. */
    public String getPreviousClientId() {
        return prevNodeId;
    }

    /** Terminate the current thread associated to this recovery agent. */
    public abstract void terminate();

    /**
     * 
     * Any class extending ClientSurvivalAgent takes two constructor may directly perform lookup to find lock manager,
     * may return this call immediately and get performed lazily. If the implementation does not relay on (or trust) of
     * a lock server then this method is not used.
     * 
     * @return a Socket aware object.
     */
    public abstract SocketAdapter serverLookup() throws LockException;

    /**
     * 
     * Create client survival agent. Client survival agent is the class that interacts with lock infrastructure and in
     * case of failure recover lost locks.
     * 
     * @param recoveryCls The class implementing the function to call to detect if lock server is alive.
     * @param initialSettings All the initial values for parametrizing this thread. Typically that map corresponds to
     *            giving entries in the mellano.epi.lock.LockClientManager section.
     * @param remoteProcess The remote process we communicate with.
     * @return client recovery agent.
     */
    public static ClientSurvivalAgent create(Class recoveryCls, Map initialSettings, RemoteProcess remoteProcess)
            throws ManagementException {
        // The class must declare a public constructor taking exactly (RemoteProcess, Map);
        // getConstructor does not match a constructor declared with narrower parameter types.
        try {

            // Classes that are not ClientSurvivalAgent subclasses are rejected before any
            // reflection is attempted.
            if (ClientSurvivalAgent.class.isAssignableFrom(recoveryCls) == false) {
                throw new ManagementException(Msg.def.get(Msg.expInvalidArgCN, "recoveryCls", recoveryCls.getName()));
            }

            Class[] parameterTypes = { RemoteProcess.class, Map.class };
            Object[] initParams = { remoteProcess, initialSettings };
            // Only public constructors are found, so a missing or non-public constructor ends in
            // NoSuchMethodException.
            Constructor constructor = recoveryCls.getConstructor(parameterTypes);
            return (ClientSurvivalAgent) constructor.newInstance(initParams);
        } catch (Exception e) {
            // Reflection failures are wrapped with message 82 and the original as cause.
            // Exceptions thrown inside the subclass constructor reach this point wrapped in
            // InvocationTargetException.
            throw new ManagementException(Msg.def.get(Msg.expConstructorCN, recoveryCls.getName()), e);
        }
    }

    /**
     * Null until a subclass assigns initSocket.
     */
    public final SocketAdapter getInitSocket() {
        return initSocket;
    }

    /**
     * 
     * Terminates the current connection with a lock server when recovering the later.
     * 
     * @return true if we could actually successfully kill the previous connection.
     */
    protected abstract boolean terminatePreviousConnection();

    /**
     * 
     * Check if the server we are connected with is still alive or not.
     * 
     * @return true if the server is alive.
     */
    protected abstract boolean isAlive();

} // end class ClientSurvivalAgent
