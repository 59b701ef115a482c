package mellano.epi.appserver;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the AsyncLocal EJB.
 * @see mellano.epi.appserver.AsyncLocal
 * @see mellano.epi.appserver.AsyncLocalBean
 */
public interface AsyncLocalHome extends EJBLocalHome {
    /**
     * Creates an AsyncLocal EJB.
     * @return an AsyncLocal EJB
     * @throws javax.ejb.CreateException
     */
    public AsyncLocal create() throws javax.ejb.CreateException;
}
