package mellano.epi.appserver;

import mellano.epi.session.EpiRunnable;

import javax.ejb.EJBLocalObject;

/**
 * A local EJB used to run an EpiRunnable.
 * @see mellano.epi.appserver.AsyncLocalBean
 * @see mellano.epi.appserver.AsyncLocalHome
 */
public interface  AsyncLocal extends EJBLocalObject {
	/**
	 * Runs the given command on this local EJB instance.
	 */
	public void run(EpiRunnable runomatic)  throws Exception ; 
}
