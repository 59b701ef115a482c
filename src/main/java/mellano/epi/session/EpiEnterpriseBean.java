package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.ServiceStatus;
import mellano.epi.management.ServiceableCls;

import java.util.Stack;

import javax.ejb.EJBContext;

/**
* This class is the base class designed to be used by enterprise beans in the EPI container.
* A specialty bean class must extend this class in implementing its core functionality.
* @see     mellano.epi.session.EpiSessionContext
*/

public abstract class EpiEnterpriseBean {
    private static final Log log = LogManagerFactory.get().find(EpiEnterpriseBean.class);

    /**
     * Transient internal hold on EPI session context with lifetime
     * equals the bean instance lifetime. Used for quick access to EPI
     * session context rather than repeated session lookups.
     */
    private transient InternalSessionContext internalContext = null;

    /**
     * Passed to Bootstrap.isStarted on every createSession call; subclasses change it only through
     * setInitializationBlock.
     */
    private transient boolean isInitBlock = true;
    /**
     * Null means there is no EJB context to restore; isReset relies on this.
     */
    private EJBContext savedEjbContext = null;

    /**
     * Keeps the ejbContext prior to the application of a new session credentials.
     */
    private transient Stack ejbContextStack = new Stack();
       
    /**
     * When true and a session is already set on the thread, setEpiSessionContext turns off
     * doUnsetSessionCtx so the unset leaves the existing sessions in place.
     */
    private transient boolean setIffNotSet = false;
    /**
     * When false, unsetEpiSessionContext only restores savedEjbContext and does not unwind any
     * sessions.
     */
    private transient boolean doUnsetSessionCtx = true;

    // Is this Bean Container Managed ?
    private transient int cmBean = 0;

    /**
     * Static, so one value is shared by every bean class that extends this one.
     */
    private static boolean bCheckAsmTicket;

    /**
     * Recorded by checkCurrentSession. The unset and pop loops stop when they reach this session;
     * null makes them unwind every session on the thread.
     */
    private EpiSessionContext origSession = null;


    /**
     * Pushes the current context even when it is null, so the matching popEjbContext can tell
     * "restore" from "unset". Every push needs exactly one pop.
     */
    protected final void pushEjbContext(EJBContext ejbCtx) {
        EJBContext current = EpiSessionContext.getEJBContext();
        ejbContextStack.push(current);                
        EpiSessionContext.setEJBContext(ejbCtx);
    }
    
    /**
     * Throws IllegalStateException when there is no matching push.
     */
    protected final void popEjbContext() {
        if (ejbContextStack.empty()) {
            throw new IllegalStateException();
        }
        EJBContext ejbCtx = (EJBContext)ejbContextStack.pop();
        // A null entry means no context was set before the push, so the context is unset rather
        // than set to null.
        if (ejbCtx != null) {
            EpiSessionContext.setEJBContext(ejbCtx);
        } else {
            EpiSessionContext.unsetEJBContext();
        }
                    
    }    

    protected final void setSavedEjbContext(EJBContext ejbCntx) {
        savedEjbContext = ejbCntx;
    }

    protected final EJBContext getSavedEjbContext() {
        return savedEjbContext;
    }

    protected final void enableDoUnsetSessionCtx(boolean value) {
        doUnsetSessionCtx = value;
    }

    protected final boolean isDoUnsetSessionCtx() {
        return doUnsetSessionCtx;
    }

    /**
     * The answer is cached in cmBean: 0 means not yet known, -1 means not container managed, 1
     * means container managed. If no EJB context exists on the first call, false is cached and
     * never rechecked.
     */
    protected final boolean isContainerManagedBean() {
        // Note : No locking here as concurrent access
        // for the first time race will find same answer.
        //
        if (cmBean == 0) {
            // First time  - find and save answer
            //
            cmBean = -1;

            EJBContext ctx = getEJBContext();
            if (ctx != null) {
                try {

                    // Called only to probe. The EJB container throws IllegalStateException here
                    // for beans with container-managed transactions.
                    ctx.getUserTransaction();

                } catch (IllegalStateException ise) {
                    cmBean = 1;
                }
            }
        }

        return (cmBean > 0);
    }

