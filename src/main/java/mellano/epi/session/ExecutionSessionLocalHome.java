package mellano.epi.session;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * The local home interface that coresponds to ExecutionSessionLocal.
 */
public interface ExecutionSessionLocalHome extends EJBLocalHome {

    /**
     * Create an ExecutionSessionLocal.
     * 
     * @return The created ExecutionSessionLocal.
     * @throws CreateException on error.
     */
    ExecutionSessionLocal create() throws CreateException;

}
