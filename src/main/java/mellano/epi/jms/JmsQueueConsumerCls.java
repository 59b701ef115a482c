/*
 * Wraps a JMS queue receiver behind the JmsConsumer operations, offering synchronous receive calls
 * and a listener mode. Each public call first creates the receiver lazily through initConsumer,
 * which binds the consumer to the thread that created it. Each call then runs the JMS work inside
 * the client connection's doAs, with failures returned as values and rethrown as JmsEpiException.
 * In listener mode a ListenerThread is submitted to a named thread pool: it either loops on
 * onReceive, dispatching each message inside a pooled session and optional user transaction, or,
 * for an async consumer, becomes the JMS listener and delivers through OnMessageRunnable.
 * isActive, messageListener, queueReceiver and initThread are shared between caller and listener
 * threads, and setMessageListener and close stop the listener before the receiver reference is
 * dropped.
 */
package mellano.epi.jms;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.session.EpiRunnable;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionException;
import mellano.epi.session.EpiSessionPool;
import mellano.epi.session.SessionManagerFactory;

import java.security.PrivilegedAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Queue based implementation of JmsConsumer.
 */
public class JmsQueueConsumerCls implements JmsConsumer {
	private static final Log log = LogManagerCls
			.findLog(JmsQueueConsumerCls.class);

	/**
	 * Shared pool from which the listener and delivery code borrow a session whenever the current
	 * thread has none set.
	 */
	private static final EpiSessionPool sessionPool = EpiSessionPool.getPool();

	private JmsManagerCls jmsManagerCls = null;

	private QueueReceiver queueReceiver = null;

	private MessageListener messageListener = null;

	private ListenerThread listenerThread = null;

	/**
	 * When true, close leaves the consumer registered with the manager; otherwise close removes
	 * it.
	 */
	private boolean bTemporary = false;

	/**
	 * When set, onReceive and OnMessageRunnable begin a user transaction around each delivery and
	 * end it afterwards.
	 */
	private boolean bAutostartXact = false;

	/**
	 * Length in ms of each receive slice in internalReceive; zero or less means a single receive
	 * with the whole timeout.
	 */
	private int sleepMillis = 50;

	/**
	 * Passed to the manager's onException with every reported failure, together with the
	 * exception.
	 */
	private long connectTimestamp;

	private Queue jmsQueue;

	/**
	 * Cleared once by close; after that every public entry point throws errNoJmsConnCN. Volatile
	 * so a polling loop on another thread sees the change.
	 */
	private volatile boolean isActive = true;

	/**
	 * Thread that ran initConsumer; while set, a further initConsumer call throws
	 * expShareJmsConsumerCN. Reset together with queueReceiver when the listener is replaced.
	 */
	private Thread initThread = null;

	/**
	 * Upper bound in ms for the interrupt loop in stopListener.
	 */
	private static final long interruptTimeoutCN = 60000;

	/**
	 * Selects JMS-driven delivery, where the ListenerThread is the receiver's listener, instead of
	 * the polling loop.
	 */
	private boolean isAsync = false;

	/**
	 * Only stores its arguments; the receiver is not created until first use.
	 */
	JmsQueueConsumerCls(JmsManagerCls jmsMng, Queue dest, boolean bTemporary,
			int sleepInReceive, long connectTimestamp, boolean asyncReceiver)
			throws JmsEpiException {
		this.jmsManagerCls = jmsMng;
		this.bTemporary = bTemporary;
		this.sleepMillis = sleepInReceive;
		this.connectTimestamp = connectTimestamp;
		this.jmsQueue = dest;
		this.isAsync = asyncReceiver;
	}

