package mellano.epi.appserver;

import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.log.LogLevel;
import mellano.epi.management.ShutdownType;
import mellano.epi.session.EpiRunnable;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.SessionContext;
import javax.naming.NamingException;
import javax.transaction.Synchronization;

/**
 * Describes the hosting application server to the rest of the code. One implementation is held as
 * a singleton by AppServerInfoFactory, and init receives the EJB session context.
 */
public interface AppServerInfo {
    
    /**
     * Name, version and identifier of the hosting appserver, as reported by the implementation.
     */
    public String getAppServerName();
    public String getAppServerVersion();
    public String getAppServerIdentifier();
    
    /**
     * Returns the JNDI name of the UserTransaction.
     * @return JNDI name
     */
    public String getJndiUserTransaction();
    
    /**
     * Registers a JTA Synchronization callback with the current transaction.
     */
    public boolean registerTransactionCallback(Synchronization obj);
    public boolean isXATransactionActive();
    /**
     * Both transaction ids are typed as Object, so each appserver implementation can return its
     * own id type.
     */
    public Object getTransactionId();
    public Object getActiveTransactionId();
    
    /**
     * The configured node name set here is what getConfNodeName returns; getNodeName is a separate
     * accessor.
     */
    public void setConfNodeName(String applicationNodeName);
    public String getConfNodeName();
    public String getNodeName();

    /**
     * If necessary, fix up the a connection before using it, eg by 
     * beginning a transaction on it. 
     */
    public Connection prepareConnection(Connection con) throws SQLException;

    /**
     * If necessary, clean up a connection after using it, eg by 
     * committing a transaction on it. 
     */
    public void cleanupConnection(Connection con);
    
    public void log(String msg, LogLevel level);
    
    /**
     * Returns the home as Object; the caller casts it to the local home type it expects, such as
     * AsyncLocalHome.
     */
    public Object lookupLocalEjbHome(String jndiName) throws NamingException;
    
    /**
     * Checks if a given user name represents a valid user.
     * @param userName user name
     * @return true if the user name represents a valid user.
     */
    public boolean isValidUser(String userName);
    
    /**
     * initialize the singleton.
     * @param ctx ejb session context
     */
    public void init(SessionContext ctx);
    
    /**
     * deinitialize the singleton.
     */
    public void deInit();
    
    /**
     * Creates the thread pools used for asynchronous EpiRunnable
     * instances.
     * @param tpList - thread pool definitions to create.
     */
    public void initThreadPool(ThreadPoolItem[] tpList);
    
    /**
     * True if the appserver is configured to provide a thread pool used by
     * the init/execute methods.
     */
    public boolean useAppserverThreadPool();

    /**
     * Executes an EpiRunnable in the given thread pool.
     * @param tpItem - the thread pool to use
     * @param session - the Runnable to execute on a separate EJB instance 
     */
    public void execute(ThreadPoolItem tpItem, EpiRunnable session);

    /**
     * Call this to execute an EpiRunnable in a different thread.
     * Returns true if executed asynchronously, false otherwise (synchronously).
     * @param  session  the Runnable to execute on a separate EJB instance 
     */
    public boolean execute(EpiRunnable session);
    
    /**
     * True if the appserver requires the XA transaction synchronization to poll for updates 
     */
    public boolean requiresXASynchronizationPoll();
    
    /**
     * Reloads the log configuration.
     */
    public void reloadLog();

    
    /**
     * True if EJB 1.2 is supported.
     */
    public boolean supportsEjb12();

    /**
     * True if stuck thread detection should be suppressed for the current job.
     */
    public boolean suppressStuckThreadDetectionForCurrentJob();
    
    /**
     * Return true if the JTA transaction must be reset before a retry.
     */
    boolean resetJ2eeTransactionOnRetry();

    /**
     * @param host - the host name of the running server to stop
     * @param type - The server shutdown type (RESTART or STOP)
     * @param user - user name
     * @param password - password
     * @return whether or not stopping the server succeeded
     */
    boolean stopServer(String host, mellano.epi.management.ShutdownType type, String user, String password);
}
