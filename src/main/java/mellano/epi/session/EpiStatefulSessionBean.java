package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import javax.ejb.EJBContext;
import javax.ejb.SessionBean;

/**
 * Extended by a J2EE stateful session bean to manage the EPI service session.  The bean keeps
 * its own internal session, which is re-used across calls.
 */
public abstract class EpiStatefulSessionBean
			extends EpiSessionBean
			implements SessionBean
			{
	static  final long serialVersionUID = 5563289570673780878L;
	private static final Log	  log = LogManagerFactory.get().find(ClassLiteralHelperForEpiStatefulSession.clazz);

	/**
	 * Implements removal of managed state (i.e. internalSession).
	 */
	public void ejbRemove() {
		// Removes the session and clears the reference, so later calls on this bean throw
		// InvalidSessionIdException.
		InternalSessionContext cntx = getInternalSession();
		if (cntx != null) {
			cntx.remove();
			setInternalSession(null);
		}
	}

	/**
		Method to create a new non-expiring session if the bean holds no internal session.
		Otherwise the session of the internal session gets re-used.

	*/
	protected EpiSessionContext createEpiSessionContext (String principalName) throws EpiSessionException
	{
		InternalSessionContext cntx = getInternalSession();
		if (cntx == null) {
			// The first call creates a session rather than taking one from the pool. It is marked
			// non-expiring because the bean holds it across calls.
			EpiSessionContext sessionCtx = EpiSessionContext.create(getSessionContext(), SessionType.statefulCN, principalName);
			sessionCtx.setExpires(false);
			return sessionCtx;
		}
		else {
			return cntx.getEpiSessionContext();
		}
	}

	/**
	 * Sets the session of the bean's internal session as the current session.
	 *
	 * If the bean internalSession has not been set, the InvalidSessionIdException is thrown.
	 */
	public EpiSessionContext setEpiSessionContext() throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		isServiceActive();
		checkCurrentSession();

		InternalSessionContext cntx  = getInternalSession();
		if (cntx == null) {
			throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, getSessionId().toString()));
		
		}
		
		// If set-if-unset is requested and a session is already current, the session is left in
		// place when the call ends.
		if (isSetIffUnset() &&  EpiSessionContext.isSessionSet()) {
		// do not push session, just use it,
			enableDoUnsetSessionCtx(false);
		}
		else {
			enableDoUnsetSessionCtx(true);
		
		}
		if (isContainerManagedBean()) {
			EpiSessionContext.setContainerManagedBean(true);
		}
		
		EpiSessionContext eiCtx = cntx.getEpiSessionContext();
		// Keeps the EJB context the session held before setCurrentSession binds it to this bean's
		// context.
		setSavedEjbContext (eiCtx.getEjbSessionContext());
		eiCtx.applyCredentials(getEJBContext(), false);
		eiCtx.setCurrentSession(getSessionContext());
		return eiCtx;
	}

	/**
	 * A convenience method that combines
	 * getEpiSessionContext() and pushCurrentSession()
	 */
	public EpiSessionContext pushEpiSessionContext()
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		isServiceActive();
		checkCurrentSession();

		InternalSessionContext cntx = getInternalSession();
		if (cntx == null) {
			throw new InvalidSessionIdException(Msg.def.get(Msg.expInvSessIdCN, getSessionId().toString()));
		}
		if (isContainerManagedBean()) {
			EpiSessionContext.setContainerManagedBean(true);
		
		}
		EpiSessionContext eiCtx = cntx.getEpiSessionContext();

		EJBContext ejbCtx = getSessionContext();
		// The EJB context is pushed before credentials are applied and before the session becomes
		// current on the thread.
		pushEjbContext(ejbCtx);
		eiCtx.applyCredentials(ejbCtx, false);
		
		eiCtx.pushCurrentSession();
		return eiCtx;
	}
}
