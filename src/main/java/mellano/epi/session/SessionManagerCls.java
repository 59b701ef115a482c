/*
 * Runs the EPI session service: the constructor copies a settings map into this object and into
 * static configuration on EpiSessionContext, and register() then installs this instance as the
 * process-wide session manager and makes sure the current thread's session is of the configured
 * user context class. Sessions idle longer than sessionTimeout are swept on each serial scheduled
 * run, and shutdown terminates every non-critical session. The count getters share a Stats
 * snapshot that is reused for up to one second. Text reports always rescan every session in id
 * order and also refresh that shared snapshot.
 */
package mellano.epi.session;

import mellano.core.CoreSession;
import mellano.core.objidgen.CoreSessionRunnable;
import mellano.core.objidgen.ThreadProvider;
import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.LockManagerFactory;
import mellano.epi.lock.Lockable;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.InvisibleServiceFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.SerialSchedulableCls;
import mellano.epi.management.ServiceStatus;
import mellano.epi.management.SessionInfo;
import mellano.epi.management.ShutDownCallback;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.management.Unregisterable;
import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocaleManager;
import mellano.epi.util.LocaleManagerFactory;
import mellano.epi.util.ServerStatistics;
import mellano.epi.util.params.StringHolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The periodic idle-session sweep runs through doSerialScheduledTask from SerialSchedulableCls,
 * and the ShutDownCallback role is added only when a shutdown timeout is present in the settings.
 */
public class SessionManagerCls extends SerialSchedulableCls implements Registerable, Unregisterable, SessionManager, SessionManagerClsMBean, ShutDownCallback, StatisticsReporter
{
	private static final Log log = LogManagerCls.findLog(SessionManagerCls.class);
	
	public static final String mgmtNameCN = "EPI Session Manager";

	/**
	 * Keys read from the settings map by initialize: the user context class and policy names are
	 * Strings, the bean limit and timeouts are Integers, and the execution-bean flag is a Boolean.
	 */
	public static final String userCtxClassTagCN = "UserContextClass";
	public static final String maxSessionBeansTagCN = "MaxSessionBeans";
	public static final String sessionTimeoutTagCN = "SessionTimeout";
	public static final String shutDownTimeoutTagCN = "ShutdownTimeout";
	public static final String useExecutionBeanTagCN = "useExecutionBean";
	public static final String executionBeanJndiNameTagCN = "executionBeanJndiName";
	/**
	 * Sorts internal sessions in ascending numeric session id so report rows appear in id order;
	 * for ids 7 and 3 it returns 4, so 3 sorts first.
	 */
	private static final Comparator s_InternalSessionComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			InternalSessionContext s1 = (InternalSessionContext) o1;
			InternalSessionContext s2 = (InternalSessionContext) o2;

			int id1 = s1.getEpiSessionContext().getSessionId().getId();
			int id2 = s2.getEpiSessionContext().getSessionId().getId();

