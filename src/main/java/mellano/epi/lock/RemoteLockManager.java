/*
 * Connects this process to a remote lock server as a client, sending lock, unlock, lock-query,
 * commit and remote-method messages over pooled sockets, and rebuilds the connection after a
 * failure. The constructor creates an optional cache-invalidation agent and its own sender pool,
 * then blocks until a thread initializer is running. initialize() looks up the server, opens one
 * handshaken socket and then the rest of the pools. On failure, alert() launches a single recovery
 * thread through that initializer; recover() reconnects, replays every session's held locks, waits
 * for the server's end-of-recovery notice and reopens the pools; endRecovery() wakes senders
 * parked in waitForConnection(). The recovery thread, shutdown flag and server-notice flag are
 * guarded by this object's monitor, and parked senders wait on waitingMonitor.
 */
package mellano.epi.lock;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.datamanager.Transaction;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.client.ClientCacheInvAgent;
import mellano.epi.lock.client.ClientMessenger;
import mellano.epi.lock.client.ClientSocketReceiver;
import mellano.epi.lock.message.AppConfigMessage;
import mellano.epi.lock.message.CommitMessage;
import mellano.epi.lock.message.ConnectionMessage;
import mellano.epi.lock.message.ExplicitLockMessage;
import mellano.epi.lock.message.ForcefulUnlockMessage;
import mellano.epi.lock.message.HeartbeatMessage;
import mellano.epi.lock.message.IsLockedMessage;
import mellano.epi.lock.message.LockErrorMessage;
import mellano.epi.lock.message.LockOwnerFromLSMessage;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.message.RecoveryEndMethod;
import mellano.epi.lock.message.RecoveryLockMessage;
import mellano.epi.lock.message.RemoteMethod;
import mellano.epi.lock.message.RemoteMethodMessage;
import mellano.epi.lock.message.ShutdownMethod;
import mellano.epi.lock.message.UnlockMessage;
import mellano.epi.lock.recovery.ClientRecoveryThread;
import mellano.epi.lock.recovery.ClientSurvivalAgent;
import mellano.epi.lock.recovery.RecoveryThread;
import mellano.epi.lock.recovery.SurvivalAgent;
import mellano.epi.lock.recovery.db.OracleClientRecoveryAgent;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessageWriter;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.lock.util.SocketReceiver;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.lock.util.SocketType;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.lock.util.ThreadInitializer;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementResolver;
import mellano.epi.net.SocketConfig;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.NonTransactional;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionNotSetException;

