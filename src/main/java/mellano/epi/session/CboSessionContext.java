package mellano.epi.session;

import mellano.core.CoreSession;
import mellano.core.CoreSessionCloseListener;
import mellano.epi.datamanager.DataManagerFactory;
import mellano.epi.datamanager.Transaction;
import mellano.epi.datamanager.TransactionException;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.FirstTime;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.Miscellaneous;

import com.mellano.config.CNode;
import com.clarify.cbo.Application;
import com.clarify.cbo.BoContext;
import com.clarify.cbo.CBOCallback;
import com.clarify.cbo.CboConstants;
import com.clarify.cbo.CboError;
import com.clarify.cbo.Session;
import com.clarify.cbo.SystemConfig;
import com.clarify.cbo.TransactionStatus;
import com.clarify.lpoms.LPomsCallback;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A concrete EpiSessionContext whose external resource is a
 * Session of the CBO class library. <p>
 *
 * <b>Application Developers</b>: see <code>EpiSessionContext</code> for
 * informations on how this class should be used. <p>
 *
 * <b>Utilities and Base Class Developers</b>: see <code>EpiSessionContext</code>
 * for details.
 */
public class CboSessionContext extends CboSessionContextLimited implements LPomsCallback, CBOCallback
{
    private static final Log s_Log = LogManagerFactory.get().find(CboSessionContext.class);

    /**
     * The obsolete sysconfig node for the sleep time between refreshing the
     * cached CBO data dictionary info; only checked to warn about its presence
     */
    private static final String OBSOLETE_SECONDS_BETWEEN_DD_REFRESH_KEY =
        "/clarifyEnv/MellanoProcMgr/SecondsBetweenDataDictRefresh";

    /**
     * The default number of seconds between data dictionary refreshes
     */
    private static final int SECONDS_BETWEEN_DD_REFRESH_DEFAULT = -1;

    /**
     * The number of seconds to sleep between data dictionary
     * refreshes. Cached in the first access
     */
    private static Integer s_SecondsBetweenDataDictRefresh = null;

    /**
     * A flag showing that the static initialization is done
     */
    private static Integer didInitialize = JdkCompatibilityHelperFactory.get().
        makeInteger(0);

    /**
     * The CBO Application - used for all session creations
     */
    private static Application clfyApplication = null;

    /**
     * The principal name of the ticket obtained by the predefined login
     */
    private static String s_PrincipalFromPredefLoginTicket;

    /**
     * The CBO session becomes transaction manager at commit time. This contains
     * the exception thrown at commit time
     */
    private Exception commitException = null;

    /**
     * A constant used by this class, it is the timestamp used to sign "No Date"
     */
    private static final Timestamp distinguishedNullTimestamp = makeDistinguishedNullTimestamp();

    /**
     * The external connection assigned to CBO calls that require database
     * transaction. This connection is used in the following scenario of an
     * external application managing transaction and executing multi CBO calls
     * that require database transaction within the same external transaction.
     */
    private Connection externalConnection = null;

    /**
     * Set when the CBO has begun a commit
     */
    private boolean beginCommit = false;

    /**
     * Is this being called from a PostMgr Callback for the current session
     */
    private boolean m_IsInsideCrmRelease;

    /**
     * Whether the CRM session must be released when the session is unset
     */
    private boolean m_ReleaseOnUnset = false;

    /**
     * The next wall clock time at which to refresh the cached CBO data
     * dictionary info
     * The value is filled when the first refresh decision occurs and later
     * when refresh occurrs
     */
    private long m_NextDataDictionaryRefresh = 0;

    /**
     * The last committed BO context
     */
    private BoContext m_LastCommittedBoContext;

    /**
     * The list of BO contexts to release when the session is unset
     */
    private Set m_BoContextsToReleaseOnUnset = new HashSet();

    /**
     * The anonymous CRM session set aside while a CRM session created from
     * a ticket of a different user is in use. It is restored when the
     * session is unset.
     */
    private Session m_OldAnonymousCrmSession;

    /**
     * Whether LPOMS callbacks are processed; true only between the begin
     * and the end of a CBO commit
     */
    private boolean m_CanProcessLpomsCallback;

