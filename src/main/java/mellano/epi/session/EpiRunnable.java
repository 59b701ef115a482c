/*
 * Runs a wrapped command inside a session context and reports its timing to a thread pool. run
 * picks the session (the one given, else one from the pool when no local bean is given) and builds
 * a SessionHandler. The handler pushes or sets that session, the command runs directly or through
 * the shared execution bean, and then the handler pops or unsets the session. When the pool's
 * statistics level is not none, setThreadPool records creation time, startRunning reports wait
 * time and stopRunning reports execution time. After run the command field is cleared, so a second
 * call fails the null-command check.
 */
package mellano.epi.session;

import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.services.AgentContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.JdkHelperAtomicBoolean;
import mellano.epi.util.ResourceUtil;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

// Wraps a Runnable and runs it within a session, either directly or
// through the execution bean when one is configured.
public class EpiRunnable implements Runnable
{

    /**
     * Used when a local bean pushes the session; the variant below is chosen instead when the
     * command is an AgentContext.RequestRunnable whose getIgnoreShutdown returns true.
     */
    private static final
    SessionPushInfo PUSH_INFO = (new SessionPushInfo()).setExpectingNoSessionManager(true).setApplyEjbCredentials(false);

    private static final
    SessionPushInfo PUSH_INFO_IGNORING_SHUTDOWN = (new SessionPushInfo()).setExpectingNoSessionManager(true).setIgnoreShutdown(true).setApplyEjbCredentials(false);

    private static final Log s_Log  = LogManagerCls.findLog(EpiRunnable.class);
    /**
     * Shared by every instance; while null, commands run directly on the calling thread instead of
     * through the bean.
     */
    private static ExecutionSessionLocal s_ExecBean = null;

         /**
          * Looks up the home under the given JNDI name, narrows it and creates the bean; any
          * failure is wrapped in EpiIllegalStateException naming the JNDI name, and the context is
          * closed on both paths.
          */
         static void init( final String execBeanJndiName ) {
        Context ctx = null;
        try {
            ctx = new InitialContext();
            final Object execBeanHome  = ctx.lookup(execBeanJndiName);
            final ExecutionSessionLocalHome home = (ExecutionSessionLocalHome)PortableRemoteObject.narrow(execBeanHome, ExecutionSessionLocalHome.class);
            s_ExecBean  = home.create();
        } catch (final Exception e) {
            String m = Msg.def.get(Msg.expFailedToInitExecBeanCN, execBeanJndiName);
            throw new EpiIllegalStateException(m, e);
        } finally {
            ResourceUtil.close(ctx);
        }
    }

    /**
     * Only handlers created after this call see null; a handler already built keeps the bean it
     * copied.
     */
    public static void disableExecBean(){
        s_ExecBean = null;
    }

    private EpiSessionContext m_UserIndicatedSession;
    private Runnable          m_Command;
    private ThreadPoolItem    m_ThreadPoolItem;
    private boolean           daemon = false;
    private static EpiSessionPool s_SessionPool = EpiSessionPool.getPool();
    /**
     * Starts false and is flipped to true once by testAndSetIsDequeued.
     */
    private JdkHelperAtomicBoolean  m_IsDequeued = JdkCompatibilityHelperFactory.get().createAtomicBoolean();
    /**
     * Both timestamps stay 0 unless the statistics level is other than none when they would be
     * set.
     */
    private long  creationTm = 0l;
    private long  activationTm = 0l;
    private String jobId ;
    /**
     * Copied from the handler on each run and read by runBean.
     */
    private ExecutionSessionLocal m_ExecBean;

    /**
     * jobId keys the pool statistics: a null command gives this class's name, a JobType gives its
     * job type, and any other command gives its class name.
     */
    EpiRunnable( final Runnable command, final EpiSessionContext session ) {
        m_UserIndicatedSession = session;
        m_Command = command;
        if ( m_Command == null ){
            jobId = EpiRunnable.class.getName();
        }else if (m_Command instanceof JobType){
            jobId = ((JobType)m_Command).getJobType();
        }else{
            jobId = m_Command.getClass().getName();
        }
    }

    /**
     * The instance is its own command, so run(localBean) invokes this object's run() as the work,
     * and toString uses the default form.
     */
    protected EpiRunnable(){
        m_UserIndicatedSession = null;
        m_Command              = this;
        jobId  = EpiRunnable.class.getName();
    }

    /**
     * Set the session for the EpiRunnable.  If session is non-null, the wrapped
     * command will be run in that session.  If it is null and no local bean
     * is given to run, a session is taken from the pool.
     */
    public void setSession(final EpiSessionContext session) {
        m_UserIndicatedSession = session;
    }


    /**
     * Get the session set for the EpiRunnable.
     */

    public EpiSessionContext getSession() {
        return m_UserIndicatedSession;
    }

    /**
     * Returns the thread pool item assigned to this Runnable.
     */
    public  ThreadPoolItem getThreadPool(){
        return m_ThreadPoolItem;
    }
    
