/*
 * Keeps a static registry of client contexts by client id, and per client the two sender pools,
 * the server lockables it holds, its waiting lock requests, the owner requests forwarded to it and
 * a ring counter of cache invalidation ids. createClientContext registers a context. A broken
 * connection reaches alert, which hands the context to a ServerRecoveryThread. recover closes the
 * sockets and blocks on the context's monitor until it is taken over, terminated or times out.
 * hasRecovered on the client's new context marks the previous one taken over, wakes it and
 * terminates it. terminate runs once, answering the waiting requests, releasing the locks and
 * leaving the registry.
 */
package mellano.epi.lock.server;

import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.lock.CacheInvalidationType;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockServiceNotAvailableException;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.CIMHolder;
import mellano.epi.lock.message.HeartbeatMessage;
import mellano.epi.lock.message.LockErrorMessage;
import mellano.epi.lock.message.LockOwnerFromLSMessage;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.recovery.RecoveryThread;
import mellano.epi.lock.recovery.ServerRecoveryThread;
import mellano.epi.lock.recovery.SurvivalAgent;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessageWriter;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.NonblockedSocketSenderPool;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.lock.util.SocketType;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionId;
import mellano.epi.session.RemoteLockOwner;
import mellano.epi.session.SessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server-side context of one connected distributed lock manager (client process). It is the
 * remote process the server's receivers and messengers work for, and the session that owns the
 * server locks granted to the client. One normal and one cache-invalidation sender pool carry the
 * sockets the client opened. A broken connection starts a ServerRecoveryThread; the locks are kept
 * until the client's new context takes them over (RecoveryLockMessage, then RecoveryEndMethod),
 * or released when the recovery wait ends without it.
 */
public class LockServerSessionContext implements RemoteProcess, EpiSession {

	private static final Log log = LogManagerFactory.get().find(LockServerSessionContext.class);

	/** Contexts of the connected clients by client id. */
	private static final Map clients = new HashMap(); // Map<String, LockServerSessionContext>

	/**
	 * Shared by all contexts and raised only under the class lock in the constructor, so the first
	 * context gets session id 1 and no two contexts share an id.
	 */
	private static int sessionCounter = 0;

	private final String clientId;
	/**
	 * Id of the context of the client's previous connection; hasRecovered looks it up to end that
	 * context.
	 */
	private final String oldClientId;
	private final String name;
	private final EpiSessionId sessionId;
	private final LockServerManager serverMng;
	private final NonblockedSocketSenderPool normalSenderPool;
	private final NonblockedSocketSenderPool cimSenderPool;
	/**
	 * Handed out as is by getSessionLocalStorage; it is a plain HashMap with no locking here.
	 */
	private final Map localStorage = new HashMap();
	/** The server lockables this client holds (filled by the server locks). */
	private final Collection sessionLocks = Collections.synchronizedSet(new HashSet());
	/** Waiting lock requests by request id. */
	private final Map remoteLockRequests = new HashMap(); // Map<Integer, ServerMessenger>
	/** Lock owner requests forwarded to this client, by requestor id and request id. */
	private final Map ownerRequests = new HashMap(); // Map<String, ServerMessenger>
	/** Client session contexts reported at relock, by session id. */
	private final Map clientSessions = new HashMap(); // Map<Integer, ClientSessionContext>
	/**
	 * Guards the four cache invalidation counters below; it is separate from the context's own
	 * monitor, which recover waits on.
	 */
	private final Object cimMonitor = new Object();

