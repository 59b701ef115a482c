package mellano.epi.appserver;

import java.security.PrivilegedAction;

/**
 * This class is a delegate to an instance of a ClientAppserverConnection implementation. 
 * It represents a single connection, and clients use it to access an application server.
 * <p> 
 * When creating an instance of ClientConnectionCls 
 * the class name of the ClientAppserverConnection implementation is built from 
 * the package of this class, the appserver name and ClientAppserverConnectionCls. For example, if 
 * this class is called 
 * com.company.mellano.epi.appserver.ClientConnectionCls 
 * and the appserver name is WebLogic, the 
 * ClientAppserverConnection implementation class is named
 * com.company.mellano.epi.appserver.WebLogic.ClientAppserverConnectionCls.
 * 
 * @see ClientAppserverConnection
 */
public class ClientConnectionCls implements ClientConnection {

	/**
	 * Create a connection using the specified properties.
	 * Re-login enabled and no JAAS data 
	 * 
	 * @param connectionName name of the connection
	 * @param appserverName name of the appserver
	 * @param serverUrl app server URL 
	 * @param initialJndiName initial JNDI home
	 * @param username name of the user to be used in logon 
	 * @param password password to be used in logon
	 */
	public ClientConnectionCls(String connectionName, String appserverName, String serverUrl, String initialJndiName,
		String initialJndiClassName, String username, String password)
	throws ClientConnectionException {
		// Delegates with relogin enabled and with no JAAS module or realm.
		this(connectionName, appserverName, serverUrl, initialJndiName, initialJndiClassName, 
				username, password, true, null, null);
	}

	/**
	 * Create a connection using the specified properties.
	 * It is recommended that the connection be kept open (relogin=true)
	 * 
	 * @param connectionName name of the connection
	 * @param appserverName name of the appserver
	 * @param serverUrl app server URL 
	 * @param initialJndiName initial JNDI home
	 * @param username name of the user to be used in logon 
	 * @param password password to be used in logon
	 * @param relogin indicates whether to keep open the connection or not 
	 * @param jaasName JAAS module name to be used
	 * @param realm realm name
	 */	
	public ClientConnectionCls(String connectionName, String appserverName, String serverUrl, String initialJndiName,
		String initialJndiClassName, String username, String password, 
		boolean relogin, String jaasName, String realm)
	throws ClientConnectionException {
        
        // The implementation class is named after the appserver, as a subpackage of this class's
        // package. For mellano.epi.appserver.ClientConnectionCls and appserver WebLogic it is
        // mellano.epi.appserver.WebLogic.ClientAppserverConnectionCls. getClass() is used, so a
        // subclass in another package looks in its own package.
        String fullyQualifiedName = getClass().getName();
        int nDots = fullyQualifiedName.lastIndexOf(".");
        String thisPackage = fullyQualifiedName.substring(0, nDots);
ClassLoader cLoader = getClass().getClassLoader();
		String acClassName = thisPackage + "." + appserverName + "." + "ClientAppserverConnectionCls";
		Class acClass;
		try {
			// Loaded without initializing. The instance created here only proves the class can be
			// instantiated and is discarded; init creates the instance that is used.
			acClass = Class.forName(acClassName, false, cLoader);
			acClass.newInstance();
		} 
		catch(Exception ex) {
			throw new ClientConnectionException(Msg.def.get(Msg.expCreateClientConnCN, acClassName, connectionName), ex);
		}
        this.init(acClass, connectionName, appserverName, serverUrl, initialJndiName, initialJndiClassName, username, password, relogin, jaasName, realm);
	}

	/**
	 * Create a connection using the specified properties.
	 * It is recommended that the connection be kept open (relogin=true)
	 * 
	 * @param conClass ClientAppserverConnection implementation class
	 * @param connectionName name of the connection
	 * @param appserverName name of the appserver
	 * @param serverUrl app server URL 
	 * @param initialJndiName initial JNDI home
	 * @param username name of the user to be used in logon 
	 * @param password password to be used in logon
	 * @param relogin indicates whether to keep open the connection or not 
	 * @param jaasName JAAS module name to be used
	 * @param realm realm name
	 */	
	ClientConnectionCls(Class conClass, String connectionName, String appserverName, String serverUrl, String initialJndiName,
		String initialJndiClassName, String username, String password, 
		boolean relogin, String jaasName, String realm)
	throws ClientConnectionException {
	    
        // Takes an implementation class already resolved, so ClientConnectionManagerCls resolves
        // it once per configured connection rather than on every get.
        this.init(conClass, connectionName, appserverName, serverUrl, initialJndiName, initialJndiClassName, username, password, relogin, jaasName, realm);
	}
	