	public Message receive(final long timeout) throws JmsEpiException {
		if (log.canLogDebug())
			log.debug("JmsQueueConsumerCls.receive() called");
		if (!isActive) {
			throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
		}
		// Lazy creation of the receiver; throws if it was already initialized by another call
		// whose state has not been reset.
		if (messageListener == null && queueReceiver == null) {
			initConsumer();
		}
		final JmsQueueConsumerCls thisJmsCons = this;
		// PrivilegedAction.run cannot throw checked exceptions, so the action returns either the
		// message, null, or the exception, and the code below sorts the result by type.
		PrivilegedAction pa = new PrivilegedAction() {
			public Object run() {
				try {
					return thisJmsCons.internalReceive(timeout);
				} catch (Exception any) {
					if (any instanceof JmsEpiException)
						return (JmsEpiException) any;
					return new JmsEpiException(any.getLocalizedMessage(), any);
				}
			}
		};
		try {
			// doAs may also throw on its own; the catch below wraps anything that is not already a
			// JmsEpiException.
			Object ret = jmsManagerCls.getClientConnection().doAs(pa);
			if (ret == null)
				return null;
			// A non-null, non-Message result can only be the exception built inside the action.
			if (!(ret instanceof Message))
				throw (JmsEpiException) ret;
			return (Message) ret;
		} catch (Throwable e) {
			if (e instanceof JmsEpiException)
				throw (JmsEpiException) e;
			throw new JmsEpiException(e.getLocalizedMessage(), e);
		}
	}

	private Message internalReceive(long timeout) throws JmsEpiException {
		if (log.canLogDebug())
			log.debug("JmsQueueConsumerCls.internalReceive() called with the timeout = "
					+ timeout);
		// Works on a local copy of the receiver so a concurrent reset of the field cannot change
		// it in the middle of a receive.
		QueueReceiver tmpQR = queueReceiver;
		if (!isActive) {
			throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
		}
		if (messageListener == null && tmpQR == null) {
			initConsumer();
		}
		try {
			if (sleepMillis > 0) {
				if (log.canLogDebug())
					log
							.debug("JmsQueueConsumerCls.internalReceive() called with sleep of "
									+ sleepMillis + " milliseconds.");
				long waitInReceive = sleepMillis;
				long timeLeft = timeout;
				// Example: sleepMillis 50 and timeout 30 give a single 30 ms slice.
				if (timeout > 0 && timeout < sleepMillis) {
					waitInReceive = timeout;
				}
				// Trace with timeout 120 and sleepMillis 50: slices of 50 (70 left), 50 (20 left),
				// then 20 (0 left), after which it returns null. A timeout of zero or less is
				// never counted down, so the loop only ends on a message or when isActive turns
				// false.
				while (true) {
					Message msg = tmpQR.receive(waitInReceive);
					if (msg != null)
						return msg;
					if (timeout > 0) {
						timeLeft -= waitInReceive;
						if (timeLeft <= 0)
							break;
						if (timeLeft < sleepMillis)
							waitInReceive = timeLeft;
					}
					// Re-reads the field so a receiver replaced by another thread is used for the
					// next slice.
					tmpQR = queueReceiver;
					if (!this.isActive || waitInReceive <= 0)
						break;
				}
				return null;
			} else {
				if (log.canLogDebug())
					log
							.debug("JmsQueueConsumerCls.internalReceive() called without sleep");
				// The timeout goes straight to JMS receive, where 0 blocks until a message
				// arrives.
				return tmpQR.receive(timeout);
			}
		} catch (Throwable e) {
			// Every failure, including one caused by interrupting the listener thread, becomes
			// JmsEpiException; onReceive then uses the thread's interrupt state to tell a stop
			// request from a real error.
			throw new JmsEpiException(e.getLocalizedMessage(), e);
		}
	}