	/**
	 * Set from the client's bytes with the platform default charset; getClientByModifierId matches
	 * on it.
	 */
	private String modifierId = null;
	/**
	 * Until a type is set, getAcceptCacheInv is false and getCacheInvSocket returns null.
	 */
	private CacheInvalidationType cacheInvType = CacheInvalidationType.noneCN;
	/**
	 * Volatile because sendHeartbeat and alert read and write it without a common lock.
	 */
	private volatile boolean connectionDetectorEnabled = false;
	/**
	 * Only read and written inside the synchronized startHeartbeat and finishHeartbeat.
	 */
	private boolean sendingHeartbeat = false;
	/**
	 * Set once, inside terminate under the monitor; volatile for the unlocked early checks in
	 * alert, addRemoteLockRequest and sendHeartbeat.
	 */
	private volatile boolean isShutdown = false;
	/**
	 * Set when the client asked to shut down, so alert does not turn the coming close into a
	 * recovery.
	 */
	private volatile boolean inShutdown = false;
	/**
	 * isFailed is set by recover and isTakenOver by the new context's hasRecovered, both under
	 * this monitor; cleanFailedClients terminates the contexts with the first and not the second.
	 */
	private boolean isFailed = false;
	private boolean isTakenOver = false;
	/**
	 * Non-null from alert until endRecovery, which keeps a second alert from starting another
	 * recovery.
	 */
	private RecoveryThread recoveryProcess = null;
	private long recoveryStartTm = 0;
	private boolean expires = false;
	private Object waitForLock = null;
	private StringBuffer deadlockBuf = null;

	/**
	 * Starts at -1, so the first id createMessageId hands out is 0.
	 */
	private short lastCimId = -1;
	private long lastCimTime = 0L;
	/**
	 * The last written id and the written count only feed display.
	 */
	private short lastWrittenCimId = -1;
	private long writtenCims = 0L;

	/**
	 * Only createClientContext calls this, inside its lock on clients.
	 */
	private LockServerSessionContext(String id, String oldId) {
		clientId = id;
		oldClientId = oldId;
		name = Msg.def.get(Msg.remoteProcessName2CN, id);
		serverMng = LockServerManagerFactory.get();
		// The class lock is needed because the counter is static; an instance lock would let two
		// new contexts draw the same number.
		synchronized (LockServerSessionContext.class) {
			sessionId = new EpiSessionId(++sessionCounter);
		}
		// The normal pool is built with true and the cache invalidation pool with false; both work
		// for this context.
		normalSenderPool = new NonblockedSocketSenderPool(this, true, serverMng);
		cimSenderPool = new NonblockedSocketSenderPool(this, false, serverMng);
	}

	// ------------------------------------------------------------------------------------------
	// Registry of the clients
	// ------------------------------------------------------------------------------------------

	public static LockServerSessionContext findClientContext(String id) {
		// oldClientId may be null here when called from hasRecovered; a null id yields null.
		if (id == null) {
			return null;
		}
		synchronized (clients) {
			return (LockServerSessionContext) clients.get(id);
		}
	}

	public static LockServerSessionContext createClientContext(String id, String oldId) throws LockException {
		LockServerSessionContext ctx;
		// Checking and putting in one block keeps two connections with the same id from both
		// registering; the second gets a LockException.
		synchronized (clients) {
			if (clients.containsKey(id)) {
				throw new LockException(Msg.def.get(Msg.expDuplicateLockClientCN, id, String.valueOf(LockServerManagerFactory.get())));
			}
			ctx = new LockServerSessionContext(id, oldId);
			clients.put(id, ctx);
		}
		// Logging happens after the lock is released.
		if (log.canLogInfo()) {
			log.info(Msg.def.get(Msg.infoSessionRegistrationCN, ctx.toString(), String.valueOf(oldId)));
		}
		return ctx;
	}

	/** A copy, so callers may iterate while clients come and go. */
	public static Collection getAllClientContexts() {
		synchronized (clients) {
			return new ArrayList(clients.values());
		}
	}

	public static LockServerSessionContext getClientByModifierId(String id) {
		// Scans a snapshot, so id must not be null; contexts without a modifier id never match,
		// and on duplicates the first in map order wins.
		for (Iterator i = getAllClientContexts().iterator(); i.hasNext();) {
			LockServerSessionContext ctx = (LockServerSessionContext) i.next();
			if (id.equals(ctx.modifierId)) {
				return ctx;
			}
		}
		return null;
	}

