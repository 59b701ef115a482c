package mellano.epi.appserver;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * @see mellano.epi.appserver.ClientLoginCls
 * Specific logic for carrying out the JNDI lookup of a connection to an EJB
 * to a regular application server.
 *
 * This class is to be used for initializing of the client side login mechanism.
 * The class sets specific wrapper classes that allow using the client side login
 * in an abstract way.
 *
 */
public abstract class ClientLoginFactoryCls implements ClientLoginFactory {
    /** Map key that should hold the actual bind name of the EJB within the JNDI */
    public static final String jndiKeyCN = "sessionJNDIName";
    /** Map key that should hold the factory class to be used to create a JNDI Initial Context */
    public static final String contextFactoryKeyCN = "initialContextFactory";
    /** Map key that should hold the URL to the JNDI server */
    public static final String urlKeyCN = "providerURL";
    /** Map key that should hold the concrete login factory class name */
    public static final String loginFactoryKeyCN = "loginFactoryClass";

	/**
	 * These static fields are shared by every factory and are overwritten by each initConfig call,
	 * even one that later fails.
	 */
	private static String jndiEjbName = null;
	private static Properties properties = null;
	private static String loginFactoryClassName = null;

    private static final Log log = LogManagerFactory.get().find(ClientLoginFactoryCls.class);

	private String ejbName;

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientLoginFactory#setEjbName(java.lang.String)
	 */
	public void setEjbName(String ejbBindName) {
		ejbName = ejbBindName;
	}

	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientLoginFactory#getEjbName()
	 */
	public String getEjbName() {
		return ejbName;
	}


	/* (non-Javadoc)
	 * @see mellano.epi.appserver.ClientLoginFactory#getContextProperties()
	 */
	public Properties getContextProperties() {
		// Properties are null until initConfig has completed.
		if (properties == null) {
			return null;
		}

		// make sure we return a clone and not the instance itself
		Properties retVal = new Properties();
		// This is a shallow copy. Callers may change the returned Properties without affecting the
		// shared static instance.
		Iterator loop = properties.entrySet().iterator();
		while(loop.hasNext()) {
			Map.Entry entry = (Map.Entry)loop.next();
			retVal.put(entry.getKey(), entry.getValue());
		}

		return retVal;
	}


	/**
	 * Initializes the common settings for all future ClientLoginCls personalities
	 * and sets the default login factory.
	 *
	 * @param initSettings settings parameters to be used.
	 * @throws LoginException
	 */
	public static void initConfig(Map initSettings) throws LoginException {
		// Keys are checked in order and the first missing one throws. Static fields assigned
		// before that point keep their new values.
		if (initSettings == null) {
			throw new LoginException(Msg.def.get(Msg.expMissParamCN, "initSettings"));
		}

		String ejbName = (String)initSettings.get(jndiKeyCN);
		jndiEjbName=ejbName;
		if (jndiEjbName == null) {
			throw new LoginException(Msg.def.get(Msg.expMissConfigDataCN, Msg.def.get(Msg.strProxyJndiCN)));
		}
		if (log.canLogDebug()) log.debug("Proxy JNDI name is: "+jndiEjbName);

		String contextFactory = (String)initSettings.get(contextFactoryKeyCN);
		if (contextFactory == null) {
			throw new LoginException(Msg.def.get(Msg.expMissConfigDataCN, Msg.def.get(Msg.strJndiFactoryCN)));
		}
		if (log.canLogDebug()) log.debug("Proxy JNDI context factory is: "+contextFactory);

		String url = (String)initSettings.get(urlKeyCN);
		if (url == null) {
			throw new LoginException(Msg.def.get(Msg.expMissConfigDataCN, Msg.def.get(Msg.strJndiUrlCN)));
		}
		if (log.canLogDebug()) log.debug("Proxy url is: "+url);

		loginFactoryClassName = (String)initSettings.get(loginFactoryKeyCN);
		if (loginFactoryClassName == null) {
			throw new LoginException(Msg.def.get(Msg.expMissConfigDataCN, Msg.def.get(Msg.strLoginFactoryCN)));
		}
		if (log.canLogDebug()) log.debug("Login Factory Class Name is: " + loginFactoryClassName);

		/* check if a class is defined and immediately create one instance */
		ClientLoginFactory fac = ClientLoginFactoryCls.newClientLoginFactory(ejbName);
		// selfInit receives the whole settings map, including any keys this class does not read.
		fac.selfInit(initSettings);

		// If creation or selfInit throws, the previous default factory stays in place. Until the
		// properties assignment below runs, getDefaultProperties still returns the earlier value
		// or null.
		ClientLoginCls.setDefaultLoginFactory(fac);

		// The properties are replaced, not merged, and hold only the factory class and provider
		// URL.
		properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		properties.put(Context.PROVIDER_URL, url);
	}

	/**
	 * @return initialized JNDI Context Properties
	 */
	protected static Properties getDefaultProperties() {
		return properties;
	}

	/**
	 * This relies on loginFactoryClassName having been set by initConfig.
	 */
	protected static ClientLoginFactory newClientLoginFactory(String ejbName) throws LoginException {
		try {
			// The class needs a public no-arg constructor. Any failure, including a failed cast,
			// is wrapped in a LoginException that names the class.
			Object obj = Class.forName(loginFactoryClassName).newInstance();
			ClientLoginFactory cFactory = (ClientLoginFactory)obj;
			cFactory.setEjbName(ejbName);
			return cFactory;
		} catch (Exception e) {
			throw new LoginException(Msg.def.get(Msg.expBadClientLoginFactoryClassCN, loginFactoryClassName), e);
		}
	}

}
