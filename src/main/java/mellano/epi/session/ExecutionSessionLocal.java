package mellano.epi.session;

import javax.ejb.EJBLocalObject;

/**
 * The local interface representing the EPI execution session, designed to execute a job within another session.
 */
public interface ExecutionSessionLocal extends EJBLocalObject, Execution {
}