    public final void enableSetIffUnset(boolean onlySetIfUnset) {
        this.setIffNotSet = onlySetIfUnset;
    }
    
    public final boolean isSetIffUnset() {
        return setIffNotSet;
    }
    
    /**
     * Provides easy access to the EPI session associated with the current EJB session context.
     *
     * @return Returns the EPI session context.
     * @exception EpiSessionNotSetException when session is not set.
     */
    public EpiSessionContext getEpiSessionContext() throws EpiSessionNotSetException {
        // Stays null until createSession or setInternalSession supplies a context.
        if (internalContext == null ) {
            throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
        }
        else
            return internalContext.getEpiSessionContext();
    }
    
    /**
     * Creates a new session context for current bean instance.
     *
     * @return Returns the created session context.
     * @exception EpiSessionException when failed to create the session.
     * @exception EpiSessionNotActiveException when failed to create the session.
     */
    public EpiSessionId createSession() throws EpiSessionException,EpiSessionNotActiveException
    {
        return createSession( null );
    }
    
    /**
     * Creates a new session context for current bean instance , using the given principal name.
     * @param principalName 
     * @return Returns the created session context.
     * @exception EpiSessionException when failed to create the session.
     * @exception EpiSessionNotActiveException when failed to create the session.
     */
    public EpiSessionId createSession( String principalName ) throws EpiSessionException,EpiSessionNotActiveException
    {
        EpiSessionContext sessionCtx = null;

        // Keep original ejb context if is set, and restore it
        Bootstrap.isStarted(isInitBlock);
        // Throws before any EJB context is touched, so a refused call leaves the thread unchanged.
        isServiceActive();
        try
        {
            // The field is reused as a temporary here. Any context applied while the session is
            // created is discarded in the finally block.
            savedEjbContext = EpiSessionContext.getEJBContext();
            sessionCtx = createEpiSessionContext( principalName );
        }
        finally
        {
            // Runs even if creation throws, so the caller's EJB context is always restored.
            // Clearing the field keeps isReset accurate.
            EpiSessionContext.unsetEJBContext();
            if (savedEjbContext != null) {
                EpiSessionContext.setEJBContext( savedEjbContext );
                savedEjbContext = null;
            }
        }
        
        // Replaced only after creation succeeds; on an exception the previous internal context
        // stays.
        internalContext = sessionCtx.getInternalCtx();
        return sessionCtx.getSessionId();
    }

    
    /**
     * Reset session context for the current bean instance.
     * This function should be used to remove the session context from all bean instances contexts.
     * This function should not be used to completely remove the session, since it would
     * still be alive and used by other threads.
     * To destroy a session the ejbRemove function should be used.
     *
     * @exception InvalidSessionIdException if session id is invalid.
     */
    public void unsetEpiSessionContext() throws InvalidSessionIdException {
        // The flag is false here, but message-driven beans override it to true.
        unsetEpiSessionContext(getDefaultUnsetFlag());
        
    }

