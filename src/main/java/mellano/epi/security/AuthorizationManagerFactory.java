package mellano.epi.security;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Holds the AuthorizationManager instance stored in
 * the factory.
 * <P>
 * This is a singleton
 * 
 * @see AuthorizationManager
 */

public class AuthorizationManagerFactory {
	

/**
 * Method for accessing the authorization manager registered in
 * the factory.
 *
 * @return AuthorizationManager : Returns the single instance of
 * the authorization manager created in the factory.
 * @throws SingletonNotSetException
 */
public static AuthorizationManager get()  throws SingletonNotSetException {
	// Throws instead of returning null while nothing is registered.
	if (manager == null)
		 throw new SingletonNotSetException( Msg.def.get( Msg.expNullArgCN,"AuthorizationManagerFactory.manager") );
	return	manager;
}
	
	
/**
 * Method for initializing the factory with the single instance.
 *
 * @param manager the authorization manager to store in the factory
 * @exception SingletonAlreadySetException
 */
public static void set(AuthorizationManager manager) throws SingletonAlreadySetException {
	// Set once only; a second call fails until setNull runs, and passing null leaves the factory
	// empty.
	if (AuthorizationManagerFactory.manager == null)
		AuthorizationManagerFactory.manager = manager;
	else
		throw new SingletonAlreadySetException(Msg.def.get( Msg.expImmutableArgCN, "AuthorizationManagerFactory.manager"));
}

/**
 * Method for making factory empty.
 */
public static void setNull() {
		// Empties the factory so set can succeed again.
		manager = null;
}

//------------------------------------------------------------------
private static AuthorizationManager manager = null;


}
