package mellano.epi.appserver;

import java.security.PrivilegedAction;

/**
 * This interface represents a connection to an application server.
 * It is created by 
 * ClientConnectionManager, and it allows a client to look up EJB beans
 * and access resources on the appserver according to the  permissions of 
 * a user authenticated for the connection. 
 * 
 * Each ClientConnection allows operations on behalf of a different 
 * user. If a client needs to use multiple values for the username  
 * and password to access EJBs and resources, it must use 
 * multiple ClientConnections. 
 * Client code obtains an instance from the ClientConnectionManager. 
 */
public interface ClientConnection {

	/**
	 * Look up the initial EJB home specified when the connection was created.
	 * 
	 * @return the bean equivalent of javax.naming.InitialContext.lookup(initialJndiName).
	 * The returned object must be cast to the initialJndiClass.
	 * 
	 * @throws ClientConnectionException if the operation failed for any reason.
	 */
	public Object lookup() throws ClientConnectionException;
	
	/**
	 * Look up and return a bean from the appserver.
	 * @param jndiName name of the bean to lookup
	 * @param jndiClass class of the bean
	 * 
	 * @return a bean Object that can be narrowed to the requested jndiClass.
	 * 
	 * @throws ClientConnectionException if the lookup operation failed for any reason.
	 */
	public Object lookup(String jndiName, Class jndiClass) throws ClientConnectionException;
	
	/**
	 * Close the connection.
	 * After the connection is closed, it can no longer be used to perform
	 * lookup, update and query operations.
	 * 
	 * @throws ClientConnectionException if the connection was not valid.
	 */
	public void close() throws ClientConnectionException;
	
	/**
	 * Invoke a PrivilegedAction within the context of the user who logged on.
	 * 
	 * @param callback the action to invoke.
	 * 
	 * @return the result returned by the run() method of the action, if any.
	 * 
	 * @throws ClientConnectionException if the execution failed
	 */
	public Object doAs(PrivilegedAction callback) throws ClientConnectionException;
	
	/**
	 * Get the name of the ClientConnection. This is a convenience method 
	 * because the ClientConnection knows its own name. 
	 */
	public String getConnectionName();
	
	/**
	 * Get the name of the AppServer. This is a convenience method 
	 * because the ClientConnection knows the AppServer name. 
	 */
	public String getAppserverName();
	
	/**
	 * Returns the URL used during the creation of this ClientConnection.
	 */
	public String getUrl();
	
	/**
	 * Get the user name used for authentication of this ClientConnection. 
	 */
	public String getUsername();
	
	/**
	 * Get the password used for authentication of this ClientConnection. 
	 */
	public String getPassword();

	/**
	 * Returns the initial JNDI name specified when creating the ClientConnection.
	 */
	public String getInitialJndiName(); 
	
	/**
	 * Returns the class of the initial JNDI object specified when
	 * creating the ClientConnection. 
	 */
	public Class getInitialJndiClass(); 
	
	/**
	 * Activate/deactivate re-authentication on JNDI lookup. 
	 * NOTE : TO BE USED IN SHARED ENVIRONMENT ONLY.
	 * @param realyReauthenticate 
	 */
	public void enableReauthentication(boolean realyReauthenticate);
	
	/**
	 * Returns the re-authentication indicator. 
	 * @return true/false
	 */
	public boolean isReauthenticationEnabled();

	/**
	 * Returns the JAAS Module Name used during the creation of this ClientConnection.
	 */
	public String getJaasLoginModule();

	/**
	 * Returns the Realm Name used during the creation of this ClientConnection.
	 */
	public String getRealmName();

}