	public Message receiveNoWait() throws JmsEpiException {
		if (log.canLogDebug())
			log.debug("JmsQueueConsumerCls.receiveNoWait() called");
		if (!isActive) {
			throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
		}
		if (messageListener == null && queueReceiver == null) {
			initConsumer();
		}
		PrivilegedAction pa = new PrivilegedAction() {
			public Object run() {
				try {
					Message msg = queueReceiver.receiveNoWait();
					return msg;
				} catch (Throwable e) {
					// Unlike receive, a failure here is also reported to the manager's onException
					// before being returned.
					JmsEpiException jmsException = new JmsEpiException(e
							.getLocalizedMessage(), e);
					jmsManagerCls.onException(jmsException, connectTimestamp,
							true);
					return jmsException;
				}
			}
		};
		try {
			Object ret = jmsManagerCls.getClientConnection().doAs(pa);
			if (ret == null)
				return null;
			if (!(ret instanceof Message))
				throw (JmsEpiException) ret;
			return (Message) ret;
		} catch (Throwable e) {
			if (e instanceof JmsEpiException)
				throw (JmsEpiException) e;
			throw new JmsEpiException(e.getLocalizedMessage(), e);
		}
	}

	public MessageListener getMessageListener() throws JmsEpiException {
		if (log.canLogDebug())
			log.debug("JmsQueueConsumerCls.getMessageListener() called");
		if (!isActive) {
			throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
		}
		if (messageListener == null && queueReceiver == null) {
			initConsumer();
		}
		PrivilegedAction pa = new PrivilegedAction() {
			public Object run() {
				try {
					return queueReceiver.getMessageListener();
				} catch (javax.jms.JMSException e) {
					JmsEpiException jmsException = new JmsEpiException(e
							.getLocalizedMessage(), e);
					// The failure is reported to the manager only when it is not already in
					// recovery.
					if (!jmsManagerCls.isRecovery())
						jmsManagerCls.onException(jmsException, connectTimestamp,
								true);
					return jmsException;
				}
			}
		};
		try {
			Object ret = jmsManagerCls.getClientConnection().doAs(pa);
			// null is a valid result, meaning no listener is set on the receiver.
			if (ret != null && !(ret instanceof MessageListener))
				throw (JmsEpiException) ret;
			return (MessageListener) ret;
		} catch (ClientConnectionException e) {
			throw new JmsEpiException(e.getLocalizedMessage(), e);
		}
	}

	public void setMessageListener(MessageListener messageListener)
			throws JmsEpiException {
		setMessageListener(messageListener, true);
	}

	public void setMessageListener(MessageListener messageListener,
			boolean startListener) throws JmsEpiException {
		// Order matters: detach the JMS listener, stop the old thread, reset receiver and
		// initThread so the next thread may initialize, then install the new listener and
		// optionally start it.
		if (log.canLogDebug())
			log
					.debug("JmsQueueConsumerCls.setMessageListener() called: isAsync - "
							+ this.isAsync);
		if (isAsync) {
			if (queueReceiver != null) {
				try {
					// Detaches the ListenerThread from JMS delivery; if that fails, the consumer
					// is deregistered from the manager before the exception is thrown.
					queueReceiver.setMessageListener(null);
				} catch (javax.jms.JMSException e) {
					jmsManagerCls.removeConsumer(this);
					throw new JmsEpiException(e.getLocalizedMessage(), e);
				}
			}
		}
		if (listenerThread != null) {
			// Blocks until the old thread clears its current-thread marker or interruptTimeoutCN
			// ms have passed.
			listenerThread.stopListener();
			listenerThread = null;
			// The receiver went with the stopped thread's session, so the next listener thread
			// creates its own.
			synchronized (this) {
				initThread = null;
				queueReceiver = null;
			}
		}
		this.messageListener = messageListener;
		// Passing null only stops the current listener without starting a new one.
		if (startListener && this.messageListener != null)
			startListener();
	}

	public void startListener() {
		// Requires a listener and no running thread; the new thread is submitted to the manager's
		// named pool through EpiSessionContext.run.
		if (listenerThread != null)
			throw new EpiIllegalStateException(Msg.def.get(Msg.errListenerThreadAlreadyStartedCN));
		if (messageListener == null)
			throw new EpiIllegalStateException(Msg.def.get(Msg.errMessageListenerNotSetCN));
		if (messageListener != null) {
			listenerThread = new ListenerThread(this);
			try {
				EpiSessionContext.run(this.jmsManagerCls.getThreadPoolName(),
						listenerThread);
			} catch (InterruptedException e) {
				// An interrupt during submission is only logged; listenerThread stays assigned, so
				// further startListener calls throw errListenerThreadAlreadyStartedCN until
				// setMessageListener resets it.
				if (log.canLogError())
					log.error(
							"JmsQueueConsumerCls.setMessageListener interrupted",
							e);
			}
		}
	}

