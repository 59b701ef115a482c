package mellano.epi.session;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.util.Miscellaneous;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBContext;

/**
 * Responsible for pooling {@link EpiSessionContext} instances.
 */
public class EpiSessionPool implements SessionPool
{
	/**
	 * The free list also serves as the monitor for the pool's shared state: the list itself, the
	 * epsilon, every deferring reference count, and the wait in validate.
	 */
	private                       LinkedList                freeSessions    = new LinkedList();  // Internal free sessions.

	private static final Log      log                                   = LogManagerCls.findLog(EpiSessionPool.class);

	/**
	 * Single shared instance; the constructor is private, so getPool is the only way to reach it.
	 */
	private static EpiSessionPool pool                                  = new EpiSessionPool();

	/**
	 * Sessions sitting in the free list point at this pool, so a second free of an already pooled
	 * session is refused instead of adding it twice.
	 */
	private static SessionPool    freePool                              = new FreePool();

	/**
	 * Created sessions counter
	 */
	private int                   createdSessC                          = 0;
	/**
	 * Obtained sessions counter
	 */
	private int                   obtainedSessC                         = 0;
	/**
	 * Released sessions counter
	 */
	private int                   releasedSessC                         = 0;

	/**
	 * ASM ticket expiration epsilon. A session whose ASM ticket expires within this time span is removed
	 * from the pool by {@link #getSession(EJBContext, SessionType)}. The default is 5 minutes.
	 */
	private long                  ticketExpirationEpsilon               = 300000;

	/**
	 * Creates an instance of <code>EpiSessionPool</code>
	 */
	private EpiSessionPool () {
	}

	/**
	 * Returns the <code>EpiSessionPool</code> instance.
	 *
	 * @return The <code>EpiSessionPool</code> instance
	 */
	public static EpiSessionPool getPool () {
		return pool;
	}

	/**
	 * Returns the size of the pool.
	 *
	 * @return The pool size
	 */
	public int getSize () {
		synchronized (freeSessions) {
			return freeSessions.size();
		}
	}

	/**
	 * Returns counter of the sessions created in this pool
	 *
	 * @return A counter value
	 */
	public int getCreatedSessionCounter () {
		return createdSessC;
	}

	/**
	 * Returns counter of the sessions obtained from this pool
	 *
	 * @return A counter value
	 */
	public int getObtainedSessionCounter () {
		return obtainedSessC;
	}

	/**
	 * Returns counter of the sessions released to this pool
	 *
	 * @return A counter value
	 */
	public int getReleasedSessionCounter () {
		return releasedSessC;
	}

	/**
	 * Returns a session from the pool. If no session is available on the pool a new <code>EpiSessionContext</code> is
	 * created.
	 *
	 * @return The {@link EpiSessionContext}.
	 * @throws EpiSessionException If an exception occurs.
	 */
	public EpiSessionContext getSession () throws EpiSessionException {
		return pool.getSession(null, SessionType.standaloneCN);
	}

	public EpiSessionContext getSession (EJBContext context, SessionType sessionType) throws EpiSessionException {
		EpiSessionContext sessCtx = null;
		List reAddSessions = null;
		try {
			// Takes entries from the head until one is usable. Busy ones are set aside and invalid
			// or expiring ones are terminated, all outside the lock.
			while (true) {
				synchronized (freeSessions) {
					if (freeSessions.isEmpty()) {
						// An empty list leaves sessCtx null, so a new session is created below.
						sessCtx = null;
						break;
					}
					else {
						sessCtx = (EpiSessionContext) freeSessions.removeFirst();
					}
				}

				// Only sessions of the currently configured user context class are reused; any
				// other kind is terminated like an invalid one.
				if (EpiSessionContext.getUserContextClass().isInstance(sessCtx) &&
							sessCtx.isValidSession() &&
							!isAsmTicketAboutToExpire(sessCtx)) {
					// Valid but busy sessions, such as those refused by setLastActivatedTime or
					// not free, are kept for re-adding rather than dropped.
					if (sessCtx.getInternalCtx().setLastActivatedTime() && sessCtx.isFree()) {
						break;
					}
					else {
						if (reAddSessions == null) {
							reAddSessions = new LinkedList();
						}

						reAddSessions.add(sessCtx);
					}
				}
				else {
					// The session is detached from any pool before terminate, and a failure is
					// only logged so that the search goes on.
					try {
						sessCtx.setSessionPool(null);
						sessCtx.terminate();
					}
					catch (Throwable e) {
						if (log.canLogError()) {
							log.error(e.getLocalizedMessage(), e);
						}
					}
				}

				// Reset so that a rejected entry can never leave the loop as the result.
				sessCtx = null;
			}
		}
		finally {
			// Runs in finally, so held-back sessions return to the tail of the list even if the
			// search throws.
			if (reAddSessions != null) {
				synchronized (freeSessions) {
					freeSessions.addAll(reAddSessions);
				}
			}
		}

		// A new session is created outside the lock and marked anonymous, which freeSession
		// requires before it will pool the session again.
		if (sessCtx == null) {
			if (context == null) {
				sessCtx = EpiSessionContext.create();
			}
			else {
				sessCtx = EpiSessionContext.create(context, sessionType);
			}

			sessCtx.setAnonymous();
			synchronized (freeSessions) {
				createdSessC++;
			}
		}

		// Applied to reused sessions too, so a session pooled under one type is relabelled with
		// the requested type. The owner becomes this pool, so the next free returns the session
		// here.
		sessCtx.getInternalCtx().setSessionType(sessionType);
		sessCtx.setSessionPool(this);
		synchronized (freeSessions) {
			obtainedSessC++;
		}
		return sessCtx;
	}

