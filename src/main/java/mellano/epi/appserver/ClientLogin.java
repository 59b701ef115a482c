package mellano.epi.appserver;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;

/**
 * The interface to wrap a client login to application server 
 *
 */
public interface ClientLogin {

	/**
	 * registering the client login for lookup upon login success.
	 * @param username username
	 * @param password password
	 * @param callback the callback to notify client after login success/faild.
	 * @throws LoginException
	 */
	public void register(String username, String password, ClientLoginCallback callback) 
		throws LoginException;

	/**
	 * lookup (proxy)stub of default EJB home, using already registered
	 * credentials in register method.
	 * @return EJB Home (proxy)stub 
	 * @throws LoginException
	 */
	public EJBHome lookup()
		throws LoginException;

    /**
     * @return the default initial context for the client
     */
    public InitialContext getInitialContext()
                    throws LoginException;

	
	/**
	 * @return EJB home of the EJB.
	 */
	public EJBHome getEjbHome();
}
