package mellano.epi.session;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import javax.ejb.EJBContext;
import javax.ejb.SessionBean;

/**
 * Extended by a J2EE stateless session bean to manage the EPI service session.  Please note that stateless session beans
 * can be pooled.  The internal session is unset after each use, so capture of state is only valid within a
 * single method invocation.
 */

public abstract class EpiStatelessSessionBean
			extends EpiSessionBean
			implements SessionBean
			{
	static  final long serialVersionUID = -9015057265825931874L;
	private static final Log		log = LogManagerFactory.get().find(ClassLiteralHelperForEpiStatelessSession.clazz);
	/**
	 * Stateless beans share the single process-wide pool.
	 */
	private static final EpiSessionPool s_sessionPool = EpiSessionPool.getPool();

	/**
	 * Used to handle any removal of managed state at this level.
	 */
	public void ejbRemove()
	{
		// nothing to remove; the internal session is unset in onUnsetEpiSessionContext().
	}

	/**
	 * Used to remove the session only if it exists.
	 */
	public void remove (EpiSessionId sessionId)
	throws InvalidSessionIdException
	{
		// Unknown or already invalid ids are ignored silently rather than raising
		// InvalidSessionIdException.
		if (InternalSessionContext.isValidSession(sessionId)) {
			InternalSessionContext.findSession(sessionId).remove();
		}
	}

	/**
		Method used by EpiSessionBean parent class.
	*/
	protected EpiSessionContext createEpiSessionContext (String principalName) throws EpiSessionException
	{
		return EpiSessionContext.create(getSessionContext(), SessionType.statelessCN, principalName);
	}

	protected void onUnsetEpiSessionContext ()
	{
		// Clears the reference after each use so that a pooled bean instance carries no session
		// into the next call.
		setInternalSession(null);
	}

	/**
	 * Method to obtain a session from the pool if there isn't one active on the calling thread.
	 * If a session is live on the thread it gets re-used.
	 * Any failure is rethrown as an EpiIllegalStateException.
	 */
	public EpiSessionContext setEpiSessionContext()
	{
		try {
			isServiceActive();

			checkCurrentSession();
			
			EpiSessionContext currSession;
			// Uses the thread's current session when one is set; otherwise it takes one from the
			// pool.
			if (!EpiSessionContext.isSessionSet()) {
				currSession = s_sessionPool.getSession(getSessionContext(), SessionType.statelessCN);
			}
			else {
				currSession = EpiSessionContext.getCurrentSession();
			}
			
			return setEpiSessionContext(currSession.getSessionId());
		}
		catch (Exception e) {
			String msg = Msg.def.get(Msg.pooledSessionFailedCN);
			throw new EpiIllegalStateException(msg, e);
		}
	}

	/**
	 * Method to set the context being managed by the current service bean.
	 * If a session is already set and only set-if-unset is requested, the current session is re-used.
	 * If the id requests a new session id, a session is obtained from the pool.
	 */
	public EpiSessionContext setEpiSessionContext (EpiSessionId id)
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		isServiceActive();

		checkCurrentSession();
		if (log.canLogDebug()) {
			log.debug("EpiStatelessSessionBean.setEpiSessionContext() called by: " +
				getSessionContext().getCallerPrincipal().getName());
		}
		InternalSessionContext cntx = null;
		// With set-if-unset and a current session, the given id is ignored and the current session
		// is used. It is also left in place when the call ends.
		if (isSetIffUnset() &&  EpiSessionContext.isSessionSet()) {
			id = EpiSessionContext.getCurrentSession().getSessionId();
			enableDoUnsetSessionCtx(false);
			cntx = InternalSessionContext.findSession(id);
		}
		else {
			
			// a new session id requests a fresh pooled session
			if (id != null && id.isUseNewSessionId()) {
				// A new-id request takes a session from the pool and calls back here with that
				// session's own id.
				return setEpiSessionContext(getPooledSession().getSessionId());
			}

			
			enableDoUnsetSessionCtx(true);
			cntx = InternalSessionContext.findSession(id);
		}
		if (isContainerManagedBean()) {
			EpiSessionContext.setContainerManagedBean(true);
		
		}
		setInternalSession(cntx);
		
		EpiSessionContext eiCtx = cntx.getEpiSessionContext();
		setSavedEjbContext(eiCtx.getEjbSessionContext());
		eiCtx.applyCredentials(getSessionContext(), false);
		eiCtx.setCurrentSession(getSessionContext());
		return eiCtx;
	}

	/**
	 * A convenience method that combines
	 * setEpiSessionContext() and pushCurrentSession()
	 */
	public EpiSessionContext pushEpiSessionContext()
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		return pushEpiSessionContext(SessionPushInfo.NORMAL);
	}

	/**
	 * A convenience method that combines
	 * setEpiSessionContext() and pushCurrentSession(info)
	 *
	 * @param pushInfo
	 * @return the epi session context
	 * @throws InvalidSessionIdException
	 * @throws EpiSessionNotActiveException
	 */
	public EpiSessionContext pushEpiSessionContext(SessionPushInfo pushInfo)
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		if (pushInfo == null) {
			pushInfo = SessionPushInfo.NORMAL;
		}
		isServiceActive(pushInfo);
		checkCurrentSession();


		// Always takes a pooled session, unlike setEpiSessionContext(), which first reuses the
		// thread's session.
		EpiSessionId sessionId = getPooledSession().getSessionId();
		return pushEpiSessionContext(sessionId, pushInfo);



	}

	/** Takes a stateless session from the pool; only EpiSessionException is wrapped here. */
	private EpiSessionContext getPooledSession() {
		try {
			return s_sessionPool.getSession(getSessionContext(), SessionType.statelessCN);
		}
		catch (EpiSessionException e) {
			String msg = Msg.def.get(Msg.pooledSessionFailedCN);
			throw new EpiIllegalStateException(msg, e);

		}
	}


	/**
	 * A convenience method that combines
	 * setEpiSessionContext() and pushCurrentSession()
	 */
	public EpiSessionContext pushEpiSessionContext (EpiSessionId id)
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		return pushEpiSessionContext(id, SessionPushInfo.NORMAL);
	}

	/**
	 * A convenience method that combines
	 * setEpiSessionContext() and pushCurrentSession(info)
	 *
	 * @param id
	 * @param pushInfo
	 * @return the epi session context
	 * @throws InvalidSessionIdException
	 * @throws EpiSessionNotActiveException
	 */
	public EpiSessionContext pushEpiSessionContext (EpiSessionId id, SessionPushInfo pushInfo)
	throws InvalidSessionIdException, EpiSessionNotActiveException
	{
		if (pushInfo == null) {
			pushInfo = SessionPushInfo.NORMAL;
		}
		isServiceActive(pushInfo);
		checkCurrentSession();
		if (log.canLogDebug()) {
			log.debug("EpiStatelessSessionBean.pushEpiSessionContext() called by: " +
				getSessionContext().getCallerPrincipal().getName());
		}

		// a new session id requests a fresh pooled session
		if (id != null && id.isUseNewSessionId()) {
			// A new-id request takes a pooled session through pushEpiSessionContext(pushInfo),
			// which calls back here with the pooled id.
			return pushEpiSessionContext(pushInfo);
		}

		InternalSessionContext cntx = InternalSessionContext.findSession(id);
		setInternalSession(cntx);

		if (isContainerManagedBean()) {
			EpiSessionContext.setContainerManagedBean(true);
		
		}
		EpiSessionContext eiCtx = cntx.getEpiSessionContext();

		EJBContext ejbCtx = getSessionContext();
		pushEjbContext(ejbCtx);


		// pushInfo decides whether credentials come from the EJB caller or from the predefined
		// set.
		if (pushInfo.isApplyEjbCredentials()) {
			eiCtx.applyCredentials(ejbCtx, false);
		}
		else {
			eiCtx.applyPredefinedCredentials();
		
		}

		eiCtx.pushCurrentSession(pushInfo);

		return eiCtx;
	}
}