	/**
	 * @see SessionPool#freeSession(EpiSessionContext)
	 */
	public boolean freeSession (EpiSessionContext sessCtx) {
		// Only valid, anonymous, fully reset sessions re-enter the list, and true is returned only
		// then. Every other path detaches the session from this pool.
		if (sessCtx.isValidSession()) {
			if (!sessCtx.isAnonymous()) {
				if (log.canLogWarning()) {
					String m = Msg.def.get(Msg.wrnNonAnonymousSessionInPoolCN, String.valueOf(sessCtx));
					log.warning(m);
				}
				sessCtx.setSessionPool(null);
				return false;
			}
			if (!sessCtx.isFullyReset()) {
				if (log.canLogWarning()) {
					String m = Msg.def.get(Msg.wrnUncleanPooledSessionCN, String.valueOf(sessCtx));
					log.warning(m);
				}
				sessCtx.setSessionPool(null);
				// A session that is not fully reset is also marked to expire, since it will not be
				// pooled.
				sessCtx.setExpires(true);
				return false;
			}
			synchronized (freeSessions) {
				freeSessions.add(sessCtx);
				// Set under the same lock as the add, so no other thread sees the session in the
				// list while it still points at this pool.
				sessCtx.setSessionPool(freePool);
				releasedSessC++;
			}

			return true;
		}
		else {
			try {
				sessCtx.setSessionPool(null);
				sessCtx.terminate();
			}
			catch (Throwable e) {
				if (log.canLogError()) {
					log.error(e.getLocalizedMessage(), e);
				}
			}

			return false;
		}
	}

	/**
	 * @see SessionPool#removeSession(EpiSessionContext)
	 */
	public boolean removeSession (EpiSessionContext sessCtx) {
		synchronized (freeSessions) {
			// Returns false when the session is not in the list, for example when it is currently
			// checked out.
			return freeSessions.remove(sessCtx);
		}
	}

	/**
	 * Runs various logic in a new pooled {@link EpiSessionContext}. The new session is obtained from the pool. The
	 * given <code>Runnable</code> is invoked and after its execution the session is returned to the pool.
	 *
	 * @param runnable The runnable to be run in a new session.
	 */
	public static void runInPooledSession (Runnable runnable) {
		// Any exception, including a RuntimeException from the runnable, reaches the caller
		// wrapped in an EpiIllegalStateException.
		try {
			EpiSessionContext sess = pool.getSession();

			try {
				sess.pushCurrentSession();
				runnable.run();
			}
			finally {
				// In finally, so the thread's session stack is restored even when the runnable
				// throws.
				sess.popCurrentSession();
			}
		}
		catch (Exception e) {
			String m = Msg.def.get(Msg.expFailedToRunJobInSessionCN);
			throw new EpiIllegalStateException(m, e);
		}
	}

	/**
	 * A SessionPool implementation that doesn't return sessions to the pool.
	 */
	private static class FreePool implements SessionPool
	{
		/**
		 * Sessions are never returned to this pool.
		 *
		 * @see SessionPool#freeSession(EpiSessionContext)
		 */
		public boolean freeSession (EpiSessionContext session) {
			// Returning false keeps a session already in the free list from being added again.
			return false;
		}

		/**
		 * Tries to remove the session from {@link EpiSessionPool#pool}.
		 *
		 * @see SessionPool#removeSession(EpiSessionContext)
		 */
		public boolean removeSession (EpiSessionContext sessCtx) {
			return pool.removeSession(sessCtx);
		}

		/**
		 * Obtains a session from {@link EpiSessionPool#pool}.
		 *
		 * @see SessionPool#getSession()
		 */
		public EpiSessionContext getSession () throws EpiSessionException {
			return pool.getSession();
		}

