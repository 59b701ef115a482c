package mellano.epi.appserver;

import java.util.Map;
import java.util.Properties;

/**
 * @see mellano.epi.appserver.ClientLoginCls
 * For generating ClientLogin objects.
 */
public interface ClientLoginFactory {

	/**
	 * Get the JNDI context properties used by this factory.
	 * @return context properties
	 */
	public abstract Properties getContextProperties();

	/**
	 * @return the actual logical object used for client side login.
	 * @throws LoginException
	 */
	public abstract ClientLogin getLogin() throws LoginException;

	/**
	 * Set the bind name of the EJB to be looked up in the JNDI
	 * @param ejbBindName real EJB bind name in the JNDI
	 */
	public abstract void setEjbName(String ejbBindName);

	/**
	 * Gets the real EJB name supplied in the JNDI.
	 * @return EJB name in JNDI
	 */
	public abstract String getEjbName();

	/**
	 * Whether the login process is performed in a synchronized invocation
	 * (through an EJB) or in an asynchronous call.
	 * @return boolean value determining the behavior style
	 */
	public abstract boolean isSynchronizedLogin();

	/**
	 * A generic initialization method.
	 * @param initSettings static setting for the life time of the application client.
	 * @throws LoginException
	 */
	public abstract void selfInit(Map initSettings) throws LoginException;

}
