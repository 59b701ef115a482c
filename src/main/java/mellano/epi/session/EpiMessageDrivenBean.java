/*
 * Keeps one EPI session per message-driven bean instance and binds it to the calling thread. The
 * no-argument set and push methods reuse the held internal session unless it is invalid, its ASM
 * ticket is about to expire, or its unset is deferred; in those cases createSession builds a new
 * one through createEpiSessionContext. The id-taking set swaps in another session for one call,
 * and onUnsetEpiSessionContext puts the previous one back. onUnsetEpiSessionContext also
 * terminates sessions queued in sessionsToBeTerminated, so each set or push should end with the
 * inherited unset or pop.
 */
package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

/**
 * This class is the base class of all EPI message-driven beans. All EPI message-driven beans should extend this class.
 *
 */

public abstract class EpiMessageDrivenBean extends EpiEnterpriseBean implements MessageDrivenBean {

    static final long serialVersionUID = -3140263613132752359L;

    private static Log log = LogManagerFactory.get().find(EpiMessageDrivenBean.class);
    
    private transient MessageDrivenContext mdContext = null;

    private transient InternalSessionContext prevInternalContext = null;
    private transient boolean bRestoreInternalCtx = false;
    /**
     * Ids of sessions replaced while their unset was still deferred; each one is terminated in
     * onUnsetEpiSessionContext once it is no longer deferred.
     */
    private transient Set<EpiSessionId> sessionsToBeTerminated = Collections.synchronizedSet(new HashSet<EpiSessionId>(0));

    public void ejbRemove() 
    {
        // Removes the held session and clears the reference, so the next createEpiSessionContext
        // builds a new session instead of returning this one.
        InternalSessionContext cntx = getInternalSession();
        if( cntx != null )
        {
            cntx.remove();
            setInternalSession(null);
        }
    }
    
    /**
     * Stores the message-driven context given by the EJB container.
     * 
     * @param context MessageDrivenContext
     */
    public void setMessageDrivenContext(MessageDrivenContext context)
    {
        mdContext = context;
    }
    
    /**
     * Returns the message-driven context given by the EJB container.
     * 
     * @return MessageDrivenContext.
     */
    protected MessageDrivenContext getMessageDrivenContext()
    {
        return mdContext;
    }

    /**
     * Returns the held session when one exists. Otherwise it creates a message-driven session
     * bound to mdContext. createSession wraps this call and stores the result as the internal
     * session.
     */
    protected EpiSessionContext createEpiSessionContext( String name )  throws EpiSessionException
    {
        InternalSessionContext cntx = getInternalSession();
        if( cntx == null )
        {
          EpiSessionContext sessionCtx = EpiSessionContext.create(mdContext,SessionType.messageDrivenCN,name);

          // Message-driven sessions do not expire
          sessionCtx.setExpires(false);

          return sessionCtx;
        }
        else
        {
            return cntx.getEpiSessionContext();
        }
    }
    
    /**
     * With true, the no-argument unsetEpiSessionContext() resets the session it unsets.
     */
    protected boolean getDefaultUnsetFlag()
    {
        return true; // reset the session on unset by default
    }    
    
    protected void onUnsetEpiSessionContext()
    {
        // Puts back the session that setEpiSessionContext(EpiSessionId) replaced for the duration
        // of one call.
        if (bRestoreInternalCtx) {
            setInternalSession(prevInternalContext);
            bRestoreInternalCtx = false;
        }
        
        // Terminate sessions that were replaced while their unset was deferred
        Iterator<EpiSessionId> i = sessionsToBeTerminated.iterator();
        while (i.hasNext()) {
            EpiSessionId id = i.next();
            // An entry is dropped when its session was terminated, is no longer found, or the
            // lookup threw. An entry that is still deferred stays for the next unset.
            boolean doRemove = false;
            try {
                EpiSessionContext ctx = EpiSessionContext.findSession(id);
                if (ctx != null) {
                    // Terminate only once the unset is no longer deferred
                    //
                    if (ctx.isUnsetDefered() == null) {
                        ctx.terminate();
                        doRemove = true;
                    }                    
                }
                else {
                    doRemove = true;
                }
            } catch (Throwable t) {
                doRemove = true;
            }
            if (doRemove) {
                i.remove();
            }
        }
    }
    
