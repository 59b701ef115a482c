package mellano.epi.session;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for the EPI Stateless Session Service interface.  The J2EE application's
 * stateless session bean should extend this interface.
 */
public interface EpiStatelessSession extends EJBObject {

	/**
	 * Used to create a session which will then form the session context for the caller.
	 */

	public EpiSessionId createSession () throws EpiSessionException, EpiSessionNotActiveException, RemoteException;

	/**
	 * Used to create a session which will then form the SessionContext for the caller.
	 */
	public EpiSessionId createSession (String principalName) throws EpiSessionException, EpiSessionNotActiveException, RemoteException;

	/**
	 * Used to remove the session at the end of the call.
	 */
	public void remove (EpiSessionId sessionId) throws InvalidSessionIdException, RemoteException;
}
