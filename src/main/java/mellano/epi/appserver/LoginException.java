package mellano.epi.appserver;

import mellano.epi.error.ApplicationException;

/**
 * A client logon to the application server failed: the JNDI context, the EJB home lookup
 * or the login callback.
 */
public class LoginException extends ApplicationException {

	public LoginException(String s) {
		super(s);
	}

	public LoginException(String s, Throwable t) {
		super(s, t);
	}

	static final long serialVersionUID = 1L;
}
