package mellano.epi.appserver;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.security.PrivilegedAction;

/**
 * The base class for client login callback
 * The class implements the method to sent the intance of ClientLogin
 * back to the client.
 *
 */
public abstract class ClientLoginCallback implements PrivilegedAction {

	public void setClientLogin(ClientLogin clientLogon) {
		this.clientLogin = clientLogon;
	}
	
	public void setException(Throwable t) {
		this.t  = t;
	}

	public Throwable getException() {
		return (this.t);
	}

	/**
	 * Looks up the EJB home through the ClientLogin and then runs the 
	 * client logic; a LoginException is logged.
	 * @see java.security.PrivilegedAction#run()
	 */
	public Object run() {
		// The lookup runs first, so the subclass logic sees a ClientLogin with its EJB home looked
		// up. setClientLogin must come before run.
		try {
			clientLogin.lookup();
			this.run(clientLogin);
		} catch (LoginException e) {
			// A LoginException is only logged, not stored through setException; run always returns
			// null.
			if (log.canLogError()) {
				log.error(e.getLocalizedMessage(), e);
			}
		}	
		return (null);
	}

	/**
	 * the logic which is supposed to be run by the client.
	 * @param clientLogin instance of ClientLogin
	 */
	protected abstract void run(ClientLogin clientLogin);

	private static final Log log = LogManagerFactory.get().find(ClientLoginCallback.class);
	private ClientLogin clientLogin;
	private Throwable t;

}