	/** Terminates the clients whose connection broke and whose locks no new context took over. */
	public static void cleanFailedClients() {
		for (Iterator i = getAllClientContexts().iterator(); i.hasNext();) {
			LockServerSessionContext ctx = (LockServerSessionContext) i.next();
			boolean failed;
			// The flags are read under the context's monitor, but terminate is called outside it,
			// since terminate takes that monitor itself.
			synchronized (ctx) {
				failed = ctx.isFailed && !ctx.isTakenOver;
			}
			if (failed) {
				ctx.terminate(false);
			}
		}
	}

	public String toString() {
		return name;
	}

	// ------------------------------------------------------------------------------------------
	// Connection set-up and runtime configuration
	// ------------------------------------------------------------------------------------------

	/** The adapter takes the type the client's connection request named: its sender thread reads it. */
	public void addSocket(SocketAdapter sender, SocketType type) throws LockException {
		// The type is set before the adapter joins a pool.
		sender.setSocketType(type);
		if (type == SocketType.cacheInvCN) {
			cimSenderPool.addSender(sender);
		} else {
			normalSenderPool.addSender(sender);
		}
	}

	public void setModifierId(byte[] id) {
		// Decoded with the platform default charset.
		modifierId = (id == null) ? null : new String(id);
	}

	public void setCacheInvalidationType(CacheInvalidationType type) {
		cacheInvType = type;
	}

	public boolean getAcceptCacheInv() {
		// Also false once the context is terminated.
		return cacheInvType != CacheInvalidationType.noneCN && !isShutdown;
	}

	public String getOldRemoteProcessId() {
		return oldClientId;
	}

	public void addClientSession(int id) {
		synchronized (clientSessions) {
			Integer key = Integer.valueOf(id);
			// A repeated session id keeps its first context.
			if (!clientSessions.containsKey(key)) {
				clientSessions.put(key, new ClientSessionContext(id));
			}
		}
	}

	/** Called by the client's socket reader when the client asked to shut down. */
	public void startShutdown() {
		// Turning the detector off stops heartbeat checks for this client.
		inShutdown = true;
		connectionDetectorEnabled = false;
	}

	// ------------------------------------------------------------------------------------------
	// Cache invalidation message ids: 0 to 32766 in a ring, as the client's agent expects.
	// ------------------------------------------------------------------------------------------

	public void createMessageId(CIMHolder holder) {
		synchronized (cimMonitor) {
			// Ring of 0 to 32766: after 32766 the next value is (32766 + 1) % 32767 = 0, and the
			// first call turns -1 into 0.
			lastCimId = (short) ((lastCimId + 1) % 0x7FFF);
			// nanoTime is monotonic, so these times only compare with each other, not with wall
			// clock time.
			lastCimTime = System.nanoTime();
			// Id and time are set together under the monitor, so a holder never gets an id with
			// another id's time.
			holder.setLastMessageId(lastCimId, lastCimTime);
		}
	}

	/** Gives a granted lock the id of the last invalidation sent to this client before it. */
	public void obtainLastMessageId(ServerMessenger messenger) {
		synchronized (cimMonitor) {
			// The messenger gets the id and time of the latest invalidation created so far.
			messenger.setLastMessageId(lastCimId, lastCimTime);
		}
	}

