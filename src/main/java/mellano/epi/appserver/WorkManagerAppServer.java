package mellano.epi.appserver;

import mellano.epi.concurrent.ThreadPoolCls;
import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiRunnable;
import mellano.epi.util.ResourceUtil;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Base class to support all appservers that require
 * a <code>commonj.work.WorkManager</code>. Implements the execute method to schedule
 * <code>WorkManager.schedule</code> and provides hooks for processing rejected work.
 * <p/>
 * To support asynchronous execution, the implementing subclass must create
 * the <code>AsyncLocal</code> EJB in <code>createAsyncLocal</code>.
 */
public abstract class WorkManagerAppServer extends AppServerInfoBase {

	/**
	 * Used by the static MyWork as well, so it must stay static.
	 */
	private static Log log = LogManagerFactory.get().find(WorkManagerAppServer.class);

	/**
	 * Passed unchanged to createAsyncLocal by init.
	 */
	private static final String defAyncBeanJndiSuffixCN = "/mellano/epi/appserver/AsyncLocal";

	/**
	 * Null until init succeeds. The pool variant of execute throws when it is null, while the
	 * single-argument variant returns false.
	 */
	private AsyncLocal asyncLocal;

	/**
	 * @param settings
	 */
	public WorkManagerAppServer(Map settings) {
		super(settings);
	}

	/**
	 * Subclass implements, calling the method on a static helper for their app server.
	 * @param jndiName
	 * @return AsyncLocal, An instance of the AsyncLocal Epi Bean
	 * @throws Exception
	 */
	protected abstract AsyncLocal createAsyncLocal(String jndiName) throws Exception;

	/**
	 * Subclasses implement this method for Application Server specific work rejection processing.
	 * @param event
	 * @param command
	 * @param pool the JNDI name of the EPI ThreadPool whose WorkManager rejected the work
	 */
	protected abstract void onWorkRejected(WorkEvent event, EpiRunnable command, String pool);

	/**
	 * The pools are the application server's work managers.
	 */
	public boolean useAppserverThreadPool() {
		return true;
	}

