package mellano.epi.security.jboss;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * This class is used to perform a JAAS client login.
 * Calling the constructor of this class performs the login through a {@link LoginContext}.
 * This class allows the client to use his or her user name as the only security credential
 * (i.e. the password is the SAME as the user name).
 * <p>
 * Use the method setConfigModuleName() to set a login config module other than the default 'other'.
 * Refer to the javax.security.auth.login package for further details.
 */
public class ClientLogin implements CallbackHandler
{
	/**
	 * This method sets the name of the config module used by future logins of this class.
	 * Default is 'other'.
	 * @param name the name of the config module.
	 */
	public static void setConfigModuleName(String name)
	{
		// The setting is static, so it applies to every later login from any instance. Logins that
		// have already run are not affected.
		configModuleName = name;
	}
	
	/**
	 * Performs the login. The userName will be used for both username and password
	 * associated with the user principal.
	 * @param userName The user name (Also used as the password. Use this scheme only if both user name and password
	 * are the expected principal/credential for JAAS login).
	 * @throws LoginException Login failed
	 */			
	public ClientLogin(String userName) throws LoginException
	{
		// The username is also used as the password, so the callback handler
		// is implemented simplistically.
		
		if (userName == null)
			throw new LoginException(Msg.def.get(Msg.expBadParamCN, "userName"));

		// This must be set before the LoginContext is created, because the login modules call back
		// into handle(), which reads this field.
		username = userName;
		LoginContext lc = new LoginContext(configModuleName, this);
		// A failed login throws here, so a constructed instance always means a completed login.
		lc.login();
	}

	// Internal 
	
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
	{	
		for(int i=0; i<callbacks.length; i++)
		{
			// Each callback is filled in order. Any type other than name or password aborts the
			// whole call, even if earlier callbacks were already filled.
			if(callbacks[i] instanceof NameCallback)
			{
				NameCallback nc = (NameCallback) callbacks[i];					
				nc.setName(username); // userName
			}				
			else if (callbacks[i] instanceof PasswordCallback) 
			{
				PasswordCallback pc = (PasswordCallback) callbacks[i];
		    	// Every password request gets a new char array built from the user name.
		    	pc.setPassword(username.toCharArray()); // userName
			}
			else			
			{
				throw new UnsupportedCallbackException(callbacks[i], Msg.def.get(Msg.strUnrecCallbackCN));
			}
		}
	}
	
	private static String configModuleName = "other";
	private String username;
}
