package mellano.epi.security;

/**
 * Implementations of SecurityAuthenticator should authenticate user.
 */
public interface SecurityAuthenticator{
   
/**
 * 
 * This method will load a secured user in the runtime environment of the J2EE container.
 *  
 * @param authData  the Authentication data used for login.
 * @throws AuthenticationException will be thrown if the authentication fails for any reason.
 * 
 */
public void authenticate(AuthenticationData authData) throws AuthenticationException;
  
  
/**
 * This method will load a secured user in the runtime environment of the J2EE container.
 *  
 * @param ldata  an instance of LoginData which holds the username and password.
 * @throws AuthenticationException will be thrown if the authentication fails for any reason.
 * 
 */
public AuthenticationData login(LoginData ldata) throws AuthenticationException;

/**
 * This method will remove previously loaded users or invalidate the current logged 
 * principal in the J2EE container.
 * 
 * @param adata an instance of AuthenticationData which holds authentication data.
 * @throws AuthenticationException will be thrown if the deauthentication fails for any reason.
 * 
 */
public boolean logout(AuthenticationData adata) throws AuthenticationException;

/**
 * This method will create the authentication data of a user.
 * Implementation can use it only for generating AuthenticationData and do not populate session with 
 * this data.
 *  
 * @param ldata  an instance of LoginData which holds the username and password.
 * @return <code>AuthenticationData</code> SecurityToken for this user. 
 * 
 */
public AuthenticationData createAuthenticationData(LoginData ldata);    

}
