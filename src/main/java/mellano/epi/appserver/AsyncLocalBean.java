package mellano.epi.appserver;

import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.session.EpiRunnable;
import mellano.epi.session.EpiSessionPool;
import mellano.epi.session.EpiStatelessSessionBean;
import mellano.epi.util.FirstTime;

/**
 * Local Stateless Session Bean used to execute an EpiRunnable
 * in a different EJB thread.
 * @see mellano.epi.appserver.AsyncLocal
 */
public class AsyncLocalBean extends EpiStatelessSessionBean {
	static final long serialVersionUID = 1L;
	
    public void release() {
    }
    
	public void ejbCreate() {
		if(log.canLogDebug()) {
			log.debug("AsyncLocalBean.ejbCreate() called");
		}
	}
	
    /**
     * Calls the run method of the Runnable with a new EJB pooled instance 
     * of this class.
     * @param command the command to run
     * @see mellano.epi.session.EpiRunnable
     */
	public void run(EpiRunnable command) {
        
	    // Runs before the try, so an exception from the dequeue check reaches the caller instead
	    // of being logged.
	    if (isAlreadyDequeued(command)) {
	        return;
	    }
	    
	    try {
			if(log.canLogDebug()) {
				ThreadPoolItem item = command.getThreadPool();
				if(item != null) {
					log.debug("AsyncLocalBean.run() called for ThreadPool: " + item.getName());
				}
			}
			if (command != null) {
				command.run(this);
			}
		}
		catch (Exception unhandled) {
			// Failures of the command are logged, not rethrown, so the caller never sees them.
			if(log.canLogError()) {
				String schmuck = (command==null) ? String.valueOf(command) : command.toString(); 
				String msg = Msg.def.get(Msg.expExceptionDuringRunnableCN, schmuck, unhandled.getLocalizedMessage());
				log.error(msg, unhandled);
			}
		}
	}

	/**
	 * Unless the work manager is reliable, marks the command as dequeued.
	 * @param command the command to check
	 * @return true if the command had already been dequeued
	 */
    private boolean isAlreadyDequeued(EpiRunnable command) {
        // The cast requires the registered AppServerInfo to be a WorkManagerAppServer; any other
        // type throws ClassCastException.
        WorkManagerAppServer appServer = (WorkManagerAppServer) AppServerInfoFactory.get();
        if (!appServer.isWorkManagerReliable()) {
            // testAndSetIsDequeued marks the command, so only the first run call for a command
            // goes on; later ones return here.
            if (command.testAndSetIsDequeued()) {
                String isDequeuedBugKey = "IsAlreadyDequeued"; //$NON-NLS-1$
                // The repeat is reported on its first occurrence, and every time while debug
                // logging is on.
                boolean isFirstTime = mellano.epi.util.FirstTime.isFirst(AsyncLocalBean.class, isDequeuedBugKey);
                if (isFirstTime || log.canLogDebug()) {
                    String schmuck = (command==null) ? String.valueOf(command) : command.toString();
                    String m = Msg.def.get(Msg.wrnSameWorkItemEncounteredTwiceCN, schmuck); //$NON-NLS-1$
                    if (log.canLogWarning()) {
                        log.warning(m);
                    } else if (log.canLogDebug()) {
                        log.debug(m);
                    }
                }
                return true;
            }
                
            
            
        }
        return false;
    }

	private static final Log log = LogManagerCls.findLog(AsyncLocalBean.class);	
    private static EpiSessionPool sessionPool = EpiSessionPool.getPool();


    
    
}
