/*
 * Checks registry logins against the user-to-password map from RegistrySecurity. login looks up
 * the user name and compares the stored password by exact string equality. On a match it returns
 * AuthenticationData built from the login input; authenticate rejects only expired data, and
 * logout delegates to the data object.
 */
package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.security.AuthenticationData;
import mellano.epi.security.AuthenticationException;
import mellano.epi.security.LoginData;
import mellano.epi.security.SecurityAuthenticator;

import java.util.Map;

public class RegistryBasicSecAuthenticator implements SecurityAuthenticator
{

	private static final Log log = LogManagerFactory.get().find(RegistryBasicSecAuthenticator.class);
	protected final RegistrySecurity regSecManager;

	public RegistryBasicSecAuthenticator(RegistrySecurity regSecurity) throws AuthenticationException
	{
		this.regSecManager = regSecurity;
	}

	public AuthenticationData login(LoginData input) throws AuthenticationException
	{
		Map m = regSecManager.getUserMap();
        String pwd = (String) m.get(input.getUserName());
        // An unknown user, which yields a null entry, and a wrong password throw the same
        // AuthenticationException naming the user.
        if( pwd != null && pwd.equals(input.getUserPassword()) ){ 
            if( log.canLogDebug() )
                log.debug("Registry.logonUser() "+input.getUserName());
            return createAuthenticationData(input);
        }else
            throw new AuthenticationException(Msg.def.get(Msg.errRegistryLogonFailedCN, input.getUserName()));
	}

	/**
	 * Builds the result of a successful login; subclasses can override it to return different
	 * data.
	 */
	public AuthenticationData createAuthenticationData(LoginData input)
	{
		return new AuthenticationData(input);
	}

	public boolean logout(AuthenticationData input) throws AuthenticationException
	{
		// Returns true whenever input.logout completes; failures arrive only as exceptions.
		input.logout();
		return true;
	}

	public void authenticate(AuthenticationData input) throws AuthenticationException
	{
		if (input.isExpired())
			throw new AuthenticationException(Msg.def.get(Msg.expInvalidAuthDataCN));
	}

}