	public void close() throws JmsEpiException {
		if (log.canLogDebug())
			log.debug("JmsQueueConsumerCls.close() called");
		// Repeated calls return at once, since only the first finds isActive set.
		if (!this.isActive)
			return;
		// Cleared before teardown so a polling loop ends after its current slice and other entry
		// points refuse work.
		this.isActive = false;
		final JmsQueueConsumerCls queueConsumer = this;
		PrivilegedAction pa = new PrivilegedAction() {
			public Object run() {
				if (queueConsumer.messageListener != null) {
					try {
						// Stops the listener thread before the receiver is closed; errors here and
						// below are logged at debug level only.
						queueConsumer.setMessageListener(null);
					} catch (Throwable e) {
						if (log.canLogDebug())
							log.debug(e.getLocalizedMessage(), e);
					}
				}
				if (queueConsumer.queueReceiver != null) {
					try {

						queueConsumer.queueReceiver.close();
					} catch (Throwable e) {
						if (log.canLogDebug())
							log.debug(e.getLocalizedMessage(), e);
					}
				}
				return null;
			}
		};
		try {
			Object ret = jmsManagerCls.getClientConnection().doAs(pa);
			if (ret == null)
				return;
			throw (JmsEpiException) ret;
		} catch (ClientConnectionException e) {
			// A connection failure during close is logged, not thrown.
			if (log.canLogError())
				log.error(e.getLocalizedMessage(), e);
		} finally {
			// Runs even if doAs failed: the receiver is dropped and, unless temporary, the
			// consumer is deregistered.
			queueReceiver = null;
			if (!this.bTemporary)
				this.jmsManagerCls.removeConsumer(this);
		}
	}

	void setAutoStartXact(boolean bAutostartXact) {
		this.bAutostartXact = bAutostartXact;
	}

	boolean isAutostartXact() {
		return bAutostartXact;
	}

	/**
	 * Creates the queue receiver and, for an asynchronous consumer, registers
	 * the ListenerThread as its message listener.
	 * 
	 * @throws JmsEpiException -
	 *             exception if any.
	 */
	synchronized void initConsumer() throws JmsEpiException {
		if (log.canLogDebug())
			log
					.debug("JmsQueueConsumerCls.initConsumer() called: isAsync - "
							+ this.isAsync);
		// The check runs under the method's lock, so one thread creates the receiver; any later
		// call, even from the same thread, throws until setMessageListener clears initThread.
		if (initThread == null) {
			initThread = Thread.currentThread();
			QueueSession queueSession = jmsManagerCls.getQueueSession();

			queueReceiver = jmsManagerCls.createReceiver(queueSession, jmsQueue);
			if (this.isAsync) {
				try {
					// For an async consumer the ListenerThread becomes the JMS listener, so
					// messages arrive through its onMessage.
					queueReceiver.setMessageListener(listenerThread);
				} catch (JMSException e) {
					jmsManagerCls.removeConsumer(this);
					throw new JmsEpiException(e.getLocalizedMessage(), e);
				}
			}
		} else {
			throw new JmsEpiException(Msg.def.get(Msg.expShareJmsConsumerCN,
					initThread.toString(), this.toString()));
		}
	}

	/**
	 * Runs on a pool thread and also serves as the JMS listener of an async consumer. currThread
	 * records the pool thread while it works so stopListener can interrupt it, and bOnMessage
	 * marks a delivery in progress, during which no interrupt is sent.
	 */
	private static class ListenerThread implements Runnable, MessageListener {
		/**
		 * Cleared by stopListener or by a receive failure that was not an interrupt; ends the loop
		 * and blocks further onMessage deliveries.
		 */
		private volatile boolean bRunning = true;

		private JmsQueueConsumerCls consumer;

