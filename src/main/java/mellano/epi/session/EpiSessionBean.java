package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import javax.ejb.EJBContext;
import javax.ejb.SessionContext;

/**
 * Base class for session beans.
 *
 */

public abstract class EpiSessionBean extends EpiEnterpriseBean
{
    private static final Log log = LogManagerFactory.get().find(ClassLiteralHelperForEpiSessionBean.clazz);
    private SessionContext sessionContext = null;

    public void ejbPassivate() {
        // empty in this class
    }

    public void ejbActivate() {
        // empty in this class
    }

    /**
     * Disassociates the internal session from this SessionBean.
     * Returns the session ID so it can be recovered in activate().
     */
    protected final EpiSessionId passivate() {
        // The bean must be reset first; this is checked only when assertions are enabled. Returns
        // null if no internal session is attached.
        assert isReset();

        EpiSessionId sessionId = null;
        final InternalSessionContext internalCtx = getInternalSession();
        if (null != internalCtx) {
            final EpiSessionContext user = internalCtx.getEpiSessionContext();
            sessionId = user.getSessionId();

            // disassociate me from the internal session
            internalCtx.passivate();
            // Cleared after the internal context is passivated, so the bean keeps no reference to
            // it.
            setInternalSession(null); // remove thread associations

        }
        sessionContext = null;

        return sessionId;
    }

    /**
     * Associates this SessionBean with the InternalSession for
     * the provided sessionId.
     */
    protected final void activate(EpiSessionId sessionId) {
        // setSessionContext must have run first. A null id leaves the bean unchanged, and an
        // unknown id clears the internal session instead of throwing.
        assert sessionContext != null;
        try {
            if (null != sessionId) {
                final InternalSessionContext internalSession = InternalSessionContext.activate(sessionId);
                setInternalSession( internalSession );
            }
        } catch (InvalidSessionIdException isie) {
            setInternalSession(null);
        }
    }


    /**
     * Removes the internal session together with the bean; does nothing if none is attached.
     */
    public void ejbRemove() {
        final InternalSessionContext cntx = getInternalSession();
        if (cntx != null) {
            cntx.remove();
            setInternalSession(null); // remove any thread associations
        }
    }

    /**
     * Set the associated session context.
     *
     * @param context SessionContext
     */
    public void setSessionContext(SessionContext context){
        if (log.canLogDebug()) {
            log.debug( getClass().getName() + ".setSessionContext() called");
        }
        sessionContext = context;
    }


    /**
     * Return the SessionContext used by this bean, or null if none is set.
     */
    protected final SessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * Null before setSessionContext and after passivate.
     */
    @Override
    EJBContext getEJBContext() {
        return sessionContext;
    }

}
