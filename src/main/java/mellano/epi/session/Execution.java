package mellano.epi.session;

/**
 * The interface representing the EPI execution session, designed to execute a job within another session.
 */
public interface Execution {

    /**
     * Run a job within the specified session.
     * 
     * @param job The job to run.
     * @param sessionId The session id.
     * @param fullReset whether the session context is fully reset when it is unset afterwards
     * @throws ExecBeanException on error.
     */
    void run(Runnable job, EpiSessionId sessionId, boolean fullReset) throws ExecBeanException;
}