		private Thread currThread = null;

		private volatile boolean bOnMessage = false;

		private Object threadMonitor = new Object();

		/**
		 * JMS data detached from the pool thread when run ends in async mode, so it outlives the
		 * thread; closed by stopListener.
		 */
		private JmsData asyncJmsData = null;

		private ListenerThread(JmsQueueConsumerCls consumer) {
			this.consumer = consumer;
		}

		public void onMessage(Message message) {
			// Reads the consumer's current listener on every call, so a listener replaced later is
			// the one used.
			MessageListener userListener = this.consumer.messageListener;
			if (userListener == null)
				throw new EpiIllegalStateException(Msg.def.get(Msg.errMessageListenerNotSetCN));
			System.out.println("ListenerThread.onMessage(): " + message.toString());
			if (log.canLogDebug())
				log.debug(userListener.getClass().getName() + ".onMessage( "
						+ message.toString() + ") started");
			synchronized (this) {
				if (!bRunning)
					throw new EpiIllegalStateException(Msg.def.get(Msg.errMessageListenerNotSetCN));
				// While bOnMessage is set, interruptCurrentThread leaves the thread alone.
				bOnMessage = true;
			}
			try {
                // A session is pushed only if none is set, while the finally block pops every
                // session left on the thread.
                if (!EpiSessionContext.isSessionSet()) {
                    EpiSessionContext sess = sessionPool.getSession();
                    sess.pushCurrentSession();
                }
				OnMessageRunnable onMessageCmd = new OnMessageRunnable(
						this.consumer, message);
				// When the server's execute returns false the delivery runs inline on this thread;
				// either way an error stored by the runnable is rethrown to the provider.
				if (AppServerInfoFactory.get().execute(onMessageCmd)) {
				} else
					onMessageCmd.run();
				if (onMessageCmd.onMessageError != null)
					throw onMessageCmd.onMessageError;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e) {
				if (log.canLogError())
					log.error(e.getLocalizedMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			} finally {
				synchronized (this) {
					bOnMessage = false;
				}
				// Also clears the interrupt flag of the thread that delivered the message.
				unsetCurrentThread();
				while (EpiSessionContext.isSessionSet()) {
					try {
						EpiSessionContext sess = EpiSessionContext
								.getCurrentSession();
						sess.popCurrentSession();
					} catch (Throwable t) {
						if (log.canLogError())
							log.error(t.getLocalizedMessage(), t);
					}
				}
			}
		}

		/**
		 * Receives a message and executes the listener routine. Return value
		 * is used to decide whether to call it again to continue doing
		 * receives.
		 * 
		 * @return false if need to stop receiving consecutive message.
		 */
		private boolean onReceive() {
			EpiSessionContext sessCtx = null;
			UserTransaction xact = null;
			try {
				// Reuses the session already on the thread or pushes a pooled one.
				if (EpiSessionContext.isSessionSet()) {
					sessCtx = EpiSessionContext.getCurrentSession();
				} else {
					sessCtx = sessionPool.getSession();
					sessCtx.pushCurrentSession();
				}
				if (this.consumer.isAutostartXact()) {
					xact = sessCtx.getUserTransaction();
					try {
						xact.begin();
						if (log.canLogDebug())
							log
									.debug("JMS ListenerThread: starting xact. xact status = "
											+ xact.getStatus());
					} catch (Exception e) {
						if (log.canLogError()) {
							log.error(e.getLocalizedMessage(), e);
						}
						// Failure to begin the transaction is the only case that returns false and
						// ends the polling loop.
						return false;
					}
				}
				// Read the listener each time, it may be changed after the
				// listener was started. Without a listener nobody listens on
				// this queue, so nothing is received.
				MessageListener globalListener = this.consumer.messageListener;
				Message msg = null;
				if (null != globalListener)
					msg = this.consumer.internalReceive(0);
				if (log.canLogDebug())
					try {
						log
								.debug("JMS ListenerThread: recvd msg xact status = "
										+ ((xact == null) ? "null" : (""
												+ xact.getStatus())));
					} catch (SystemException e) {
					}
				if (msg != null) {
					try {
						this.bOnMessage = true;
						// Clears a pending stop interrupt so it does not reach the user's
						// listener; bOnMessage keeps new interrupts away while it runs.
						Thread.interrupted(); // clear interruption
						globalListener.onMessage(msg);
					} finally {
						this.bOnMessage = false;
					}
					Object[] objs = new Object[] { msg };
					MessageListenerTest.get().test(objs);
				}
				return true;
			} catch (JmsEpiException e) {
				if (log.canLogDebug())
					log.debug("ListenerThread.run() JmsEpiException exception "
							+ e);
				// An interrupted thread is treated as a stop request from stopListener; any other
				// failure stops this listener and is passed to the manager's onException with
				// connectTimestamp.
				if (this.isCurrentThreadInterrupted()) {
					unsetCurrentThread();
					if (log.canLogDebug())
						log
								.debug("JmsQueueConsumerCls.ListenerThread interrupted");
				} else {
					unsetCurrentThread();
					bRunning = false;
					if (log.canLogError()) {
						log.error(e.getLocalizedMessage(), e);
						MessageListenerTest.get().onException(e);
					}
					if (log.canLogDebug())
						log
								.debug("ListenerThread.run() before onException "
										+ e
										+ " BootstrapFactory.get().getAgent().getStatus() = "
										+ BootstrapFactory.get().getAgent()
												.getStatus());
					this.consumer.jmsManagerCls.onException(e,
							this.consumer.connectTimestamp, true);
					if (log.canLogDebug())
						log
								.debug("ListenerThread.run() after onException "
										+ e
										+ " BootstrapFactory.get().getAgent().getStatus() = "
										+ BootstrapFactory.get().getAgent()
												.getStatus());
				}
				// Returns true in both branches, so whether the loop continues is decided by
				// bRunning alone.
				return true;
			} catch (EpiSessionException e) {
				if (log.canLogError())
					log.error(e.getLocalizedMessage(), e);
				// Session, state and other failures are logged, and the loop keeps running.
				return true;
			} catch (EpiIllegalStateException re) {
				if (log.canLogDebug())
					log.debug(re.getLocalizedMessage(), re);
				return true;
			} catch (RuntimeException re) {
				if (log.canLogError())
					log.error(re.getLocalizedMessage(), re);
				return true;
			} catch (Exception e) {
				if (log.canLogError())
					log.error(e.getLocalizedMessage(), e);
				return true;
			} finally {
				try {
					// Only an active transaction is committed, and one marked for rollback is
					// rolled back. One the listener already ended is left as it is.
					if (xact != null && xact.getStatus() ==
							Status.STATUS_ACTIVE)
						xact.commit();
					else if (xact != null && xact.getStatus() ==
							Status.STATUS_MARKED_ROLLBACK)
						xact.rollback();
				} catch (Throwable t) {
					if (log.canLogError())
						log.error(t.getLocalizedMessage(), t);
				}
				// Pops every session on the thread; the block below pushes a fresh one for the
				// next iteration while running and not in graceful shutdown, replacing an invalid
				// session from the pool.
				if (EpiSessionContext.isSessionSet()) {
					try {
						while (EpiSessionContext.isSessionSet()) {
							try {
								EpiSessionContext sess = EpiSessionContext
										.getCurrentSession();
								sess.popCurrentSession();
							} catch (Throwable t) {
								if (log.canLogError())
									log.error(t.getLocalizedMessage(), t);
							}
						}
					} catch (Throwable t) {
						if (log.canLogError())
							log.error(t.getLocalizedMessage(), t);
					}
				}
				try {
					if (SessionManagerFactory.get().isGracefulShutdown()) {
						if (log.canLogInfo())
							log.info(Msg.def.get(Msg.infJmsListenetStoppedCN, this.consumer.jmsManagerCls
									.toString()));
					}

					else if (this.bRunning) {
						if (sessCtx == null || !sessCtx.isValidSession())
							sessCtx = JmsQueueConsumerCls.sessionPool
									.getSession();
						sessCtx.pushCurrentSession();
					}
				} catch (Throwable t) {
					if (log.canLogError())
						log.error(t.getLocalizedMessage(), t);
				}
			}
		}

		private void stopListener() {
			if (log.canLogDebug())
				log.debug("JmsQueueConsumerCls.stopListener started");
			// Clearing bRunning first stops the polling loop and refuses further onMessage
			// deliveries.
			this.bRunning = false;
			long start = System.currentTimeMillis();
			// Busy-waits, interrupting repeatedly, until the thread clears currThread or
			// interruptTimeoutCN ms (60000) have passed. A thread still set afterwards is reported
			// with errFailedToStopListenerThread.
			while (getCurrentThread() != null) {
				if ((System.currentTimeMillis() - start) < interruptTimeoutCN)
					this.interruptCurrentThread();
				else
					break;
			}
			// Closes the JMS data saved by an async run once the thread is gone or the wait timed
			// out.
			JmsData tmp = asyncJmsData;
			if (tmp != null) {
				try {
					tmp.close();
				} catch (Throwable ex) {
					if (log.canLogError())
						log.error(ex.getLocalizedMessage(), ex);
				}
			}
			Thread tmpThread = getCurrentThread();
			if (tmpThread != null) {
				if (log.canLogError())
					log.error(Msg.def.get(Msg.errFailedToStopListenerThreadCN,
							String.valueOf(tmpThread),
							String.valueOf(interruptTimeoutCN)));
			}
			if (log.canLogDebug())
				log.debug("JmsQueueConsumerCls.stopListener ended");
		}

		private Thread getCurrentThread() {
			synchronized (this.threadMonitor) {
				return this.currThread;
			}
		}

		private void setCurrentThread(Thread thread) {
			synchronized (this.threadMonitor) {
				currThread = thread;
			}
		}

		private void unsetCurrentThread() {
			synchronized (this.threadMonitor) {
				currThread = null;
				// Clearing the interrupt flag here lets a thread that is ending swallow a stop
				// interrupt still pending.
				Thread.interrupted();
			}
		}

		private void interruptCurrentThread() {
			synchronized (this.threadMonitor) {
				// No interrupt while a message is being delivered, so the user's listener code is
				// not interrupted.
				if (currThread != null && !bOnMessage)
					currThread.interrupt();
			}
		}

		private boolean isCurrentThreadInterrupted() {
			synchronized (this.threadMonitor) {
				return (currThread != null && currThread.isInterrupted());
			}
		}

		public void run() {
			JmsManagerCls jmsCls = this.consumer.jmsManagerCls;
			// Saves thread-specific JMS data for this pool thread; the outer finally releases it,
			// keeping the data only when cleanJmsData ends up false.
			jmsCls.saveInThreadLocal(true); // Save the thread specific data
			boolean cleanJmsData = true;
			try {
				Bootstrap.isStarted(true);
				if (log.canLogDebug())
					log.debug("JmsQueueConsumerCls.ListenerThread started");
				// The loop may run for as long as the listener lives, so stuck-thread detection is
				// turned off for this job.
				AppServerInfoFactory.get().suppressStuckThreadDetectionForCurrentJob();
				PrivilegedAction pa = new PrivilegedAction() {
					public Object run() {
						setCurrentThread(Thread.currentThread());
						try {
							// A thread stopped before it got here leaves the consumer to the next one.
							if (bRunning)
								consumer.initConsumer();
						} catch (JmsEpiException initEx) {
							log.error(initEx.getLocalizedMessage(), initEx);
							// An initialization failure stops the thread before the loop starts.
							unsetCurrentThread();
							bRunning = false;
						}
						boolean isCreated = false;
						while (bRunning) {
							if (consumer.isAsync) {
								return Boolean.FALSE; // to indicate the thread's
														// JMS data must be kept
							}
							if (!onReceive())
								break;
						}
						if (log.canLogDebug())
							log.debug("JmsQueueConsumerCls.ListenerThread stopped");
						return Boolean.TRUE;
					}
				};
				try {
					if (!EpiSessionContext.isSessionSet()) {
						EpiSessionContext session = sessionPool.getSession();
						session.pushCurrentSession();
					}
					Object rn = this.consumer.jmsManagerCls.getClientConnection()
							.doAs(pa);
					if (rn instanceof Boolean) {
						// Boolean.FALSE comes only from the async branch; the thread's JMS data is
						// then moved into asyncJmsData. Any failure leaves cleanJmsData true.
						cleanJmsData = ((Boolean) rn).booleanValue();
						if (!cleanJmsData)
							this.asyncJmsData = this.consumer.jmsManagerCls
									.removeJmsDataFromThread();
					}
				} catch (Throwable e) {
					if (log.canLogError())
						log.error(e.getLocalizedMessage(), e);
				} finally {
					unsetCurrentThread();
					// pop the current session of this listener thread
					if (EpiSessionContext.isSessionSet()) {
						try {
							EpiSessionContext session = EpiSessionContext
									.getCurrentSession();

							session.popCurrentSession();
						} catch (Throwable t) {
							if (log.canLogError())
								log.error(t.getLocalizedMessage(), t);
						}
					}
				}
			} finally {
				jmsCls.saveInThreadLocal(false, cleanJmsData); // Cleanup the thread
				// specific
				// data
			}
		}
	}

