package mellano.epi.session;

import mellano.core.AbstractCoreSession;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.CoreSessionCloseListener;
import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.concurrent.ThreadPool;
import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.datamanager.Transaction;
import mellano.epi.datamanager.TransactionException;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.datamanager.xmldatastore.MappingContext;
import mellano.epi.datamanager.xmldatastore.XmlMappingContext;
import mellano.epi.datamanager.xmldatastore.filter.XmlConverterManager;
import mellano.epi.error.EpiClassCastException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.event.EventManager;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockManager;
import mellano.epi.lock.LockManagerFactory;
import mellano.epi.lock.LockType;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.SharedLockManager;
import mellano.epi.lock.SharedLockManagerFactory;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.CanBeTransient;
import mellano.epi.reflect.NonTransactional;
import mellano.epi.reflect.ObjectCache;
import mellano.epi.reflect.PersistentInv;
import mellano.epi.reflect.PotentiallyPreservable;
import mellano.epi.reflect.SessionObjectCache;
import mellano.epi.reflect.WeakPerSessionObjectCache;
import mellano.epi.session.tracking.SessionTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.HashSetWeak;
import mellano.epi.util.IoUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.MessageStack;
import mellano.epi.util.Miscellaneous;
import mellano.epi.util.ResourceUtil;
import mellano.epi.util.SharedTimer;
import mellano.epi.util.TimeManagerFactory;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimerTask;

import javax.ejb.EJBContext;
import javax.ejb.MessageDrivenContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/** This class is the container for session specific data.
 */
public class EpiSessionContext extends AbstractCoreSession implements EpiSession {
	/** The core session this context represents; by default the context itself.
	 * @noinspection JavaDoc
	 */
	 private CoreSession coreSession = this;

	private static final String UNAUTHENTICATED = "UNAUTHENTICATED";

	private static ThreadLocal tls = new ThreadLocal();

	/**
	 * The local storage
	 */
	private final Map sessionLocalStorage = new HashMap();

	/**
	 * The internal storage.
	 */
	private final Map internalStorage = new HashMap();

	private static final Object preserveListCN = new Object();


	/**
	 * Callbacks run once when the session is next unset.
	 */
	private List unsetCallbacks = null;
	/**
	 * A map of cache objects per session.
	 */
	private final Map sessionCaches = new HashMap();
	/**
 	 * Runnables to be run before commit.
 	 */
	private List preCommitCallbacks = new ArrayList();


	/**
	 * Session used when no session is bound to the current thread.
	 */
	private static EpiSessionContext sessionForSingleSessionMode;

	/**
	 * Listeners notified when a session is created, reset or removed.
	 */
	private static List callbackList = new ArrayList();
	private static SessionManager sessionManager;
	private static EventManager eventManager;

	private final Map userCache = new HashMap();
	private Locale locale = Locale.getDefault();
	private static Map stackTrace2SessionGroup = new HashMap();

	private final Map dateFormats = new HashMap();
	/** Offers io optimized batch storage for mapped persistent types. 
	 */
	private XmlMappingContext mappingContext = null;
	/** Offers io optimized batch storage for the conversion between 
	 * SimpleValue and Object
	 */
	private MappingContext xmlContext = null;

	private XmlConverterManager _converter = null;

	/**
	 * Logging
	 */
	private static Log log = LogManagerFactory.get().find(EpiSessionContext.class);

	/**
	 * Session Id
	 */
	private EpiSessionId sessionId = null;
	private long creationTime;
	private InternalSessionContext internalCtx = null;

	private static ThreadLocal ejbCtxTls = new ThreadLocal();


	private Transaction xa;

	private MessageStack messageStack;

	private Thread currThread;
	private String principalName;
	private boolean bPrincipalNameFixed = false;

	private boolean bExpires = true;

	/**
	 * True when this session is counted against the maximum number of session beans.
	 */
	private boolean sessionCounterUsed = false;

	private static int maxSessionBeans = -1;
	private static boolean maxSessionBeansSet = false;
	private static volatile int currentSessionBeanCount = 0;

	/** Holds the given user class extending the UserContext abstract class.
	 */
	private static Class userContextClass = EpiSessionContext.class;


	private long deferedTime = -1;

	private SessionPool sessionPool = null;

	private Set readObjects = new HashSet();
	
	/**
	 * The status of the current session
	 */
	private SessionStatus sessionStatus = SessionStatus.activeCN;
	private Object sessionStatusLock = new Object();

	private int inCallToTerminate = 0;
	private boolean isCritical = false;
	/**
	 * Returns a new instance of EpiSessionContext.
	 * Use principalName from AppServerInfo
	 */
	public static EpiSessionContext create () throws EpiSessionException {
		return create(AppServerInfoFactory.get().getNodeName());
	}

	/**
	 * Returns a new instance of EpiSessionContext.
	 *
	 * @param principalName the principal name.
	 * @return a new instance of EpiSessionContext.
	 * @throws EpiSessionException if the session context cannot be created.
	 */
	public static EpiSessionContext create (String principalName) throws EpiSessionException {

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.create( " + principalName + ")");
		}