	/**
	 * Get the name of the connection. This is a convenience method 
	 * because the ClientConnection knows its own name. 
	 */
	public String getConnectionName() {
		return this.connName;
	}

	/**
	 * Get the name of the AppServer. This is a convenience method 
	 * because the ClientConnection knows the AppServer name. 
	 */
	public String getAppserverName() {
		return this.appserverName;
	}

	/**
	 * Returns the URL used during the creation of this ClientConnection.
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Get the user name used for authentication of this ClientConnection. 
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * Get the password used for authentication of this ClientConnection. 
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Returns the JAAS Module Name used during the creation of this ClientConnection.
	 */
	public String getJaasLoginModule() {
		return this.jaasModuleName;
	}

	/**
	 * Returns the Realm Name used during the creation of this ClientConnection.
	 */
	public String getRealmName() {
		return this.realmName;
	}

	/**
	 * Close the connection.
	 * After the connection is closed, it can no longer be used to perform
	 * lookup, update and query operations.
	 * 
	 * @throws ClientConnectionException if the connection was not valid.
	 */
	public void close() throws ClientConnectionException {
		// A second close fails because clientConn is already null. If logoff throws, clientConn
		// stays set and close can be called again. Every failure, including the one thrown here,
		// is wrapped by makeException.
		try {
			if(null == this.clientConn) {
				throw new ClientConnectionException(Msg.def.get(Msg.expNotLoggedInCN));
			}
			
			this.clientConn.logoff();
			
			clientConn = null;
		} catch(Exception ex) {
			throw this.makeException(ex);
		}
	}

	/**
	 * Look up the initial EJB home specified when the connection was created.
	 * 
	 * @return the bean (remote) equivalent of javax.naming.InitialContext.lookup(initialJndiName).
	 * The returned object must be cast to the initialJndiClass.
	 * 
	 * @throws ClientConnectionException if the operation failed for any reason.
	 */
	public Object lookup() throws ClientConnectionException {
		// Uses the initial JNDI name and class resolved in init.
		return this.lookup(this.jndiName, this.jndiClass);
	}

	/**
	 * Look up and return a bean (remote) from the appserver.
	 * @param jndiName name of the bean (remote) to lookup
	 * @param jndiClass class of the bean (remote)
	 * 
	 * @return a bean (remote) Object that can be narrowed to the requested jndiClass.
	 * 
	 * @throws ClientConnectionException if the lookup operation failed for any reason.
	 */
	public Object lookup(String jndiName, Class jndiClass) throws ClientConnectionException {
		try {
			// Arguments are checked before the connection state, so a null argument is reported
			// even on a closed connection.
			if(null == jndiName) {
				throw new ClientConnectionException(Msg.def.get(Msg.expNullArgCN, "jndiName"));			
			}
			if(null == jndiClass) {
				throw new ClientConnectionException(Msg.def.get(Msg.expNullArgCN, "jndiClass"));				
			}
			
			if(null == this.clientConn) {
				throw new ClientConnectionException(Msg.def.get(Msg.expNotLoggedInCN));
			}
			
			// The URL is the one given at creation; null stands for the local provider, as set by
			// ClientConnectionManagerCls.
			Object retValue = this.clientConn.lookup(this.url, jndiName, jndiClass);
			
			return retValue;
		} catch(Exception ex) {
			throw this.makeException(ex);
		}
	}

	/**
	 * Invoke a PrivilegedAction within the context of the user who logged on.
	 * 
	 * @param callback the action to invoke.
	 * 
	 * @return the result returned by the run() method of the action, if any.
	 * 
	 * @throws ClientConnectionException if the execution failed
	 */
	public Object doAs(PrivilegedAction callback) throws ClientConnectionException {
		try {
			if(null == this.clientConn) {
				throw new ClientConnectionException(Msg.def.get(Msg.expNotLoggedInCN));
			}
			
			// Passes the current relogin flag, which enableReauthentication can change at any
			// time.
			Object retValue = this.clientConn.doAs(callback, this.reloginIfExpired);
			
			return retValue;
		} catch(Exception ex) {
			throw this.makeException(ex);
		}
	}