    /**
     * Reset session context for the current bean instance.
     * This function should be used to remove the session context from all bean instances contexts.
     * This function should not be used to completely remove the session, since it would
     * still be alive and used by other threads.
     * To destroy a session the ejbRemove function should be used.
     *
     * @param bReset when true reset the session
     * @exception InvalidSessionIdException if session id is invalid.
     */
    public void unsetEpiSessionContext(boolean bReset) throws InvalidSessionIdException {
        if(log.canLogDebug()) {
            String name = "null";
            EJBContext ctx = getEJBContext(); // Abstract method
            if (ctx != null)
                name = ctx.getCallerPrincipal().getName();
            log.debug(getClass().getName() + ".unsetEpiSessionContext() called by: " + name);
        }

        // When unsetting is disabled, the sessions set by an outer caller are left untouched.
        if (doUnsetSessionCtx) {

            EpiSessionContext currSession = EpiSessionContext.getCurrentSessionNoCheck();
            EpiSessionContext ejbSess = null;

            if (internalContext != null) {                
                if (isContainerManagedBean()) {
                    EpiSessionContext.setContainerManagedBean(false);
                }
                
                ejbSess = internalContext.getEpiSessionContext();
            }
            
            // Unset every session set since checkCurrentSession() recorded the original one
            while (currSession != null && !currSession.equals(origSession)) {
                // Any session other than this bean's own was set by someone else in between, so a
                // warning is logged.
                if ((!currSession.equals(ejbSess)) && log.canLogWarning()) {
                    log.warning(Msg.def.get(Msg.warningEjbForgottenSessionCN, getClass().getName(), currSession.toString()));
                }
                
                // The loop ends only because this call removes currSession from the thread;
                // otherwise it would keep finding the same session.
                currSession.unsetCurrentSession(bReset, true);
                
                currSession = EpiSessionContext.getCurrentSessionNoCheck();
            }
            // Cleared so that a later unset without a fresh checkCurrentSession unwinds to an
            // empty thread.
            origSession = null;
            
            EpiSessionContext.unsetEJBContext();
        }
        else if (internalContext != null) {
            EpiSessionContext.setEJBContext( savedEjbContext );
            savedEjbContext = null;
        }
        
        // The hook runs in both branches, including when no internal context exists.
        onUnsetEpiSessionContext();
    }
    
    /**
     * Pop EPI session context for the current bean instance.
     * This function should be used to remove the session context from all bean instances contexts upon
     * succesful return.
     * This function should not be used to completely remove the session, since it would
     * still be alive and used by other threads.
     * To destroy a session the ejbRemove function should be used.
     */
    public void popEpiSessionContext() throws InvalidSessionIdException
    {
        if(log.canLogDebug())
        {
            String name = "null";
            EJBContext ctx = getEJBContext(); // Abstract method
            if (ctx != null)
                name = ctx.getCallerPrincipal().getName();
            log.debug(getClass().getName()+".unsetEpiSessionContext() called by: "+name);
        }

        // Unlike unsetEpiSessionContext, this clears the flag and unwinds sessions no matter what
        // doUnsetSessionCtx says.
        if (isContainerManagedBean()) {
            EpiSessionContext.setContainerManagedBean(false);
        }
            
        EpiSessionContext currSession = EpiSessionContext.getCurrentSessionNoCheck();
        EpiSessionContext ejbSess = null;
            
        if (internalContext != null) {
            ejbSess = internalContext.getEpiSessionContext();
        }
            
        // Pop every session pushed since checkCurrentSession() recorded the original one
        while (currSession != null && !currSession.equals(origSession)) {
            if ((!currSession.equals(ejbSess)) && log.canLogWarning()) {
                log.warning(Msg.def.get(Msg.warningEjbForgottenSessionCN, getClass().getName(), currSession.toString()));
            }
                
            currSession.popCurrentSession();
            currSession = EpiSessionContext.getCurrentSessionNoCheck();
        }
        origSession = null;

        // Without an internal context the sessions are still popped, but the EJB context stack is
        // left as is and EpiSessionNotSetException is thrown.
        if (ejbSess != null)
        {
            popEjbContext();
            onUnsetEpiSessionContext();
        }
        else
            throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
    }

    public static boolean isCheckForAsmTicket() {
        return bCheckAsmTicket;
    }

    
    public static void setCheckAsmTicket(boolean bCheckAsmTicket) {
        EpiEnterpriseBean.bCheckAsmTicket = bCheckAsmTicket;
    }
    
    protected boolean getDefaultUnsetFlag()
    {
        return false;
    }

    /**
     * Allow extenders to change the initialization block property (default is true).
     * @param initBlock given initialization block flag.
     */
    protected final void setInitializationBlock(boolean initBlock)
    {
        isInitBlock = initBlock;
    }