	public void traceCIMwriting(short id) {
		synchronized (cimMonitor) {
			lastWrittenCimId = id;
			writtenCims++;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Waiting lock requests and forwarded lock owner requests
	// ------------------------------------------------------------------------------------------

	public boolean addRemoteLockRequest(ServerMessenger request) {
		// Unlocked fast check; the check is repeated inside the lock because terminate empties the
		// map under the same lock, and a request added after that would never be stopped.
		if (isShutdown) {
			return false;
		}
		Integer key = Integer.valueOf(request.getRequestId());
		synchronized (remoteLockRequests) {
			if (isShutdown) {
				return false;
			}
			// The same messenger may be added again; a different messenger under an id already
			// present is refused and logged.
			Object prev = remoteLockRequests.get(key);
			if (prev != null && prev != request) {
				log.error(Msg.def.get(Msg.expDuplicateRequestCN, String.valueOf(request.getRequestId()), toString()));
				return false;
			}
			remoteLockRequests.put(key, request);
		}
		return true;
	}

	public void removeRemoteLockRequest(ServerMessenger request) {
		Integer key = Integer.valueOf(request.getRequestId());
		synchronized (remoteLockRequests) {
			// A stale messenger cannot remove a newer one that took its request id.
			if (remoteLockRequests.get(key) == request) {
				remoteLockRequests.remove(key);
			}
		}
	}

	public ServerMessenger findRemoteLockRequest(Integer requestId, long syncId) {
		ServerMessenger request;
		synchronized (remoteLockRequests) {
			request = (ServerMessenger) remoteLockRequests.get(requestId);
		}
		// The lookup is locked, the sync id compare is not; an entry whose sync id differs counts
		// as not found.
		return (request != null && request.getSyncId() == syncId) ? request : null;
	}

	public void registerServerMessenger(String requestorId, int requestId, ServerMessenger messenger) {
		synchronized (ownerRequests) {
			// Key is requestor id, slash, request id, for example "A/7"; a second registration
			// under the same key replaces the first.
			ownerRequests.put(requestorId + '/' + requestId, messenger);
		}
	}

	public ServerMessenger unregisterServerMessenger(String requestorId, int requestId) {
		synchronized (ownerRequests) {
			// Returns null if the entry is gone, for example after stopDelayedLockOwnerRequests
			// answered it.
			return (ServerMessenger) ownerRequests.remove(requestorId + '/' + requestId);
		}
	}

	public String displayLockOwnerRequests() {
		StringBuffer buf = new StringBuffer();
		long now = System.currentTimeMillis();
		synchronized (ownerRequests) {
			for (Iterator i = ownerRequests.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				ServerMessenger m = (ServerMessenger) e.getValue();
				// Each entry shows how many ms ago its request was received.
				buf.append(Msg.def.get(Msg.displayLSSC_reqCN, (String) e.getKey(), String.valueOf(now - m.getReceivingTime())));
			}
		}
		return buf.toString();
	}

	/**
	 * Answers the lock owner requests this client has not answered within delay ms with an error,
	 * and returns their description, or null when none was stopped.
	 */
	public String stopDelayedLockOwnerRequests(long delay) {
		// Holds pairs: the key at even positions, its messenger at the next odd one.
		List stopped = new ArrayList();
		long now = System.currentTimeMillis();
		StringBuffer buf = null;
		synchronized (ownerRequests) {
			for (Iterator i = ownerRequests.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				ServerMessenger m = (ServerMessenger) e.getValue();
				// For example, with delay 5000, a request received 6000 ms ago is stopped, one
				// received 5000 ms ago is not.
				if (now - m.getReceivingTime() > delay) {
					// Removed under the lock, so a later unregisterServerMessenger returns null
					// and the request is answered only once.
					i.remove();
					stopped.add(e.getKey());
					stopped.add(m);
				}
			}
		}
		// Answers are sent outside the lock so a slow socket does not hold up registration.
		for (int i = 0; i < stopped.size(); i += 2) {
			ServerMessenger m = (ServerMessenger) stopped.get(i + 1);
			String msg = Msg.def.get(Msg.expStopServiceRequestCN, (String) stopped.get(i), toString(), String.valueOf(now - m.getReceivingTime()));
			if (buf == null) {
				buf = new StringBuffer();
			}
			buf.append('\n').append(msg);
			// A failed answer is logged and the remaining requests are still answered.
			try {
				LockOwnerFromLSMessage.sendResponse(m, (byte) 2, msg.getBytes());
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		return buf == null ? null : buf.toString();
	}

	public String display() {
		List locks;
		synchronized (sessionLocks) {
			locks = new ArrayList(sessionLocks);
		}
		// The locks, the request count and the counters are each read under their own lock, never
		// nested.
		StringBuffer buf = new StringBuffer(Msg.def.get(Msg.displayLSSC_oneCN, toString(), String.valueOf(modifierId),
				String.valueOf(cacheInvType), String.valueOf(locks.size())));
		for (int i = 0; i < locks.size(); i++) {
			// Every element of sessionLocks is cast to ServerLockable, so only such objects may be
			// put there.
			buf.append(Msg.def.get(Msg.displayLSSC_twoCN, ((ServerLockable) locks.get(i)).getServerLock().display()));
		}
		int waiting;
		synchronized (remoteLockRequests) {
			waiting = remoteLockRequests.size();
		}
		synchronized (cimMonitor) {
			buf.append(Msg.def.get(Msg.displayLSSC_threeCN, String.valueOf(waiting), String.valueOf(lastCimId),
					String.valueOf(lastWrittenCimId), String.valueOf(writtenCims)));
		}
		return buf.toString();
	}

	// ------------------------------------------------------------------------------------------
	// RemoteProcess
	// ------------------------------------------------------------------------------------------

	public SocketSenderPool getSenderPool() {
		return normalSenderPool;
	}

	/** Null for a client that takes no cache invalidations, as it opens no such sockets. */
	public SocketSender getCacheInvSocket() {
		// A client without cache invalidations opens no such sockets, so the pool is not asked.
		return cacheInvType == CacheInvalidationType.noneCN ? null : cimSenderPool.getSender();
	}

	public String getThreadPool() {
		return serverMng.getThreadPool();
	}

	public CacheInvAgent getCacheInvAgent() {
		// The server side does not support this and the other RemoteProcess and EpiSession methods
		// that throw EpiUnsupportedOperationException below.
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getCacheInvAgent()", getClass().getName()));
	}

	public String getRemoteProcessId() {
		return clientId;
	}

	public void setRemoteProcessId(String id) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setRemoteProcessId()", getClass().getName()));
	}

	public void setProcessId(String id) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setProcessId()", getClass().getName()));
	}

	public String getProcessId() {
		// The server's own id, while getRemoteProcessId gives the client's.
		return serverMng.getUniqueId();
	}

	public SurvivalAgent getSurvivalAgent() {
		return serverMng.getSurvivalAgent();
	}

	public TaskQueue getQueue() {
		// The interface declares no checked exception, so the LockException is wrapped in a
		// runtime one.
		try {
			return serverMng.getQueue(this);
		} catch (LockException le) {
			throw new LockServiceNotAvailableException(le.getMessage(), le);
		}
	}

	public Messenger createMessenger(MessengerContainer pool, int messageSize) {
		return new ServerMessenger(this, pool, messageSize);
	}

	/**
	 * A broken connection of a client that did not ask to shut down starts its recovery: the
	 * server waits for the client to come back and take its locks over.
	 */
	public boolean alert(Throwable error) {
		// No recovery once this context, the client or the server is shutting down.
		if (isShutdown || inShutdown || serverMng.isShutdown()) {
			return false;
		}
		synchronized (this) {
			// A recovery already runs, so a repeated alert only reports true.
			if (recoveryProcess != null) {
				return true;
			}
			// Heartbeats stop so they do not keep alerting while the connection is down.
			connectionDetectorEnabled = false;
			recoveryProcess = new ServerRecoveryThread(this);
		}
		if (log.canLogWarning()) {
			log.warning(Msg.def.get(Msg.warningDisconnectedCN, toString(), serverMng.toString(),
					error == null ? "" : String.valueOf(error.getLocalizedMessage())), error);
		}
		// If no thread takes the recovery, recoveryProcess is cleared and the context is
		// terminated at once, releasing the client's locks.
		if (!serverMng.getThreadInitializer().runTask(recoveryProcess, serverMng.getThreadInitWaitTime())) {
			log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), Msg.def.get(Msg.expNoThreadCN, getThreadPool(), recoveryProcess.toString())));
			synchronized (this) {
				recoveryProcess = null;
			}
			terminate(false);
			return false;
		}
		return true;
	}

	/**
	 * Closes the sockets and waits up to the recovery wait time for the client's new context to
	 * take the locks over. Returns whether it did.
	 */
	public boolean recover() {
		if (log.canLogInfo()) {
			log.info(Msg.def.get(Msg.warningLSRecoveryStartCN, serverMng.toString(), toString()));
		}
		// The start time is recorded before the sockets are closed.
		setRecoveryStartTime(System.currentTimeMillis());
		disconnect();
		// The deadline counts from after the sockets are closed.
		long end = System.currentTimeMillis() + serverMng.getRecoveryWaitTime();
		synchronized (this) {
			// Set under the monitor so cleanFailedClients can see the failure; if it terminates
			// this context, terminate's notifyAll ends the wait.
			isFailed = true;
			try {
				long left;
				// The conditions are checked after each wake-up and left is recomputed, so the
				// total wait stays bounded: with a 30000 ms wait woken after 10000 ms, it waits
				// the remaining 20000.
				while (!isTakenOver && !isShutdown && !serverMng.isShutdown()
						&& (left = end - System.currentTimeMillis()) > 0) {
					wait(left);
				}
			} catch (InterruptedException ie) {
				if (log.canLogWarning()) {
					log.warning(Msg.def.get(Msg.warningThreadInterruptionCN, toString()), ie);
				}
			}
			// An interrupt ends the wait early and the current takeover state is returned.
			return isTakenOver;
		}
	}

	/**
	 * The client reports the end of its relock on this new connection: the context of its
	 * previous connection hands over what is left and ends.
	 */
	public void hasRecovered() {
		serverMng.unregisterSurvivedClient(clientId, oldClientId, true);
		LockServerSessionContext prev = findClientContext(oldClientId);
		// Skips the case where the old id names this context, so a context never ends itself here.
		if (prev != null && prev != this) {
			synchronized (prev) {
				// Set and notified under the previous context's monitor, so its recover wakes and
				// returns true.
				prev.isTakenOver = true;
				prev.notifyAll();
			}
			// Releases whatever locks the previous context still holds and removes it from the
			// registry.
			prev.terminate(false);
		}
	}

	public void endRecovery(boolean success) {
		boolean takenOver;
		// The outcome comes from isTakenOver, read under the monitor together with clearing the
		// recovery.
		synchronized (this) {
			recoveryProcess = null;
			takenOver = isTakenOver;
		}
		// A context that was taken over was already terminated by hasRecovered; any other is
		// terminated here.
		if (!takenOver) {
			terminate(false);
		}
	}

	public synchronized boolean isRecovering() {
		return recoveryProcess != null && recoveryProcess.isRecovering();
	}

	public void resend(byte[] message) throws LockException {
		// Messages are dropped only after shutdown or while recovering; otherwise a failed send is
		// an error.
		if (!isShutdown && !isRecovering()) {
			throw new LockException(Msg.def.get(Msg.expMessageSendingCN, Message.toString(message)));
		}
		if (log.canLogDebug()) {
			log.debug(toString() + " drops the message [" + Message.toString(message) + "]");
		}
	}

	public void resend(MessageWriter message) throws LockException {
		resend(message.getData());
	}

	/**
	 * Releases every lock the client holds, answers its waiting requests and removes the context.
	 * Only the first call does the work.
	 */
	public void terminate(boolean isGracefullShutdown) {
		// Only the first call passes this check.
		synchronized (this) {
			if (isShutdown) {
				return;
			}
			isShutdown = true;
			connectionDetectorEnabled = false;
			// Wakes a recover waiting on this monitor so it stops waiting.
			notifyAll();
		}
		synchronized (clients) {
			// Removes the registry entry only if it is still this context.
			if (clients.get(clientId) == this) {
				clients.remove(clientId);
			}
		}
		List waiting;
		// Snapshot and clear under the lock; stopWaiting runs outside it, and each failure is
		// logged so the rest are still stopped.
		synchronized (remoteLockRequests) {
			waiting = new ArrayList(remoteLockRequests.values());
			remoteLockRequests.clear();
		}
		for (int i = 0; i < waiting.size(); i++) {
			try {
				((ServerMessenger) waiting.get(i)).stopWaiting();
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		List locks;
		synchronized (sessionLocks) {
			locks = new ArrayList(sessionLocks);
		}
		if (!locks.isEmpty() && log.canLogInfo()) {
			log.info(Msg.def.get(Msg.infoUnwantedLocksCN, toString(), locks.toString()));
		}
		// The list passed to unlockAll collects messengers; they are resumed with nextLock only
		// after every lock of this client has gone through unlockAll.
		List requests = new ArrayList();
		for (int i = 0; i < locks.size(); i++) {
			try {
				((ServerLockable) locks.get(i)).getServerLock().unlockAll(this, requests);
			} catch (Throwable ex) {
				if (log.canLogError()) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		// Runs outside all of this context's locks.
		for (int i = 0; i < requests.size(); i++) {
			((ServerMessenger) requests.get(i)).nextLock();
		}
		// The pools and the queue are shut down only after the locks are released.
		normalSenderPool.shutdown();
		cimSenderPool.shutdown();
		serverMng.terminateQueue(this);
		if (log.canLogInfo()) {
			log.info(Msg.def.get(Msg.infoSessionUnregistrationCN, toString(), String.valueOf(locks.size())));
		}
	}

	public boolean isShutdown() {
		return isShutdown;
	}

	public SocketSender createConnection(String hostname, int port, SocketType type) throws LockException {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "createConnection()", getClass().getName()));
	}

	public void sendHeartbeat() {
		// No heartbeat after shutdown or while the detector is off, including during recovery.
		if (isShutdown || !connectionDetectorEnabled) {
			return;
		}
		try {
			HeartbeatMessage.send(this);
		} catch (Throwable le) {
			// A failed heartbeat counts as a broken connection and starts recovery.
			alert(le);
			if (log.canLogWarning()) {
				log.warning(Msg.def.get(Msg.warningHeartbeatFailureCN, toString(), clientId, le.getLocalizedMessage()), le);
			}
		}
	}

	public void setConnectionDetector(boolean value) {
		connectionDetectorEnabled = value;
	}

	public boolean getConnectionDetector() {
		return connectionDetectorEnabled;
	}

	public synchronized boolean startHeartbeat() {
		// A heartbeat still running when the next starts counts as a broken connection; alert runs
		// under this monitor, which its own synchronized block can take again.
		if (sendingHeartbeat) {
			alert(new LockException(Msg.def.get(Msg.warningHeartbeatDelayCN, toString(), clientId, String.valueOf(serverMng.getPeriod()))));
			return false;
		}
		sendingHeartbeat = true;
		return true;
	}

	public synchronized void finishHeartbeat() {
		sendingHeartbeat = false;
	}

	public void sendErrorMessage(String err) {
		// Failures are logged, not thrown.
		try {
			LockErrorMessage.sendRequest(err, this);
		} catch (Exception ex) {
			if (log.canLogError()) {
				log.error(ex.getMessage(), ex);
			}
		}
	}

	public String getStatistics(boolean withReset) {
		StringBuffer buf = new StringBuffer(toString());
		// Cache invalidation pool statistics come first, then the normal pool's.
		buf.append(cimSenderPool.getStatistics(withReset));
		buf.append(normalSenderPool.getStatistics(withReset));
		return buf.toString();
	}

	public void setRecoveryStartTime(long value) {
		recoveryStartTm = value;
	}

	public long getRecoveryStartTime() {
		return recoveryStartTm;
	}

	public void delayLockRecovery() {
		// No sleep for a delay of zero or less; an interrupt ends the sleep early and is logged.
		long tm = serverMng.getLockRecoveryDelay();
		if (tm > 0) {
			try {
				Thread.sleep(tm);
			} catch (InterruptedException ignored) {
				if (log.canLogError()) {
					log.error(ignored.getMessage(), ignored);
				}
			}
		}
	}

	public void disconnect() {
		// Only releases the sockets; the pools stay usable until terminate shuts them down.
		normalSenderPool.releaseAllSockets();
		cimSenderPool.releaseAllSockets();
	}

	// ------------------------------------------------------------------------------------------
	// EpiSession: the client is the owner of the server locks it holds.
	// ------------------------------------------------------------------------------------------

	public Map getSessionLocalStorage() {
		// Sessions of this kind hold no local, shared or implicit locks, so those getters return a
		// new empty list each call.
		return localStorage;
	}

	public void setExpires(boolean bool) {
		expires = bool;
	}

	public boolean getExpires() {
		return expires;
	}

	public SessionStatus getSessionStatus() {
		return isShutdown ? SessionStatus.terminatedCN : SessionStatus.activeCN;
	}

	public boolean isValidSession() {
		return !isShutdown;
	}

	public EpiSessionId getSessionId() {
		return sessionId;
	}

	public String printStackTrace() {
		return toString();
	}

	public Collection getRequestedLocalLocks() {
		return new ArrayList();
	}

	public Collection getRequestedRemoteLocks() {
		synchronized (remoteLockRequests) {
			return new ArrayList(remoteLockRequests.values());
		}
	}

	public Collection getSessionLocks() {
		// The live synchronized set, not a copy; a caller that iterates over it must synchronize
		// on it.
		return sessionLocks;
	}

	public Collection getSharedLocks() {
		return new ArrayList();
	}

	public boolean getLockStatus() {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getLockStatus()", getClass().getName()));
	}

	public void setLockStatus(boolean isWaiting) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setLockStatus()", getClass().getName()));
	}

	public Collection getImplicitLocks() {
		return new ArrayList();
	}

	public Request getLockRequest() {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getLockRequest()", getClass().getName()));
	}

	public Object getWaitForLock() {
		return waitForLock;
	}

	public void setWaitForLock(Object lock) {
		waitForLock = lock;
	}

	public boolean isSharedLockOwner(Collection repeatedSharedLocks) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "isSharedLockOwner()", getClass().getName()));
	}

	public synchronized void addDeadlockDetectionInfo(String info) {
		// Text entries are separated by a newline and number entries by ", ": adding "a", then 3,
		// then 4 gives "a, 3, 4".
		if (deadlockBuf == null) {
			deadlockBuf = new StringBuffer();
		} else {
			deadlockBuf.append('\n');
		}
		deadlockBuf.append(info);
	}

	public synchronized void addDeadlockDetectionInfo(int i) {
		if (deadlockBuf == null) {
			deadlockBuf = new StringBuffer();
		} else {
			deadlockBuf.append(", ");
		}
		deadlockBuf.append(i);
	}

	public synchronized String getDeadlockDetectionInfo() {
		// Returns the collected text and clears it, so the next call returns null until something
		// is added.
		String str = (deadlockBuf == null) ? null : deadlockBuf.toString();
		deadlockBuf = null;
		return str;
	}

	public boolean canUnlock(Lockable lock) {
		// The client may release any lock it holds, one or many.
		return true;
	}

	public boolean canUnlock(Collection locks) {
		return true;
	}

	public RemoteLockOwner getRemoteLockOwner(boolean showCurrentThread, boolean showSession) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getRemoteLockOwner()", getClass().getName()));
	}

	/** The client's id: lock owner requests carry it as the requestor id. */
	public String getLockManagerId() {
		return clientId;
	}

	public boolean forcefulUnlock(Lockable target, boolean isMonitorEnterLock) {
		throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "forcefulUnlock()", getClass().getName()));
	}
}
