package mellano.epi.appserver;

import mellano.epi.management.Configurable;

/**
 * This interface manages client connections to application servers. 
 * For each connection 
 * that is declared in the connections section, 
 * the ClientConnectionManager knows how to make the connection, 
 * and offers a method get(name) to return the ready-to-use 
 * ClientConnection if you refer to it by its name. 
 * @see mellano.epi.appserver.ClientConnection mellano.epi.appserver.ClientConnection
 */
public interface ClientConnectionManager extends Configurable {

	/**
	 * Create a ClientConnection for the named connection, using the 
	 * appserver, URL, initial JNDI name, initial JNDI class 
	 * and credentials of its configuration data. 
	 * @throws ClientConnectionException - if 
	 * the connection fails or the connectionName is unknown.  
	 */
	public ClientConnection get(String connectionName) throws ClientConnectionException;
	
	/**
	 * True if we know a connection with this name. 
	 * @param connectionName
	 */
	public boolean contains(String connectionName);

	/**
	 * Returns a ClientConnection for the named connection, 
	 * much the same way as the 
	 * simpler get(String name) method, but logged on with 
	 * the given user and password. 
	 * <p>If user and password match the trusted user of the 
	 * config data for this connection, the user and password 
	 * of the config data are used instead.
	 * @param connectionName name of the requested connection. Must be non-null. 
	 * @param user user name to logon as unless user and password match the config data for the trusted user   
	 * @param password 
	 * @throws ClientConnectionException
	 */
	public ClientConnection get(String connectionName, String user, String password) throws ClientConnectionException;
	
}
