/*
 * Runs a caller's job inside a given session and wraps any failure in ExecBeanException. ejbCreate
 * has to run before run, because it fills the static log that run reads.
 */
package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 * Stateless session bean implementation of Execution.
 */
public class ExecutionSessionBean extends EpiStatelessSessionBean implements Execution {

    static final long serialVersionUID = 6621388708014418963L;
    private static Log s_Log;

    /**
     * Initializes the log and logs a warning on creation.
     */
    public void ejbCreate() {
        // The log is static, so only the first created instance looks it up.
        if (s_Log == null) {
            s_Log = LogManagerFactory.get().find(ClassLiteralHelperForExecutionSession.clazz);
        }
        if (s_Log.canLogWarning()) {
            s_Log.warning(Msg.def.get(Msg.wrnExecBeanDeprCN));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(Runnable job, EpiSessionId sessionId, boolean fullReset)
        throws ExecBeanException {
        try {
            setEpiSessionContext(sessionId);
            if (s_Log.canLogDebug()) {
                s_Log.debug("ExecutionSessionBean.run() called: job = " + job);
            }
            job.run();
            if (s_Log.canLogDebug()) {
                s_Log.debug("ExecutionSessionBean.run() completed: job = " + job);
            }
        } catch (Throwable t) {
            // Failures from setting the context count here too, so callers only ever see
            // ExecBeanException.
            throw new ExecBeanException(t);
        } finally {
            // A cleanup failure is only logged, so it cannot replace the job's exception.
            try {
                unsetEpiSessionContext(fullReset);
            } catch (Throwable t) {
                if (s_Log.canLogError()) {
                    String m = Msg.def.get(Msg.errExecBeanCleanupFailedCN);
                    s_Log.error(m, t);
                }
            }
        }
    }

}
