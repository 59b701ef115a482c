package mellano.epi.appserver;

import mellano.epi.error.ApplicationException;

/**
 * Exception thrown by ClientConnection methods.
 */
public class ClientConnectionException extends ApplicationException {

	/**
	 * Constructor.
	 * @param s message
	 */
	public ClientConnectionException(String s) {
		super(s);
	}

	/**
	 * Constructor.
	 * @param s message
	 * @param t nested exception
	 */
	public ClientConnectionException(String s, Throwable t) {
		super(s, t);
	}

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across class changes.
	 */
	static final long serialVersionUID = -8190098642347320071L;
}