	/**
	 * Class is used to deliver a message to the listener in EpiSession context.
	 */
	private static class OnMessageRunnable extends EpiRunnable {

		/**
		 * Delivers one message with a session and optional transaction; errors are stored in
		 * onMessageError instead of thrown so ListenerThread.onMessage can rethrow them after
		 * execution.
		 */
		private JmsQueueConsumerCls consumer;

		private Message message;

		private RuntimeException onMessageError = null;

		private OnMessageRunnable(JmsQueueConsumerCls consumer, Message message) {
			this.consumer = consumer;
			this.message = message;
		}

		public void run() {
			EpiSessionContext sessCtx = null;

			MessageListener userListener = this.consumer.messageListener;
			UserTransaction xact = null;
			try {

				if (EpiSessionContext.isSessionSet()) {
					sessCtx = EpiSessionContext.getCurrentSession();
				} else {
					sessCtx = sessionPool.getSession();
					sessCtx.pushCurrentSession();
				}
				if (this.consumer.isAutostartXact()) {
					xact = sessCtx.getUserTransaction();
					xact.begin();
					if (log.canLogDebug())
						log.debug(userListener.getClass().getName()
								+ ": starting xact. xact status = "
								+ xact.getStatus());
				}
				// Clears any interrupt left on the executing thread before user code runs.
				Thread.interrupted(); // clear interruption
				this.consumer.messageListener.onMessage(this.message);
				Object[] objs = new Object[] { message };
				MessageListenerTest.get().test(objs);
			} catch (Throwable e) {
				if (log.canLogInfo())
					log.info(e.getLocalizedMessage(), e);
				if (e instanceof JmsEpiException)
					MessageListenerTest.get().onException((JmsEpiException) e);
				// A checked exception is wrapped so onMessageError always holds a
				// RuntimeException.
				if (e instanceof RuntimeException)
					this.onMessageError = (RuntimeException) e;
				else
					this.onMessageError = new RuntimeException(e.getMessage(), e);
			} finally {
				try {
					if (xact != null) {
						// Commits only an active transaction; any other status is rolled back, and
						// a failing rollback is only logged.
						if (xact.getStatus() == Status.STATUS_ACTIVE)
							xact.commit();
						else
							xact.rollback();
					}
				} catch (Throwable t) {
					if (log.canLogError())
						log.error(t.getLocalizedMessage(), t);
				}
			}
			if (log.canLogDebug())
				log.debug(userListener.getClass().getName() + ".onMessage( "
						+ message.toString() + ") ended");
		}

		public void stopRunning(boolean status) {
		}

		public void startRunning() {
		}
	}
}