		public EpiSessionContext getSession (EJBContext context, SessionType sessionType) throws EpiSessionException {
			return pool.getSession(context, sessionType);
		}
	}

	/**
	 * A session pool implementation which avoids returning the session to the underlying session pool. This pool
	 * implementation holds a counter and only when the counter reaches zero the session is returned to the underlying
	 * session pool. This implementation supports nesting.
	 */
	private class DeferringPool implements SessionPool
	{

		/**
		 * The session to be deferred
		 */
		private EpiSessionContext session;

		/**
		 * The pool in which the session should be freed lacking the deferring algorithm
		 */
		private SessionPool       realSessionPool;

		/**
		 * The deferring reference counter
		 */
		private int               refCount = 1;

		/**
		 * Creates an instance of {@link DeferringPool}
		 *
		 * @param session
		 *            The session whose freeing is to be deferred
		 */
		DeferringPool (EpiSessionContext session, SessionPool realSessionPool) {
			this.session = session;
			this.realSessionPool = realSessionPool;
		}

		/**
		 * Increases the counter
		 */
		void defer () {
			// Called under the freeSessions lock from deferFreeing, the same lock freeSession
			// uses.
			refCount++;
		}

		/**
		 * @see mellano.epi.session.SessionPool#removeSession(mellano.epi.session.EpiSessionContext)
		 */
		public boolean removeSession (EpiSessionContext sessCtx) {
			return realSessionPool.removeSession(sessCtx);
		}

		/**
		 * If the counter reached zero the session is returned to the underlying session pool. Avoids returning the
		 * session to the underlying pool till the count reaches zero.
		 *
		 * @see mellano.epi.session.SessionPool#freeSession(mellano.epi.session.EpiSessionContext)
		 */
		public boolean freeSession (EpiSessionContext sessCtx) {
			synchronized (freeSessions) {
				// The count starts at 1 for the first deferral. With two deferFreeing calls it is
				// 2; two frees take it to 1 and then 0, and only the next free reaches the real
				// pool.
				if ((--refCount) == 0) {
					session.setSessionPool(realSessionPool);
				}
			}
			// Always false, even when the count reaches zero: that call restores the real pool but
			// does not free the session itself.
			return false;
		}

		/**
		 * Obtains a session from the underlying session pool
		 *
		 * @see mellano.epi.session.SessionPool#getSession()
		 */
		public EpiSessionContext getSession () throws EpiSessionException {
			return realSessionPool.getSession();
		}

		public EpiSessionContext getSession (EJBContext context, SessionType sessionType) throws EpiSessionException {
			return realSessionPool.getSession(context, sessionType);
		}

	}

