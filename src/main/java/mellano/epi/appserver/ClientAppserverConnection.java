package mellano.epi.appserver;

import java.security.PrivilegedAction;

/**
 * This interface represents low level connection to an application server.
 * It is used internally  
 * by ClientConnectionManager to implement ClientConnection.
 */
public interface ClientAppserverConnection {

	/**
	 * Try to authenticate to the appserver.
	 * This method must be called first and only once, before 
	 * any other method in this interface is used. An implementation 
	 * will attempt to authenticate to the appserver  during this call. 
	 * 
	 * @param user user to use on logon
	 * @param password user password
	 * @param url appserver url
	 * @param jaasName jaas module name
	 * @param realmName realm name
	 * 
	 * @throws ClientConnectionException if the connection data is invalid.
	 */
	void logon(String user, String password, String url, String jaasName, String realmName)
		throws ClientConnectionException;
	
	/**
	 * Log off from the appserver connection.
	 * 
	 * @throws ClientConnectionException if an attempt was made to log off when not 
	 * logged on.
	 */
	void logoff() throws ClientConnectionException;
	
	/**
	 * Look up and return a bean (remote) from the appserver.
	 * @param url server url to use on lookup
	 * @param jndiName name of the bean (remote) to lookup
	 * @param jndiClass class of the bean (remote)
	 * 
	 * @return a bean (remote) Object that can be narrowed to the requested jndiClass.
	 * 
	 * @throws ClientConnectionException if the lookup operation failed for any reason.
	 */
	Object lookup(String url, String jndiName, Class jndiClass) throws ClientConnectionException;

	/**
	 * Invoke a PrivilegedAction within the context of the user who logged on.
	 * 
	 * @param action the action to invoke.
	 * @param reauth whether to re-login if the session expired.
	 * 
	 * @return the result returned by the run() method of the action, if any.
	 * 
	 * @throws ClientConnectionException if the execution failed
     */
	Object doAs(PrivilegedAction action, boolean reauth) throws ClientConnectionException;
}
