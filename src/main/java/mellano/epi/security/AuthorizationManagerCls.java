/*
 * Base for configurable authorization managers that install themselves into the
 * AuthorizationManagerFactory singleton. register asks the subclass for a manager and stores it,
 * so registering while a manager is already set fails. unregister empties the factory again.
 */
package mellano.epi.security;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;

import java.util.HashMap;

public abstract class AuthorizationManagerCls extends ConfigurableCls implements Registerable, Unregisterable {

    public AuthorizationManagerCls(HashMap initialSettings) throws ManagementException {
        super(initialSettings);
    }

// ---------------------------------------------------------------------------
//Registerable implementation

    public void register() throws ManagementException {
        try {
            AuthorizationManagerFactory.set(createAuthManager());
        } catch (SingletonAlreadySetException e) {
            // The factory's already-set error is rethrown as a ManagementException with the same
            // message and the original as its cause.
            throw new ManagementException(e.getMessage(),e);
        }
    }

// -----------------------------------------------------------------------------
//Unregisterable implementation

    public void unregister() {
        // Clears the factory whichever manager it holds, which lets a later register succeed.
        AuthorizationManagerFactory.setNull();
    }

// -----------------------------------------------------------------------------



    protected abstract AuthorizationManager createAuthManager() throws ManagementException ;

}