		return EpiSessionContext.create(new EpiSessionId(nextSessionId()), principalName,
				(EJBContext) ejbCtxTls.get(), SessionType.standaloneCN, userContextClass, true);
	}

	/**
	 * Skips the status check and the single-session fallback, and returns null when nothing is
	 * bound.
	 */
	public static EpiSessionContext getCurrentSessionNoCheck () {
		return (EpiSessionContext) tls.get();
	}

	/**
	 * The thread local is written under sessionStatusLock. The transaction is marked current only
	 * when it has a status other than no transaction.
	 */
	private void updateThreadLocal (boolean isSet) {
		if (isSet) {
			synchronized (sessionStatusLock) {
				tls.set(this);
			}
			
			if (xa.getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
				xa.setCurrentTransaction(true);
			} else {
				xa.setCurrentTransaction(false);
			}
		} else {
			
			synchronized(sessionStatusLock) {
				tls.set(null);				
			}
			xa.setCurrentTransaction(false);
		}
	}

	public static EpiSessionContext getCurrentSession () {

		EpiSessionContext sessionCtx = (EpiSessionContext) tls.get();
		if (sessionCtx == null) {
			if (sessionForSingleSessionMode==null) {
				throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
			} else {
				sessionCtx = sessionForSingleSessionMode;
			}
		}
		
		// Status value 0 or 2 returns the session directly. Value 1 is rechecked under the
		// session's monitor: if a terminate or remove call is already in progress on this thread,
		// the session is returned so that call can finish; otherwise the session is terminated
		// here and the exception below is thrown. Errors from terminate are swallowed, and their
		// stack trace is printed only when debug logging is on.
		switch(sessionCtx.sessionStatus.value){
			case SessionStatus.activeEnumValCN:
				return sessionCtx;
			case SessionStatus.interruptedEnumValCN:
				try {
					
					synchronized(sessionCtx) {
						if (sessionCtx.sessionStatus.value == SessionStatus.interruptedEnumValCN) {
							
							if (sessionCtx.inCallToTerminate >= 1) {
								// terminate is in the thread
								// will continue
								return sessionCtx;
							} else {
								sessionCtx.terminate();
							} 
						}
					}
					
				} catch (Throwable t) {
					if (log.canLogDebug()) {
						t.printStackTrace();
					}
				}
				break;
			
			case SessionStatus.terminatingEnumValCN:
				return sessionCtx;
				
		}
		throw new EpiSessionNotSetException(Msg.def.get(Msg.expTerminatedSessionCN, sessionCtx.toString()));
		
		
	}

	public void setCritical (boolean v) {
		this.isCritical = v;
	}

	public boolean isCritical () {
		return this.isCritical;
	}

	/** It may be return false even in case when session is the current session. It occurs when it is on thread switch.
	 */
	public static boolean isSessionSet () {
		EpiSessionContext ctx = (EpiSessionContext) tls.get();
		return ctx != null;
	}

	public final long getDeferedUnsetTime () {
		return deferedTime;
	}

	/** Binds this session to the current thread.
	 */
	public final EpiSessionContext setCurrentSession () throws InvalidSessionIdException {
		return setCurrentSession(null);
	}

	public EpiSessionContext setCurrentSessionIgnoreShutDown (EJBContext ejbCtx) throws InvalidSessionIdException {
		return setCurrentSession(ejbCtx, true, false);

	}

	/** Sets up method specific (as opposite to session specific) session data.
	 * @param ejbCntx
	 * @throws InvalidSessionIdException
	 * @noinspection JavaDoc
	 */
	public final EpiSessionContext setCurrentSession (EJBContext ejbCntx) throws InvalidSessionIdException {
		return setCurrentSession(ejbCntx, false, false);
	}

	/**
	 * Binds this session to the current thread and returns the context that was bound before, or
	 * this if it was already bound. During a graceful shutdown, stateful and stateless sessions
	 * make the caller sleep for the shutdown timeout and then throw. ignoreShutDown skips this
	 * check.
	 */
	private final EpiSessionContext setCurrentSession (EJBContext ejbCntx, boolean ignoreShutDown, boolean noWait) throws InvalidSessionIdException {

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.setCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}

		SessionType sessionType = internalCtx.getSessionType();
		if (sessionManager != null && sessionManager.isGracefulShutdown()
				&& !ignoreShutDown
				&& (sessionType == SessionType.statefulCN || sessionType == SessionType.statelessCN)) {
			try {
				Thread.sleep(sessionManager.getShutdownTimeout());
			} catch (InterruptedException e) {
				if (log.canLogDebug()) {
					log.debug("EpiSessionContext.setCurrentSession() InterruptedException: " + e.getMessage(), e);
				}
			}

			throw new EpiSessionInterruptedException(Msg.def.get(Msg.expGracefulShutdownCN));
		}

		EpiSessionContext prevCtx = (EpiSessionContext) tls.get();

		if (prevCtx == this) {
			return this;
		} else {

			if (prevCtx != null) {
				// The previously bound session is unset first unless it has already been
				// terminated.
				if(prevCtx.sessionStatus!=SessionStatus.terminatedCN){
					prevCtx.unsetCurrentSession();
				}
			}
			// The reference is taken before the thread local is set, and the XA mismatch path
			// below undoes both in reverse order.
			internalCtx.addReference(noWait);
			
			updateThreadLocal(true);
			
			RunTestAid.sgl().beforeSetCurrentSessionThread(this);

			currThread = Thread.currentThread();

			// Clears any interrupt left on a reused thread, so that the new binding does not start
			// out interrupted.
			Thread.interrupted(); // clear the interrupt status of the current thread
			if (AppServerInfoFactory.isSet()) {
				AppServerInfo appSrvInfo = AppServerInfoFactory.get();
				if (appSrvInfo.isXATransactionActive()) {
					Object id = appSrvInfo.getTransactionId();
					// The session may only be bound inside the XA transaction whose id it already
					// carries.
					if (xaId != null && xaId.equals(id) == false) {
						updateThreadLocal(false);
						internalCtx.removeReference();
						currThread = null;
						throw new EpiIllegalStateException(Msg.def.get(Msg.expTwoJ2EETrnNotAllowedCN));
					}
				}
			}
			fullReset = false;

			if (isContainerManagedBean()) {
				cmtUserTransaction = getCMTUserTransaction();
			}

			if (ejbCntx != null) {
				EpiSessionContext.setEJBContext(ejbCntx);
			}

			TraceUtility.traceSession(this, SessionTraceType.SBCN);

			onSetCurrentSession();

			LockUtility.onSessionSet(this);
		}

		return prevCtx;
	}

	public final EpiSessionContext pushCurrentSession () throws InvalidSessionIdException {
		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.pushCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}
		return pushCurrentSession(SessionPushInfo.NORMAL);
	}

	EpiSessionContext pushCurrentSession (SessionPushInfo pushInfo) throws InvalidSessionIdException {

		boolean ignoreShutdown = pushInfo.isIgnoreShutdown();
		boolean noWait = pushInfo.isNoWaitForSession();
		// Order matters: the previous session's managed thread locals are saved, cleared and
		// pushed, and its binding is removed before this session's values are restored. A session
		// may appear only once on a thread's stack.
		Stack sessionStack = getSessionStack();

		// get the previous context
		EpiSessionContext prevCtx = (EpiSessionContext) tls.get();
		if (prevCtx != null) {
			prevCtx.saveThreadLocals();
			sessionStack.push(prevCtx); // if prevCtx is null, the last item in the
			// stack
			// is meaningless

			prevCtx.updateThreadLocal(false); // clear old before set new!
		}

		// restore all managed thread locals for current  session
		restoreThreadLocals();

		// have I been where I need to go to?
		int index = sessionStack.search(this);
		if (index >= 0) {
			java.lang.String msg = Msg.def.get(Msg.expMultiPushNotAllowedCN, sessionId.toString());
			throw new InvalidSessionIdException(msg);
		}

		// bind to current thread.
		setCurrentSession(null, ignoreShutdown, noWait);

		// return the previous context
		return prevCtx;
	}

	/** Registers a callback that is run once when the session is next unset.
	 */
	public final void addUnsetCallback (SessionUnsetCallback sessionUnsetCallback) {
		if (sessionUnsetCallback == null)
			return;
		if (unsetCallbacks == null)
			unsetCallbacks = new ArrayList();
		unsetCallbacks.add(sessionUnsetCallback);
	}

	public final SessionPool getSessionPool () {
		return sessionPool;
	}

	public final void setSessionPool (SessionPool pool) {
		this.sessionPool = pool;
	}

	private final List threadLocals = new ArrayList();

	private final List threadLocalValues = new ArrayList();

	/**
	 * threadLocals and threadLocalValues are parallel lists matched by index. A thread local
	 * already registered is not added again.
	 */
	public void manageThreadLocal (ThreadLocal threadLocal) {
		if (!threadLocals.contains(threadLocal)) {
			threadLocals.add(threadLocal);
			threadLocalValues.add(null);
		}

	}

	public void doNotManageThreadLocal (ThreadLocal threadLocal) {
		threadLocals.remove(threadLocal);
	}

	private void saveThreadLocals () {
		int n = threadLocals.size();
		for (int i = 0; i < n; i++) {
			ThreadLocal threadLocal = (ThreadLocal) threadLocals.get(i);
			threadLocalValues.set(i, threadLocal.get());
			// After saving, the value is cleared, so the next session bound on this thread starts
			// from null.
			threadLocal.set(null);
		}
	}

	private void restoreThreadLocals () {
		int n = threadLocals.size();
		for (int i = 0; i < n; i++) {
			ThreadLocal threadLocal = (ThreadLocal) threadLocals.get(i);
			threadLocal.set(threadLocalValues.get(i));
		}
	}

	public final void unsetCurrentSession () {
		unsetCurrentSession(false);
	}

	public final void unsetCurrentSession (boolean bReset) {
		unsetCurrentSession(bReset, false);
	}

	/**
	 * Must run on the thread where this session is bound. bReset drives rollback, unlock and reset
	 * together.
	 */
	public final void unsetCurrentSession (boolean bReset, boolean bReturnToPool) {
		EpiSessionContext currSession = (EpiSessionContext) tls.get();
		if (currSession == null) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
		} else if (!currSession.equals(this)) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.errUnsetSessionCN, sessionId
					.toString(), Thread.currentThread().toString()));
		}

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.unsetCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}

		saveThreadLocals();

		_unset(bReset, bReset, bReset, bReturnToPool);
	}

	public final void popCurrentSession () {

		EpiSessionContext currSession = (EpiSessionContext) tls.get();
		if (currSession == null) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
		} else if (!currSession.equals(this)) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.errUnsetSessionCN, sessionId
					.toString(), Thread.currentThread().toString()));
		}

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.popCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}

		saveThreadLocals();

		Stack sessionStack = getSessionStack();

		// have I been where I need to go to?
		int index = sessionStack.search(this);

		// A session that is not on the stack is fully released: rolled back, unlocked, and
		// returned to the pool. Its storage is reset only when the session is anonymous.
		if (index < 0) {
			_unset(true, true, m_IsAnonymous, true);
		}

		// The previous stack entry becomes current again. With an empty stack, the thread is left
		// with no session.
		if (!sessionStack.empty()) {
			// retrieve the previous context
			EpiSessionContext prevCtx = (EpiSessionContext) sessionStack.pop();
			prevCtx.updateThreadLocal(true);
			if (prevCtx != null) {
				prevCtx.restoreThreadLocals();
			}
		} else {
			updateThreadLocal(false);
		}
	}

	/**
	 * Releases this session from the thread. While an XA transaction id is attached, nothing is
	 * released here: the time and the rollback, unlock and reset flags are stored, the thread
	 * binding is cleared, and _hiddenPopCurrentSession replays the unset once the id is cleared.
	 * The replay always passes bReturnToPool as true.
	 */
	private final void _unset (boolean bRollback, boolean bUnlock, boolean bReset, boolean bReturnToPool) {

		Thread.interrupted(); // clear the interrupt status of the current thread
		fullReset = bReset;
		// A deferred unset also leaves the reference taken by setCurrentSession in place until the
		// replay.
		if (xaId != null) {
			deferedTime = System.currentTimeMillis();
			unsetDefered = new boolean[] {bRollback, bUnlock, bReset};
			if (this == tls.get()) {
				updateThreadLocal(false);
			}
			return;
		}

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext._unset() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread() + " bRollback = " + bRollback
					+ " bUnlock = " + bUnlock + " bReset = " + bReset);
		}

		// Fetched before the try block; this creates the preserve set in session local storage if
		// it does not exist yet.
		Set pSet = getPreserveSet();

		try {
		    // Managed thread locals are forgotten on every unset that is not deferred, so they
		    // must be registered again after the session is next set.
		    threadLocals.clear();
		    threadLocalValues.clear();
		
			
			// Each unset callback runs once and the list is then dropped. A callback that throws
			// stops the remaining callbacks and surfaces as the EpiIllegalStateException below.
			if (unsetCallbacks != null) {
				int sz = unsetCallbacks.size();
				for (int i = 0; i < sz; i++) {
					SessionUnsetCallback usc = (SessionUnsetCallback) unsetCallbacks.get(i);
					usc.run(this, bReset);
				}
				unsetCallbacks = null;
			}
			// fire the onUnsetCurrentSession regardless of if session is set to
			// reset
			// this will allow to run any leftovers.
			// this is a template design pattern
			try {
				onUnsetCurrentSession(bReset);
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.expOnUnsetCurrentSessionCN, sessionId.toString(), ex.getMessage()),
							ex);
				}
			}

			// A transaction still referenced or open at this point is force-committed with a
			// warning, not rolled back. resetTransaction then releases the unlocks that were
			// delayed while it was open.
			if (bRollback) {
				if (xa.getRefCount() > 0 || xa.getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
					if (log.canLogWarning()) {
						log.warning(Msg.def.get(Msg.msgActiveXAForcedRollbackCN, new Object[] {
								sessionId.toString(),
								xa.getTransactionStatusName(),
								xa.getJ2EETransactionStatusName()}));
					}
					xa.forceCommit(true, true);
				}
				resetTransaction();
			}

			if (bUnlock) {
				Object[] handlers = getCallbackHandlers();
				int n = handlers.length;
				for (int i = 0; i < n; i++) {
					SessionCallback sessionCallback = (SessionCallback) handlers[i];
					sessionCallback.reset(this);
				}
			}

			TraceUtility.traceSession(this, SessionTraceType.SECN);

			if (bReset) {
				setLocale(Locale.getDefault());
				getSessionLocalStorage().clear();
				getUserCache().clear();
				preCommitCallbacks.clear();
				sessionCaches.clear();
			} else if (CacheUtility.isPerSessionCaching()) {
				List pruneList = new ArrayList(pSet.size() * 2 + 10);
				Iterator iter = pSet.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (obj != null) {
						pruneList.add(obj);
					}
				}
				// This is an index loop because pruneList grows while it is walked, so objects
				// returned by prune() are pruned as well. pSet.add() returns false for objects
				// already present, which stops cycles. Example: 5 preserved objects give an
				// initial capacity of 5 * 2 + 10 = 20.
				for (int i = 0; i < pruneList.size(); i++) {
					PotentiallyPreservable obj = (PotentiallyPreservable) pruneList.get(i);
					// A prune failure, including a returned element that is not
					// PotentiallyPreservable, is logged. The remaining objects are still pruned.
					try {
						List addToPreserves = obj.prune();
						int numN = addToPreserves.size();
						for (int n = 0; n < numN; n++) {
							Object newObj = (PotentiallyPreservable) addToPreserves.get(n);
							if (pSet.add(newObj)) {
								pruneList.add(newObj);
							}
						}
					} catch (Exception e) {
						if (log.canLogError()) {
							log.error(
									Msg.def.get(
											Msg.pruneErrCN,
											new Object[] {
											        String.valueOf(obj),
													e.toString()
															+ IoUtil.getStackTrace(e)}),
									e);
						}
					}
				}
				// set all undetermined
				Iterator itr = sessionCaches.values().iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					// Only weak per-session caches are told which objects are preserved; other
					// caches are left untouched.
					if (obj instanceof WeakPerSessionObjectCache) {
						WeakPerSessionObjectCache cacheObj = (WeakPerSessionObjectCache) obj;
						cacheObj.setAllUndetermined(pSet);
					}
				}

			}

		} catch (Throwable anyError) {
			String errMsg = Msg.def.get(Msg.expFailedUnsetSessionCN, toString());
			if (log.canLogFatal()) {
				log.fatal(errMsg);
			}
			throw new EpiIllegalStateException(errMsg, anyError);
		} finally {
			// These steps always run, even when the body throws. removeReference balances the
			// addReference made in setCurrentSession.
			LockUtility.onSessionUnset(this);
			if (this == tls.get()) {
				updateThreadLocal(false);
			}
			EpiThread.allowThreadInterruption();
			if (bReset) {
				// The ticket survives a plain unset and is dropped only on a full reset.
				asmTicket = null;
			}
			currThread = null;
			cmtUserTransaction = null;
			/* We make sure all references are removed */
			internalCtx.removeReference();
			// An interrupted session is removed once no references remain and is never returned to
			// the pool. Any other session goes back to its pool only when bReturnToPool is set.
			if(sessionStatus == SessionStatus.interruptedCN){
								
				if(internalCtx.isFree()){					
					internalCtx.remove();
				}
			}else{
				if (sessionPool != null && bReturnToPool){
					sessionPool.freeSession(this);
				}
			}
		}
	}

	public void setAnonymous () {
		m_IsAnonymous = true;
	}

	/**
	 * Free means the internal context is free (when one exists), no XA id is attached, no thread
	 * is bound, and the transaction reports free.
	 */
	public boolean isFree () {
		if (internalCtx != null && !internalCtx.isFree())
			return false;
		else
			return xaId == null && currThread == null && xa.isFree();
	}

	public boolean isAnonymous () {
		return this.m_IsAnonymous;
	}

	boolean isFullyReset () {
		return fullReset;
	}

	private boolean m_IsAnonymous = false;
	private final static Object s_LockForSessionIdCounter = new Object();
	private static int s_SessionCounter = 0;
	private boolean fullReset = false;
	private String m_StackTraceAtCreation;

	/**
	 * Ids start at 0 and are handed out under a dedicated lock. Being an int, the counter wraps to
	 * negative after Integer.MAX_VALUE.
	 */
	private static int nextSessionId () {
		synchronized (s_LockForSessionIdCounter) {
			return s_SessionCounter++;
		}
	}

	/**
	 * Sets whether the session expires.
	 */
	public void setExpires (boolean bExpires) {
		this.bExpires = bExpires;
	}

	/**
	 * Returns whether the session expires.
	 */
	public boolean getExpires () {
		return this.bExpires;
	}

	public SessionStatus getSessionStatus(){
		return sessionStatus;
	}


	/**
	 * Marks the session interrupted unless it is already terminated, even when no thread is bound.
	 * The bound thread is read once into a local because _unset clears currThread outside this
	 * lock. The disabled policy only logs, without interrupting the thread.
	 */
	void interrupt () {
		
				
				
				
		synchronized(sessionStatusLock){
			if(sessionStatus==SessionStatus.terminatedCN){
				return;
			} 
			sessionStatus = SessionStatus.interruptedCN;
			Thread sessThread = currThread;
	
			if (sessThread != null) {
	
				if (log.canLogDebug() || EpiThread.log.canLogDebug()) {
					Request rq = getLockRequest();
					StringBuffer buf = new StringBuffer("EpiSessionContext.interrupt() ");
					buf.append( "the session's thread ")
							.append(sessThread.toString()).append(" will be interrupted ");
	
					if (rq != null) {
						buf.append(" (").append(rq.toString());
						buf.append(" has status ").append(rq.getRequestStatus());
					}
					log.debug(buf.toString());
				}
	
				if (interruptionPolicy == ThreadInterruptionPolicy.disabledCN) {
					
						if (log.canLogInfo()) {
							log.info(Msg.def.get(Msg.warningThreadInterruptionCN,sessThread.toString(),this.toString()));
						}
				} else {
					EpiThread.interrupt(sessThread);
				}
	
			}
		}
	
	}

	Thread getSessionThread () {
		return currThread;
	}

	/**
	 * Looks for the EpiSessionContext object by sessionId.
	 *
	 * @param id the session id.
	 * @return the EpiSessionContext.
	 * @throws InvalidSessionIdException if no session is found for the given session id.
	 */
	public static EpiSessionContext findSession (int id) throws InvalidSessionIdException {
		EpiSessionId sessionId = new EpiSessionId(id);
		InternalSessionContext internalCtx = InternalSessionContext.findSession(sessionId);
		return internalCtx.getEpiSessionContext();
	}

	/**
	 * Looks for the EpiSessionContext object by session id.
	 *
	 * @param sessionId the session id.
	 * @return the EpiSessionContext.
	 * @throws InvalidSessionIdException if no session is found for the given session id.
	 */
	public static EpiSessionContext findSession (EpiSessionId sessionId) throws InvalidSessionIdException {
		InternalSessionContext internalCtx = InternalSessionContext.findSession(sessionId);
		return internalCtx.getEpiSessionContext();
	}

	/**
	 * Returns a collection of all active sessions.
	 */
	public static Collection getAllSessions () {
		return InternalSessionContext.getAllSessions();
	}

	/**
	 * Queues the given runnable to be run transactionally in background thread from a default work manager,
	 * providing an EpiSessionContext.
	 */
	public static void run (Runnable command) throws EpiIllegalArgumentException, InterruptedException {
		if (command == null) {
			java.lang.String msg = Msg.def.get(Msg.expInvArgCN, "command");
			throw new EpiIllegalArgumentException(msg);
		}
		EpiSessionContext.run(null, command, null);
	}

	/**
	 * Queues the given runnable to be run transactionally in background thread from a specific work manager,
	 * providing an EpiSessionContext.
	 */
	public static void run (String poolName, Runnable command) throws EpiIllegalArgumentException, InterruptedException {
		if (command == null) {
			java.lang.String msg = Msg.def.get(Msg.expInvArgCN, "command");
			throw new EpiIllegalArgumentException(msg);
		}
		EpiSessionContext.run(poolName, command, null);
	}

	/**
	 * Queues the given runnable to be run transactionally in background thread from a default work manager,
	 * providing an EpiSessionContext.
	 */
	public static void run (Runnable command, EpiSessionContext session) throws InterruptedException, EpiIllegalArgumentException {
		if (command == null) {
			java.lang.String msg = Msg.def.get(Msg.expInvArgCN, "command");
			throw new EpiIllegalArgumentException(msg);
		}
		EpiSessionContext.run(null, command, session);
	}

	/**
	 * Queues the given runnable to be run transactionally in background thread from a specific work manager,
	 * providing an EpiSessionContext.
	 */
	public static void run (String poolName, Runnable command, EpiSessionContext session) throws InterruptedException, EpiIllegalArgumentException {
		if (command == null) {
			java.lang.String msg = Msg.def.get(Msg.expInvArgCN, "command");
			throw new EpiIllegalArgumentException(msg);
		}
		// A pooled session is passed to the pool's deferFreeing before the command is queued.
		if (session != null && session.getSessionPool() != null) {
			EpiSessionPool.getPool().deferFreeing(session);
		}

		ThreadPool threadPool = ThreadPoolFactory.get();
		RunTestAid.sgl().beforeEnqueue(command, session);
		threadPool.execute(poolName, new EpiRunnable(command, session));
	}

	/**
	 * Schedules the given runnable to be queued by run(Runnable) after the given delay.
	 *
	 * @param command - the runnable
	 * @param millesecDelay - the timer delay
	 */
	public static void runLater (Runnable command, long millesecDelay) {
		// When the timer fires, the command goes through run(Runnable), so a null command is
		// rejected there and only logged.
		RunTestAid.sgl().beforeEnqueue(command);
		SharedTimer.schedule(new RunLaterTimerTask(command), millesecDelay);
	}

	/**
	 * Adds a SessionCallbackHandler.
	 *
	 * @param cbkHandler the handler.
	 */
	public static synchronized void addCallbackHandler (SessionCallback cbkHandler) {
		callbackList.add(cbkHandler);
	}

	/**
	 * Removes a SessionCallbackHandler.
	 *
	 * @param cbkHandler the handler.
	 */
	public static synchronized void removeCallbackHandler (SessionCallback cbkHandler) {
		callbackList.remove(cbkHandler);
	}

	private static synchronized Object[] getCallbackHandlers () {
		return callbackList.toArray();
	}

	/**
	 * Gets the EpiSessionId of this session.
	 *
	 * @return EpiSessionId
	 */
	public EpiSessionId getSessionId () {
		return sessionId;
	}

	/**
	 * Prints Stack Trace.
	 *
	 * @return The stack trace if the thread is running, else a not running message is returned.
	 */
	public String printStackTrace () {
		StringBuffer buf = new StringBuffer();
		Thread thr = currThread;
		if (thr != null) {
			StackTraceElement[] stackTrace = thr.getStackTrace();
			buf.append(thr.toString());
			for (int i = 0; i < stackTrace.length; i++) {
				buf.append('\n').append(stackTrace[i].toString());
			}
		} else {
			buf.append(Msg.def.get(Msg.msgNoneCN));
		}

		return buf.toString();
	}

	/**
	 * Validates the session: it must be active and known to the internal session registry.
	 */
	public boolean isValidSession () {
		return sessionStatus==SessionStatus.activeCN && InternalSessionContext.isValidSession(sessionId);

	}

	/**
	 * Validates the current session.
	 */
	public static boolean isValidCurrentSession () {
		EpiSessionContext ctx = (EpiSessionContext) tls.get();
		if (ctx != null) {
			return ctx.isValidSession();
		}
		return false;
	}

	/**
	 * Get the Locale associated with the session
	 */
	public Locale getLocale () {
		return locale;
	}

	/**
	 * set the Locale for the session
	 */
	public void setLocale (Locale l) {
		locale = l;
	}

	/**
	 * Returns the user local cache. This is not a session local storage.
	 */
	public Map getUserCache () {
		return userCache;
	}

	/**
	 * Returns a SimpleDateFormat for the given pattern, cached per session.
	 */
	public SimpleDateFormat getDateFormat (String pattern) {
		// Formats are cached per pattern. Null and empty patterns both give a default-pattern
		// format, cached under separate keys. The formats use the JVM default locale, not
		// getLocale().
		SimpleDateFormat retval = (SimpleDateFormat) dateFormats.get(pattern);
		if (retval == null) {
			if (pattern == null || pattern.length() == 0) {
				retval = new SimpleDateFormat();
			} else {
				retval = new SimpleDateFormat(pattern);
			}
			dateFormats.put(pattern, retval);
		}
		return retval;
	}

	/**
	 * Returns the message stack for this session.
	 *
	 * @return the message stack.
	 */
	public MessageStack getMessageStack () {
		return messageStack;
	}

	/**
	 * Get user principal name.
	 */
	public String getPrincipalName () {
		return principalName;
	}

	public boolean hasCMT () {
		return cmtUserTransaction != null;
	}

	/**
	 * Retrieve the UserTransaction from the application server.
	 *
	 * @return The UserTransaction
	 */
	public UserTransaction getUserTransaction () throws EpiSessionException {
		// Lookup order: the container-managed transaction, then the thread's EJB context, then the
		// JNDI name from the app server info. The naming context is closed on every path.
		if (cmtUserTransaction != null) {
			return cmtUserTransaction;
		}

		EJBContext ejbContext = getEjbSessionContext();
		if (ejbContext != null) {
			if (log.canLogDebug()) {
				log.debug("EpiSessionContext.getUserTransaction() returning EJB session context");
			}
			return ejbContext.getUserTransaction();
		}
		InitialContext ic = null;
		try {
			ic = new InitialContext();
			String jndiUserTransaction = AppServerInfoFactory.get().getJndiUserTransaction();
			return (UserTransaction) ic.lookup(jndiUserTransaction);
		} catch (NamingException ne) {
			throw new EpiSessionException(Msg.def.get(Msg.expUserXactLookupCN, ne.getMessage()), ne);
		} finally {
			ResourceUtil.close(ic);
		}
	}

	/**
	 * Retrieve the <code>Transaction</code> associated with the session.
	 * Needed to retrieve internal information needed for transaction processing.
	 *
	 * @return The transaction associated with the session.
	 */
	public Transaction getTransaction () {
		return xa;
	}

	/**
	 * Returns the time this session was created.
	 */
	public long getCreationTime () {
		return creationTime;
	}

	/**
	 * The counter is raised before any work and lowered in finally, so getCurrentSession called
	 * from within terminate or remove returns the session instead of terminating it again.
	 * Terminating an already terminated session does nothing.
	 */
	public final synchronized void terminate () throws InvalidSessionIdException {

		inCallToTerminate++;
		try{
			if(sessionStatus==SessionStatus.terminatedCN){
				return;
			}else{
				if (log.canLogDebug()) {
					log.debug("EpiSessionContext.terminate() SID = " + sessionId.getId());
				}
				EpiSessionContext ctx = (EpiSessionContext) tls.get();
				if (ctx==this) {
					unsetCurrentSession();
				}
				// The session is removed directly only when the internal registry does not
				// terminate it.
				if(!InternalSessionContext.terminate(sessionId)){
					remove();
				}
				
			}
		}finally{
			inCallToTerminate--;			
		}
	}

	/**
	 * Returns the session local storage.
	 */
	public Map getSessionLocalStorage () {
		return sessionLocalStorage;
	}

	/**
	 * Returns the internal session storage.
	 * Only initializers (callbacks) shall use this storage.
	 */
	public Map getInternalSessionStorage () {
		return internalStorage;
	}

	public void addToPreserveSet (PotentiallyPreservable obj) {
		if (obj == null)
			throw new EpiIllegalStateException(Msg.def.get(Msg.expNullArgCN, "obj"));
		Set pSet = getPreserveSet();
		pSet.add(obj);
	}

	public boolean removeFromPreserveSet (PotentiallyPreservable obj) {
		if (obj == null)
			throw new EpiIllegalStateException(Msg.def.get(Msg.expNullArgCN, "obj"));
		Set pSet = getPreserveSet();
		return pSet.remove(obj);
	}

	public XmlMappingContext getMappingContext () {
		return mappingContext;
	}

	public void setMappingContext (XmlMappingContext context) {
		this.mappingContext = context;
	}

	public MappingContext getXmlMappingContext () {
		return xmlContext;
	}

	public void setXmlMappingContext (MappingContext context) {
		this.xmlContext = context;
	}

	public XmlConverterManager setXmlConverter (
			XmlConverterManager converter) {
		XmlConverterManager old = _converter;
		this._converter = converter;
		return old;
	}

	public XmlConverterManager getXmlConverter () {
		return _converter;
	}

	/**
	 * Returns a descriptive text containing the session id.
	 */
	public String toString () {
		return "EpiSessionContext(" + Integer.toString(sessionId.getId()) + ")";
	}

	// -----------------------------------------------------------------------------------
	// WARNING: The following methods are required for correct session map handling.
	//	    DO NOT CHANGE ANYTHING UNTIL YOU KNOW EXACTLY WHAT SHOULD BE DONE
	// 	    AND WHY.
	// -----------------------------------------------------------------------------------

	/**
	 * Compare two objects in the given session context. Note: every session context
	 * has its own session id.
	 */
	public boolean equals (Object obj) {
		// Identity is the session id alone, so two contexts with equal ids are equal.
		if (obj != null && obj instanceof EpiSessionContext) {
			return sessionId.equals((((EpiSessionContext) obj).sessionId));
		}
		return false;
	}

	/**
	 * Returns a hash code value for the object.
	 */
	public int hashCode () {
		return sessionId.hashCode();
	}

	/**
	 * Unlocks the given lockable (recursively if needed).
	 */
	public final synchronized boolean forcefulUnlock (Lockable lockable, boolean isSharedLock) throws LockException {
		return onForcefulUnlock(lockable, isSharedLock);
	}

	/**
	 * Acts only on anonymous sessions that are free, and then returns true even if unlocking
	 * failed and was logged. Unlocking repeats until ownership is gone, so nested holds of the
	 * same lock are all released.
	 */
	protected boolean onForcefulUnlock (Lockable lockable, boolean isSharedLock) throws LockException {
		boolean unlockStatus = false;

		if (isAnonymous() && isFree()) {

			if (isSharedLock) {
				SharedLockManager slm = SharedLockManagerFactory.get();
				try {
					do {
						slm.sharedUnlock(this, lockable);
					} while (slm.isSharedLockOwner(this, lockable));
				} catch (Throwable any) {
					if (log.canLogError()) {
						log.error(any.getLocalizedMessage(), any);
					}
				}
			} else {
				// Or Write or Read.
				LockManager lm = LockManagerFactory.get();
				try {
					do {
						lm.unlock(this, lockable, LockType.writeCN);
					} while (lm.isOwner(this, lockable, LockType.writeCN));
				} catch (Throwable any) {
					if (log.canLogError()) {
						log.error(any.getLocalizedMessage(), any);
					}
				}
			}
			unlockStatus = true;
		}
		return unlockStatus;
	}

	/**
	 * Returns the application server specific lock manager id.
	 */
	public String getLockManagerId () {
		return LockUtility.getModifierId();
	}

	/**
	 * Factory method for getting a remote lock owner class for this session.
	 * The owner can ignore the current thread or not.
	 */
	public RemoteLockOwner getRemoteLockOwner (boolean showCurrentThread, boolean showAllLocks) {
		return new RemoteLockOwner(this, showCurrentThread, showAllLocks);
	}

	/**
	 * Returns all exclusive (write) locks that owned by the session.
	 */
	 
	public Collection getSessionLocks () {
		return sessionLocks;
	}
	
	private final Collection sessionLocks = Collections.synchronizedSet(new HashSet());

	/**
	 * Returns all local exclusive requests in a granted state.
	 */
	public Collection getRequestedLocalLocks () {
		return processedLocalLocks;
	}
	private final Collection processedLocalLocks = new ArrayList();

	/**
	 * Returns all remote exclusive locks that requested by the session.
	 */
	public Collection getRequestedRemoteLocks () {
		return requestedRemoteLocks;
	}
	private final Collection requestedRemoteLocks = new ArrayList();
	/**
	 * Returns all shared locks that owned by the session.
	 */
	public Collection getSharedLocks () {
		return sharedLocks;
	}
	private final Collection sharedLocks = Collections.synchronizedSet(new HashSet());

	/**
	 * Returns true if the given lockable object can be unlocked.
	 */
	public final boolean canUnlock (Lockable lockable) {
		// Non-transactional objects unlock at once. Other objects are held while a transaction is
		// open and released by resetTransaction.
		if (lockable instanceof NonTransactional) {
			return true;
		} else if (xa.isOpened()) {
			/**
			 * Transaction is opened we postpone the unlocking
			 */
			sessionDelayedUnlocks.add(lockable);
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the given lockables can be unlocked.
	 */
	public final boolean canUnlock (Collection lockables) {
		// This variant does not exempt non-transactional objects.
		if (xa.isOpened()) {
			sessionDelayedUnlocks.addAll(lockables);
			return false;
		}
		return true;
	}
	
	/**
	 * Delayed unlocks are released as write locks. A failure is logged, and the list is cleared
	 * either way.
	 */
	public void resetTransaction(){
		getUserCache().clear();
		if (!sessionDelayedUnlocks.isEmpty()) {
			try {
				LockManagerFactory.get().unlock(this, sessionDelayedUnlocks,
						LockType.writeCN);
				if (log.canLogDebug()) {
					StringBuffer buf = new StringBuffer();
					for (Iterator i = sessionDelayedUnlocks.iterator(); i
							.hasNext();) {
						Lockable lockable = (Lockable) i.next();
						if (lockable != null) {
							buf.append(lockable.toString()).append('\t');
						}
					}

					log.debug(mellano.epi.lock.Msg.def.get(mellano.epi.lock.Msg.infoDelayedXAUnlockCN,
							this.toString(), buf.toString()));
				}
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(ex.getLocalizedMessage(), ex);
				}
			} finally {
				sessionDelayedUnlocks.clear();
			}
		}
		
		
		
	}
	
	private final Collection sessionDelayedUnlocks = new ArrayList();


	/**
	 * Even if the session has no requested exclusive lock in current session domain,
	 * this method should return true if the session has shared lock in the same domain.
	 */
	public boolean isSharedLockOwner (Collection sharedLockOwners) {
		// Always reports ownership, whatever collection is passed.
		return true;
	}


	/**
	 * The cache class needs a public no-arg constructor; otherwise EpiIllegalArgumentException is
	 * thrown.
	 */
	public ObjectCache getOrCreateCache (SessionObjectCache sessionCache) {
		ObjectCache objCache = (ObjectCache) sessionCaches.get(sessionCache);
		if (objCache == null) {
			try {
				objCache = (ObjectCache) sessionCache.getObjectCacheClass().newInstance();
			} catch (Exception err) {
				throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN, "" + sessionCache.getObjectCacheClass()), err);
			}
			sessionCaches.put(sessionCache, objCache);
		}
		return objCache;
	}

	/**
	 * @param sessionCache type of cache, null is not accepted.
	 * @return a cache object if it exists in this session, null if doesn't exist.
	 */
	public ObjectCache getCache (SessionObjectCache sessionCache) {
		return (ObjectCache) sessionCaches.get(sessionCache);
	}

	private boolean lockStatus = true;

	/**
	 *  In case many session context can be associated with one session.
	 *  one for EJB and one for Workflow, for example.
	 *  So lockStatus shows is the session needs in locking at all.
	 *  As each session context represent one and only session, so
	 *  implemented as simple get method. The method setLockStatus
	 *  need for the lock manager.
	 */
	public boolean getLockStatus () {
		return lockStatus;
	}

	/**
	 * Set the flag to instruct the lock manager to lock or not to lock.
	 */
	public void setLockStatus (boolean lockStatus) {
		this.lockStatus = lockStatus;
	}

	/**
	 * Returns a collection of all the implicit locks currently collected by the session
	 */
	public Collection getImplicitLocks () {
		ArrayList implicitLocks = new ArrayList();

		Collection objs = xa.getCreated();
		if (!objs.isEmpty()) {
			implicitLocks.addAll(objs);
		}

		objs = xa.getUpdated();
		if (!objs.isEmpty()) {
			implicitLocks.addAll(objs);
		}

		objs = xa.getDeleted();
		if (!objs.isEmpty()) {
			implicitLocks.addAll(objs);
		}

		return implicitLocks;
	}

	// not MT
	private Object waitingForLock = null;

	public Request getLockRequest () {
		return remoteLockRequest;
	}

	private Request remoteLockRequest = null;

	/**
	 * Returns a lock object if session is waiting for this lock.
	 */
	public Object getWaitForLock () {
		return waitingForLock;
	}

	/**
	 * Set a lock object if session is waiting for this lock.
	 * Might be null if session waits no longer for a lock.
	 */
	public void setWaitForLock (Object lock) {
		// A pending wait cannot be replaced by another lock; it must be cleared with null first.
		if (waitingForLock != null && lock != null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN, "lock"));
		}
		waitingForLock = lock;
	}

	protected StringBuffer deadlockBuf = null;

	/**
	 * Collects information about all deadlocks this session involved in it.
	 */
	public void addDeadlockDetectionInfo (String message) {
		// Messages are joined with newlines and ids with ", ". For example, ids 3 then 7 give "3,
		// 7". getDeadlockDetectionInfo returns the text and clears it.
		if (deadlockBuf == null) {
			deadlockBuf = new StringBuffer();
		} else {
			deadlockBuf.append('\n');
		}
		deadlockBuf.append(message);
	}

	/**
	 * Collects information about all deadlocks this session involved in it.
	 */
	public void addDeadlockDetectionInfo (int deadlockId) {
		if (deadlockBuf == null) {
			deadlockBuf = new StringBuffer();
		} else {
			deadlockBuf.append(", ");
		}
		deadlockBuf.append(deadlockId);
	}

	/**
	 * Retrieves and reset deadlock information if any.
	 */
	public String getDeadlockDetectionInfo () {
		if (deadlockBuf != null) {
			String str = deadlockBuf.toString();
			deadlockBuf = null;
			return str;
		} else {
			return null;
		}
	}

	public int getNumQueuedTasks () {
		return internalCtx.getNumQueuedTasks();
	}
	/**
	 * Creates a new session context of the given class.
	 * 
	 * @throws EpiSessionException if there is error for creation
	 */
    public static EpiSessionContext create(Class cls) throws EpiSessionException {

        if (log.canLogDebug()) {
            log.debug("EpiSessionContext.create(Class)");
        }

        return create(new EpiSessionId(nextSessionId()), AppServerInfoFactory.get().getNodeName(),
            (EJBContext) ejbCtxTls.get(), SessionType.standaloneCN, cls, true);
    }
	
	/**
	 * Called by server, when session is created.
	 */
	protected void onCreate () throws EpiSessionException {
	}

	/**
	 * Called by server, when session is set.
	 */
	protected void onSetCurrentSession () {
	}

	/**
	 * Called by server, when session is unset.
	 */
	protected void onUnsetCurrentSession (boolean bFullReset) {
	}


	/**
	 * Called by server, when the session is to be destroyed, for example when the session
	 * has timed out and is to be disposed by the application server.
	 */
	protected void onTerminate () {
	}

	/**
	 * Called by server when a session is made active, for example when instantiated from a
	 * passivated state.
	 */
	protected void onActivate () {
	}

	/**
	 * Called by server when a session is passivated.
	 */
	protected void onPassivate () {
	}


	public static EpiSessionContext create(EJBContext context, SessionType sessionType) throws EpiSessionException {
		return create(context, sessionType, null);

	}

	public static EpiSessionContext create(EJBContext context, SessionType sessionType, String principalName)
			throws EpiSessionException {
		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.create( EJBContext)");
		}
		return EpiSessionContext.create(new EpiSessionId(nextSessionId()), principalName,
				context, sessionType, userContextClass, true);

	}

	static int getSessionBeanCount () {
		return currentSessionBeanCount;
	}

	/**
	 * Only the first call takes effect.
	 */
	static void setMaximumSessions (int maxSessions) {
		if (!maxSessionBeansSet) {
			maxSessionBeans = maxSessions;
			maxSessionBeansSet = true;
		}
	}

	InternalSessionContext getInternalCtx () {
		return internalCtx;
	}

	public void addInternalSessionEvent (InternalSessionEvent event) {
		this.internalCtx.addInternalSessionEvent(event);
	}

	/**
	 * Sets the user context class overriding the given by the user class extending the
	 * UserContext class.
	 *
	 */
	public static void setUserContextClass (String userContextClassName) throws EpiSessionException {
		try {
			userContextClass = Class.forName(userContextClassName);
		} catch (ClassNotFoundException cnfe) {
			throw new EpiSessionException(cnfe.getMessage(), cnfe);
		}
	}

	/**
	 * Returns the userContextClass field.
	 */
	protected static Class getUserContextClass () {
		return userContextClass;
	}
	/**
	 * Sets the principal name to the fixed value and does not use EJBContext for getting it.
	 * @param principalName
	 */
	protected void setPrincipalName (String principalName) {
		this.principalName = principalName;
		this.bPrincipalNameFixed = true;
	}

	protected EpiSessionContext () {
		this(new MessageStack());
	}

	/**
	 * Creates a new EpiSessionContext.
	 */
	protected EpiSessionContext (MessageStack localizedMessageStack) {
		messageStack = localizedMessageStack;
	}

	final void activate () {
		onActivate();
	}

	final void passivate () {
		onPassivate();
	}

	/**
	 * Called by server when session is terminated.
	 */
	final synchronized boolean remove () {
		// Values 0 and 1 move the session to terminating. Value 2 returns false, value 3 returns
		// true, and neither does any further work. The caches in finally are cleared on every
		// return path.
		inCallToTerminate++;

		try{
			if (log.canLogDebug()) {
				log.debug("EpiSessionContext.remove() called on session: " + principalName + " (" + sessionId.getId() + ")");
			}
			
			
			synchronized(sessionStatusLock){
				switch(sessionStatus.value) {
					case SessionStatus.activeEnumValCN:
						sessionStatus = SessionStatus.terminatingCN;
						break;
	
					case SessionStatus.interruptedEnumValCN:
						sessionStatus = SessionStatus.terminatingCN;
						break;
	
					case SessionStatus.terminatingEnumValCN:
						return false;
	
					case SessionStatus.terminatedEnumValCN:
						return true;
				}
			}
			
			if (sessionPool != null) {
				sessionPool.removeSession(this);
				sessionPool = null;
			}
	
	
			EpiSessionContext prevCtx = (EpiSessionContext) tls.get();
			boolean needPop = false;
			// A session bound to another thread is not torn down here. That thread is interrupted
			// instead and false is returned.
			if (prevCtx != this) {
				if (currThread != null) {
					// the session is still in use on another thread, so it is not terminated here;
					// its thread is interrupted instead and the session is unset when that thread leaves it
					interrupt();
					return false;
				}
	            
				// The session is pushed without the shutdown check and without waiting for the
				// session, so removal can proceed during a graceful shutdown. The matching pop
				// happens in the finally below.
				try {
					SessionPushInfo spi = new SessionPushInfo();
					spi.setIgnoreShutdown(true);
					spi.setNoWaitForSession(true); // prevent deadlock in graceful shutdown scenario
					pushCurrentSession(spi);
					
					needPop = true;
				} catch (InvalidSessionIdException e) {
					if (log.canLogDebug()) {
						log.debug("EpiSessionContext.remove() InvalidSessionIdException: " + e.getMessage(), e);
					}
					interrupt();
					return false;
				}
			}
	
			// Each teardown step has its own catch, so a failure is logged and the later steps
			// still run.
			try {
				try {
					
					onTerminate();
				} catch (Throwable ex) {
					if (log.canLogError()) {
						log.error(Msg.def.get(Msg.expOnTerminateCN, sessionId.toString(), ex.getMessage()), ex);
					}
				}
	
				try {
					// Listeners are called from an array copy, so a listener may unregister while
					// the loop runs. One that throws skips the listeners after it.
					CoreSessionCloseListener[] closeListeners = (CoreSessionCloseListener[]) m_SessionCloseListeners.toArray(new CoreSessionCloseListener[0]);
					for (int i = 0; i < closeListeners.length; i++) {
						CoreSessionCloseListener closeListener = closeListeners[i];
						closeListener.onSessionClose(this);
					}
				} catch (Throwable ex) {
					if (log.canLogError()) {
						log.error(Msg.def.get(Msg.expSessionTerminationErrorCN, sessionId.toString(), ex.getMessage()), ex);
					}
				}
	
				try {
					if (xa.getRefCount() > 0 || xa.getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
						xa.forceCommit(true, true);
					}
				} catch (Throwable ex) {
					if (log.canLogError()) {
						log.error(Msg.def.get(Msg.expSessionTerminationErrorCN, sessionId.toString(), ex.getMessage()), ex);
					}
				} finally {
					resetTransaction();
				}
				
				try {
					Object[] handlers = getCallbackHandlers();
					int n = handlers.length;
					for (int i = 0; i < n; i++) {
						SessionCallback sessionCallback = (SessionCallback) handlers[i];
						sessionCallback.remove(this);
					}
				} catch (Throwable ex) {
					if (log.canLogError()) {
						log.error(Msg.def.get(Msg.expSessionTerminationErrorCN, sessionId.toString(), ex.getMessage()), ex);
					}
				}
	
				if (remoteLockRequest != null)
					Request.removeRequest(remoteLockRequest);
			} finally {
				if (needPop) {
					try {
						popCurrentSession();
					} catch (Throwable ex) {
						if (log.canLogError()) {
							log.error(Msg.def.get(Msg.expSessionTerminationErrorCN, sessionId.toString(), ex.getMessage()), ex);
						}
					}
				}
			}
	
			sessionStatus = SessionStatus.terminatedCN;

			// Only sessions counted at creation decrement the bean count.
			if (sessionCounterUsed) {
				synchronized (EpiSessionContext.class) {
					currentSessionBeanCount--;
				}
			}

			try {
				// The event manager is looked up lazily; getEventManager() runs only while the
				// field is still null.
				if ((eventManager != null || getEventManager()) && eventManager.hasConsumers(SessionTerminatedEvent.type)) {
					eventManager.report(new SessionTerminatedEvent());
				}
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.expSessionTerminationErrorCN, sessionId.toString(), ex.getMessage()), ex);
				}
			}

			SessionGroupByStack sGroup = null;
			synchronized (stackTrace2SessionGroup) {
				sGroup = (SessionGroupByStack) stackTrace2SessionGroup.get(m_StackTraceAtCreation);
			}
			if (sGroup != null) {
				sGroup.removeSession(sessionId);
			}
			return true;
		} finally {
			getUserCache().clear();
			getSessionLocalStorage().clear();
			sessionCaches.clear();
			inCallToTerminate--;
		}
	}

	public EJBContext getEjbSessionContext () {
		return (EJBContext) ejbCtxTls.get();
	}

	public void setEjbSessionContext (EJBContext ejbCntx) {
		setEJBContext(ejbCntx);
	}

	public void unsetEjbSessionContext () {
		unsetEJBContext();
	}

	public static EJBContext getEJBContext () {
		return (EJBContext) ejbCtxTls.get();
	}

	public static void setEJBContext (EJBContext context) {

		if (log.canLogDebug()) {
			log.debug("### [setEJBContext]  THREAD=" + Thread.currentThread() + " Prev EJB Context=" + String.valueOf(ejbCtxTls.get()) + " Curr EJB Context=" + String.valueOf(context));
		}
		ejbCtxTls.set(context);
	}

	public static void unsetEJBContext () {

		if (log.canLogDebug()) {
			log.debug("### [unsetEJBContext]  THREAD=" + Thread.currentThread() + " Curr EJB Context=" + String.valueOf(ejbCtxTls.get()));
		}

		ejbCtxTls.set(null);
	}

	static void reloadLog() {
		log = LogManagerFactory.get().find(EpiSessionContext.class);
	}

	/**
	 * cls must be EpiSessionContext or a subclass with an accessible no-arg constructor. An
	 * explicit principal name is fixed. Without one, the EJB context supplies credentials; with
	 * neither, the principal stays null.
	 */
	private static EpiSessionContext create (EpiSessionId sessionId, String principalName,
											 EJBContext ejbContext, SessionType sessType, Class cls, boolean bCreateInternalCtx)
			throws EpiSessionException {

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext.create( " + principalName + ")");
		}


		EpiSessionContext sessCtx = null;
		try {
			sessCtx = (EpiSessionContext) cls.newInstance();
		} catch (ClassCastException cce) {
			throw new EpiClassCastException(cce.getMessage(), cce);
		} catch (IllegalAccessException iae) {
			throw new EpiSessionException(iae.getMessage(), iae);
		} catch (InstantiationException ie) {
			throw new EpiSessionException(ie.getMessage(), ie);
		}

		sessCtx.sessionId = sessionId;
		if (principalName != null) {
			sessCtx.setPrincipalName(principalName);
		} else if (ejbContext != null) {
			sessCtx.applyCredentials(ejbContext,true);
		}

		sessCtx.setStackTrace(sessionId);

		sessCtx.creationTime = TimeManagerFactory.get().getCurrentTimeMillis();

		sessCtx.xa = new Transaction(sessCtx);

		assert sessType != null : "SessionType cannot be null";
		if (bCreateInternalCtx) {
			sessCtx.internalCtx = new InternalSessionContext(sessCtx, sessType);
		}


		// Stateful sessions are always counted, stateless ones only when a maximum is set. With
		// the default maximum of -1 the count never equals it, so creation is unlimited.
		if ((maxSessionBeans != -1 && sessType == SessionType.statelessCN) || sessType == SessionType.statefulCN) {
			sessCtx.sessionCounterUsed = true;
			synchronized (EpiSessionContext.class) {
				if (currentSessionBeanCount == maxSessionBeans) {
					throw new EpiSessionException(Msg.def.get(Msg.expMaxSessionBeansCN));
				}

				currentSessionBeanCount++;
			}
		}

		sessCtx.remoteLockRequest = Request.create(sessCtx);

		Object[] handlers = getCallbackHandlers();
		int n = handlers.length;
		for (int i = 0; i < n; i++) {
			SessionCallback sessionCallback = (SessionCallback) handlers[i];
			sessionCallback.add(sessCtx);
		}

		// The template design pattern used in here.
		sessCtx.onCreate();

		// The session manager is cached on first creation after its factory is set.
		if (sessionManager == null && SessionManagerFactory.isSet()) {
			sessionManager = SessionManagerFactory.get();
		}

		if ((eventManager != null || getEventManager()) && eventManager.hasConsumers(SessionCreatedEvent.type)) {
			eventManager.report(new SessionCreatedEvent(), sessCtx);
		}

		if (log.canLogDebug() || EpiThread.log.canLogDebug()) {
			log.debug("EpiSessionContext.create() SID = " + sessionId
					+ ", Principal = '" + principalName + "', Thrd = "
					+ Thread.currentThread().toString());
		}

		return sessCtx;
	}

	// session can block interruption of the thread if /it is possible
	// that user created some timer or action which can still unlock the
	// locks.

	public boolean blockThreadInterruption (boolean disableInterruption) {
		return EpiThread.blockThreadInterruption(disableInterruption);
	}
	
	
	/**
	 * Safe interruption is enabled for every policy except interruptCN.
	 */
	static void setThreadInterruptionPolicy(ThreadInterruptionPolicy value){
		interruptionPolicy = value;
		EpiThread.setSafeInterruptionEnabled(interruptionPolicy!= ThreadInterruptionPolicy.interruptCN);
	}
	public static ThreadInterruptionPolicy getThreadInterruptionPolicy(){
		return interruptionPolicy;
	}

	private static ThreadInterruptionPolicy interruptionPolicy = ThreadInterruptionPolicy.interruptCN;
	

	/**
	 * Sessions are grouped by the call stack that created them. The header line of the trace is
	 * dropped when at least two characters follow it; e.g. "java.lang.Throwable\n\tat X" keeps
	 * "\tat X". Groups stay in the map after their last session is removed.
	 */
	private void setStackTrace (EpiSessionId id) {
		String stack = ExceptionUtil.getStackTrace(new Throwable());
		int firstNewlineIndex = stack.indexOf('\n');
		if ((firstNewlineIndex > 0) && (stack.length() > firstNewlineIndex + 2)) {
			stack = stack.substring(firstNewlineIndex + 1);
		}

		stack.hashCode();
		SessionGroupByStack sGroup = null;
		synchronized (stackTrace2SessionGroup) {
			sGroup = (SessionGroupByStack) stackTrace2SessionGroup.get(stack);
			if (sGroup == null) {
				sGroup = new SessionGroupByStack(stack);
				stackTrace2SessionGroup.put(stack, sGroup);
			}
		}
		sGroup.addSession(id);
		m_StackTraceAtCreation = sGroup.getStackTrace();
	}

	private static class SessionGroupByStack {
		private String m_StackTrace;

		private Set m_Sessions = Collections.synchronizedSet(new HashSet());

		public SessionGroupByStack(String stackTrace) {
			m_StackTrace = stackTrace;
		}

		public void addSession (EpiSessionId id) {
			m_Sessions.add(JdkCompatibilityHelperFactory.get().makeInteger(id.getId()));
		}

		public void removeSession (EpiSessionId id) {
			m_Sessions.remove(JdkCompatibilityHelperFactory.get().makeInteger(id.getId()));
		}

		public String getStackTrace () {
			return m_StackTrace;
		}

		public boolean isEmpty () {
			return m_Sessions.isEmpty();
		}

		public String getSessionIdsAsString () {
			return m_Sessions.toString();
		}
	}

	String getStackTraceAtCreation () {
		return m_StackTraceAtCreation;
	}

	/**
	 * The map is copied under its lock and printed outside it. Groups with no sessions are
	 * skipped.
	 */
	static void dumpStackTracesAtCreationForAllSessions (PrintStream ps) {
		Map copiedMap = new HashMap();
		synchronized (stackTrace2SessionGroup) {
			copiedMap.putAll(stackTrace2SessionGroup);
		}

		Iterator i = copiedMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			SessionGroupByStack sGroup = (SessionGroupByStack) entry.getValue();
			if (sGroup.isEmpty()) {
				continue;
			}

			String sessionIds = sGroup.getSessionIdsAsString();
			String msg = Msg.def.get(Msg.msgAllStackTracesReportItemCN, sessionIds, sGroup
					.getStackTrace());
			ps.println(msg);
		}
	}

	/**
	 * The preserve set lives in session local storage under a private key, so clearing that
	 * storage drops it.
	 */
	private Set getPreserveSet () {
		Map sls = getSessionLocalStorage();
		Set pSet = (Set) sls.get(preserveListCN);
		if (pSet == null) {
			pSet = new HashSetWeak();
			sls.put(preserveListCN, pSet);
		}
		return pSet;
	}

	private static boolean getEventManager () {
		if (!EventManagerFactory.isSet()) {
			return false;
		}
		eventManager = EventManagerFactory.get();
		return true;
	}

	/** @noinspection JavaDoc*/
	public CoreSession getCoreSession () {
		return coreSession;
	}
	/**
	 * Sets Session to the one from context
	 * @noinspection JavaDoc
	 */
	public void setCoreSession (CoreSession coreSession) {
		this.coreSession = coreSession;
	}
	/**
	 * Registers session close callback
	 * @noinspection JavaDoc
	 */
	public void registerSessionCloseListener (CoreSessionCloseListener listener) {
		super.registerSessionCloseListener(listener);
	}
	/**
	 * Unregisters session close callback
	 * @noinspection JavaDoc
	 */
	 public void unregisterSessionCloseListener (CoreSessionCloseListener listener) {
		  super.unregisterSessionCloseListener(listener);
	}
	public void onStartTransaction () {}
	/**
	 * Joins the current session to a new ACID transaction.
	 */
	public final void beginTransaction () {
		xa.start();
	}
	/**
	 * Continues the commit of the current transaction.
	 */
	public void beginCommit () throws Exception {
		xa.continueCommit();
	}
	public void onCommitTransaction () {}
	/**
	 * Commits the ACID transaction of the current session.
	 */
	public final void commitTransaction () {
		// A rollback-only transaction is rolled back instead of committed. TransactionException is
		// wrapped with an empty message.
		try {
			if (getRollbackOnly() == false) {
				xa.commit();
			} else {
				xa.rollback();
			}
		} catch (TransactionException te) {
			throw new CoreRuntimeException("", te);
		}
	}
	public Connection getConnection (JdbcConnector connector) throws Exception {
		return connector.getConnection();
	}
	
	/**
	 * Removes all non-transient objects from the preserve set when per session caching is used.
	 * @noinspection JavaDoc
	 */
	public void onRollbackTransaction () {
		// After a rollback, only objects that report themselves transient stay preserved.
		if (CacheUtility.isPerSessionCaching()) {
			Set pSet = (Set)getSessionLocalStorage().get(preserveListCN);
			if (pSet != null) {
				Iterator it = pSet.iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					if (obj instanceof CanBeTransient && ((CanBeTransient) obj).isTransient())
						continue;
					it.remove();
				}
			}
		}
	}
	/**
	 * Rolls back the ACID transaction of the current session.
	 */
	public final void rollbackTransaction () {
		xa.rollback();
	}
	/** Marks the transaction associated with the current session
	 * to be rolled back, so when call 'commitTransaction'
	 * the operation will actually result in rollback.
	 */
	public void setRollbackOnly () {
		xa.setRollbackOnly();
	}
	/** Returns true if the current transaction works in rolled back mode,
	 * false - otherwise.
	 */
	public boolean getRollbackOnly () {
		return xa.isRollbackOnly();
	}
	/** Gets current date for the given session
	 */
	public Calendar getCurrentDate () {
		Calendar cal = Calendar.getInstance(locale);
		cal.setTimeInMillis(TimeManagerFactory.get().getCurrentTimeMillis());
		return cal;
	}
	private static class RunLaterTimerTask extends TimerTask {
		Runnable runnable;

		/**
		 * Method RunLaterTimerTask.
		 */
		RunLaterTimerTask (Runnable runnable) {
			this.runnable = runnable;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run () {
			try {
				EpiSessionContext.run(runnable);
                RunTestAid.sgl().afterDequeue(runnable);
			} catch (Throwable e) {
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.expRunLaterCN, toString()), e);
				}
			}
		}

		public String toString () {
			String retval;
			if (runnable == null) {
				retval = super.toString();
			} else {
				retval = String.valueOf(runnable);
			}
			return retval;
		}
	}

	/**
	 * The given session becomes the fallback for threads with no bound session, and it never
	 * expires.
	 */
	public static void enableSingleSessionMode (EpiSessionContext ctx) {
		sessionForSingleSessionMode = ctx;
        ctx.setExpires(false);
	}

	public void putData (String classNameBasedKey, Object value) {
		Map escLS = getSessionLocalStorage();
		escLS.put(classNameBasedKey, value);
	}
	public Object getData (String classNameBasedKey) {
		return getSessionLocalStorage().get(classNameBasedKey);
	}

	public long getNumCommittedTxns () {
		return xa.getNumCommittedTxns();
	}

	public long getNumRolledBackTxns () {
		return xa.getNumRolledBackTxns();
	}

	public Timestamp getDistinguishedNullTimestamp () {
		return null;
	}

	public void addPreCommitCallback (Runnable callback) {
		preCommitCallbacks.add(callback);
	}

	/**
	 * The count is taken before the loop, so callbacks added while running are not run; the
	 * finally clears them too. A callback that throws stops the rest.
	 */
	public void firePreCommitCallbacks () {
		try {
			int num = preCommitCallbacks.size();

			for (int i = 0; i < num; i++) {
				Runnable callback = (Runnable) preCommitCallbacks.get(i);

				callback.run();
			}
		} finally {
			preCommitCallbacks.clear();
		}
	}

	private static ThreadLocal cmBean = new ThreadLocal();

	private static Stack getCMTUserTransactionStack () {
		Stack stack = (Stack) cmBean.get();
		if (stack == null) {
			stack = new Stack();
			cmBean.set(stack);
		}
		return stack;
	}

	private static UserTransaction getCMTUserTransaction () {
		Stack cmtStack = getCMTUserTransactionStack();
		if (cmtStack.empty() == false) {
			return (UserTransaction) cmtStack.peek();
		}
		return null;
	}

	public static boolean isContainerManagedBean () {
		return getCMTUserTransaction() != null;
	}

	/**
	 * Returns the XA id only when the transaction's status is ACTIVE, null when no XA transaction
	 * is active, and throws for any other status.
	 */
	public Object checkXATransaction () {
		AppServerInfo appSrvInfo = AppServerInfoFactory.get();
		if (appSrvInfo.isXATransactionActive()) {
			//check status
			UserTransaction ut = null;

			try {
				ut = getUserTransaction();
			} catch (Throwable ex) {
				throw new EpiIllegalStateException(ex.getLocalizedMessage(), ex);
			}

			if (ut != null) {
				int st;
				try {
					st = ut.getStatus();
				} catch (Throwable ex) {
					throw new EpiIllegalStateException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expStartNotAllowedWoXAinCMTCN, ex.getLocalizedMessage()), ex);
				}

				if (st != javax.transaction.Status.STATUS_ACTIVE) {
					if (st == javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
						throw new EpiIllegalStateException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expStartOnJ2EERollbackCN));
					} else {
						throw new EpiIllegalStateException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expStartNotAllowedWoXAinCMTCN, String.valueOf(st)));
					}
				}

			}
			return appSrvInfo.getTransactionId();
		}
		return null;
	}

	volatile private Object xaId = null;
	volatile private boolean[] unsetDefered = null;

	/**
	 * Non-null only while a deferred unset is pending.
	 */
	Object isUnsetDefered () {
		if (unsetDefered != null) {
			return xaId;
		}
		return null;
	}

	/**
	 * Stands in for a UserTransaction under container-managed transactions: begin, commit,
	 * rollback and timeout are refused. setRollbackOnly only records a flag, which is applied to
	 * the EJB context when the outermost user pops.
	 */
	private static class CMTUserTransaction implements UserTransaction {
		boolean rollbackOnly = false;
		final boolean xaActive;
		final Object xaId;

		private CMTUserTransaction (Object xaId) {
			this.xaId = xaId;
			this.xaActive = AppServerInfoFactory.get().isXATransactionActive();
		}

		public void begin () throws NotSupportedException, SystemException {
			if (xaActive) {
				throw new SystemException(Msg.def.get(Msg.expCMTBeanCN) + Msg.def.get(Msg.expXAActiveAlreadyCN));
			}

			throw new NotSupportedException(Msg.def.get(Msg.expCMTBeanCN) + Msg.def.get(Msg.expXANotAllowedCN));
		}

		public void commit () throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
			throw new IllegalStateException(Msg.def.get(Msg.expCMTBeanCN) + Msg.def.get(Msg.expXANotAllowedCN));
		}

		public void rollback () throws IllegalStateException, SecurityException, SystemException {
			throw new IllegalStateException(Msg.def.get(Msg.expCMTBeanCN) + Msg.def.get(Msg.expXANotAllowedCN));
		}

		public void setTransactionTimeout (int timeout) throws SystemException {
			throw new SystemException(Msg.def.get(Msg.expCMTBeanCN) + Msg.def.get(Msg.expXANotAllowedCN));
		}

		public void setRollbackOnly () throws IllegalStateException, SystemException {
			rollbackOnly = true;
		}

		/**
		 * Rollback-only is reported first, then ACTIVE when an XA transaction was active at
		 * creation, else NO_TRANSACTION.
		 */
		public int getStatus () throws SystemException {
			if (rollbackOnly) {
				return Status.STATUS_MARKED_ROLLBACK;
			}

			if (xaActive) {
				return Status.STATUS_ACTIVE;
			}

			return Status.STATUS_NO_TRANSACTION;
		}

		private void performQueuedActions () {
			if (rollbackOnly) {
				try {
					if (log.canLogDebug()) {
						log.debug("EpiSessionContext.CMTUserTransaction - ROLLINGBACK XA: " + "EpiSessionContext.getEJBContext().setRollbackOnly()");
					}
					getEJBContext().setRollbackOnly();
				} catch (Exception e) {
					if (log.canLogError()) {
						log.error(e.getLocalizedMessage(), e);
					}
				}
			}
		}
	}

	private static final ThreadLocal sessionStackTLS = new ThreadLocal();

	private static Stack getSessionStack () {
		// get the session stack for the thread
		Stack stack = (Stack) sessionStackTLS.get();
		if (stack == null) {
			stack = new Stack();
			sessionStackTLS.set(stack);
		}
		return stack;
	}

	private UserTransaction cmtUserTransaction = null;

	/**
	 * Null is always accepted. Switching directly from one id to a different one is rejected, so
	 * the id must be cleared first.
	 */
	public synchronized void _setTransactionId (Object id) {




		if (id != null && xaId != null && xaId.equals(id) == false) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.expTwoJ2EETrnNotAllowedCN));
		}

		xaId = id;
	}

	/**
	 * Only swaps the thread binding and managed thread locals. It takes no reference and runs no
	 * shutdown check, callbacks or lock hooks.
	 */
	public final void _hiddenPushCurrentSession () {

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext._hiddenPushCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}

		Stack sessionStack = getSessionStack();

		// get the previous context
		EpiSessionContext prevCtx = (EpiSessionContext) tls.get();
		if (prevCtx != null) {

			sessionStack.push(prevCtx); // if prevCtx is null, the last item in the
			// stack
			// is meaningless

			prevCtx.saveThreadLocals();
		}

		// restore all managed thread locals for current  session
		restoreThreadLocals();

		// bind to current thread.
		updateThreadLocal(true);

	}

	public final void _hiddenPopCurrentSession () {

		EpiSessionContext currSession = (EpiSessionContext) tls.get();
		if (currSession == null) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.expSessionNotSetCN));
		} else if (!currSession.equals(this)) {
			throw new EpiSessionNotSetException(Msg.def.get(Msg.errUnsetSessionCN, sessionId
					.toString(), Thread.currentThread().toString()));
		}

		if (log.canLogDebug()) {
			log.debug("EpiSessionContext._hiddenPopCurrentSession() SID = " + sessionId.getId()
					+ " Thread = " + Thread.currentThread());
		}

		saveThreadLocals();

		// Replays an unset deferred by _unset once the XA id has been cleared.
		if (xaId == null && unsetDefered != null) {
			_unset(unsetDefered[0], unsetDefered[1], unsetDefered[2], true);
			deferedTime = -1;
			unsetDefered = null;
		}

		Stack sessionStack = getSessionStack();

		if (!sessionStack.empty()) {
			// retrieve the previous context
			EpiSessionContext prevCtx = (EpiSessionContext) sessionStack.pop();

			prevCtx.updateThreadLocal(true);

			if (prevCtx != null) {
				prevCtx.restoreThreadLocals();
			}
		} else {
			updateThreadLocal(false);
		}
	}

	public static void setSessionManagertoNull(){
		sessionManager = null;
	}
	
	
	public Date javaTimeToDbTime(Date javaTime) {
	    return javaTime;
	  }

	public Date dbTimeToJavaTime(Date dbTime) {
	    return dbTime;
	  }
	
	public long getAsmTicketExpirationTime() {
	    return 0;
	  }

	/**
	 * The caller principal is read unless the context is message driven, or the name is fixed and
	 * tickets are not checked. In those cases UNAUTHENTICATED is used unless the name is fixed. A
	 * principal that is a ticket is stored as the ticket and resolved to a name unless the name is
	 * fixed. A lookup failure falls back to UNAUTHENTICATED.
	 */
	void applyCredentials(EJBContext ejbContext, final boolean initial) {
		String ticket = null;
		String principalName = UNAUTHENTICATED;

		
		boolean checkForTicket = EpiEnterpriseBean.isCheckForAsmTicket();
		boolean checkForPrinicipal = !(ejbContext instanceof MessageDrivenContext) &&
			(checkForTicket || !bPrincipalNameFixed);
		// use non-null ejb context to retrieve the principal name

		if (checkForPrinicipal) {
			
			principalName = ejbContext.getCallerPrincipal().getName();
			AsmHelper asmHelper = Miscellaneous.getAsmHelper();
			if (checkForTicket && asmHelper != null) {
				try {
					boolean isTicket = false;
					try {
						isTicket = asmHelper.isTicket(principalName);
					} catch (Exception e) {
						log.error(Msg.def.get(Msg.errIsTicketFailedCN, this.toString(), principalName), e);
					}
					if (isTicket) {
						ticket = principalName;
						if (!bPrincipalNameFixed) {
							try {
								principalName = asmHelper.getPrincipalName(ticket);
							} catch (Exception e) {
								log.error(Msg.def.get(Msg.errBadTicketCN, this.toString(), ticket), e);
								principalName = UNAUTHENTICATED;
							}
						}
					}
				} catch (Exception e) {
					log.error(Msg.def.get(Msg.errCheckForAsmTicketFailedCN, this.toString(), principalName), e);
				}
			}

		}
		if (!bPrincipalNameFixed) {
			final String priorPrincipalName = this.principalName;
			this.principalName = principalName;
			// Credentials applied after creation are reverted to the prior name at the next unset.
			if (!initial)
				addUnsetCallback(new SessionUnsetCallback() { 
					public void run (EpiSessionContext session, boolean isReset) {
						if (!session.bPrincipalNameFixed)
							session.principalName = priorPrincipalName;
					}});
		}
			
		// When tickets are checked, the ticket is always overwritten, with null if none was found.
		if (checkForTicket) {
			setAsmTicket(ticket);
		}
	}
	
	/**
	 * Derives the principal from the stored ticket, falling back to UNAUTHENTICATED. The prior
	 * name is restored at the next unset.
	 */
	void applyPredefinedCredentials() {
		if (bPrincipalNameFixed)
			return;

		String principalName = UNAUTHENTICATED;
		if (EpiEnterpriseBean.isCheckForAsmTicket()) {
			String ticket = getAsmTicket();
			if (ticket != null) {
				AsmHelper asmHelper = Miscellaneous.getAsmHelper();
				if (asmHelper != null) {
					try {
						principalName = asmHelper.getPrincipalName(ticket);
					} catch (Exception e) {
						log.error(Msg.def.get(Msg.errBadTicketCN, this.toString(), ticket), e);
						principalName = UNAUTHENTICATED;
					}
				}
			}
		}
		final String priorPrincipalName = this.principalName;
		this.principalName = principalName;
		addUnsetCallback(new SessionUnsetCallback() { 
			public void run (EpiSessionContext session, boolean isReset) {
				if (!session.bPrincipalNameFixed)
					session.principalName = priorPrincipalName;
			}});
	}
	
    public void setAsmTicket(String asmTicket) {
        this.asmTicket= asmTicket;
       
    }

	private String asmTicket = null;
    
    public String getAsmTicket() {
        return asmTicket;
    }
	
    /**
     * Per thread, a push reuses the top transaction object when its XA id matches, so nested
     * container-managed calls share one rollback-only flag.
     */
    static void setContainerManagedBean (boolean containerManaged) {
		Stack cmtStack = getCMTUserTransactionStack();

		if (containerManaged) {
			Object xaId = AppServerInfoFactory.get().getTransactionId();
			CMTUserTransaction cmt = (CMTUserTransaction) getCMTUserTransaction();
			if (cmt == null || cmt.xaId.equals(xaId) == false) {
				cmt = new CMTUserTransaction(xaId);
			}
			cmtStack.push(cmt);
		} else {
			// we need to take into account
			// if this is the first close which came and second close will need to
			// execute.
			// so we do not execute anything in this case.
			CMTUserTransaction cmt = (CMTUserTransaction) cmtStack.pop();
			// The queued rollback is applied only when the popped object no longer appears lower
			// in the stack, that is, by its outermost user.
			if (cmtStack.search(cmt) < 0) { //no more VM xaActive transactions around - perform the action right now
				cmt.performQueuedActions();
			}
		}
	}

	public void addReadObject (PersistentInv obj) {
		readObjects.add(obj);
	}

	public boolean removeReadObject (PersistentInv obj) {
		return readObjects.remove(obj);
	}

	public boolean hasReadObject (PersistentInv obj) {
		return readObjects.contains(obj);
	}

	public void clearReadObjects () {
		readObjects.clear();
	}
}