	/**
	 * Returns the initial JNDI name specified when creating the ClientConnection.
	 */
	public String getInitialJndiName() {
		return this.jndiName;
	}
	
	/**
	 * Returns the class of the initial JNDI object specified when
	 * creating the ClientConnection. 
	 */
	public Class getInitialJndiClass() {
		return this.jndiClass;
	}

	/**
	 * Activate/deactivate re-authentication on JNDI lookup. 
	 * NOTE : TO BE USED IN SHARED ENVIRONMENT ONLY.
	 * @param realyReauthenticate 
	 */
	public void enableReauthentication(boolean realyReauthenticate) {
		// Only doAs passes this flag on; lookup does not use it.
		this.reloginIfExpired = realyReauthenticate;
	}
	
	/**
	 * Returns the re-authentication indicator. 
	 * @return true/false
	 */
	public boolean isReauthenticationEnabled() {
		return this.reloginIfExpired;
	}
	

	/**
	 * Logon happens before any field is assigned, so a logon failure leaves every field null. The
	 * initial JNDI class is resolved only after a successful logon.
	 */
	private void init(Class clientConnClass, String connectionName, String appserverName, String serverUrl, String initialJndiName,
			String initialJndiClassName, String username, String password, 
			boolean relogin, String jaasName, String realm) throws ClientConnectionException
	 {
		try {
			// Each ClientConnectionCls owns its own implementation instance; nothing is shared
			// between connections.
			clientConn = (ClientAppserverConnection)clientConnClass.newInstance();			
			
			clientConn.logon(username, password, serverUrl, jaasName, realm); 
		}
		catch(Exception e) {
			throw new ClientConnectionException(Msg.def.get(Msg.expClientLogonFailedCN, connectionName), e);
		}

		this.appserverName = appserverName;
		this.connName = connectionName;
		this.url = serverUrl;
		this.jndiName = initialJndiName;
		this.username = username;
		this.password = password;
		this.reloginIfExpired = relogin;
		this.jaasModuleName = jaasName;
		this.realmName = realm;
		
		try {
			this.jndiClass = Class.forName(initialJndiClassName);
		} 
		catch(ClassNotFoundException e) {
			try {
				clientConn.logoff();
			} catch(Exception ignored) {
			}
			throw new ClientConnectionException(Msg.def.get(Msg.expJndiClassNotFoundCN, initialJndiClassName, connectionName), e);
		}
	}

	/**
	 * The password is not among the values formatted here, so it stays out of exception messages
	 * built by makeException.
	 */
	public String toString() {
		String m = Msg.def.get(Msg.msgClientConnectionDescCN, 
				new String[]{this.connName, this.url, this.jndiName, String.valueOf(this.jndiClass), 
				this.username, this.appserverName});
		return m;
	}

	/**
	 * Wraps any failure with the connection details from toString, keeping the original as cause.
	 */
	private ClientConnectionException makeException(Throwable t) {
		String m = Msg.def.get(Msg.expProblemUsingClientConnCN, toString());
		return new ClientConnectionException(m, t);
	}


	/** Actual connection to the server. 
	 *  An instance of this class only starts to exist after you 
	 *  call init(...). Calling close() sets this data member back to 
	 *  null.
	 */
	private ClientAppserverConnection clientConn;
	

	/** Name of the appserver. */
	private String appserverName;

	/** Name of the connection. */
	private String connName;

	/** URL to connect when the logon operation is called. */
	private String url;

	/** Initial JNDI name to look up when the lookup operation is called. */
	private String jndiName;
	
	/** Class of the initial JNDI name to look up when the lookup operation is called. */
	private Class jndiClass;

	/** Name of the user to be used in the 'logon' operation. */
	private String username;
	
	/** Password to be used in the 'logon' operation. */
	private String password;

	/** Indicates whether to re-login if the session expired. */
	private boolean reloginIfExpired;

	/** JAAS module name to be used in the 'logon' operation. */
	private String jaasModuleName;
	
	/** Realm name to be used in the 'logon' operation. */
	private String realmName;
}