			return id1 - id2;
		}
	};

	public static final String interruptionPolicyTagCN = "ThreadInterruptionPolicy";

	/**
	 * Written only inside the synchronized shutdown, but volatile so that isActive can read it
	 * without taking the lock.
	 */
	protected volatile boolean isShutdown = false;
	/**
	 * basicCN by default; noneCN stops addStatistics and getStatistics from scanning, allCN adds
	 * per-session rows to reports, and any level other than basicCN adds creation stack traces to
	 * non-display reports.
	 */
	private StatisticsLevel statsLevel = StatisticsLevel.basicCN;
	private String userContextClass;
	private int sessionTimeout;
	/**
	 * Stays at 5000 unless the settings supply ShutdownTimeout.
	 */
	private int shutDownTimeout = 5000;
	/**
	 * Holds -1 for no limit when MaxSessionBeans is absent, and is passed on to
	 * EpiSessionContext.setMaximumSessions.
	 */
	private int maxSessionBeans;
	/**
	 * Time of the last full scan; together with lastStats it forms the cache that the count
	 * getters read.
	 */
	private long lastRefreshedTime = 0;
	private Stats lastStats;
	/**
	 * Set on the first gracefulShutdown call and never cleared by this class.
	 */
	private volatile boolean bGracefulShutdown = false;

	/**
	 * With a snapshot taken at 10000 ms, count getters called up to and including 11000 ms reuse
	 * it, and at 11001 ms they rescan.
	 */
	private static final long snapshotThreshold = 1000; // millis that it takes
														// for last snapshot to
														// expire

	private int m_SecondsBetweenDataDictionaryRefresh = -1; // disabled by default

	/**
	 * The log is reloaded before initialize, which throws ManagementException when a required
	 * setting is missing.
	 */
	public SessionManagerCls(HashMap initialSettings) throws ManagementException {
		super(initialSettings);
		EpiSessionContext.reloadLog();
		initialize(initialSettings);
	}

	public void register() throws ManagementException {
		try {
			// Throws SingletonAlreadySetException if a manager is already installed, and that is
			// rethrown below as ManagementException.
			SessionManagerFactory.set(this);
			
			try {
				EpiSessionContext sessionCtx = EpiSessionContext.getCurrentSession();

				Class cls = EpiSessionContext.getUserContextClass();

				// A current session that is not an instance of the configured user context class
				// is replaced: the old one is terminated and a new one is created and bound to
				// this thread.
				if (!cls.isAssignableFrom(sessionCtx.getClass())) {
					sessionCtx.terminate();

					sessionCtx = EpiSessionContext.create();

					sessionCtx.setCurrentSession();
				}

				// From here on, locale lookups on the server come from the current session when
				// one is bound.
				LocaleManagerFactory.setLocaleManager(new LocaleMangerForServerSide()); // set LocaleManager for server side

			} catch (Exception e) {
				throw new ManagementException(e.toString(), e);
			} 
		} catch (SingletonAlreadySetException e) {
			throw new ManagementException(e.getMessage(), e);
		}
	}

	public void unregister() {

	}

	/**
	 * Synchronized together with the isShutdown check, so a second call returns at once and
	 * sessions are terminated only once.
	 */
	protected synchronized void shutdown() {

		if (isShutdown) {
			return;
		}

		isShutdown = true;
		
		// The parent class is stopped first, and only then are the sessions terminated.
		super.shutdown();

		Collection sessionsList = InternalSessionContext.getAllSessions();

		Iterator iterator = sessionsList.iterator();

		while (iterator.hasNext()) {
			EpiSessionContext ctx = (EpiSessionContext) iterator.next();

			// Critical sessions are left running and are only logged.
			if (ctx.isCritical()) {
				if (log.canLogDebug()) {
					log.debug("Cannot terminate critical session: " + ctx.toString());
				}

				continue;
			}

			try {
				if (log.canLogDebug()) {
					log.debug("Terminating session: " +  ctx.toString());
				}

				// Invalid-id and illegal-state failures are swallowed so that one bad session does
				// not stop the rest of the loop.
				ctx.terminate();
				
			} catch (InvalidSessionIdException e) {
				
			} catch (EpiIllegalStateException es) {
				
			}
		}
	}

	/**
	 * Returns false at the first session that both expires and is busy (not free, or with a thread
	 * attached). Sessions that never expire are ignored, so an empty collection or one with only
	 * non-expiring sessions returns true.
	 */
	public boolean gracefulShutdown() {
		// check if all expiring sessions are free and have no running thread
		bGracefulShutdown = true;

		Collection sessions = EpiSessionContext.getAllSessions();		
		Iterator iterator = sessions.iterator();

		while (iterator.hasNext()) {
			EpiSessionContext sessCtx = (EpiSessionContext) iterator.next();
			InternalSessionContext internalCtx = sessCtx.getInternalCtx();

			if (sessCtx.getExpires() && (!internalCtx.isFree() || sessCtx.getSessionThread() != null)) {
				return false;
			}
		}
		
		return true;
	}
	
	/* Minimum MBean Implementation */

	public boolean isActive() {
		// Active means not shut down here and the inherited status is neither stopped nor
		// inactive.
		ServiceStatus srvSts = getServiceStatus();
		return !isShutdown && srvSts != ServiceStatus.stoppedCN
				&& srvSts != ServiceStatus.inactiveCN;
	}
	
	public boolean isGracefulShutdown() {
		return bGracefulShutdown;
	}

	/**
	 * Each count getter takes its own snapshot call, so two getters called across the one-second
	 * threshold can report different scans.
	 */
	public int getStatelessSessionCount() {
		Stats s = takeSnapshot();
		return s.statelessCount;
	}

	public int getActiveStatefulSessionCount() {
		Stats s = takeSnapshot();
		return s.activeStatefulCount;
	}

	public int getPassiveStatefulSessionCount() {
		Stats s = takeSnapshot();
		return s.passiveStatefulCount;
	}

	public int getMessageDrivenCount() {
		Stats s = takeSnapshot();
		return s.messagedrivenCount;
	}

	public int getStandaloneCount() {
		Stats s = takeSnapshot();
		return s.standaloneCount;
	}

	/**
	 * All five counters come from one snapshot, so the sum is consistent within a single scan.
	 */
	public int getTotalSessionCount() {
		Stats s = takeSnapshot();
		return s.statelessCount
				+ s.activeStatefulCount + s.passiveStatefulCount
				+ s.messagedrivenCount + s.standaloneCount;
	}

	public int getMaximumSessionBeans() {
		return maxSessionBeans;
	}

	/**
	 * Read live from EpiSessionContext and not from the cached snapshot.
	 */
	public int getCurrentSessionBeanCount() {
		return EpiSessionContext.getSessionBeanCount();
	}

	public String getUserContextClass() {
		return userContextClass;
	}

	public void setUserContextClass(String userContextClass) throws ManagementException
	{
		// A null argument is ignored and the previous class is kept.
		if(userContextClass != null)
		{
			try
			{
				EpiSessionContext.setUserContextClass(userContextClass);
				// The field is updated only after EpiSessionContext accepts the class name.
				this.userContextClass = userContextClass;
			}
			catch(EpiSessionException e)
			{
				throw new ManagementException(e.toString(), e);
			}
		}
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public int getShutdownTimeout() {
		return shutDownTimeout;
	}

	public void setSessionTimeout(int timeout) {
		// Takes effect at the next scheduled sweep.
		sessionTimeout = timeout;
	}

	public String displayAllSessions()
	{
		StringHolder reportH = new StringHolder();
		// The display flag forces the header and per-session rows whatever statsLevel is set to,
		// and it leaves out the summary block.
		takeSnapshot(reportH, null, true);
		return ConfigurableCls.sanitizeHtml(reportH.value);
	}

	public void removeSession(int sessionId) throws InvalidSessionIdException
	{
		// findSession throws InvalidSessionIdException for an unknown id, so remove is never
		// reached for one.
		InternalSessionContext ctx = InternalSessionContext.findSession(new EpiSessionId(sessionId));

		ctx.remove();
	}

	public String showLocks(int sessionId) throws InvalidSessionIdException
	{
		// Without a lock manager, only a "no lock info" message is returned.
		if (LockManagerFactory.isSet())
		{
			InternalSessionContext ctx = InternalSessionContext.findSession(new EpiSessionId(sessionId));
			EpiSessionContext s = ctx.getEpiSessionContext();
			Collection c = LockManagerFactory.get().getLockedObjects(s);

			StringBuffer buffer = new StringBuffer();
			buffer.append(Msg.def.get(Msg.strLocksHeldCN, s.getSessionId().toString()));
			buffer.append("\n");
			// The buffer is filled up to 148 '=' characters to underline the header.
			StringBuffer separator = new StringBuffer(148);
			fill(separator, 148, '=');
			buffer.append(separator);
			buffer.append("\n");

			if (c.isEmpty())
			{
				buffer.append(Msg.def.get(Msg.strNoLocksCN));
			}
			else
			{
				Iterator i = c.iterator();

				while (i.hasNext())
				{
					Lockable l = (Lockable) i.next();

					buffer.append(l.toString());
					buffer.append("\n");
				}
			}

			return buffer.toString();
		}
		else
		{
			return Msg.def.get(Msg.noLockInfoCN);
		}
	}

	public void removeInactiveSessions()
	{
		// Sessions inactive for longer than sessionTimeout are removed.
		InternalSessionContext.removeInactiveSessions(sessionTimeout);
	}

	public String showStackTracesAtAllSessionCreations()
	{
		// 16 KB is only the starting size, and the stream grows as needed; toString decodes the
		// bytes with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(16 * 1024);
		PrintStream ps = new PrintStream(bos);
		EpiSessionContext.dumpStackTracesAtCreationForAllSessions(ps);
		ps.flush();
		ps.close();
		return bos.toString();
	}

	public String showStackTraceAtSessionCreation(int sessionId) throws InvalidSessionIdException
	{
		InternalSessionContext ctx = InternalSessionContext.findSession(new EpiSessionId(sessionId));
		EpiSessionContext s = ctx.getEpiSessionContext();
		return Msg.def.get(Msg.msgStackTraceReportCN,String.valueOf(sessionId),s.getStackTraceAtCreation());
	}

	public boolean interruptSession(int sessionId) throws EpiSessionException
	{
		// the session ID is validated in interruptSession(EpiSessionId sessionId)

		EpiSessionId sessId = new EpiSessionId(sessionId);
		return interruptSession(sessId);
	}

	/**
	 * Returns false for an invalid id, a missing context or a critical session. Otherwise a free
	 * session is terminated outright and a busy one is interrupted.
	 */
	public boolean interruptSession(EpiSessionId sessionId) throws EpiSessionException
	{
		if (!InternalSessionContext.isValidSession(sessionId))
		{
			return false;
		}

		try
		{

			InternalSessionContext ctx = InternalSessionContext.findSession(sessionId);
			EpiSessionContext session = ctx.getEpiSessionContext();

			if (session == null)
			{
				return false;
			}

			if (session.isCritical())
			{
				if (log.canLogDebug())
				{
					log.debug("Cannot terminate critical session: " + session.toString());
				}
				return false;
			}

			if (ctx.isFree())
			{
				session.terminate();
			}
			else
			{
				session.interrupt();
			}

			return true;
		}
		catch (Throwable ex)
		{
			// Any failure, including one from terminate or interrupt, is wrapped with the session
			// id.
			throw new EpiSessionException(Msg.def.get(Msg.expSessionTerminationCN, sessionId.toString()), ex);
		}
	}

	public String getThreadInterruptionPolicy()
	{
		return EpiSessionContext.getThreadInterruptionPolicy().toString();
	}

	public void setThreadInterruptionPolicy(String val)
	{
		EpiSessionContext.setThreadInterruptionPolicy(ThreadInterruptionPolicy.valueOf(val));
	}

	public void interruptThread(Thread thread) throws SecurityException
	{
		EpiThread.interrupt(thread);
	}

	public void interruptThread() throws SecurityException
	{
		EpiThread.interrupt(Thread.currentThread());
	}

	/**
	 * Builds one SessionInfo per session by reflection, so the named class needs an accessible
	 * no-argument constructor. The first failure aborts the whole call.
	 */
	public SessionInfo[] ___EPI___getSessions(String sessionInfoClsName) throws EpiSessionException
	{
		Collection sessions = EpiSessionContext.getAllSessions();
		// The array is sized from the collection before iterating, and i fills it in order.
		SessionInfo[] sessionsAr = new SessionInfo[sessions.size()];

		Class sessionInfoCls;
		try
		{
			sessionInfoCls = Class.forName(sessionInfoClsName);
		}
		catch (ClassNotFoundException e)
		{
			throw new EpiSessionException(e.getLocalizedMessage(), e);
		}

		Iterator iterator = null;
		int i = 0;

		for (iterator = sessions.iterator(); iterator.hasNext();)
		{
			try
			{
				EpiSessionContext sessCtx = (EpiSessionContext) iterator.next();

				SessionInfo session = (SessionInfo) sessionInfoCls.newInstance();
				session.setPrincipalName(sessCtx.getPrincipalName());
				session.setCreationDate(new Date(sessCtx.getCreationTime()));

				session.initialize(sessCtx);

				sessionsAr[i] = session;
				i++;
			}
			catch (Exception e)
			{
				throw new EpiSessionException(e.getLocalizedMessage(), e);
			}
		}

		return sessionsAr;
	}

	protected void doSerialScheduledTask()
	{
		// Each scheduled run performs one sweep of idle sessions.
		removeInactiveSessions();
	}

	/**
	 * Order matters: the user context class and the session limit are pushed to EpiSessionContext
	 * before the execution-bean and policy options are processed. UserContextClass and
	 * SessionTimeout are required, and a missing one throws.
	 */
	private void initialize(HashMap initialSettings) throws ManagementException
	{
		userContextClass = (String) initialSettings.get(userCtxClassTagCN);

		if (userContextClass == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "SessionManagerCls.userContextClass")); //$NON-NLS-1$
		}

		try
		{
			EpiSessionContext.setUserContextClass(userContextClass);
		}
		catch (EpiSessionException e)
		{
			throw new ManagementException(e.toString(), e);
		} 

		Integer tempInt = (Integer) initialSettings.get(maxSessionBeansTagCN);

		boolean maxSessionsSpecified = false;

		maxSessionBeans = -1; // unlimited session beans

		if (tempInt != null)
		{
			maxSessionsSpecified = true;
			maxSessionBeans = tempInt.intValue();
		}

		tempInt = (Integer) initialSettings.get(sessionTimeoutTagCN);

		if (tempInt == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "SessionManagerCls.sessionTimeout")); //$NON-NLS-1$
		}

		sessionTimeout = tempInt.intValue();

		tempInt = (Integer) initialSettings.get(shutDownTimeoutTagCN);

		// The shutdown callback is registered only when the timeout is given explicitly.
		if (tempInt != null)
		{
			shutDownTimeout = tempInt.intValue();
			InvisibleServiceFactory.get().addShutDownCallback(this);
		}

		EpiSessionContext.setMaximumSessions(maxSessionBeans);

		// check settings related to Execution Bean
		AppServerInfo appServerInfo = AppServerInfoFactory.get();

		Boolean tempBool = (Boolean) initialSettings.get(useExecutionBeanTagCN);
		boolean bUseExecutionBean = tempBool == null ? false : tempBool.booleanValue();

		String execBeanJndiName = null;

		if (bUseExecutionBean)
		{
			// When the app server supplies its own thread pool, the execution bean is turned off
			// with a warning instead of failing.
			if (appServerInfo.useAppserverThreadPool())
			{
				String m = Msg.def.get(Msg.errRefusingToUseExecBeanWithWorkManagerCN, "EPI Session Manager", "useExecutionBean",
						appServerInfo.getAppServerIdentifier());

				if (log.canLogWarning())
				{
					log.warning(m);
				}

				bUseExecutionBean = false;
			}
			else
			{
				execBeanJndiName = (String) initialSettings.get(executionBeanJndiNameTagCN);

				// The JNDI name is mandatory once the execution bean is enabled and allowed.
				if (execBeanJndiName == null)
				{
					throw new ManagementException(Msg.def.get(Msg.expNullArgCN, executionBeanJndiNameTagCN));
				}

				EpiRunnable.init(execBeanJndiName);
			}
		}

		String strValue = (String) initialSettings.get(interruptionPolicyTagCN);

		if (strValue != null)
		{
			EpiSessionContext.setThreadInterruptionPolicy(ThreadInterruptionPolicy.valueOf(strValue));
		}

		strValue = (String) initialSettings.get("StatisticsLevel");

		if (strValue != null)
		{
			statsLevel = StatisticsLevel.valueOf(strValue);
		}

		// Localization integration per-session:
		// initialize the flag for per-session localized log messages
		DynamicLocalMsg.setSessionsEnabled(LogManagerFactory.get().isPerSessionLocalizationEnabled());

		// set cluster server name
		EpiSessionId.setClusterServer(appServerInfo.getNodeName());
		
		// Cast to Number, so any numeric type is accepted and truncated by intValue; without it
		// the value stays at -1.
		Number tempDdRefreshSeconds = (Number)initialSettings.get("SecondsBetweenDataDictRefresh");
		if (tempDdRefreshSeconds != null)
		{
			m_SecondsBetweenDataDictionaryRefresh = tempDdRefreshSeconds.intValue();
		}

	}
	
	/**
	 * Adapts a CoreSessionRunnable so that it runs through EpiSessionContext.run and receives the
	 * EPI session current on that thread. An interruption while running is rethrown as the
	 * unchecked EpiIllegalStateException.
	 */
	private static class EpiThreadProvider implements ThreadProvider
	{
		public void run(CoreSession session, CoreSessionRunnable csr)
		{
			try
			{
				EpiSessionContext.run(new EpiThreadProviderRunnable(csr));
			}
			catch (InterruptedException e)
			{
				throw new EpiIllegalStateException(e.getMessage(), e);
			}
		}

		private static class EpiThreadProviderRunnable implements Runnable
		{
			CoreSessionRunnable csr;

			EpiThreadProviderRunnable(CoreSessionRunnable inCsr)
			{
				csr = inCsr;
			}

			public void run()
			{
				csr.run(EpiSessionContext.getCurrentSession());
			}
		}
	}
	
	protected void startup()
	{

	}

	/**
	 * Pads the buffer up to the given total length, counting what it already holds; for an empty
	 * buffer and 148, it appends 148 characters.
	 */
	private void fill(StringBuffer buffer, int length, char ch)
	{
		int i = buffer.length();

		while (i < length)
		{
			buffer.append(ch);
			i++;
		}
	}

	private Stats takeSnapshot()
	{
		return takeSnapshot(null, null, false);
	}

	/**
	 * With no report holder, a snapshot younger than snapshotThreshold is returned from the cache.
	 * With a holder, every internal session is rescanned, counted through updateStats, and
	 * optionally printed as a tab-aligned row.
	 */
	private Stats takeSnapshot(StringHolder o_report, StatisticsContext reportCtx, boolean isDisp)
	{
		StringBuffer report = null;

		boolean needsReport = false;

		if (o_report != null)
		{
			needsReport = true;
			report = new StringBuffer();

			// The header appears only when rows will follow, which happens at allCN or in display
			// mode.
			if (statsLevel == StatisticsLevel.allCN || isDisp)
			{
				report.append(Msg.def.get(Msg.msgSessionReportHeaderCN));
			}
		}
		else
		{
			// if the snapshot was taken less than snapshotThreshold millis ago -
			// return the last snapshot
			if (lastStats != null)
			{
				long thresholdTm = lastRefreshedTime + snapshotThreshold;

				long currentTime = System.currentTimeMillis();

				if (currentTime <= thresholdTm)
				{
					return lastStats;
				}
			}
		}

		Stats retval = new Stats();

		// Without a caller context, a fresh StatisticsContext supplies the date format.
		if (reportCtx == null)
		{
			reportCtx = new StatisticsContext();
		}

		DateFormat dateFormatter = reportCtx.getDateFormat();

		InternalSessionContext[] iSessions = InternalSessionContext.getAllInternalSessions();
		Arrays.sort(iSessions, s_InternalSessionComparator);

		for (int i = 0; i < iSessions.length; i++)
		{
			InternalSessionContext internalCtx = iSessions[i];
			EpiSessionContext epiCtx = internalCtx.getEpiSessionContext();

			SessionType sType = internalCtx.getSessionType();

			// Returns the Active or Passive label for stateful sessions and an empty string for
			// all other types.
			String beanState = updateStats(retval, sType, internalCtx.isActive());

			boolean hasTxn = epiCtx.getTransaction().isActive();

			if (hasTxn)
			{
				retval.txnCount++;
			}

			// -1 marks "no deferred unset", and only positive times are formatted, so a time of 0
			// also prints as blank.
			long deferedUnsetTm = -1;

			if (epiCtx.isUnsetDefered() != null)
			{
				retval.deferedUnsetCount++;
				deferedUnsetTm = epiCtx.getDeferedUnsetTime();
			}

			if (needsReport && (statsLevel == StatisticsLevel.allCN || isDisp))
			{
				 
				Thread thread = epiCtx.getSessionThread();

				Date creationDate = new Date(epiCtx.getCreationTime());
				Date lastActDate = new Date(internalCtx.getLastActivatedTime());

				// defered unset column
				String deferedUnsetStr;

				if (deferedUnsetTm > 0)
				{
					deferedUnsetStr = dateFormatter.format(new Date(deferedUnsetTm));
				}
				else
				{
					deferedUnsetStr = "";
				}

				int numLocks = epiCtx.getSessionLocks().size();
				int numSharedLocks = epiCtx.getSharedLocks().size();
				int xaLocks = epiCtx.getImplicitLocks().size();

				long numCommitted = epiCtx.getNumCommittedTxns();
				long numRolledBack = epiCtx.getNumRolledBackTxns();

				printField(report, String.valueOf(epiCtx.getSessionId().getId()), 2);
				printField(report, epiCtx.getPrincipalName(), 2);
				printField(report, sType.toString(), 2);
				printField(report, beanState, 2);
				printField(report, String.valueOf(hasTxn), 1);
				printField(report, deferedUnsetStr, 4);
				printField(report, String.valueOf(numCommitted), 2);
				printField(report, String.valueOf(numRolledBack), 2);
				printField(report, String.valueOf(epiCtx.getNumQueuedTasks()), 2);
				printField(report, dateFormatter.format(creationDate), 3);
				printField(report, dateFormatter.format(lastActDate), 3);
				printField(report, String.valueOf(numLocks), 2);
				printField(report, String.valueOf(numSharedLocks), 2);
				printField(report, String.valueOf(xaLocks), 2);
				printField(report, String.valueOf(epiCtx.getExpires()), 1);
				// The thread column is last, so -1 is passed for its tab stops.
				printField(report, thread == null ? Msg.def.get(Msg.msgNoneCN) : thread.getName(), -1);
			}
		}

		// The summary goes only into non-display reports: the report time, the total session
		// count, counts per type (stateful as active plus passive), transactions, deferred unsets,
		// the id counter and the session pool counters.
		if (needsReport && !isDisp)
		{
			if (statsLevel != StatisticsLevel.basicCN)
			{
				report.append("\n");
				report.append(showStackTracesAtAllSessionCreations());
			}

			report.append("\n");
			report.append(Msg.def.get(Msg.msgSessionReportSummaryCN, getName()));
			report.append("\t" + dateFormatter.format(new Date()));
			report.append("\t" + iSessions.length);
			report.append("\t" + (retval.standaloneCount));
			report.append("\t" + (retval.statelessCount));
			report.append("\t" + (retval.activeStatefulCount + retval.passiveStatefulCount));
			report.append("\t" + (retval.messagedrivenCount));
			report.append("\t" + retval.txnCount);
			report.append("\t" + retval.deferedUnsetCount);
			report.append("\t" + EpiSessionId.getCounter());
			report.append("\t" + EpiSessionPool.getPool().getCreatedSessionCounter());
			report.append("\t" + EpiSessionPool.getPool().getSize());
			report.append("\t" + EpiSessionPool.getPool().getObtainedSessionCounter());
			report.append("\t" + EpiSessionPool.getPool().getReleasedSessionCounter());
			report.append("\n");
		}

		// Report runs refresh the cache too, so count getters called shortly after a report reuse
		// its counts.
		lastRefreshedTime = System.currentTimeMillis();

		if (needsReport)
		{
			o_report.value = report.toString();
		}

		lastStats = retval;

		return retval;
	}

	private static void printField(StringBuffer buf, String value, int tabStops)
	{
		ServerStatistics.printField(buf, value, tabStops);
	}

	/**
	 * Increments the matching counter. For example, an inactive stateful session raises
	 * passiveStatefulCount by 1 and returns the Passive label. Types not handled by the switch
	 * change nothing and return an empty string.
	 */
	private static String updateStats(Stats stats, SessionType sType, boolean isActive)
	{
		String retval = "";

		switch (sType.getValue())
		{
		case SessionType.statelessEnumValCN:
			stats.statelessCount++;
			break;
		case SessionType.statefulEnumValCN:

			if (isActive)
			{
				stats.activeStatefulCount++;
				retval = Msg.def.get(Msg.strActiveCN);
			}
			else
			{
				stats.passiveStatefulCount++;
				retval = Msg.def.get(Msg.strPassiveCN);
			}

			break;
		case SessionType.messageDrivenEnumValCN:
			stats.messagedrivenCount++;
			break;
		case SessionType.standaloneEnumValCN:
			stats.standaloneCount++;
			break;
		}

		return retval;
	}

	private static DateFormat getDateFormat()
	{
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	}

	public void execute()
	{
		// The boolean result of gracefulShutdown is discarded here; only the flag it sets remains.
		gracefulShutdown();
	}

	public void addStatistics(PrintStream reportStream, StatisticsContext context)
	{
		// At noneCN nothing is written to the stream, not even an empty line.
		if (statsLevel == StatisticsLevel.noneCN)
		{
			return;
		}

		StringHolder reportH = new StringHolder();
		takeSnapshot(reportH, context, false);
		reportStream.println(reportH.value);
	}

	public void setStatisticsLevel(StatisticsLevel level)
	{
		statsLevel = level;
	}
	
	public StatisticsLevel getStatisticsLevel()
	{
		return statsLevel;
	}

	public String getStatistics(boolean reset)
	{
		// At noneCN a fixed empty-statistics message is returned and no scan is done.
		if (getStatisticsLevel() == StatisticsLevel.noneCN)
		{
			return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN);
		}
		else
		{
			StringHolder reportH = new StringHolder();
			takeSnapshot(reportH, null, false);
			return reportH.value;
		}
	}
	
	/**
	 * Counters for one scan; each new scan fills a new instance, and that instance replaces
	 * lastStats.
	 */
	private static class Stats
	{
		public int statelessCount;

		public int messagedrivenCount;

		public int activeStatefulCount;

		public int passiveStatefulCount;

		public int standaloneCount;

		public int txnCount;

		public int deferedUnsetCount;
	}

	private class LocaleMangerForServerSide implements LocaleManager
	{
		/**
		 * The session locale is used only when per-session localization is enabled and a session
		 * is bound to the current thread; otherwise the JVM default locale is used.
		 */
		public Locale getLocale(boolean sessionsEnabled)
		{
			Locale l;
			if (sessionsEnabled && EpiSessionContext.isSessionSet())
			{
				EpiSessionContext esc = EpiSessionContext.getCurrentSession();
				l = esc.getLocale();
			}
			else
			{
				l = Locale.getDefault();
			}

			return l;
		}
	}

	public int getSecondsBetweenDataDictionaryRefresh() {
		// -1 unless SecondsBetweenDataDictRefresh was supplied at construction.
		return m_SecondsBetweenDataDictionaryRefresh;
	}
}