    public EpiSessionContext setEpiSessionContext() throws InvalidSessionIdException, EpiSessionException, EpiSessionNotActiveException
    {
        isServiceActive();
        checkCurrentSession();
        
        if (log.canLogDebug())
            log.debug("EpiMessageDrivenBean.setEpiSessionContext()");
            
        // When set-iff-unset is enabled and a session is already on the thread, the inherited
        // unset only restores the saved EJB context and leaves the thread's sessions in place.
        if (isSetIffUnset() && EpiSessionContext.isSessionSet()) {
            enableDoUnsetSessionCtx(false);
        }
        else {
            enableDoUnsetSessionCtx(true);
        }
        
        if( isContainerManagedBean() ) {
            EpiSessionContext.setContainerManagedBean( true );
        }
        
        // An internal session must already exist here, for example from an earlier createSession
        // call.
        EpiSessionContext eiCtx = getInternalSession().getEpiSessionContext();
        
        // A deferred unset means the session is still tied to a transaction. Its id is queued for
        // later termination and a fresh session takes its place for this message.
        boolean contextInUseByJ2EETxn = eiCtx.isUnsetDefered() != null;
        if (contextInUseByJ2EETxn) {
            sessionsToBeTerminated.add(eiCtx.getSessionId());
        }
        
        // Session validations
        if( !eiCtx.isValidSession() || 
            EpiSessionPool.getPool().isAsmTicketAboutToExpire( eiCtx ) ||
            contextInUseByJ2EETxn) {
            // Clearing the reference first makes createEpiSessionContext create a new session
            // rather than return the stale one.
            setInternalSession(null);
            createSession();
            eiCtx = getInternalSession().getEpiSessionContext();
        }
        
        // The inherited unset restores this EJB context when doUnsetSessionCtx is false.
        setSavedEjbContext(eiCtx.getEjbSessionContext());
        eiCtx.applyCredentials(getEJBContext(),false);
        eiCtx.setCurrentSession(mdContext);
						
        return eiCtx;  
    }
    
    public EpiSessionContext pushEpiSessionContext() throws InvalidSessionIdException, EpiSessionException, EpiSessionNotActiveException
    {
        isServiceActive();
        checkCurrentSession();
        
        if (log.canLogDebug())
            log.debug("EpiMessageDrivenBean.pushEpiSessionContext()");
            
        if( isContainerManagedBean() ) {
            EpiSessionContext.setContainerManagedBean( true );
        }
        
        EpiSessionContext eiCtx = getInternalSession().getEpiSessionContext();
        
        boolean contextInUseByJ2EETxn = eiCtx.isUnsetDefered() != null;
        if (contextInUseByJ2EETxn) {
            sessionsToBeTerminated.add(eiCtx.getSessionId());
        }
        
        // Session validations
        if( !eiCtx.isValidSession() || 
            EpiSessionPool.getPool().isAsmTicketAboutToExpire( eiCtx ) ||
            contextInUseByJ2EETxn) {
            
            setInternalSession(null);
            createSession();
            eiCtx = getInternalSession().getEpiSessionContext();
        }
                
        eiCtx.applyCredentials(getEJBContext(),false);
        // Stacks the thread's previous EJB context so that popEpiSessionContext can restore it. A
        // push never touches doUnsetSessionCtx or the saved EJB context.
        pushEjbContext(mdContext);
        eiCtx.pushCurrentSession();
						
        return eiCtx;  
    }
    
    public EpiSessionContext setEpiSessionContext(EpiSessionId id) throws InvalidSessionIdException, EpiSessionNotActiveException
    {
        isServiceActive();
        checkCurrentSession();
        
        if (log.canLogDebug())
            log.debug("EpiMessageDrivenBean.setEpiSessionContext() === "+id);
            
        if (isSetIffUnset() && EpiSessionContext.isSessionSet()) {
            enableDoUnsetSessionCtx(false);
        }
        else {
            enableDoUnsetSessionCtx(true);
        }
		
        if( isContainerManagedBean() ) {
            EpiSessionContext.setContainerManagedBean( true );
        }

        // Keeps the current session so that onUnsetEpiSessionContext can restore it after this
        // call's session is unset.
        prevInternalContext = getInternalSession();
        bRestoreInternalCtx = true;
		
        // The found session replaces the held one without the validity, ticket-expiry or deferral
        // checks of the no-argument variant.
        InternalSessionContext cntx = InternalSessionContext.findSession(id);
        
        setInternalSession(cntx);

        EpiSessionContext eiCtx = cntx.getEpiSessionContext();	
        setSavedEjbContext(eiCtx.getEjbSessionContext());
        eiCtx.applyCredentials(getEJBContext(),false);
        eiCtx.setCurrentSession(mdContext);
						
        return eiCtx;  
    }    
    
   /**
    * Gives the inherited methods the container's message-driven context, which is null until
    * setMessageDrivenContext is called.
    */
   EJBContext getEJBContext() {
        return mdContext;
    }
    
}
