package mellano.epi.session;

import javax.ejb.EJBObject;

/**
 * Remote interface for the EPI Stateful Session Service interface.  The J2EE application's
 * stateful session bean should extend this interface.
 */
public interface EpiStatefulSession extends EJBObject {
}