    /**
     * Ends the CRM session attached to this context, if there is one.
     */
    protected void onTerminate()
    {
        // Inside onCrmSessionRelease the CBO is already releasing this session, so logging it out
        // and releasing it again here is skipped.
        if (!m_IsInsideCrmRelease) {
            CoreSession clfySession = super.getCoreSession();
            if (clfySession instanceof Session) {
                // The BoContexts belong to the session, so they are released before the session is
                // logged out and released.
                releaseBoContexts();
                ((Session) clfySession).logout();
                ((Session) clfySession).release();
                // Storing this context as the core session means no Session is attached any more;
                // alreadyHasCboSession and getCoreSession test for instanceof Session.
                super.setCoreSession(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Specifie un CRM session object that this EpiSessionContext object is
     * to be associated with
     *
     * @param coreSession The CRM session to associate with this context
     * @see com.clarify.cbo.Session
     */
    public void setCoreSession(CoreSession coreSession)
    {
        // Only a non-anonymous context may take a Session, and only when none is attached yet.
        // These are assertions, so they are not checked when assertions are disabled.
        boolean isCrmSession = coreSession instanceof Session;
        assert(!isCrmSession || !isAnonymous()): "setCoreSession may not be called on an anonymous APM session";
        assert (!alreadyHasCboSession()) : "a CBO session is already set";

        if (isCrmSession) {
            Session clfySession = (Session) coreSession;
            // When the CBO releases this session, the listener terminates this context through
            // onCrmSessionRelease.
            clfySession.registerSessionCloseListener(new CoreSessionCloseListener() {
                public void onSessionClose(CoreSession closedSession)
                {
                    onCrmSessionRelease(closedSession);
                }
            });
        }

        super.setCoreSession(coreSession);
    }

    private boolean alreadyHasCboSession()
    {
        CoreSession session = super.getCoreSession();
        return session instanceof Session;
    }

    /**
     * Handle a PostMgr notification release of a <code>com.clarify.cbo.Session</code>
     * that was passed to this session context class by an earlier call to
     * setCoreSession.
     *
     * @param closedSession the session that is being released
     */
    private void onCrmSessionRelease(CoreSession closedSession)
    {
        // Only the session attached right now counts. A notification for a session that was
        // replaced or set aside is ignored, which is why onUnsetCurrentSession detaches a session
        // before releasing it.
        if (super.getCoreSession() != closedSession) {
            return;
        }
        // The flag stays set, so onTerminate and checkCboSessionStatus leave the session being
        // released alone.
        m_IsInsideCrmRelease = true;
        // Skips terminate when the release was itself started by terminating this context.
        if (getSessionStatus() != SessionStatus.terminatingCN) {
            try {
                terminate();
            } catch (InvalidSessionIdException e) {
                if (s_Log.canLogError()) {
                    String m = Msg.def.get(Msg.errCouldNotTerminateSessionCN, getSessionId().toString());
                    s_Log.error(m, e);
                }
            }
        }
    }

    /**
     * Makes sure a CRM Session is attached and returns it. An attached session is reused unless
     * the ticket user differs from the user of the anonymous session. A ticket for any other
     * principal than the predefined login gets a session from the ticket; otherwise a
     * predefinedLogin session is created.
     */
    private Session obtainCrmSession()
    {
        CoreSession origSession = super.getCoreSession();
        String asmTicket = super.getAsmTicket();

        boolean hasCredentials = (asmTicket != null);
        boolean alreadyHasCrmSession = origSession instanceof Session;
        Session clfySession = alreadyHasCrmSession ? (Session) origSession : null;

        if (hasCredentials && alreadyHasCrmSession && isAnonymous()) {
            /*
             * If the user passed both "real" and "anonymous" session, and the
             * anonymous session is owned by the same user, we will use the
             * anonymous session's CRM session object, even when a CRM ticket
             * is supplied. If the users are different, and a CRM ticket is
             * supplied, we can't use the anonymous CRM session, so we get a
             * new CRM session object.
             */
            String clfyTkt = clfySession.getAsmTicket();
            // An anonymous session with no ticket of its own cannot be compared, so it is kept.
            // The warning is logged only once for this class.
            if (clfyTkt == null) {
                if (FirstTime.isFirst(CboSessionContext.class, "ticketWithNoCrmTicket")) {
                    if (s_Log.canLogWarning()) {
                        String m = Msg.def.get(Msg.wrnUnexpectedIncomingTicketWithNoCrmTicketCN);
                        s_Log.warning(m);
                    }
                }
            }
            else {
                // The users differ, so the anonymous session is set aside until
                // onUnsetCurrentSession restores it. The context holds itself in the meantime so
                // that a new session is created below.
                if (!safeGetTicketUser(asmTicket).equals(safeGetTicketUser(clfyTkt))) {
                    m_OldAnonymousCrmSession = clfySession;
                    super.setCoreSession(this);
                    origSession = this;
                    clfySession = null;
                }
            }
        }

        if (clfySession == null) {
            // A ticket for the same principal as the predefined login gets a predefinedLogin
            // session, not a ticket session.
            if (asmTicket != null && !safeGetTicketUser(asmTicket).equals(s_PrincipalFromPredefLoginTicket)) {
                clfySession = clfyApplication.createSessionFromTicket(asmTicket);
                int sessionStatus = clfySession.getStatus();
                // A session created from a ticket must report status 1; any other status aborts
                // with both values in the message.
                if (sessionStatus != 1) {
                    String m = Msg.def.get(Msg.expNewCrmSessionIsNotLoggedInCN, String.valueOf(clfySession),
                                           safeGetTicketUser(asmTicket), String.valueOf(sessionStatus), String.valueOf(1));
                    throw new EpiIllegalStateException(m);
                }
                // A ticket session created on an anonymous context is released at unset, so it
                // does not outlive this use of the context.
                if (isAnonymous()) {
                    m_ReleaseOnUnset = true;
                }
            }
            else {
                clfySession = clfyApplication.createSession();
                clfySession.predefinedLogin();
            }
        }

        super.setCoreSession(clfySession);
        return clfySession;
    }

    /**
     * Get the CoreSession.
     *
     * @return the CRM session associated with this EpiSessionContext; one is
     * obtained if this EpiSessionContext does not have a CRM session yet.
     */
    public CoreSession getCoreSession()
    {
        // Never returns this context itself: when no Session is attached, one is obtained first.
        CoreSession retval = super.getCoreSession();
        if (!(retval instanceof Session)) {
            retval = obtainCrmSession();
        }
        return retval;
    }

    /**
     * Never returns null. A null ticket, or no AsmHelper, gives the string "null", so callers can
     * call equals without a null check. A failure to read the principal becomes an
     * EpiIllegalStateException.
     */
    private static String safeGetTicketUser(String tktOrNull)
    {
        String retval = null;
        if (tktOrNull != null) {
            AsmHelper asmHelper = Miscellaneous.getAsmHelper();
            if (asmHelper != null) {
                try {
                    retval = asmHelper.getPrincipalName(tktOrNull);
                } catch (Exception e) {
                    String m = Msg.def.get(Msg.expCannotGetUserFromTicketCN, tktOrNull);
                    throw new EpiIllegalStateException(m, e);
                }
            }
        }
        return String.valueOf(retval);
    }

    /**
     * Runs when this context becomes current. The status check and the dictionary refresh are
     * skipped while the context is terminating.
     */
    protected void onSetCurrentSession()
    {
        obtainCrmSession();
        if (getSessionStatus() != SessionStatus.terminatingCN) {
            checkCboSessionStatus();
            considerDataDictionaryRefresh();
        }

        // Both should already be empty after the last unset. The clear and the null below reset
        // them even when assertions are disabled.
        assert (m_BoContextsToReleaseOnUnset.size() == 0) : "Found a BoContext left over from the last use of this session";
        m_BoContextsToReleaseOnUnset.clear();
        assert (m_LastCommittedBoContext == null) : "Found the last committed BoContext from the last use of this session";
        m_LastCommittedBoContext = null;
    }

    /**
     * Creates and initializes the shared Application once, under a lock. The principal of the
     * predefined login is kept so that tickets for that user reuse predefinedLogin. The session
     * used to read it is logged out and released at once.
     */
    protected void onCreate()
        throws EpiSessionException
    {
        synchronized (CboSessionContext.class) {
            if (didInitialize.intValue() == 0) {
                // do initialize
                clfyApplication = new Application();
                try {
                    clfyApplication.initialize();

                    AsmHelper asmHelper = Miscellaneous.getAsmHelper();
                    if (asmHelper != null) {
                        // Log in for real, and we will use this tkt for
                        // getting the login name of normal (non-anonymous)
                        // contextSessions.
                        Session clfySession = clfyApplication.createSession();
                        clfySession.predefinedLogin();
                        try {
                            String tkt = clfySession.getAsmTicket();
                            if (tkt != null) {
                                s_PrincipalFromPredefLoginTicket = asmHelper.getPrincipalName(tkt);
                            }
                        } finally {
                            clfySession.logout();
                            clfySession.release();
                        }
                    }
                } catch (Throwable t) {
                    String m = Msg.def.get(Msg.expFailedToCreateClarifySessionCN);
                    // Any Throwable aborts creation. didInitialize stays 0, so the next onCreate
                    // tries again.
                    throw new EpiIllegalStateException(m, t);
                }

                didInitialize = JdkCompatibilityHelperFactory.get().makeInteger(1);
            }
        }
    }

    /**
     * Get an external connection object
     *
     * @param connector the connector to use
     * @return If not using external connection, this method simply
     *         returns the connection from the pool. Otherwise, it returns
     *         the external one.
     * @throws java.lang.Exception if a problem occurs
     */
    public Connection getConnection(JdbcConnector connector)
        throws Exception
    {
        // While lpomsCallback runs, the connection passed by the CBO is returned instead of a
        // pooled one. It is cleared in the finally of lpomsCallbackIntern.
        if (externalConnection != null) {
            return externalConnection;
        }
        return super.getConnection(connector);
    }

    // CBOCallbacks
    /**
     * {@inheritDoc}
     *
     * This method is invoked by the CBO when a commit begins. It enables
     * LPOMS callback processing and begins the J2EE transaction.
     *
     * @see com.clarify.cbo.CBOCallback
     */
    public void onBeginCommit()
    {
        // beginCommit tells beginCommit() that the CBO commit is under way, so it continues that
        // commit and does not start another.
        beginCommit = true;
        m_CanProcessLpomsCallback = true;
        try {
            getTransaction().beginJ2EETransaction();
        } catch (Throwable any) {
            // Failures are wrapped in CboError so they travel back through the CBO caller.
            throw new CboError(Msg.def.get(Msg.expCBOStartCallbackErrorCN,
                                           toString(), any.getMessage()), any);
        }
    }

    /**
     * {@inheritDoc}
     *
     * This is a notification from the cbo that the commit-time db operations
     * are done. The transaction is forced to commit, or to roll back if the
     * status is not a success.
     *
     * @see com.clarify.cbo.CBOCallback
     */
    public void onEndCommit(TransactionStatus status)
    {
        m_CanProcessLpomsCallback = false;
        try {
            // The argument is true for every status other than SUCCESS.
            getTransaction().forceCommit(status != TransactionStatus.SUCCESS);
        } catch (Throwable any) {
            throw new CboError(Msg.def.get(Msg.expCBOEndCallbackErrorCN,
                                           toString(), any.getMessage()), any);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <b>Note:</b> Application Developers shall never be invoking this method.
     * It continues the commit while a CBO commit is in progress. If failure,
     * sets transaction to rollback only state, throws an exception to the
     * caller.
     *
     * @see com.clarify.lpoms.LPomsCallback
     */
    public void lpomsCallback(Connection conn)
    {
        // Callbacks arriving outside the window between onBeginCommit and onEndCommit are ignored.
        if (m_CanProcessLpomsCallback) {
            lpomsCallbackIntern(conn);
        }
    }

    private void lpomsCallbackIntern(Connection conn)
    {
        // Starts as true, so any exit other than normal completion, including the CboError below,
        // sets rollback only in the finally.
        boolean hasError = true;
        try {
            try {
                EpiSessionContext currSess = EpiSessionContext.getCurrentSession();
                Transaction tr = getTransaction();

                // The callback must arrive while this context is the current session. Otherwise
                // the transaction states of both contexts are reported.
                if (!equals(currSess)) {
                    String st = currSess.getTransaction().getTransactionStatusName();
                    throw new EpiIllegalStateException(
                        Msg.def.get(Msg.expWrongLPomsCallbackCN, this.toString(), tr.getTransactionStatusName(),
                                    currSess.toString(), st));
                }

                if (conn != null) {
                    externalConnection = conn;
                }

                if (Transaction.retryingTransactions()) {
                    tr.continueCommit(false, true);
                } else {
                    tr.continueCommit();
                }
            } catch (Exception anyErr) {
                // Kept so that beginCommit() rethrows the original exception and not the CboError
                // the CBO passes on.
                commitException = anyErr;
                throw new CboError(Msg.def.get(Msg.expLpomsCallbackFailedCN), anyErr);
            }
            hasError = false;
        } finally {
            // Reset on every exit, so later getConnection calls use the pool again.
            beginCommit = false;
            externalConnection = null;
            if (hasError) {
                setRollbackOnly();
            }
        }
    }

    /**
     * Reuses the last committed BoContext if it still has a session. Otherwise it takes the
     * global-transaction BoContext, queues it for release at unset, and registers this object for
     * the post-update, commit-begin and commit-end callbacks. Either way the last committed
     * context is used up.
     */
    public void onStartTransaction()
    {
        Session session = (Session) getCoreSession();
        // LPOMS callbacks stay off until onBeginCommit.
        m_CanProcessLpomsCallback = false;
        try {
            if (m_LastCommittedBoContext != null && m_LastCommittedBoContext.getSession() != null) {
                m_LastCommittedBoContext.beginTransaction();
            } else {
                BoContext boContext = autoRelease(session.getBoContextInGT());
                boContext.addPostUpdateCallback(this);
                boContext.addCommitBeginCallback(this);
                boContext.addCommitEndCallback(this);
            }
        } finally {
            m_LastCommittedBoContext = null;
        }
    }

    /**
     * Put a bo context on a list to be released when the session is unset,
     * if that BoContext is non-null
     *
     * @param boContext the bo context to check and release
     * @return the same context object
     */
    private BoContext autoRelease(BoContext boContext)
    {
        if (boContext != null) {
            m_BoContextsToReleaseOnUnset.add(boContext);
        }
        return boContext;
    }

    /**
     * Commit the CBO transaction of this session, or continue the commit
     * if the CBO has already begun it.
     *
     * @throws Exception if the commit fails
     */
    public final void beginCommit()
        throws Exception
    {
        if (Transaction.retryingTransactions()) {
            Transaction tr = getTransaction();
            tr.continueCommit(true, false);
        }

        Session session = (Session) getCoreSession();
        BoContext boContext = autoRelease(session.getBoContextInGT());

        // When called from inside a CBO commit, this continues that commit through
        // lpomsCallbackIntern.
        if (beginCommit) {
            lpomsCallbackIntern(null);
        } else {
            try {
                commitException = null;
                if (DataManagerFactory.get().getAutoUpdateCrmTransactions()) {
                    boContext.updateAll();
                }
                // commitTransaction may call onBeginCommit. If no LPOMS callback then clears the
                // flag, the commit is continued below.
                boContext.commitTransaction();
                m_LastCommittedBoContext = boContext;
                if (beginCommit) {
                    lpomsCallbackIntern(null);
                }
            } catch (CboError cboEx) {
                // The exception recorded by lpomsCallbackIntern takes priority. It is cleared so a
                // later commit does not rethrow it.
                if (commitException != null) {
                    Exception err = commitException;
                    commitException = null;
                    // rethrow the error recorded by the commit callback
                    throw err;
                } else {
                    throw new TransactionException(CboError.getCboErrorMapString(), cboEx);
                }
            } finally {
                // Reset on every path, including failures.
                beginCommit = false;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onRollbackTransaction()
    {
        // A failure in the base rollback is only logged, so the CBO rollback below still runs.
        try {
            super.onRollbackTransaction();
        } catch (Throwable t) {
            if (s_Log.canLogError()) {
                s_Log.error(t.getLocalizedMessage(), t);
            }
        }

        try {
            Session session = (Session) getCoreSession();
            // Rolls back only a BoContext that already exists in the global transaction.
            BoContext boContext = session.findBoContextInGT_();
            if (boContext != null) {
                boContext.rollbackTransaction();
            }
        } finally {
            m_LastCommittedBoContext = null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Override the method since a CBO session can be enlisted in a j2ee
     * transaction.
     */
    public void setRollbackOnly()
    {
        // Marks both the EPI transaction and the CRM session. getCoreSession may create a session
        // first.
        super.setRollbackOnly();
        Session session = (Session) getCoreSession();
        session.setRollbackOnly();
    }

    /**
     * Create the distinguished empty timestamp. The meaning of the
     * timestamp is "No Date". This method is used to initialize the
     * field above.
     *
     * @return the distinguished CBO "No Date" timestamp
     */
    private static Timestamp makeDistinguishedNullTimestamp()
    {
        // "No Date" is the CBO minimum date, so one shared instance serves every context.
        long dateVal = CboConstants.cboMinDateInMillis();
        return new Timestamp(dateVal);
    }

    public Timestamp getDistinguishedNullTimestamp()
    {
        return distinguishedNullTimestamp;
    }

    /**
     * Falls back to the ticket of the CRM session; getCoreSession may create that session to get
     * it.
     */
    public String getAsmTicket()
    {
        String asmTicket = super.getAsmTicket();
        if (asmTicket == null) {
            CoreSession clfySession = getCoreSession();
            if (clfySession instanceof Session) {
                asmTicket = ((Session) clfySession).getAsmTicket();
            }
        }
        return asmTicket;
    }

    /**
     * Get the number of seconds which is the minimum between refreshes of the in-memory
     * data dictionary information. The first time used it warns if the
     * obsolete sysconfig node is present and reads the interval from the
     * session manager.
     *
     * Default is -1, which causes no refreshes.
     *
     * @param crmSession an open session
     * @return the number of seconds to wait between data dictionary refresh
     */
    private static int getSecondsBetweenDictionaryRefresh(Session crmSession)
    {
        // Worked out once and cached in a static, so every context shares it. The obsolete node
        // only causes a warning; its value is never read.
        if (s_SecondsBetweenDataDictRefresh == null) {
            int secondsBetween = SECONDS_BETWEEN_DD_REFRESH_DEFAULT;
            try {
                SystemConfig config = SystemConfig.getInstance(crmSession.getApp());
                CNode cNode = config.readSysConfigNode(OBSOLETE_SECONDS_BETWEEN_DD_REFRESH_KEY);
                if (cNode != null && !cNode.isHidden() && s_Log.canLogWarning()) {
                    s_Log.warning(Msg.def.get(Msg.wrnObsoleteDdRefreshSettingCN, OBSOLETE_SECONDS_BETWEEN_DD_REFRESH_KEY));
                }
            } catch (Throwable t) {
                if (s_Log.canLogWarning()) {
                    s_Log.warning(Msg.def.get(Msg.wrnUnexpectedErrorWithObsoleteDdSettingsCN), t);
                }
            }

            // The session manager sets the interval; if it fails, the default -1 stays and no
            // refreshes happen.
            try {
                SessionManager sessMgr = SessionManagerFactory.get();
                secondsBetween = sessMgr.getSecondsBetweenDataDictionaryRefresh();
            } catch (Throwable t) {
                if (s_Log.canLogError()) {
                    s_Log.error(Msg.def.get(Msg.errUnexpectedErrorFindingDdSettingsCN), t);
                }
            }

            // Cached even after a failure, so the lookup is not repeated.
            s_SecondsBetweenDataDictRefresh = JdkCompatibilityHelperFactory.get().makeInteger(secondsBetween);
        }
        return s_SecondsBetweenDataDictRefresh.intValue();
    }

    /**
     * Release all BoContexts assigned to this thread.
     */
    private void releaseBoContexts()
    {
        // Releases every BoContext queued through autoRelease.
        for (Iterator i = m_BoContextsToReleaseOnUnset.iterator(); i.hasNext(); ) {
            BoContext ctx = (BoContext) i.next();
            ctx.release();
        }
        m_BoContextsToReleaseOnUnset.clear();
    }

    protected void onUnsetCurrentSession(boolean bReset)
    {
        try {
            // Taken on entry, so the m_ReleaseOnUnset check below looks at the session attached
            // before any step here.
            CoreSession session = super.getCoreSession();
            releaseBoContexts();
            // Anonymous contexts are reused, so any open global-transaction BoContext is rolled
            // back and released and does not carry over to the next use.
            if (isAnonymous()) {
                CoreSession coreSession = super.getCoreSession();
                if (coreSession instanceof Session) {
                    Session clfySession = (Session) coreSession;
                    BoContext boContext = clfySession.findBoContextInGT_();
                    if (boContext != null) {
                        boContext.rollbackTransaction();
                        boContext.release();
                    }
                }
            }
            if (m_ReleaseOnUnset && session instanceof Session) {
                m_ReleaseOnUnset = false;
                // Must setCoreSession BEFORE release. release() will cause a
                // PostMgr notification to this coreSession, which will have no
                // effect if this != getCoreSession()
                super.setCoreSession(this);
                ((Session) session).release();
            }
        } finally {
            m_BoContextsToReleaseOnUnset.clear();
            m_LastCommittedBoContext = null;
            // Restores the anonymous session set aside in obtainCrmSession, after the ticket
            // session has been released.
            if (m_OldAnonymousCrmSession != null) {
                super.setCoreSession(m_OldAnonymousCrmSession);
                m_OldAnonymousCrmSession = null;
            }
        }
    }

    /**
     * Get current time according to CBO
     */
    public Calendar getCboCurrentDate()
    {
        // Retries once after checkCboSessionStatus, which may replace a stale anonymous session. A
        // second failure propagates.
        try {
            return getCboCurrentDateIntern();
        } catch (Exception e) {
            checkCboSessionStatus();
            return getCboCurrentDateIntern();
        }
    }

    /**
     * Change the refresh period
     *
     * @param numSeconds the number of seconds between refreshes
     * @return the previous number
     */
    public static int setDataDictRefreshPeriod(int numSeconds)
    {
        // Returns the previous period. The new one applies to all contexts.
        int retval = (s_SecondsBetweenDataDictRefresh == null)
            ? SECONDS_BETWEEN_DD_REFRESH_DEFAULT : s_SecondsBetweenDataDictRefresh.intValue();
        s_SecondsBetweenDataDictRefresh = JdkCompatibilityHelperFactory.get().makeInteger(numSeconds);
        return retval;
    }

    private void considerDataDictionaryRefresh()
    {
        try {
            if (!isAnonymous()) {
                // Only anonymous sessions may refresh the dictionary
                return;
            }

            Session clfySession = (Session) super.getCoreSession();
            int secondsBetweenRefresh = getSecondsBetweenDictionaryRefresh(clfySession);
            // An interval of 0 or less turns refreshing off.
            if (secondsBetweenRefresh > 0) {
                long currentJavaTime = System.currentTimeMillis();
                boolean isFirstTime = m_NextDataDictionaryRefresh == 0;
                // With 300 seconds, the first call at time T only schedules T+300000 ms. The first
                // call after that time refreshes and schedules the next refresh 300 s later.
                boolean needsRefresh = !isFirstTime && (currentJavaTime > m_NextDataDictionaryRefresh);
                if (isFirstTime || needsRefresh) {
                    m_NextDataDictionaryRefresh = currentJavaTime + (secondsBetweenRefresh * 1000);
                }
                if (needsRefresh) {
                    clfySession.refreshDataDictionary();
                }
            }
        } catch (Throwable t) {
            // Failures never propagate, and only the first one for this class is logged.
            if (FirstTime.isFirst(CboSessionContext.class, "considerDataDictionaryRefresh")) {
                if (s_Log.canLogError()) {
                    s_Log.error(Msg.def.get(Msg.errCouldNotRefreshDDCN, getSessionId().toString()), t);
                }
            }
        }
    }

    /**
     * Leaves a session with status 1 alone, and any session while it is being released. A
     * non-anonymous context, or one holding a ticket session that is released at unset, fails with
     * an exception. Only an anonymous predefinedLogin session is replaced by a fresh one.
     */
    private void checkCboSessionStatus()
    {
        CoreSession coreSession = super.getCoreSession();
        if (!(coreSession instanceof Session)) {
            return;
        }

        Session clfySession = (Session) coreSession;
        if (m_IsInsideCrmRelease || (clfySession.getStatus() == 1)) {
            ; // Fine - carry right on
        } else if (!isAnonymous() || m_ReleaseOnUnset) {
            throw new EpiIllegalStateException(Msg.def.get(Msg.expCBOSessionNotLoggedInCN, this.toString()));
        } else {
            // Clean up and create a new session.
            clfySession.logout();
            clfySession.release();
            clfySession = clfyApplication.createSession();
            clfySession.predefinedLogin();
            super.setCoreSession(clfySession);
        }
    }

    /**
     * Get current time according to CBO
     */
    private Calendar getCboCurrentDateIntern()
    {
        CoreSession coreSession = super.getCoreSession();
        if (coreSession instanceof Session) {
            return ((Session) coreSession).getCurrentDate();
        }
        // With no CRM session, falls back to the local JVM clock.
        return Calendar.getInstance();
    }
}