import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RemoteLockManager implements RemoteProcess
{
	static private final Log log = LogManagerFactory.get().find(RemoteLockManager.class);
	private final String name;
	/**
	 * Request reused for service traffic: the remote method calls sent by recover() and
	 * shutdown(), and the lock replay in sendRecoveryLock(), which refreshes it after each send.
	 */
	private final Request serviceRequest = new Request();
	private final DistributedLockManager mng;
	private final SocketSenderPool normalSenderPool;
	private final SocketSenderPool cimSenderPool;
	/**
	 * Null when cache invalidation is off. Not final because refreshAllLocks() shuts it down and
	 * replaces it after every lock replay.
	 */
	private CacheInvAgent CIMAgent;
	private String serverId = null;
	private final ClientSurvivalAgent recoveryAgent;
	/**
	 * Gates sendHeartbeat(). It is enabled only at the end of a successful
	 * initializeConnections(), and disabled by alert(), shutdown() and terminate().
	 */
	private volatile boolean connectionDetectorEnabled = false;
	/**
	 * Non-null from the moment alert() creates a recovery thread until endRecovery() clears it, so
	 * only one recovery thread is launched at a time.
	 */
	private RecoveryThread recoveryProcess = null;
	/**
	 * Set once, by terminate(). It is volatile so the unsynchronized checks in recover(),
	 * endRecovery(), sendHeartbeat() and waitForConnection() see the change.
	 */
	private volatile boolean isShutdown = false;
	/**
	 * Set by waitForRemoteNotification() and cleared by hasRecovered().
	 * waitForRecoveringServerNotification() loops on it, unboxed, under this monitor.
	 */
	private Boolean waitForServerRecoveryEnd = Boolean.FALSE;
	/**
	 * Monitor on which senders blocked during recovery wait. endRecovery() notifies it on every
	 * path.
	 */
	private final Object waitingMonitor = new Object();
	private long recoveryStartTm = 0;
	/**
	 * True between startHeartbeat() and finishHeartbeat(). A new heartbeat that finds it still set
	 * is treated as a delayed server and raised through alert().
	 */
	private boolean sendingHeartbeat = false;
	/**
	 * Tells terminate() that shutdown() may be waiting on this monitor and must be woken.
	 */
	private boolean isWaitingInShutdown = false;
	private final ThreadInitializer threadInit;
	private boolean isInitialized = false;
	private long waitBeforeRecoveryTM = 30000;
	/**
	 * Stays zero until setDBHeartbeatPeriod() is called.
	 */
	private long dbHeartbeatPeriod = 0;

	public RemoteLockManager(DistributedLockManager i_mng) throws ManagementException
	{
		mng = i_mng;
		name = Msg.def.get(Msg.remoteProcessNameCN, mng.getUniqueId());
		if (mng.getUseCacheInvalidation())
		{
			// The configured agent class needs a public constructor taking a
			// DistributedLockManager. A missing constructor, failed instantiation or exception
			// thrown by that constructor is rethrown as a ManagementException.
			try
			{				
				final Class cimCls = mng.getCacheInvAgentClass();
				final Class[] parameterTypes = new Class[] { DistributedLockManager.class };
				final Object[] initParams = new Object[] { mng };
				final Constructor clsCreator = cimCls.getConstructor(parameterTypes);
				CIMAgent = (CacheInvAgent)clsCreator.newInstance(initParams);
			}
			catch (Exception ex)
			{
				throw new ManagementException(ex.getMessage(), ex);
			}
		}
		else
		{
			CIMAgent = null;
		}		
		// The survival agent supplies the server lookup, the initial recovery socket, listener
		// host and port, previous ids and backup id used throughout this class.
		recoveryAgent = ClientSurvivalAgent.create(OracleClientRecoveryAgent.class, mng.getStartupMap(), this);		
		normalSenderPool = new SocketSenderPool(this, true);
		// The cache-invalidation pool exists only together with the agent. getCacheInvSocket(),
		// getStatistics(), disconnect() and terminate() check it for null.
		if (mng.getUseCacheInvalidation())
		{
			cimSenderPool = new SocketSenderPool(this, false);
		}
		else
		{
			cimSenderPool = null;
		}
		try
		{
			// The constructor does not return until the initializer thread reports that it has
			// started, so alert() can later hand it the recovery task. The while loop rechecks
			// isStarted() after each wake-up and skips waiting if the thread started before wait()
			// was reached.
			threadInit = new ThreadInitializer(this);
			threadInit.start();
			synchronized (threadInit)
			{
				while (!threadInit.isStarted())
				{
					threadInit.wait();
				}
			}
		}
		catch (Exception ex)
		{
			throw new ManagementException(Msg.def.get(Msg.expServiceInitCN, toString()), ex);
		}
	}
	
	public String toString()
	{
		return name;
	}
	
	/**
	 * Every messenger created for a container is a ClientMessenger bound to this manager.
	 */
	public Messenger createMessenger(MessengerContainer pool, int messageSize)
	{
		return new ClientMessenger(this, pool, messageSize);
	}

	public synchronized void setConnectionDetector(boolean isEnabled)
	{
		connectionDetectorEnabled = isEnabled;	
	}
	
	public synchronized boolean getConnectionDetector()
	{
		return connectionDetectorEnabled;
	}
	
	public SocketSenderPool getSenderPool()
	{
		return normalSenderPool;
	}
		
	public CacheInvAgent getCacheInvAgent()
	{
		return CIMAgent;
	}	
			
	public synchronized String getRemoteProcessId()
	{
		return serverId;
	}
	
	/**
	 * Null is rejected, so once the server id is set it stays non-null. Before the first call it
	 * is null, and log messages print it as such.
	 */
	public synchronized void setRemoteProcessId(String i_serverId)
	{
		if (i_serverId == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "i_serverId"));
		}
		serverId = i_serverId;	
	}

	/**
	 * Writes through to the manager's unique id. The display name computed in the constructor is
	 * not updated.
	 */
	public synchronized void setProcessId(String i_clientId)
	{
		if (i_clientId == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "i_clientId"));
		}
		mng.setUniqueId(i_clientId);
	}	

	public String getProcessId()
	{
		return mng.getUniqueId();
	}	

	public SurvivalAgent getSurvivalAgent()
	{
		return recoveryAgent;
	}
	
	public TaskQueue getQueue()
	{
		// Hands out the manager's shared global task queue rather than a queue of its own.
		return mng.globalQueue;
	}

	public void setRecoveryStartTime(long tm)
	{
		recoveryStartTm = tm;		
	}

	public long getRecoveryStartTime()
	{
		return recoveryStartTm;		
	}
	
	/**
	 * Returns true when a recovery is running or has just been launched, which tells
	 * waitInResend() to retry. Returns false when shutdown is under way or the launch failed. A
	 * LockContractException is thrown when the management resolver asks to skip recovery or lock
	 * recovery is disabled. Only the first alert while no recovery thread exists starts one; later
	 * alerts fall through and return true.
	 */
	public boolean alert(Throwable error)
	{
		if (Bootstrap.isInShutdown())
		{
			mng.shutdown();
			return false;
		}
		String origErrorMsg;
		// A null error is reported as the text "null" instead of a localized message.
		if (error == null)
		{
			origErrorMsg = String.valueOf(error);
		}
		else
		{
			origErrorMsg = error.getLocalizedMessage();
		}
		final String currThreadName = Thread.currentThread().toString();
		if (log.canLogError())
		{
			log.error(Msg.def.get(Msg.warningRecoveryStartCN, currThreadName, toString(), origErrorMsg), error);
		}		
		final ManagementResolver mgmtResolver = BootstrapFactory.get().getManagementResolver();
		// A true result from the resolver means the failure is handled elsewhere, so recovery is
		// skipped by throwing to the caller.
		if (mgmtResolver.onServiceFailure(mng, error, null))
		{
			final String errMsg = Msg.def.get(Msg.expSkipLockRecoveryCN, toString());
			throw new LockContractException(errMsg, error);
		}		
		synchronized (this)
		{
			if (isShutdown)
			{
				return false;
			}
			// A failure during startup prints a stack trace and terminates the manager. No return
			// follows, so the lock-recovery checks below still run.
			if (mng.isStartup())
			{
				String errMsg = Msg.def.get(Msg.warningRecoveryDuringStartupCN, toString(), origErrorMsg);	
				Throwable tmpErr = new Throwable(errMsg, error);
				tmpErr.printStackTrace(System.err);
				log.warning(errMsg);
				mng.terminate(true);
			}
			if (!mng.useLockRecovery())
			{
				String errMsg = Msg.def.get(Msg.expSkipLockRecoveryCN, toString());
				LockContractException tmpErr = new LockContractException(errMsg, error);
				tmpErr.printStackTrace(System.err);		
				log.fatal(errMsg);
				mng.terminate(true);
				throw tmpErr;
			}
			if (recoveryProcess == null) 
			{
				// Heartbeats are turned off first so that sendHeartbeat() cannot raise further
				// alerts while the connection is being rebuilt.
				connectionDetectorEnabled = false;
				boolean initRecoveryStatus = false;
				try
				{
					mng.startRecovery(this);
					recoveryProcess = new ClientRecoveryThread(this);
					// runTask() returning false means the initializer did not start the thread
					// within the manager's thread-init wait time.
					if (!threadInit.runTask(recoveryProcess, mng.getThreadInitWaitTime()))
					{
						log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), 
							Msg.def.get(Msg.expNoThreadCN, getThreadPool(), recoveryProcess.toString())));
					}
					else
					{
						initRecoveryStatus = true;
					}
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), ex.getLocalizedMessage()), ex);
				}
				// When the launch failed, the manager is told recovery failed, and it is
				// terminated in the finally block even if finishRecovery() throws.
				if (!initRecoveryStatus)
				{
					try
					{
						mng.finishRecovery(this, false);
					}
					finally
					{
						mng.terminate(false);
					}
					return false;
				}
			}
		}
		// The original stack trace goes to standard error only when info logging is enabled.
		if (error != null)
		{
			if (log.canLogInfo())
			{
				error.printStackTrace(System.err);
			}
		}
		return true;
	}
	
	/**
	 * A null sender means the message was dropped because it does not need resending during
	 * recovery. Before sending, the current session is checked again, because recovery can
	 * terminate sessions whose locks could not be replayed; such a session gets an
	 * EpiSessionNotSetException.
	 */
	public void resend(MessageWriter request) throws LockException
	{
		SocketSender sender = waitInResend(request.getData(), request.getDataSize());
		final EpiSessionContext session = EpiSessionContext.getCurrentSession();
		if (!session.isValidSession())
		{
			throw new EpiSessionNotSetException(
					mellano.epi.session.Msg.def.get(
					mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
		}
		if (sender != null)
		{
			sender.send(request);
		}
	}
		
	/**
	 * Same path as the writer overload, but with no session check; the whole array length is taken
	 * as the message size.
	 */
	public void resend(byte[] bytes) throws LockException
	{
		SocketSender sender = waitInResend(bytes, bytes.length);
		if (sender != null)
		{
			sender.send(bytes);
		} 
	}
		
	/**
	 * Runs on the recovery thread. The steps are: release the old sockets, drain pending unlocks,
	 * stop requests, handshake the recovery socket with the previous client id, replay all locks,
	 * announce the end of recovery, wait for the server's notice and reopen the pools. Returns
	 * false if the service is shut down, the wait fails or any step throws; in each case the
	 * recovery socket is closed if it was obtained.
	 */
	public boolean recover()
	{		
		if (isShutdown)
		{
			if (log.canLogWarning())
			{
				log.warning(Msg.def.get(Msg.warningCannotStartRecoveryCN, toString()));
			}
			return false;			
		}
		SocketAdapter recoverySocket = null;
		try
		{							
			disconnect();
			final int unlockRequests = mng.getCurrentUnlockRequest();
			if (unlockRequests > 0)
			{
				if (log.canLogWarning())
				{
					log.warning(Msg.def.get(Msg.warningWaitForUnlock1CN, toString(), "" + unlockRequests));
				}
				synchronized (this)
				{
					// wait(1000) releases this monitor and wakes at least once a second, so the
					// unlock count is polled even if nothing calls notify.
					while (mng.getCurrentUnlockRequest() > 0)
					{
						wait(1000);
					}
				}
				if (log.canLogWarning())
				{
					log.warning(Msg.def.get(Msg.warningWaitForUnlock2CN, toString(), "" + unlockRequests));
				}
			}
			setRecoveryStartTime(System.currentTimeMillis());
			Request.stopAllRequests();
			synchronized (this)
			{
				wait(100);
			}
			recoverySocket = recoveryAgent.getInitSocket();
			// The previous client id is sent on this first handshake only. The sockets opened
			// later by initializeConnections() send null.
			ConnectionMessage.sendRequest(recoverySocket, this, SocketType.normalCN, recoveryAgent.getPreviousClientId());
			refreshAllLocks(recoverySocket);
			RecoveryEndMethod remoteMethodObj = new RecoveryEndMethod();
			RemoteMethodMessage.send(remoteMethodObj, recoverySocket, serviceRequest.getMessage());		
			if (log.canLogInfo())
			{
				log.info(Msg.def.get(Msg.infoRecoveryNotificationCN, toString(), serverId));
			}
			if (!waitForRecoveringServerNotification())
			{
				recoverySocket.close();
				return false;
			}
			// The recovery socket is added only after the other sockets, matching
			// initializeConnections(), which opens pooled size minus one normal sockets itself.
			initializeConnections();
			normalSenderPool.addSender(recoverySocket);
			if (log.canLogInfo())
			{
				log.info(Msg.def.get(Msg.infoRecoveryNewSocketsCN, toString(), serverId));
			}
			return true;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), ex.getMessage()), ex);
			if (recoverySocket != null)
			{
				recoverySocket.close();
			}
		}		
		return false;
	}
	
	/**
	 * Called when the server reports that its recovery has ended. It clears the flag and wakes the
	 * waitForRecoveringServerNotification() loop.
	 */
	public void hasRecovered()
	{
		if (log.canLogInfo())
		{
			log.info(Msg.def.get(Msg.infoRecoveryEndingCN, serverId));
		}
		synchronized (this)
		{
			waitForServerRecoveryEnd = Boolean.FALSE;
			notifyAll();			
		}
	}

	/**
	 * Clears recoveryProcess first so isRecovering() turns false before parked senders are woken
	 * at the end. On success it resends the application configuration, refreshes cached query
	 * classes and reports to the manager. Any failure, or a shutdown, ends with
	 * finishRecovery(false) followed by manager termination.
	 */
	public void endRecovery(boolean recoveryStatus)
	{
		synchronized (this)
		{
			recoveryProcess = null;
		}
		boolean isRecovered = false;
		if (!isShutdown && recoveryStatus)
		{
			try
			{
				try
				{
					// Same configuration message as activateLockCommunication(). The first
					// argument is true whenever the manager's iteration count is not 1.
					AppConfigMessage.sendRequest(mng.getIterations() != 1, mng.getCacheInvalidationType(), this);
					if (log.canLogInfo())
					{
						log.info(Msg.def.get(Msg.infoActiveConnectionCN, toString(), serverId));
					}
					isRecovered = true;
				}
				catch (Throwable any)
				{
					log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), any.getMessage()), any);
				}	
			}
			finally
			{
				if (isRecovered && mng.getUseCacheInvalidation())
				{
					try
					{
						// Every cache class found for PersistentQuery is refreshed except those
						// assignable to NonTransactional. An exception on one class stops the loop
						// and is only logged as a warning, so recovery still counts as successful.
						final List classes = CacheUtility.findCacheClasses(PersistentQuery.class);
						for (Iterator i = classes.iterator(); i.hasNext();)
						{
							final Class cls = (Class)i.next();
							if (!NonTransactional.class.isAssignableFrom(cls))
							{
								CacheUtility.refreshClass(cls);
							}
						}
						if (log.canLogInfo())
						{
							log.info(Msg.def.get(Msg.lockClientInfoCN) + Msg.def.get(Msg.infoRecoveryInvalidationCN, toString()));
						}			
					}
					catch (Throwable ex)
					{
						if (log.canLogWarning())			
						{
							log.warning(Msg.def.get(Msg.warningRecoveryInvalidationCN, toString(), ex.getMessage()), ex);
						}					
					}
				}
				try
				{
					// A failure reported by the manager here downgrades the result, so the manager
					// is terminated below.
					mng.finishRecovery(this, isRecovered);
				}
				catch (Throwable any)
				{
					any.printStackTrace();
					log.fatal(Msg.def.get(Msg.expRecoveryFailureCN, toString(), any.getLocalizedMessage()), any);
					isRecovered = false;
				}
				if (!isRecovered)
				{
					mng.terminate(false);
				}
			}
		}
		else
		{
			try
			{
				mng.finishRecovery(this, isRecovered);
			}
			finally
			{
				mng.terminate(false);
			}
		}
		// Notified on every path so that senders looping in waitForConnection() recheck the state
		// and then either send or throw.
		synchronized (waitingMonitor)
		{
			waitingMonitor.notifyAll();
		}
	}
			
	/**
	 * Waits at most Request.getMinWaitingTime() for the server to confirm shutdown. A running
	 * recovery is interrupted and terminated at once instead. Otherwise a ShutdownMethod is sent
	 * and the thread waits on this monitor, which releases it, until terminate() sets isShutdown
	 * or the budget runs out. If the flag is still false afterwards, it forces terminate(true).
	 */
	protected void shutdown()
	{
		long maxTm;
		boolean callToTerminate = true;
		maxTm = Request.getMinWaitingTime();
		synchronized (this)
		{
			if (isShutdown)
			{
				return;
			}
			// Lets terminate() know a waiter may be parked on this monitor.
			isWaitingInShutdown = true;
			connectionDetectorEnabled = false;
			if ((recoveryProcess != null) && (recoveryProcess.isRecovering()))
			{
				try
				{
					recoveryProcess.interrupt();
				}
				catch(Throwable ignored)
				{
					if (log.canLogError())
					{
						log.error(ignored.getMessage(), ignored);
					}
				}
				finally
				{
					terminate(true);
				}
			}
			else
			{
				try
				{			
					RemoteMethod remoteMethodObj = new ShutdownMethod();
					Message message = serviceRequest.getMessage();
					RemoteMethodMessage.send(remoteMethodObj, this, message);
					log.info(Msg.def.get(Msg.infoDisconnectWaitCN, mng.toString(), serverId));
					// The budget shrinks by the real time slept. For example, with 5000 ms and a
					// wake-up after 2000 ms, 3000 ms remain and the loop continues. A starting
					// budget of zero or less skips waiting entirely.
					long currTm = System.currentTimeMillis();
					while ((!isShutdown) && (maxTm > 0))
					{
						wait(maxTm);
						long nowTm = System.currentTimeMillis();
						maxTm -= (nowTm - currTm);
						currTm = nowTm;
					} // end of 'while'
				}
				catch (Throwable ex)
				{
					if (log.canLogError())
					{
						log.error(Msg.def.get(Msg.expDisconnectionFailureCN, toString(), serverId, ex.getMessage()), ex);
					}
				}
				finally
				{
					// The flag is read in finally, so a send failure also leads to the forced
					// termination below.
					callToTerminate = (!isShutdown);
				}
			} 
		}			
		if (callToTerminate)
		{
			log.error(Msg.def.get(Msg.expDisconnectWaitCN, mng.toString(), serverId, String.valueOf(maxTm)));
			terminate(true);
		}		
	}

	/**
	 * Only the first call does anything. The flag is set and any shutdown() waiter is woken under
	 * the monitor. The agent and both pools are then shut down after the monitor is released.
	 */
	public void terminate(boolean isGracefullShutdown)
	{
		synchronized (this)
		{
			if (isShutdown)
			{
				return;
			}
			connectionDetectorEnabled = false;
			isShutdown = true;
			if (isWaitingInShutdown)
			{
				notifyAll();
			}
		}
		recoveryAgent.terminate();
		normalSenderPool.shutdown();
		if (cimSenderPool != null)
		{
			cimSenderPool.shutdown();
		}
	}
		
	/**
	 * Also reports true when the manager itself is shut down, whereas the internal checks read
	 * only this object's own flag.
	 */
	public boolean isShutdown()
	{
		return (isShutdown || mng.isShutdown());
	}
	
	/**
	 * True only while a recovery thread exists and that thread still reports that it is
	 * recovering.
	 */
	public synchronized boolean isRecovering()
	{
		if (recoveryProcess == null)
		{	
			return false;
		}		
		return recoveryProcess.isRecovering();
	}

	/**
	 * Opens a socket through the manager's socket config, wraps it in an adapter and attaches a
	 * ClientSocketReceiver. The receiver runs in its own native thread before the adapter is
	 * returned. An unknown host yields an invalid-host error. A LockException passes through
	 * unchanged, and any other Throwable, Errors included, is wrapped with the host and port.
	 */
	public SocketSender createConnection(String host, int port, SocketType type) throws LockException
	{
		Request.setLockServiceArea(Boolean.TRUE);
		try
		{
			SocketConfig conf = mng.getSocketConfig();
			Socket socket = conf.createSocket(host, port);
			if (log.canLogDebug())
			{
				log.debug("The " + toString() + " has created the new Socket - " + SocketConfig.displaySocket(socket));
			}
			SocketAdapter socketAdapter = new SocketAdapter(socket, this, type);
			SocketReceiver clientReceiver = new ClientSocketReceiver(this, socket, socketAdapter, type);
			socketAdapter.setReceiver(clientReceiver);
			clientReceiver.runInNativeThread();
			return socketAdapter;
		}
		catch (UnknownHostException ex)
		{
			throw new LockException(Msg.def.get(Msg.expInvalidHostCN, toString(), host),	ex);				
		}
		catch (Throwable ex)
		{
			if (ex instanceof LockException)
			{
				throw (LockException)ex;
			}
			throw new LockException(Msg.def.get(Msg.expConnectionFailureCN, toString(), host, "" + port), ex);			
		}
	}

	public String getThreadPool()
	{
		return mng.getThreadPool();
	}
		
	/**
	 * Does nothing when the service is shut down or the detector is disabled. A send failure goes
	 * to alert(), which may start recovery. If alert() throws, the warning below is not logged.
	 */
	public void sendHeartbeat()
	{
		if (isShutdown)
		{
			return;
		}
		if (connectionDetectorEnabled)
		{
			try
			{				
				HeartbeatMessage.send(this);
			}
			catch (Throwable le)
			{
				alert(le);
				if (log.canLogWarning())
				{
					log.warning(Msg.def.get(Msg.warningHeartbeatFailureCN, toString(), serverId, le.getLocalizedMessage()), le);
				}
			}
		}
	}
	
	/**
	 * Returns null when cache invalidation is off.
	 */
	public SocketSender getCacheInvSocket()
	{		
		if (cimSenderPool != null)
		{
			return cimSenderPool.getSender();
		}
		else
		{
			return null;
		}		
	}
	
	/**
	 * If the previous heartbeat is still marked in progress, the server is treated as too slow: an
	 * error naming the heartbeat period is raised through alert() and false is returned. alert()
	 * re-enters this monitor, which Java allows because the lock is reentrant.
	 */
	public synchronized boolean startHeartbeat()
	{
		if (sendingHeartbeat)
		{
			LockException err = new LockException(Msg.def.get(Msg.warningHeartbeatDelayCN, 
				toString(), serverId, String.valueOf(mng.getPeriod())));
			alert(err);
			return false;
		}
		sendingHeartbeat = true;
		return true;		
	}
	
	public synchronized void finishHeartbeat()
	{
		if (sendingHeartbeat)
		{
			sendingHeartbeat = false;
		}				
	}
	
	/**
	 * Failures to deliver the error message are only logged.
	 */
	public void sendErrorMessage(String errorMessage)
	{		
		try
		{
			LockErrorMessage.sendRequest(errorMessage, this);
		}
		catch (Exception ex)
		{
			if (log.canLogError())
			{
				log.error(ex.getMessage(), ex);
			}
		}
	}
			
	/**
	 * Cache-invalidation statistics, when present, come before the normal-pool statistics. The
	 * reset flag is passed to both pools.
	 */
	public String getStatistics(boolean reset)
	{
		StringBuffer buf = new StringBuffer();
		if (cimSenderPool != null)
		{
			buf.append(cimSenderPool.getStatistics(reset));
		}	
		buf.append(normalSenderPool.getStatistics(reset));
		return buf.toString();		
	}
			
	/**
	 * Sleeps for the manager's configured delay. A delay of zero or less skips the sleep, and an
	 * interruption is logged and swallowed.
	 */
	public void delayLockRecovery()
	{		
		long tm = mng.getLockRecoveryDelay();
		if (tm > 0)
		{
			try
			{
				if (log.canLogWarning())
				{
					log.warning(Msg.def.get(Msg.infoRecoveryDelayCN, toString(), "" + tm));
				}
				Thread.sleep(tm);
			}
			catch(Throwable ignored)
			{
				if (log.canLogError())
				{
					log.error(ignored.getMessage(), ignored);
				}
			}
		}		
	}

	/**
	 * Empties both pools. The old-socket messages are logged only when a pool actually returned
	 * sockets.
	 */
	public void disconnect()
	{
		final SocketSender[] oldNormalSockets = normalSenderPool.releaseAllSockets();
		if ((oldNormalSockets != null) && (oldNormalSockets.length > 0) && log.canLogInfo())
		{
			log.info(Msg.def.get(Msg.infoRecoveryOldSocketsCN, 
				SocketType.normalCN.toString(), 
				recoveryAgent.getPreviousServerId(),
				toString()));
		}
		SocketSender[] oldCIMSockets = null; 
		if (cimSenderPool != null)
		{
			oldCIMSockets = cimSenderPool.releaseAllSockets();
			if ((oldCIMSockets != null) && (oldCIMSockets.length > 0) && log.canLogInfo())
			{
				log.info(Msg.def.get(Msg.infoRecoveryOldSocketsCN, 
						SocketType.cacheInvCN.toString(), 
						recoveryAgent.getPreviousServerId(),
						toString()));
			}
		}					
	}

	/**
	 * recover() waits for the server's notice only if this has been set to true before it reaches
	 * waitForRecoveringServerNotification().
	 */
	public void waitForRemoteNotification(boolean hasToWait)
	{
		synchronized (this)
		{
			waitForServerRecoveryEnd = (hasToWait ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public Request getRequest()
	{
		return serviceRequest;
	}
		
	public int getServerBackupId()
	{
		return recoveryAgent.getServerBackupId();
	}
	
	public int getDBHeartbeatCounter()
	{
		return mng.getDBHeartbeatCounter();
	}

	public long getDBHeartbeatPeriod()
	{
		return dbHeartbeatPeriod;
	}

	/**
	 * Not synchronized. The value is only stored and logged here.
	 */
	public void setDBHeartbeatPeriod(long period)
	{
		dbHeartbeatPeriod = period;
		if (log.canLogInfo())
		{
			log.info(Msg.def.get(Msg.infoDBHeartbeatPeriodCN, serverId, toString(), String.valueOf(period)));
		}
	}
	
	/**
	 * Order matters: the first handshaken socket comes from the server lookup, and
	 * initializeConnections() then opens one fewer normal socket than the pool size.
	 */
	protected void initialize() throws ManagementException
	{
		waitForActiveServer();
		initializeConnections();
		if (log.canLogDebug())
		{
			log.debug("RemoteLockManager: connecting to '"  
				+ recoveryAgent.getServerListenerHost() + "' on port " + 
				recoveryAgent.getServerListenerPort());			
		}
	}
	
	/**
	 * A LockException from the configuration send is rethrown as a ManagementException for callers
	 * in startup code.
	 */
	void activateLockCommunication() throws ManagementException
	{
		try
		{
			AppConfigMessage.sendRequest(mng.getIterations() != 1, mng.getCacheInvalidationType(), this);
			if (log.canLogInfo())
			{				
				log.info(Msg.def.get(Msg.infoActiveConnectionCN, toString(), serverId));
			}
		}
		catch (LockException le)
		{
			throw new ManagementException(le.getMessage(), le);		
		}
	}
	
	/**
	 * This and the remote methods below are thin wrappers; each message class builds, sends and
	 * awaits its own request using this manager as transport.
	 */
	protected void remoteLock(Request request, final int msecs) throws LockException
	{
		ExplicitLockMessage.sendRequest(request, msecs, this);		
	}
	
	protected void remoteUnlock(Request request) throws LockException
	{
		UnlockMessage.sendRequest(request, this);
	}
		
	protected boolean remoteIsLocked(Request request) throws LockException
	{
		return IsLockedMessage.sendRequest(request, this);
	}

	protected Set<EpiSession> remoteGetLockOwner(Request request, final boolean takeThreadStack, 
		final boolean saveAllLocks) throws LockException
	{
		// Owner queries are allowed twice the usual response time; for example, 5000 ms becomes
		// 10000 ms.
		final int waitingTime = 2 * mng.getMsgResponseWaitMsecs();
		return LockOwnerFromLSMessage.sendRequest(request, this, takeThreadStack, saveAllLocks, waitingTime);
	}

	protected void remoteForcefulUnlock(Request request) throws LockException
	{
		ForcefulUnlockMessage.sendRequest(request, this);
	}
	
	protected void remoteInvalidate(Request request, 
		CommitNotificationHolder globalHolder, Collection dedicatedHolders) throws LockException
	{
		CommitMessage.sendRequest(request, globalHolder, dedicatedHolders, this);
	}
	
	protected void remoteMethodCall(RemoteMethod remoteMethodObj, Message message) throws LockException
	{
		RemoteMethodMessage.send(remoteMethodObj, this, message);
	}

	protected int getLockServerPort()
	{
		return recoveryAgent.getServerListenerPort();
	}
	
	protected String getLockServerHost()
	{
		return recoveryAgent.getServerListenerHost();
	}

	/**
	 * Each new socket is handshaken, and a batch is added to its pool only after every socket in
	 * the batch succeeded. Cache-invalidation sockets are all opened here, since none come from
	 * the recovery agent. With a pooled normal size of 1 or less, no extra normal sockets are
	 * opened. A LockException closes the current batch, shuts both pools and is rethrown as a
	 * ManagementException; other runtime exceptions propagate unwrapped.
	 */
	private void initializeConnections() throws ManagementException
	{
		final List newSockets = new ArrayList();
		try
		{
			ClientSocketReceiver.setUnauthorizedSocketTimeout(
				mng.getSocketHandshakeTimeout());					
			
			int size = mng.getPooledNormalSockets();
			SocketAdapter sender = null;

			for (int i = 1; i < size; i++) // One socket was created in recoveryAgent
			{
				sender = (SocketAdapter)createConnection(recoveryAgent.getServerListenerHost(), 
					recoveryAgent.getServerListenerPort(), 
					SocketType.normalCN);
				newSockets.add(sender);
				ConnectionMessage.sendRequest(sender, this, SocketType.normalCN, null);
			}
			int n = newSockets.size();
			for (int i = 0; i < n; i++)
			{
				normalSenderPool.addSender((SocketAdapter)newSockets.get(i));
			}
			if (mng.getUseCacheInvalidation())
			{
				size = mng.getPooledCacheInvSockets();
				// The normal sockets are owned by their pool at this point, so the list is reused
				// for the cache-invalidation batch only.
				newSockets.clear();				
				SocketAdapter cacheInvSender = null;
				for (int i = 0; i < size; i++) 
				{
					cacheInvSender = (SocketAdapter)createConnection(recoveryAgent.getServerListenerHost(), 
						recoveryAgent.getServerListenerPort(), 
						SocketType.cacheInvCN);
					newSockets.add(cacheInvSender);
					ConnectionMessage.sendRequest(cacheInvSender, this, SocketType.cacheInvCN, null);
				}
				int n1 = newSockets.size();
				for (int i = 0; i < n1; i++)
				{
					cimSenderPool.addSender((SocketAdapter)newSockets.get(i));
				}								
			}			
			// Heartbeats start only once every pooled socket is connected.
			connectionDetectorEnabled = true;
		}
		catch (LockException le)
		{
			le.printStackTrace();
			for (int i = 0; i < newSockets.size(); i++)
			{
				((SocketAdapter)newSockets.get(i)).close();
			}
			normalSenderPool.shutdown();
			if (cimSenderPool != null)
			{
				cimSenderPool.shutdown();
			}
			throw new ManagementException(Msg.def.get(Msg.expInitConnectionFailureCN, toString(), serverId, le.getMessage()), le);
		}		
	}
	
	/**
	 * Any failure during lookup or handshake aborts startup as a service-init ManagementException.
	 */
	private void waitForActiveServer() throws ManagementException
	{
		try
		{
			SocketAdapter sender = recoveryAgent.serverLookup();
			ConnectionMessage.sendRequest(sender, this, SocketType.normalCN, null);
			normalSenderPool.addSender(sender);
			if (log.canLogInfo())
			{
				log.info(Msg.def.get(Msg.infoServerConnectionCN, toString(), serverId, "" + recoveryAgent.getServerListenerPort(),
					recoveryAgent.getServerListenerHost(), "" + recoveryAgent.getServerBackupId()));
			}			
		}
		catch (Exception e)
		{
			throw new ManagementException(Msg.def.get(Msg.expServiceInitCN, toString()), e);
		}		
	}
	
	/**
	 * Waits in slices of the handshake timeout, rechecking the flag after each slice, with no
	 * overall deadline. Per Object.wait, a timeout of zero waits until notified. Returns false
	 * only if the wait throws, for example on interruption.
	 */
	private boolean waitForRecoveringServerNotification()
	{
		try
		{
			if (log.canLogInfo())
			{
				log.info(Msg.def.get(Msg.lockClientInfoCN) + Msg.def.get(Msg.infoWaitForLSNotificationCN, toString()));
			}
			synchronized (this)
			{
				while (waitForServerRecoveryEnd)
				{
					wait(mng.getSocketHandshakeTimeout());
				}
			}
			return true;
		}
		catch (Exception e)
		{
			if (log.canLogError())
			{ 
				log.error(Msg.def.get(Msg.methodFailureMsgCN, getClass().getName(), 
					"waitForRecoveringServerNotification()", e.getMessage()), e);
				e.printStackTrace();	
			}
			return false;		
		}		
	}
	
	/**
	 * For each session, the locks held locally are gathered and re-acquired on the server through
	 * the recovery socket. Read locks and shared locks already sent for an earlier session are not
	 * sent again; write locks are sent per session. For example, if sessions A and B both
	 * read-lock X, X is sent with A only, and B sends nothing if it holds nothing else. Sessions
	 * whose replay the server refuses are unlocked locally and terminated after the loop.
	 */
	private void refreshAllLocks(SocketAdapter sender) throws LockException
	{		
		final boolean useCIM = mng.getUseCacheInvalidation();		
		final ArrayList failedSessions = new ArrayList();
		final ArrayList allReadLocks = new ArrayList();
		final ArrayList allSharedLocks = new ArrayList();
		final ArrayList sessionLocks = new ArrayList();
		final ArrayList writeLocks = new ArrayList();
		final ArrayList readLocks = new ArrayList();
		final ArrayList realSharedLocks = new ArrayList();
		final ArrayList sharedLocks = new ArrayList();
		// The session list is copied before the loop, and failed sessions are terminated only
		// after it finishes.
		final List sessions = new ArrayList(EpiSessionContext.getAllSessions());
		EpiSessionContext sess;
	
		int n = sessions.size();
		for (int i = 0; i < n; i++)
		{
			sess = (EpiSessionContext)sessions.get(i);
			Transaction transaction = sess.getTransaction();
			// Every transaction is marked rollback-only, since work done before the failure cannot
			// be trusted to commit. The warning is logged only when setRollbackOnly() returns
			// true.
			if (transaction.setRollbackOnly() && log.canLogWarning())
			{
				log.warning(Msg.def.get(Msg.warningRecoveryXARollbackCN, sess.toString()));
			}
			
			sessionLocks.clear();
			writeLocks.clear();
			readLocks.clear();
			realSharedLocks.clear();
			Collection tmpCol = sess.getSessionLocks();
			int m = tmpCol.size();
			if (m >0)
			{
				sessionLocks.addAll(tmpCol);
				Lockable lockable;
				for (int j = 0; j < m; j++)
				{
					lockable = (Lockable)sessionLocks.get(j);
					if (mng.isLockedLocally(lockable, LockType.writeCN))
					{
						writeLocks.add(lockable);
					}
					if (mng.isLockedLocally(lockable, LockType.readCN))
					{
						readLocks.add(lockable);
					}					
				}
			}
			Request ownerRequest = sess.getLockRequest();
			// The request's monitor is held so that its status cannot change during inspection,
			// and so that the notifyAll() in recoveryHasResponseRequest() is legal.
			synchronized (ownerRequest)
			{
				switch (ownerRequest.getRequestStatus().getValue())
				{
					case RequestStatus.postSendEnumValCN: // post-send status
						if (log.canLogWarning())
						{
							log.warning(Msg.def.get(Msg.warningUnexpectedRequestCN, 
								ownerRequest.toString(), RequestStatus.postSendCN.toString()));
						}
						break;
					// A lock response that arrived before the failure may hold locks the session
					// does not yet list; they are added to this session's replay lists.
					case RequestStatus.hasResponseEnumValCN: // the request has got its response
						recoveryHasResponseRequest(ownerRequest, writeLocks, readLocks);
						break;
					default:
						break;
				}				
			}
			tmpCol = sess.getSharedLocks();
			m = tmpCol.size();
			if (m >0)
			{
				sharedLocks.clear();
				sharedLocks.addAll(tmpCol);
				Lockable lockable;
				SharedLock lock;
				for (int j = 0; j < m; j++)
				{
					lockable = (Lockable)sharedLocks.get(j);
					// A shared lockable's lock must be a LocalLock. Its SharedLock is replayed as
					// a write lock, once across all sessions.
					lock = ((LocalLock)lockable.getLock()).getSharedLock();
					if (!allSharedLocks.contains(lock))
					{
						realSharedLocks.add(lock);
					}					
				}
				writeLocks.addAll(realSharedLocks);					
			}			
			m = readLocks.size();
			if (m > 0)
			{
				Iterator it = readLocks.iterator();
				while (it.hasNext())
				{
					if (allReadLocks.contains(it.next()))
					{
						it.remove();
					}
				}
			}			
			// Sessions holding nothing are skipped without contacting the server.
			if (!writeLocks.isEmpty() || !readLocks.isEmpty())
			{
				if (sendRecoveryLock(sender, writeLocks, readLocks))
				{				
					// Only a successful replay marks shared and read locks as sent, so a refused
					// session's locks can still be sent by a later session.
					if (!realSharedLocks.isEmpty())
					{
						allSharedLocks.addAll(realSharedLocks);									
					}
					if (!readLocks.isEmpty())
					{
						allReadLocks.addAll(readLocks);									
					}
					if (log.canLogInfo())
					{
						StringBuffer buff = new StringBuffer();
						int wls = writeLocks.size();
						if (wls > 0)
						{
							buff.append("\n write locks :\n");
							for (int j = 0; j < wls; j++)
							{
								buff.append('\t').append(writeLocks.get(j).toString());
							}
						}							
						int rls = readLocks.size();
						if (rls > 0)
						{
							buff.append("\n read locks :\n");
							for (int j = 0; j < rls; j++)
							{
								buff.append('\t').append(readLocks.get(j).toString());
							}
						}	
						log.info(Msg.def.get(Msg.lockClientInfoCN) + Msg.def.get(Msg.infoRecoveryLockCN, sess.toString(), 
							String.valueOf(wls + rls), 
							buff.toString()));						
					}
				}
				else
				{
					failedSessions.add(sess);
					if (log.canLogError())
					{
						StringBuffer buff = new StringBuffer();
						int wls = writeLocks.size();
						if (wls > 0)
						{
							buff.append("\n write locks :\n");
							for (int j = 0; j < wls; j++)
							{
								buff.append('\t').append(writeLocks.get(j).toString());									
							}
						}							
						int rls = readLocks.size();
						if (rls > 0)
						{
							buff.append("\n read locks :\n");
							for (int j = 0; j < rls; j++)
							{
								buff.append('\t').append(readLocks.get(j).toString());
							}
						}
						log.error(Msg.def.get(Msg.lockClientErrorCN) + Msg.def.get(Msg.expRecoveryLockFailureCN, sess.toString(), 
							String.valueOf(wls + rls), 
							buff.toString()));												
					}									
				}
			}			
		}
		// Each failed session is handled in its own try, so one failure does not stop the others
		// from being unlocked and terminated.
		int failedCount = failedSessions.size();
		for (int i = 0; i < failedCount; i++)
		{
			sess = (EpiSessionContext)failedSessions.get(i);
			try
			{
				mng.locallyUnlocks(sess);
				sess.terminate();
				if (log.canLogError())
				{
					log.error(Msg.def.get(Msg.expLockRecoveryStopSessionCN, sess.toString()));
				}
			}
			catch (Throwable ex)
			{
				if (log.canLogError())
				{
					log.error(ex.getLocalizedMessage(), ex);
				}
			}
		}
		
		// The old agent is shut down and replaced with a fresh ClientCacheInvAgent bound to the
		// manager.
		if (useCIM)
		{
			CIMAgent.shutdown();
			CIMAgent = new ClientCacheInvAgent(mng);			
		}
		if (log.canLogDebug())
		{
			log.debug(mng.displayAllLocks());
		}		
	}

	/**
	 * The shared service request is set to write type with no lockable for the replay and
	 * refreshed in finally, so it is reusable even if the send throws. Returns the server's answer
	 * on whether the locks were re-acquired.
	 */
	private boolean sendRecoveryLock(SocketAdapter sender, List writeLocks, List readLocks) throws LockException
	{				
		boolean isRelocked = false;
		try
		{
			serviceRequest.setLockInfo(null, null, LockType.writeCN);
			isRelocked = RecoveryLockMessage.sendRequest(serviceRequest, this, sender, writeLocks, readLocks);		
		}
		finally
		{
			serviceRequest.refresh();
		}		
		return isRelocked;
	}
		
	private void recoveryHasResponseRequest(Request request, Collection lockedWriteObjs, 
		Collection lockedReadObjs)
	{
		// Only explicit lock requests are handled. A granted request adds its single lockable, or
		// its whole lockable collection when none is set, to the write or read list according to
		// its lock type.
		switch (request.getMessageType())
		{
			case ExplicitLockMessage.messageId: // lock request
				if (request.getResponseStatus())
				{
					Lockable obj = request.getLockable();
					if (request.getLockType() == LockType.writeCN)
					{
						if (obj != null)
						{
							lockedWriteObjs.add(obj);
						}
						else
						{
							lockedWriteObjs.addAll(request.getLockables());
						}
					}
					else
					{
						if (obj != null)
						{
							lockedReadObjs.add(obj);
						}
						else
						{
							lockedReadObjs.addAll(request.getLockables());
						}					
					}
					if (log.canLogInfo())
					{
						StringBuffer buf = new StringBuffer();
						if (obj != null)
						{
							buf.append(obj.toString());
						}
						else
						{
							Collection col = request.getLockables();
							Iterator it = col.iterator();
							while (it.hasNext())
							{
								buf.append('\t').append(it.next().toString());
							}
						}
						log.info(Msg.def.get(Msg.infoUncompletedRequestLockCN, request.toString(), buf.toString()));
					}
				}
				// The waiting session thread is released whether or not the lock was granted. The
				// caller holds the request's monitor, as notifyAll() requires.
				request.stopWaiting();
				request.notifyAll();
				break;
			default:
				if (log.canLogDebug())
				{
					log.debug("RemoteLockManager.recoverHasResponseRequest(): " +
						"The Client recovery does not handle Request with the "	+
						"message type [" + request.getMessageType() + "] ");				     
				}		
				break;	
		} // end of 'switch'				
	}
		
	/**
	 * Only explicit lock, commit and is-locked messages are held until recovery ends and then
	 * sent. Any other message arriving during recovery is dropped.
	 */
	private boolean needResending(int messageType)
	{
		switch (messageType)
		{
			case ExplicitLockMessage.messageId:
			case CommitMessage.messageId:
			case IsLockedMessage.messageId:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Loops while the chosen sender is already shut down. Each pass raises the failure through
	 * alert() and then waits for a new connection. If alert() returns false, the error is thrown
	 * instead. A null sender is passed straight through.
	 */
	private SocketSender waitInResend(byte[] bytes, int size) throws LockException
	{
		SocketSender sender = waitForConnection(bytes, size);
		if (sender == null)
		{
			return null; // this message is not sent
		}
		while (sender.isShutDown())
		{
			LockException err = new LockException(Msg.def.get(Msg.expSocketSendingCN, sender.toString()));
			if (!alert(err)) 
			{
				throw err;
			}
			sender = waitForConnection(bytes, size);
		}
		return sender;
	}
	
	/**
	 * The first byte of the message is its type id. The method throws when the service is shut
	 * down. During recovery, a message that need not be resent returns null; otherwise the caller
	 * blocks until recovery ends. Commit messages are routed to the cache-invalidation pool and
	 * all others to the normal pool.
	 */
	private SocketSender waitForConnection(byte[] bytes, int size) throws LockException
	{
		if (isShutdown)
		{
			throw new LockException(Msg.def.get(Msg.expMessageSendingCN, Message.toString(bytes)));
		} 
		if (isRecovering())
		{
			int msgType = bytes[0];
			if (!needResending(msgType))
			{
				if (log.canLogDebug())
				{
					log.debug("RemoteLockManager.resend() INFO: The " +
						"message [" + Message.toString(bytes, 0, size) + "] does not need to be resent."); 				
				}
				return null;
			}
			else
			{
				if (log.canLogDebug())
				{
					log.debug("RemoteLockManager.resend() INFO: The " +
						"message [" + Message.toString(bytes, 0, size) + 
						"] cannot be sent to the lock server ["	+ serverId +
						"].\n\t It will be resent after the recovery end.");												
				}
				try
				{
					synchronized (waitingMonitor)
					{
						// Waits in slices of the handshake timeout and rechecks both conditions
						// each time. isRecovering() takes this monitor inside waitingMonitor, and
						// endRecovery() takes waitingMonitor only after leaving its own
						// synchronized block.
						while (!isShutdown && isRecovering())
						{
							// wait for the end of recovering and then resend the message
							waitingMonitor.wait(mng.getSocketHandshakeTimeout());
						}
					}
					// A shutdown that ended the wait makes the message fail instead of being sent
					// on a pool that is being closed.
					if (isShutdown)
					{
						if (log.canLogDebug())
						{
							log.debug("RemoteLockManager.resend() WARNING:\n\t The " +
								"message [" + Message.toString(bytes, 0, size) + 
								"] recovery waiting has been stopped because the " + 
								toString() + " service has been shutted down.");
						}
						throw new LockException(Msg.def.get(Msg.expMessageSendingCN, Message.toString(bytes, 0, size)));	
					}
				}
				catch (InterruptedException ie)
				{
					// An interrupted wait is logged and turned into a LockException that carries
					// the interruption as its cause.
					if (log.canLogWarning())
					{
						log.warning(Msg.def.get(Msg.warningRecoveryMsgWaitingCN, Message.toString(bytes, 0, size)), ie);
					}
					throw new LockException(Msg.def.get(Msg.expMessageSendingCN, Message.toString(bytes, 0, size)), ie);
				}				
			}			
		}
		if (log.canLogDebug())
		{
			log.debug("RemoteLockManager.resend() INFO: The " +
				"message [" + Message.toString(bytes, 0, size) + 
				"] is going to be sent to the lock server ["	+ serverId + "]");
		}
		byte msgType = bytes[0];
		if (msgType == CommitMessage.messageId) // cache invalidation message
		{
			return cimSenderPool.getSender();
		}
		else
		{
			return normalSenderPool.getSender();
		}		
	}
		
}