	/**
	 * Returns true if this session is secured with an ASM ticket and that ticket is about to expire as determined by
	 * the current value of {@link #ticketExpirationEpsilon}.
	 *
	 * @param session
	 * @return true if this session is secured with an ASM ticket and that ticket is about to expire as determined by
	 *         the current value of {@link #ticketExpirationEpsilon}.
	 */
	boolean isAsmTicketAboutToExpire (EpiSessionContext session) {
		try {
			String ticket = session.getAsmTicket();
			if (ticket != null) {
				// An invalid ticket counts as about to expire. A failure while checking is only
				// logged, and the time-based check below still runs.
				AsmHelper asmHelper = Miscellaneous.getAsmHelper();
				if (asmHelper != null) {
					boolean isValid = asmHelper.isValidTicket(ticket);
					if (!isValid) {
						if (log.canLogDebug()) {
							log.debug("The ASM ticket \"" + ticket + "\" held by session " + session + " is no longer valid.");
						}
						return true;
					}
				}
			}
		}
		catch (Throwable e) {
			if (log.canLogError()) {
				log.error(Msg.def.get(Msg.errUnexpectedExceptionWhileCheckingTicketCN, String.valueOf(session)), e);
			}
		}

		long expiration = session.getAsmTicketExpirationTime();
		// A non-positive expiration means no expiry time is known, so the time check is skipped.
		if (expiration > 0) {
			long now = System.currentTimeMillis();
			// With the default 300000 ms, 200000 ms left gives true and 400000 ms left gives
			// false. An already past expiration is negative and also gives true.
			boolean isAboutToExpire = (expiration - now) < ticketExpirationEpsilon;
			if (isAboutToExpire) {
				if (log.canLogDebug()) {
					log.debug("ASM ticket of session " + session.getSessionId() + " is about to expire at " + new Date(expiration) +
								". This session will be now removed from " + "this pool.");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The ticket expiration epsilon. A session whose ASM ticket expires within this time span is removed from the pool.
	 * The default is 5 minutes.
	 *
	 * @param ticketExpirationEpsilon
	 * @see #getTicketExpirationEpsilon()
	 */
	public void setTicketExpirationEpsilon (long ticketExpirationEpsilon) {
		synchronized (freeSessions) {
			this.ticketExpirationEpsilon = ticketExpirationEpsilon;
		}
	}

	/**
	 * Returns the ticket expiration epsilon. A session whose ASM ticket expires within this time span is removed from
	 * the pool. The default is 5 minutes.
	 *
	 * @return
	 * @see #setTicketExpirationEpsilon(long)
	 */
	public long getTicketExpirationEpsilon () {
		synchronized (freeSessions) {
			return ticketExpirationEpsilon;
		}
	}

	/**
	 * Avoids returning the session to the pool till the related session is returned to the pool.
	 *
	 * @param session
	 * @see #freeSession(EpiSessionContext)
	 */
	void deferFreeing (EpiSessionContext session) {
		synchronized (freeSessions) {
			SessionPool sessionPool = session.getSessionPool();
			// Nested deferrals share one DeferringPool and raise its count instead of wrapping it
			// again.
			if (sessionPool instanceof EpiSessionPool.DeferringPool) {
				((DeferringPool) sessionPool).defer();
			}
			else {
				// The wrapper keeps the current pool so that it can be restored once the count
				// falls to zero.
				session.setSessionPool(new DeferringPool(session, sessionPool));
			}
		}
	}

	/**
	 * Performs a <code>reset</code> operation on the pool. In conjunction with the {@link #validate(Collection)}
	 * enables testing the pool implementation in a unit testing environment.
	 */
	public void reset () {
		List sessions;
		synchronized (freeSessions) {
			// Copied and cleared under the lock; the sessions are detached afterwards without
			// holding it.
			sessions = new ArrayList(freeSessions);
			freeSessions.clear();
			createdSessC = 0;
			obtainedSessC = 0;
			releasedSessC = 0;
		}

		Iterator it = sessions.iterator();
		while (it.hasNext()) {
			EpiSessionContext session = (EpiSessionContext) it.next();
			session.setSessionPool(null);
		}
	}

	/**
	 * Performs a <code>validate</code> operation on the pool. In conjunction with the {@link #reset()} enables testing
	 * the pool implementation in a unit testing environment.
	 *
	 * @param scheculedPooledSessions
	 *            The scheduled pooled sessions to be ignored by the validation.
	 */
	public void validate (Collection scheculedPooledSessions) {
		Set allSessions = new HashSet(EpiSessionContext.getAllSessions());
		Set sessions;
		synchronized (freeSessions) {
			sessions = new HashSet(freeSessions);
			// A set smaller than the list means the same session was added more than once.
			if (sessions.size() != freeSessions.size()) {
				throw new EpiIllegalStateException("EpiSessionPool contains duplicates " + freeSessions);
			}
		}
		allSessions.removeAll(sessions);
		allSessions.removeAll(scheculedPooledSessions);
		Iterator it = allSessions.iterator();
		while (it.hasNext()) {
			EpiSessionContext session = (EpiSessionContext) it.next();
			// A session counts as a suspect leak only if it is free, still has a pool, is not in
			// the free list, and was not excluded by the caller.
			if (session.isFree() && (session.getSessionPool() != null)) {
				continue;
			}

			it.remove();
		}

		if (allSessions.isEmpty()) {
			return;
		}

		long start = System.currentTimeMillis();
		// Polls for up to 60 s. wait(10) releases the lock so other threads can return sessions
		// meanwhile, and suspects that turn busy are dropped.
		while ((System.currentTimeMillis() - start) < 60000) {
			synchronized (freeSessions) {
				try {
					freeSessions.wait(10);
					sessions = new HashSet(freeSessions);
				}
				catch (InterruptedException e) {
					throw new EpiIllegalStateException("EpiSessionPool.validate failed", e);
				}
			}

			allSessions.removeAll(sessions);
			it = allSessions.iterator();
			while (it.hasNext()) {
				EpiSessionContext session = (EpiSessionContext) it.next();
				if (!session.isFree()) {
					it.remove();
				}
			}
			if (allSessions.isEmpty()) {
				return;
			}
		}

		if (!allSessions.isEmpty()) {
			StringBuffer buf = new StringBuffer();
			it = allSessions.iterator();
			while (it.hasNext()) {
				EpiSessionContext session = (EpiSessionContext) it.next();
				buf.append(session);
				if (it.hasNext()) {
					buf.append(',');
				}
			}
			throw new EpiIllegalStateException("The following sessions were leaked: " + buf.toString());
		}
	}
	
}