    /**
     * tpItem must be non-null, and startRunning and stopRunning dereference this field too, so
     * this must be called before run.
     */
    public void setThreadPool(final ThreadPoolItem tpItem){
        m_ThreadPoolItem = tpItem;
        if ( m_ThreadPoolItem.getStatisticsLevel() != StatisticsLevel.noneCN ){
             creationTm = System.currentTimeMillis();
             m_ThreadPoolItem.threadNeeded(jobId);
        }
    }
    

    /**
     * Runs m_Command without a local EJB session bean.
     */
    public void run() {
       run( null );
    }

    /**
     * Runs m_Command using the EJB session represented by the parameter
     * localBean.
     */
    public  void run(EpiStatelessSessionBean localBean){
        // Stays false unless the command or bean call returns normally; stopRunning reports it.
        boolean status = false;
        // Called before the try, so if it throws, stopRunning is not called.
        startRunning();
        try {
            if (s_Log.canLogDebug()) {
                s_Log.debug("EpiRunnable.run( " + localBean + ") called for " + m_Command);
            }

            // Thrown outside the inner catch, so it reaches the caller after stopRunning(false);
            // the same holds for failures in makeSessionHandler.
            if (null == m_Command) {
                throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN, "EpiRunnable.m_Command") );
            }

            final SessionHandler sessionHandler = makeSessionHandler(localBean);