    protected final boolean getInitializationBlock() {return isInitBlock;}

    protected final EpiSessionId getSessionId()
    {
        if( internalContext != null )
            return internalContext.getEpiSessionContext().getSessionId();
        else
            return null;
    }

    protected final InternalSessionContext getInternalSession()
    {
        return internalContext;
    }
    
    protected final void setInternalSession(InternalSessionContext cntx)
    {
        internalContext = cntx;
    }

    /**
     * Records the current session as the original one, but does not set it.
     *
     * @exception EpiSessionNotActiveException when failed message is not active.
     */
    protected final void checkCurrentSession() throws EpiSessionNotActiveException
    {
        // Only records the session; nothing is set on the thread.
        origSession = EpiSessionContext.getCurrentSessionNoCheck();
    }

    /**
     * Check if service is active otherwise throws an exception.
     *
     * @exception EpiSessionNotActiveException when failed message is not active.
     */
    protected final void isServiceActive() throws EpiSessionNotActiveException
    {
        isServiceActive(SessionPushInfo.NORMAL);
    }

    /**
     * Check if service is active and current state has graceful shutdown. If not active during a given
     * graceful shutdown pause, an exception is thrown.
     *
     * @param pushInfo  A given push info, may custimize the default behavior (per Session Manager Service).
     * @exception EpiSessionNotActiveException when service is not active or during graceful shutdown.
     */
    protected final void isServiceActive(SessionPushInfo pushInfo) throws EpiSessionNotActiveException
    {
        // A null push info is treated as NORMAL.
        if (pushInfo == null) {
            pushInfo = SessionPushInfo.NORMAL;
        }
        // Push infos that expect no session manager skip every check.
        if (!pushInfo.isExpectingNoSessionManager()) {
            SessionManager sessionManager = SessionManagerFactory.get();
            ServiceableCls svc = (ServiceableCls)sessionManager;
            // The inactive check comes first, so even pushes that ignore shutdown are refused
            // while the service is inactive.
            if (svc.getServiceStatus() == ServiceStatus.inactiveCN) {
                throw new EpiSessionNotActiveException(Msg.def.get(Msg.expSessionNotActiveCN, svc.getStatus() ));
            }
            else if (pushInfo.isIgnoreShutdown()) {
                // Push of system sessions always permitted
            }
            else if (sessionManager.isGracefulShutdown()) {
                throw new EpiSessionNotActiveException( Msg.def.get(Msg.expGracefulShutdownCN));
            }
        }
    }


    /**
     * A handler for post removal of session context
     */
    protected void onUnsetEpiSessionContext()
    {

    }

    /**
     * The real implementation of the constructor of the session context.
     * The assumption is that only the session can access the constructor
     *
     * @param name for the session object.
     * @exception EpiSessionException on fail creating session.
     * @return Returns created session
     */
    protected abstract EpiSessionContext createEpiSessionContext( String name )
                                             throws EpiSessionException;
                                             
    /**
     * A method to hold the implementation of set behaviour from session
     * based on different types of beans (e.g. Stateless, StateFul etc ...).
     *<p>
     * the purpose is to experience on all possibilities during their life-time
     * internal context data may be valid, expired or removed.
     *
     * @return Returns the set session
     * @exception InvalidSessionIdException when internal session id is invalid.
     * @exception EpiSessionException when internal session is broken.
     * @exception EpiSessionNotActiveException when internal session is valid but its state is not "Active".
     */
    public abstract EpiSessionContext setEpiSessionContext()
                                throws InvalidSessionIdException, EpiSessionNotActiveException,
                                       EpiSessionException;
                                       
    abstract EJBContext getEJBContext();

    boolean isReset()
    {
        // True only when nothing is waiting to be restored: no saved context and no unpopped
        // pushes.
        return (savedEjbContext == null && ejbContextStack.isEmpty());
    }
    
    
}