	/**
	 * Looks up each pool's JNDI name (the default pool without one: its default name) to the
	 * application server's <code>WorkManager</code> and keeps it as the pool's appserver data. A
	 * failed lookup is logged and leaves the pool without one: execute then refuses its jobs.
	 */
	public void initThreadPool(ThreadPoolItem[] tpList) {
		InitialContext ic = null;
		try {
			ic = new InitialContext();
			for (int i = 0; i < tpList.length; i++) {
				String jndiName = tpList[i].getJndiName() == null ? ThreadPoolCls.defaultThreadPoolJndiNameCN : tpList[i].getJndiName();
				try {
					tpList[i].setAppserverData((WorkManager) ic.lookup(jndiName));
				} catch (Exception e) {
					if (log.canLogWarning()) log.warning(Msg.def.get(Msg.wrnMisconfiguredWorkManagerCN, tpList[i].getName(), jndiName), e);
				}
			}
		} catch (NamingException e) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.expWmLookupCN), e);
		} finally {
			ResourceUtil.close(ic);
		}
	}

	/**
	 * Execute using Application Server <code>WorkManager</code> held by EPI's
	 * ThreadPool configuration.
	 * @param pool ThreadPool that holds the <code>WorkManager</code>
	 * @param command EpiRunnable subclass containing code to execute
	 */
	public void execute(ThreadPoolItem pool, EpiRunnable command) {
		if (log.canLogDebug()) log.debug("AppServerInfoCls.execute() for ThreadPool: "+pool.getName()+" jndiName = "+pool.getJndiName());
		// ThreadPool holds the WorkManager to schedule on
		WorkManager wm = (WorkManager)pool.getAppserverData();
		// The pool must carry a WorkManager as its appserver data. Any other type fails the cast
		// here, before the try block, so the exception is not wrapped.
		if (wm == null) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.expNoWorkMgrCN, pool.getName()));
		}
		if (asyncLocal == null) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.expNoAsyncBeanCN));
		}
    
		try {
			// schedule only queues the work, and the command runs later on a WorkManager thread.
			// Rejection is reported through the listener to onWorkRejected, not thrown here.
			wm.schedule(new MyWork(command,asyncLocal), new MyWorkListener(pool.getJndiName(),command));

		} catch (Exception e) {
			// Exceptions from scheduling are rethrown unchecked, with the original as cause.
			throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Run the command through the AsyncLocal bean
	 * @param command
	 * @return true if the command was run, false if no AsyncLocal is available
	 */
	public boolean execute(EpiRunnable command) {
		if (log.canLogDebug()) log.debug("AppServerInfoCls.execute()");
		if (asyncLocal == null) {
			if (log.canLogWarning()) log.warning(Msg.def.get(Msg.expNoAsyncBeanCN));
			return false;
		}
    
		try {
			// There is no fallback: a failure here is rethrown, never retried on another path.
			asyncLocal.run(command);
			return true;
		} catch (Exception e) {
			// Failures are not hidden behind a fallback run
			throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
		}
	}
    
	/**
	 * @param sessionContext passed to this method by the enclosing EJB
	 */
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);
		try {
			// A failure is only logged and asyncLocal stays null. Callers then get the behaviour
			// described for each execute variant.
			asyncLocal = createAsyncLocal(defAyncBeanJndiSuffixCN);
		}
		catch (Exception e) {
			// Don't fail here; execution fails later only if an AsyncLocal is actually needed
			if (log.canLogError()) log.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return true if the Application Server supports a reliable WorkManager implementation
	 */
	protected boolean isWorkManagerReliable() {
		// Subclasses override this for servers whose WorkManager is not reliable.
		return true;  
	}

	/**
	 * Work class that holds and runs an EpiRunnable
	 */
	private static class MyWork implements Work {
		private EpiRunnable cmd;
		private volatile Thread thread = null;
		private AsyncLocal asyncLocal;

		MyWork(EpiRunnable cmd, AsyncLocal asyncLocal) {
			if (log.canLogDebug()) log.debug("MyWork() called on instance: "+this.toString());
			this.cmd = cmd;
			this.asyncLocal = asyncLocal;
		}
    
		/**
		 * @see commonj.work.Work#release()
		 */
		public void release() {
			Thread t = thread;
			if (t != null) {
				t.interrupt();
			}
		}

		/**
		 * @see commonj.work.Work#isDaemon()
		 */
		public boolean isDaemon() {
			// Non-daemon work is treated by commonj as short-lived and may run on a pooled thread.
			return false;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				thread = Thread.currentThread();
				if (log.canLogDebug()) log.debug("MyWork.run() called on instance: "+this.toString()+" daemon = "+this.isDaemon());
				// Uses the AsyncLocal captured when the work was scheduled, not the current field
				// of the outer object.
				asyncLocal.run(cmd);
			} catch (Exception e) {
				// Rethrow a wrapped exception so that thread exceptions appear in log
				String m = Msg.def.get(Msg.expFailedToRunJobCN,(cmd == null ? String.valueOf(null) : cmd.toString()));
				// A null command is reported as "null" in the message.
				throw new EpiIllegalStateException(m, e);
			} finally {
				// Clears the thread reference whether the run succeeded or failed.
				thread = null;
			}
		};
	}

	/**
	 * Passes rejected work on to onWorkRejected.
	 */
	private class MyWorkListener implements WorkListener {
		private EpiRunnable cmd;
		private String pool;
    
		MyWorkListener(String pool, EpiRunnable cmd) {
			this.pool = pool;
			this.cmd = cmd;
		}
    
		/**
		 * @see commonj.work.WorkListener#workAccepted(commonj.work.WorkEvent)
		 */
		public void workAccepted(WorkEvent event) {
		}
    
		/**
		 * @see commonj.work.WorkListener#workRejected(commonj.work.WorkEvent)
		 */
		public void workRejected(WorkEvent event) {
			onWorkRejected(event,cmd,pool);
		}
    
		/**
		 * @see commonj.work.WorkListener#workStarted(commonj.work.WorkEvent)
		 */
		public void workStarted(WorkEvent event) {
		}
    
		/**
		 * @see commonj.work.WorkListener#workCompleted(commonj.work.WorkEvent)
		 */
		public void workCompleted(WorkEvent event) {
		}

	}
    
}