            try {
                try {
                    // Exceptions from the pre-run chores, the command or runBean are logged in the
                    // catch below and not rethrown; run then returns normally with status false.
                    final EpiSessionContext sessionToUse = sessionHandler.doPreRunChores(m_Command);
                    if ( s_Log.canLogDebug() ){
                        s_Log.debug("EpiRunnable.run (SID = " + sessionToUse.getSessionId().getId() + " ) running " + m_Command);
                    }

                    m_ExecBean = sessionHandler.m_ExecBean;
                    if (null == m_ExecBean) {
                        m_Command.run();
                    } else {
                        // An anonymous session is passed as the bean's full-reset flag.
                        runBean(sessionToUse, sessionHandler.isAnonymous());
                    }
                    if (s_Log.canLogDebug()) {
                        s_Log.debug("EpiRunnable.run finished "+m_Command);
                    }
                    status = true;
                } catch (Throwable t) {
                    s_Log.error( Msg.def.get(Msg.expExceptionDuringRunCN, String.valueOf(m_Command)), t);
                }
            } finally {
                // Runs even when the pre-run chores failed; it catches its own failures.
                sessionHandler.doPostRunChores(m_Command);
            }
        } finally{
                     stopRunning( status );

                    // Cleared so toString falls back to the default form and a repeat run throws
                    // the null-argument exception.
                    m_Command = null;
        }
    }

    /**
     * When neither a session nor a local bean is given, draws pool sessions until one is an
     * instance of the user context class, terminating each one that is not. A termination failure
     * is logged and the loop goes on, while a pool failure is rethrown as
     * EpiIllegalStateException.
     */
    private SessionHandler makeSessionHandler(EpiStatelessSessionBean localBean) {
        final Runnable rcmd = m_Command;
        final boolean ignoreShutdown = rcmd instanceof AgentContext.RequestRunnable
            && ((AgentContext.RequestRunnable)rcmd).getIgnoreShutdown();
        EpiSessionContext sessionToUse = m_UserIndicatedSession;
        if (null == sessionToUse && localBean == null) {
            try {
                for (;;) {
                    sessionToUse = s_SessionPool.getSession();
                    if (EpiSessionContext.getUserContextClass().isInstance(sessionToUse)) {
                        break;
                    }
                    try {
                        sessionToUse.terminate();
                    } catch (InvalidSessionIdException e) {
                        if (s_Log.canLogError()) {
                            s_Log.error(e.getLocalizedMessage(), e);
                        }
                    }
                }
            } catch (EpiSessionException e) {
                throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
            }
        }
        // Runs on every path, including when a session was supplied, so the command starts with
        // the interrupt flag cleared and the old value dropped.
        Thread.interrupted(); // clear the thread's interruption state
        return new SessionHandler(sessionToUse, ignoreShutdown, localBean);
    }

    /**
     * The session is marked stateless only for the bean call and restored afterwards, and any
     * restore failure is ignored. Bean failures are logged and rethrown, so run() reports
     * failure.
     */
    private void runBean(final EpiSessionContext sessionToUse, final boolean fullReset) {
        try {
            // setSessionType returns the previous type, which the finally block restores.
            SessionType origSessType = sessionToUse.getInternalCtx().setSessionType(SessionType.statelessCN);
            try {
                m_ExecBean.run(m_Command, sessionToUse.getSessionId(), fullReset);
            } finally {
                try { sessionToUse.getInternalCtx().setSessionType(origSessType); } catch (Throwable x) {}
            }
        } catch (final Exception e) {
            final String m = Msg.def.get(Msg.errExecBeanJobFailedCN);
            if (s_Log.canLogError()) {
                s_Log.error(m, e);
            }
            throw new EpiIllegalStateException(m, e);
        }
    }

    /**
     * Returns the toString of the wrapped Runnable, or if not set (or the
     * instance is its own command) the toString of the EpiRunnable.
     */
    public String toString() {
        final String retval;

        if (null == m_Command || this == m_Command) {
            retval = super.toString();
        } else {
            retval = String.valueOf(m_Command);
        }

        return retval;
    }

    /**
     * @return true if the Runnable was set as already dequeued, false if this is the first.
     */
    public boolean testAndSetIsDequeued() {
        // Atomic, so among concurrent callers exactly one sees false and every later call sees
        // true.
        return m_IsDequeued.getAndSet(true);
    }

    /**
     * Per-run helper holding the chosen session, the local bean and a copy of the shared execution
     * bean; doPreRunChores and doPostRunChores are used as a pair with the same command.
     */
    private static class SessionHandler {
        private EpiSessionContext m_SessionToUse;
        /**
         * True exactly when the copied execution bean is non-null; the session is then neither
         * pushed nor set on this thread.
         */
        private boolean m_IsUsingEjb;
        private EpiStatelessSessionBean m_localBean;
        private boolean m_ignoreShutdown;
        private ExecutionSessionLocal m_ExecBean;

        public SessionHandler(final EpiSessionContext sessionToUse, final boolean ignoreShutdown, EpiStatelessSessionBean localBean) {
            m_SessionToUse = sessionToUse;
            m_ExecBean = EpiRunnable.s_ExecBean;
            if (null != m_ExecBean) {
                m_IsUsingEjb = true;
            }
            m_localBean = localBean;
            m_ignoreShutdown = ignoreShutdown;
        }

        public boolean isAnonymous() {
            return (null != m_SessionToUse && m_SessionToUse.isAnonymous());
        }

        /**
         * With a local bean the session is pushed, and if none was chosen the bean's new session
         * becomes the one returned; without one the session becomes the thread's current session.
         * With the execution bean neither happens. The test hook runs in all cases.
         */
        public EpiSessionContext doPreRunChores(final Runnable command)
            throws InvalidSessionIdException, EpiSessionNotActiveException
        {
            if (false == m_IsUsingEjb) {
                if ( m_localBean != null ){
                    final SessionPushInfo pushInfo = m_ignoreShutdown ? PUSH_INFO_IGNORING_SHUTDOWN : PUSH_INFO;
                    if ( m_SessionToUse == null ){
                        m_SessionToUse = m_localBean.pushEpiSessionContext(pushInfo);
                    }else{
                        m_localBean.pushEpiSessionContext( m_SessionToUse.getSessionId() , pushInfo);
                    }
                }else{
                    // Non-null here, because makeSessionHandler takes a pool session whenever
                    // neither a session nor a local bean was given.
                    m_SessionToUse.setCurrentSession();
                }
            }
            RunTestAid.sgl().beforeDequeue(command, m_SessionToUse);
            return m_SessionToUse;
        }

        public void doPostRunChores(Runnable command)
        {
            try {
                // Cleanup is skipped during shutdown or when no session is set on the thread.
                if (SessionManagerFactory.isNotInShutdown()) {
                    if (EpiSessionContext.isSessionSet()) {
                        if (false == m_IsUsingEjb) {
                            if ( m_localBean != null){
                                m_localBean.popEpiSessionContext();
                            }else{
                                final EpiSessionContext curSession = EpiSessionContext.getCurrentSession();
                                final boolean doReset;
                                // If the command left the same session current, it is reset only
                                // when anonymous; if the command switched sessions, the current
                                // one is always reset.
                                if (curSession.equals( m_SessionToUse )) {
                                    doReset = isAnonymous();
                                } else {
                                    doReset = true;
                                }
                                curSession.unsetCurrentSession( doReset , true);
                            }
                        }
                    }
                }
            } catch (Throwable x) {
                // Failures during shutdown are not logged.
                if (SessionManagerFactory.isNotInShutdown()) {
                    if (s_Log.canLogWarning()) {
                        final String msg = Msg.def.get(Msg.expRunnableSessionIsUnsetCN, command.toString());
                        s_Log.warning(msg, x);
                    }
                }
            } finally {
                // Runs on every path, pairing with beforeDequeue.
                RunTestAid.sgl().afterDequeue(command, m_SessionToUse);
            }
        }
    }

    /**
     * Reports the queue wait as activation minus creation; for example, created at 1000 ms and
     * activated at 1250 ms reports 250.
     */
    public void startRunning(){
        if ( m_ThreadPoolItem.getStatisticsLevel() != StatisticsLevel.noneCN ){
            activationTm = System.currentTimeMillis();
            m_ThreadPoolItem.threadStarted(jobId, activationTm - creationTm);
        }
    }
    public void stopRunning(final boolean status){
        if ( m_ThreadPoolItem.getStatisticsLevel() != StatisticsLevel.noneCN ){
            // Measured from activationTm, so a run that started at 1250 ms and ends at 1400 ms
            // reports 150.
            final long execTm = System.currentTimeMillis() - activationTm;
            m_ThreadPoolItem.threadCompleted(jobId, status , execTm);
        }
    }
}
