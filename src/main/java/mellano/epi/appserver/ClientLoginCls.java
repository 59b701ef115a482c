package mellano.epi.appserver;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ResourceUtil;

import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Helper class to be used for client side login.  A static factory (ClientLoginFactory)
 * is set as the default one.  Through a callback, that factory
 * will setup a login handle which is used for a single client host connection
 * to the proper EPI server.
 *
 * A specialized subclass to ClientLogin is needed to perform institution specific
 * variation on the same concept of client login.
 *
 */
public abstract class ClientLoginCls implements ClientLogin {
	/** static so each time we create a new client, the last factory used is the default one */
	private static ClientLoginFactory defaultLoginFactory;

	private static final Log log = LogManagerFactory.get().find(ClientLoginCls.class);

	/**
	 * Assigned only by login(), from the default factory; getJndiEjbName and lookup expect it set,
	 * while getContextProperties returns null when it is not.
	 */
	private ClientLoginFactory loginFactory;
	private EJBHome ejbHome;

	/**
	 * Gets the real EJB name supplied in the JNDI.
	 * @return EJB name in JNDI
	 */
	public String getJndiEjbName() {
		return loginFactory.getEjbName();
	}

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientLogin#getEjbHome()
	 */
	public EJBHome getEjbHome() {
		return ejbHome;
	}

	public ClientLoginFactory getLoginFactory() {
		return loginFactory;
	}

	public Properties getContextProperties() {
		if (loginFactory == null) {
			return null;
		} else {
			return loginFactory.getContextProperties();
		}
	}

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientLogin#lookup()
	 */
	public EJBHome lookup() throws LoginException {
		// The home is cached after the first successful lookup. A failed lookup leaves it null, so
		// the next call tries again.
		if(ejbHome != null) {
			return ejbHome;
		}

		InitialContext ic = getInitialContext();
		try {

			ejbHome = (EJBHome)ic.lookup(getJndiEjbName());
			if (log.canLogDebug()) log.debug("Got a new proxy home object");
			return ejbHome;

		} catch (NamingException e) {
			throw new LoginException(Msg.def.get(Msg.expEjbHomeFailCN), e);

		} finally {
			// The context is closed on every path, including failure; the cached home is kept
			// after the context is closed.
			ResourceUtil.close(ic);
		}
	}

	/**
	 * Creates a login through the default factory and registers the user with it.
	 */
	public static void login(String userName, String password, ClientLoginCallback callback) throws LoginException {
		// initConfig must have set the default factory first, and that factory's getLogin must
		// return a ClientLoginCls.
		ClientLoginCls lg = (ClientLoginCls) defaultLoginFactory.getLogin();
		lg.loginFactory = defaultLoginFactory;

		// The callback receives the login before register runs.
		callback.setClientLogin(lg);
		lg.register(userName, password, callback);
	}

	public static boolean isDefaultLoginSynchronized() {
		return defaultLoginFactory.isSynchronizedLogin();
	}

	/**
	 * @param dFactory Set the factory that will be used as a default factory whenever a
	 * new ClientLogin object is required. This method is to be used as part of the initialization
	 * process of a login factory. Care must be taken so that all the relevant data will be initiated.
	 */
	protected static void setDefaultLoginFactory(ClientLoginFactory dFactory) {
		// The last factory set wins: later logins use it, and logins already created keep the
		// factory they were given.
		ClientLoginCls.defaultLoginFactory = dFactory;
	}

	/**
	 * Create an initial context to be used by a specific proxy. The context will have the necessary
	 * properties that were configured in the static part for generic use.
	 * @return initial context
	 * @throws LoginException
	 */
	protected static InitialContext getJndiLookupContext() throws LoginException {
		// These properties are null until ClientLoginFactoryCls.initConfig has completed.
		return getJndiLookupContext(ClientLoginFactoryCls.getDefaultProperties());
	}

	/**
	 * @param myProperties node to be used as the context properties.
	 * @return initial context
	 * @throws LoginException
	 */
	protected static InitialContext getJndiLookupContext(Properties myProperties) throws LoginException {
		try {
			InitialContext initContext;
			initContext = new InitialContext(myProperties);
			if (log.canLogDebug()) log.debug("Got a new proxy context");
			return initContext;
		} catch (NamingException e) {
			throw new LoginException(Msg.def.get(Msg.expJndiContextFailCN), e);
		}
	}

}
