package mellano.epi.appserver;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;

import java.util.HashMap;
import java.util.Map;

/** Implementation of ClientConnectionManager.
 */
public class ClientConnectionManagerCls extends ConfigurableCls implements ClientConnectionManager, ClientConnectionManagerClsMBean, Registerable, Unregisterable {

  
	/**
	 * Constructor. 
	 * Reads all connections that were specified in the input.  
	 * Construction fails if it cannot resolve the class for one of the declared connections. 
	 * 
	 * @param data map representing connections to app servers and consoles
	 * @throws ManagementException
	 */	
	public ClientConnectionManagerCls(HashMap data) throws ManagementException
	{
		// The base class takes the full data map first; only the connections entry is read here.
		super(data);

		// The connections entry is optional. When present it must be an array, and each element a
		// ComplexObj holding positional fields.
		Object conData =  data.get(connectionsTagCN);
		if (null != conData) {
			if (!conData.getClass().isArray()) {
				throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.msgInvalidConfigDataTypeCN, connectionsTagCN));
			}

			Object[] cDataArray = (Object[]) conData;
			for (int i=0; i<cDataArray.length; i++) {
			    
				// Positional layout: 0 name, 1 appserver, 2 jndiName, 3 jndiClass, 4 url, 5 user,
				// 6 password, 7 trusted user, 8 trusted password, 9 JAAS module, 10 realm, 11
				// reauth Boolean. With fewer than seven entries an ArrayIndexOutOfBoundsException
				// propagates instead of a ManagementException.
				Object[] connData = ((ComplexObj) cDataArray[i]).getObjAr();
				int len = connData.length;

				String trustedUser = null; 
				String trustedPass = null;
				String jaasName = null;
				String realm = null;
				boolean reauth = false;
			    
				// Entries 9 to 11 are read only when entries 7 and 8 exist. With exactly eight
				// entries the trusted user is ignored.
				if (len >= 9) { // optional args found - always "trusted user" and "trusted password".
					trustedUser = (String) connData[7];   
					trustedPass = (String) connData[8];
					// A JAAS name that is not a String, or is blank after trimming, becomes null.
					if (len > 9 && connData[9] instanceof String) {
						jaasName = (String) connData[9];
						if (null != jaasName) {
							jaasName = jaasName.trim();
							if (jaasName.length() == 0)
								jaasName = null;
						}
					}
                    if (len > 10 && connData[10] instanceof String) {
						realm = (String) connData[10];
						if (null != realm) {
							realm = realm.trim();
							if (realm.length() == 0)
								realm = null;
						}
					}
                    // Reauth defaults to false here, unlike the seven-argument ClientConnectionCls
                    // constructor, which enables relogin.
                    if (len > 11 && connData[11] instanceof Boolean) {
						reauth = ((Boolean) connData[11]).booleanValue();
					}
				}
				try {
					ConnectionData curConData = new ConnectionData(
						(String) connData[0], (String) connData[1], (String) connData[2], (String) connData[3],
						(String) connData[4], (String) connData[5], (String) connData[6], trustedUser, trustedPass, reauth, jaasName, realm);
					// A duplicate connection name replaces the earlier entry.
					connectionMap.put(connData[0], curConData);
				}
				catch (ClientConnectionException ex) {
					// Only class resolution failures are converted; a ClassCastException from a
					// non-String field propagates unchanged.
					throw new ManagementException(ex.getLocalizedMessage(), ex);
				}
			} // for
		} // conData present 
	}
	
    /* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientConnectionManager#contains(java.lang.String)
	 */
	public boolean contains(String name) {
		ConnectionData connData = (ConnectionData) connectionMap.get(name);
		if (null != connData)
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientConnectionManager#get(java.lang.String)
	 */
	public ClientConnection get(String name) throws ClientConnectionException {   
		ConnectionData connData = (ConnectionData) this.connectionMap.get(name);
		if (null == connData) {
			throw new ClientConnectionException(Msg.def.get(Msg.expClientConnNotFoundCN, name));
		}

		// Every call creates a new connection and logs on again; the caller owns it and must close
		// it.
		return new ClientConnectionCls(
			connData.clientAppserverCls, name, connData.appServerName, connData.url, connData.jndiName, connData.jndiClassName,
			connData.username, connData.password, connData.reauthenticate, connData.jaasName, connData.realm
		);
	}

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientConnectionManager#get(java.lang.String, java.lang.String, java.lang.String)
	 */
	public ClientConnection get(String name, String user, String password)
	throws ClientConnectionException {
		ConnectionData connData = (ConnectionData) this.connectionMap.get(name);
		if (null == connData) {
			throw new ClientConnectionException(Msg.def.get(Msg.expClientConnNotFoundCN, name));
		}
		
		// Starts from the caller's credentials; they are replaced only when both match the trusted
		// pair exactly, case included.
		String user2use = user;
		String pass2use = password;
        // Trusted user on AppServer config data - use the configured credentials instead of the input.
        if (connData.trustedUser != null && connData.trustedPassword != null
            && connData.trustedUser.equals(user) && connData.trustedPassword.equals(password)) {
            user2use = connData.username;
            pass2use = connData.password;
        }
        return new ClientConnectionCls(
			connData.clientAppserverCls, name, connData.appServerName, connData.url, connData.jndiName, connData.jndiClassName,
			user2use, pass2use, connData.reauthenticate, connData.jaasName, connData.realm);
	}

	
	/* (non-Javadoc)
	 * @see mellano.epi.management.Registerable#register()
	 */
	public void register() throws ManagementException {
		try {
			// Fails if any manager is already registered, even this one.
			ClientConnectionManagerFactory.set(this);
		} catch (SingletonAlreadySetException e) {
			throw new ManagementException(e.getLocalizedMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.Unregisterable#unregister()
	 */
	public void unregister() {
		// Clears whatever manager is registered, even one that is not this instance.
		ClientConnectionManagerFactory.setNull();	    
	}
	/**
	 * Connection Item represents connection attributes required to 
	 * initiate a J2EE application server or management server connection.   
	 */
	private static class ConnectionData {

		/**
		 * Constructor
		 * @param connectionName - name of connection
		 * @param appServerName - app server name
		 * @param jndiName - JNDI name to use when connecting
		 * @param jndiClassName - object type (class) corresponding to the JNDI name
		 * @param url - url of server to connect
		 * @param username - name of user to be used for authentication (null if no authentication)
		 * @param password - password to be used for authentication (null if no authentication)
		 * @param trustedUser - name of trusted user to be used for connection authentication 
		 * @param trustedPassword - password of trusted user to be used for connection authentication
		 * @param reauth - set to true for re-authentication on JNDI lookup.
		 * @param jaasName - JAAS module name to be used for connection authentication
		 * @param realm - realm name
		 * @throws ClientConnectionException
		 */
		private ConnectionData(String connectionName, String appServerName, 
			String jndiName, String jndiClassName, 
			String url, String username, String password, 
			String trustedUser, String trustedPassword,
			boolean reauth, String jaasName, String realm)  
		throws ClientConnectionException {
			super();
			this.appServerName = appServerName;

			// A null, empty, "null" or "local-provider" URL means that the local provider is used.
			if (useLocalConnection(url))
				this.url = null;
			else
				this.url = url;
			this.jndiName = jndiName;
			this.jndiClassName = jndiClassName;
			// With no user, any configured password is dropped as well.
			if (isNullUser(username)) {
				this.username = null;
				this.password = null;
			}
			else {
				this.username = username;
				this.password = password;				
			}
			this.trustedUser = trustedUser;
			this.trustedPassword = trustedPassword;
			this.reauthenticate = reauth;
			this.jaasName = jaasName;
			this.realm = realm; 
			
			// The URL logged as "local-provider" is the null URL set above.
			if (log.canLogDebug()) {
			    String localUrl = this.url;
			    if (localUrl == null) {
			        localUrl = "local-provider";
			    }
			    String msg = Msg.def.get(Msg.staUsingUrlConnectionCN, String.valueOf(connectionName), String.valueOf(localUrl));
				log.debug(msg);	
				msg = Msg.def.get(Msg.staUsingJndiConnectionCN, String.valueOf(connectionName), String.valueOf(jndiName));
				log.debug(msg);
				msg = Msg.def.get(Msg.staUsingHomeConnectionCN, String.valueOf(connectionName), String.valueOf(jndiClassName));
				log.debug(msg);
			}
			
			// The implementation class is looked up in a subpackage named after the appserver;
			// failing that, the appserver name is taken as a class name.
			String className = this.getClass().getName();
		    // The nested class name has no dot after the package, so this gives
		    // mellano.epi.appserver. With appserver WebLogic the class is
		    // mellano.epi.appserver.WebLogic.ClientAppserverConnectionCls.
		    String packageName = className.substring(0, className.lastIndexOf('.'));
			String appClsName = packageName + "." + appServerName + "." + defAppserverClsName;

			Class clientConnCls = null;
			try {
				clientConnCls = Class.forName(appClsName);
				// Created only to check that the class can be instantiated; the instance is
				// discarded.
				clientConnCls.newInstance();
			} catch (Exception e) {
			    try {
			        // Fallback: the appserver name itself is taken as a fully qualified class
			        // name.
			        clientConnCls = Class.forName(appServerName);
					clientConnCls.newInstance();
			    } catch (Throwable t) {
				// When both attempts fail, the message names the subpackage class, and the cause
				// is the first failure, not the fallback's.
				throw new ClientConnectionException(Msg.def.get(Msg.expCreateClientConnCN, appClsName, connectionName), e);
			    }
			}
			this.clientAppserverCls = clientConnCls;
		}
		
		private final String appServerName;
		private final String url;
		private final String jndiName;
		private final String jndiClassName;
		private final String username;
		private final String password;
		private final Class clientAppserverCls;
		private final String trustedUser;
		private final String trustedPassword;
		private final boolean reauthenticate;
		private final String jaasName;
		private final String realm;
	} // class ConnectionData {...

	/**
	 * After trimming, null, an empty string, "null" or "local-provider" (any case) select the
	 * local provider; " Local-Provider " does too.
	 */
	private static boolean useLocalConnection(String url) {
		final String nullCN = "null";
		final String emptyCN = "";
		final String localProviderCN = "local-provider"; 
		if (null == url)  // Unlikely case but check anyway...
			return true;
		String strVal = url.trim();  // Null and empty string will be trimmed to "".
		return strVal.equalsIgnoreCase(nullCN) || strVal.equalsIgnoreCase(emptyCN) || strVal.equalsIgnoreCase(localProviderCN);
	}

    /**
     * User name represents "no credentials" if it is null, empty or "null" 
     * (ignoring case and leading/trailing white space).   
     * @param user name to check
     */
    private static boolean isNullUser(String user) {
        final String nullCN = "null";
        final String emptyCN = "";
        if (null == user)  // Unlikely case but check anyway...
            return true;
        String strVal = user.trim();  // Null and empty string will be trimmed to "".
        // "null" is matched ignoring case, so "NULL" also means no credentials.
        return strVal.equalsIgnoreCase(nullCN) || strVal.equals(emptyCN);
    }

    
    	
	/**
	 * Filled only by the constructor; later methods only read it.
	 */
	private Map connectionMap  = new HashMap();
	
	/**
	 * Class name suffix appended after the appserver subpackage.
	 */
	static final String defAppserverClsName = "ClientAppserverConnectionCls";
	public static final String connectionsTagCN = "connections";

	public static final String jndiNameTagCN = "jndiName";
	public static final String jndiClassTagCN = "jndiClass";

	private static final Log log = LogManagerCls.findLog(ClientConnectionManagerCls.class);
}
