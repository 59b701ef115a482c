package mellano.epi.management.jsp;

import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.services.Msg;
import mellano.epi.management.services.Registry;
import mellano.epi.management.services.RegistryFactory;
import mellano.epi.management.services.RegistryLoginData;
import mellano.epi.management.services.RegistrySecurity;
import mellano.epi.security.AuthenticationData;
import mellano.epi.security.AuthenticationException;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

// CSRF-WARNING, startup sequence: when jsp calls init(), it if the first point that actually is
// taking place in jsp's, therefor if jsp wish csrf prevention to work, it must call init(someString)
//  rather then init(), name of jsp request/session parameter would be someString in this case
public class UserAuth {
	private static Log log = LogManagerFactory.get().find(RegistrySecurity.class);

	private final Random tokenGenerator = new SecureRandom();
	private static final String globalCSRFkeyCN = "dummyTime";


	/** login information */
	private String username = null;
	private String password = null;


	private RegistrySecurity registrySec=null;

	// initializes registry security only; no csrf token is created here
	public void init() throws JspManagementException {

		// initialize security-related stuff
		if (this.registrySec==null && RegistryFactory.isActive())
		{
			// Runs only while registrySec is unset and the factory is active. Otherwise this does
			// nothing, and registrySec stays null if the factory is inactive.
			try {
				Registry registry = RegistryFactory.get();
				this.registrySec=registry.getRegistrySecurity();
			}
			catch(SingletonNotSetException e) {
				throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), e, null);
			}
		}
	}

	// initializes registry security and returns a new csrf token stored in the session
	// under 'requestName'
	public String init(HttpServletRequest request, String requestName) throws JspManagementException {

		// initialize security-related stuff
		if (this.registrySec==null && RegistryFactory.isActive())
		{
			try {
				Registry registry = RegistryFactory.get();
				this.registrySec=registry.getRegistrySecurity();
			}
			catch(SingletonNotSetException e) {
				throw new JspManagementException(Msg.def.get(Msg.expNoRegistrySvcCN), e, null);
			}
		}

		// The token is created even when registrySec stays null, so CSRF tokens do not depend on
		// the registry.
		return createCsrfToken(request, requestName);
	}

	// returns 'username'
	public String getUsername() {
		return username;
	}

	// returns 'password'
	public String getPassword() {
		return password;
	}

	// sets 'username', if 'newUsername' parameter is null, username is also set to null
	public void setUsername(String newUsername) {
		username = newUsername;
	}

	// sets 'password', if 'newPassword' parameter is null, password is also set to null
	public void setPassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * checks validation of user against Registry Security
	 * @return true if user is valid, false otherwise
	 */
	public boolean isValidUser(AuthenticationData ad) throws Exception {

		if(ad==null)
			return false;

		// Needs registrySec from init(); if it is null this throws NullPointerException instead of
		// returning false. Only AuthenticationException means an invalid user.
		try {

			registrySec.authenticate(ad);
			return true;
		}
		catch(AuthenticationException ex) {
			return false;
		}
	}


	// returns true if token is valid, false otherwise, invalid token may indicate CSRF-forgery!
	public boolean validateCsrfToken(HttpServletRequest request, String requestName) throws JspManagementException {

		if(log.canLogDebug())
		{
			// Parameter values are String[], so String.valueOf logs the array reference, not the
			// values.
			Map attrs = request.getParameterMap();
			Set keys = attrs.keySet();
			StringBuffer buf = new StringBuffer("\n+++ ");
			buf.append( request.getRequestURI() );
			buf.append(" - REQUEST MAP +++ \n");

			buf.append('\n').append( "getAuthType()").append( request.getAuthType() );
			buf.append('\n').append( "getContextPath()").append( request.getContextPath() );
			buf.append('\n').append( "getMethod()").append( request.getMethod() );
			buf.append('\n').append( "getPathInfo()").append( request.getPathInfo() );
			buf.append('\n').append( "getPathTranslated()").append( request.getPathTranslated() );
			buf.append('\n').append( "getQueryString()").append( request.getQueryString() );
			buf.append('\n').append( "getRemoteUser()").append( request.getRemoteUser() );
			buf.append('\n').append( "getRequestedSessionId()").append( request.getRequestedSessionId() );
			buf.append('\n').append( "getRequestURL()").append( request.getRequestURL().toString() );
			buf.append('\n').append( "getServletPath()").append( request.getServletPath() );

			for (Iterator it = keys.iterator() ; it.hasNext();)
			{
				Object obj = it.next();
				buf.append('\n').append( obj ).append( " = ").append( String.valueOf( attrs.get(obj) ) );
			}

			log.debug( buf.toString() );
		}


		// The token is always read from the parameter named by globalCSRFkeyCN; requestName only
		// selects the session attribute.
		String requestToken = request.getParameter(globalCSRFkeyCN);

		// Creates a session if none exists. A new session holds no token, so validation then
		// fails.
		HttpSession httpSess = request.getSession(true);
		String sessesionToken = (String)httpSess.getAttribute(requestName);

		String thisURI = request.getRequestURI();

		// A missing parameter also fails, since equals(null) is false.
		if ( sessesionToken != null && sessesionToken.equals(requestToken)  )
		{
			return true;
		}
		else

		{
			if (log.canLogError())
				log.error(Msg.def.get(Msg.expCSRFCN, thisURI, sessesionToken, requestToken) );


			return false;
		}
	}


	public  String createCsrfToken(HttpServletRequest request, String requestName)
	{
		StringBuffer newToken = new StringBuffer();

		// Example: random 123 and time 456 give "123456". The parts have no separator, and the
		// random part may carry a minus sign.
		long randomLong = tokenGenerator.nextLong();
		long currTime = System.currentTimeMillis();

		newToken.append( randomLong );
		newToken.append( currTime );

		String token = newToken.toString();

		HttpSession httpSess = request.getSession(true);
		// Overwrites any earlier token under requestName, so only the latest token for that name
		// validates.
		httpSess.setAttribute(requestName, token);
		if(log.canLogDebug())
		{
			log.debug( "HTTP Session - CSRF token created: " + requestName );
		}
		return token;
	}

	// logout through Registry Security
	public boolean logout(AuthenticationData ad)
	{
		// Returns false for null ad or an AuthenticationException; otherwise returns the
		// registry's result.
		if(ad==null)
			return false;
		try
		{
			return registrySec.logout(ad);

		} catch (AuthenticationException ignored)
		{
			return false;
		}
	}


	/**
	 * this function is used to validate 'login' name-password pair against Registry.
	 * @param userIPaddress: incoming IP address, used somewhere to throw appropriate exception
	 * @throws JspManagementLogonException when login is not valid
	 */
	public AuthenticationData validateLogin(String userIPaddress)
	throws JspManagementException
	{
		// Missing credentials and failed logins share expInvUserPwdCN, but only failed logins log the
		// user's IP and name.
		if (username == null || password == null)
			throw new JspManagementLogonException(Msg.def.get(Msg.expInvUserPwdCN));

		RegistryLoginData ld = new RegistryLoginData(username, password, userIPaddress);

		// If the factory is still inactive, registrySec stays null. The resulting
		// NullPointerException is caught below and reported as a logon failure.
		if (registrySec == null)
			init();

		try
		{
			// Any exception from login, not only authentication failures, becomes
			// JspManagementLogonException.
			return registrySec.login(ld);
		} catch(Exception ex) {
			throw new JspManagementLogonException(
					Msg.def.get(Msg.expInvUserPwdCN), ex, ld);
		}
	}
}
