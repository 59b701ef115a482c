package mellano.epi.appserver.generic;

import mellano.epi.appserver.ClientAppserverConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ResourceUtil;

import java.security.PrivilegedAction;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Client connection through a plain JNDI provider, for the appserver "generic" of a
 * ClientConnectionManagerCls connection: logon keeps the URL and credentials, lookup opens an
 * InitialContext with them (the provider is the one the JVM's JNDI settings name) and hands the
 * object back as the requested class. With a JAAS module name, logon logs in through JAAS (a
 * LoginContext for that module, given the user and password) and doAs runs the action as the
 * logged-in Subject, logging in again first when reauth is asked; without one doAs runs the
 * action as it is.
 */
public class ClientAppserverConnectionCls implements ClientAppserverConnection, CallbackHandler {

	private static final Log log = LogManagerFactory.get().find(ClientAppserverConnectionCls.class);

	private Properties env;
	private String user;
	private String password;
	private String jaasName;
	private LoginContext loginContext;

	public void logon(String user, String password, String url, String jaasName, String realmName)
		throws ClientConnectionException {
		env = new Properties();
		if (url != null)
			env.put(Context.PROVIDER_URL, url);
		if (user != null) {
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}
		this.user = user;
		this.password = password;
		this.jaasName = jaasName;
		if (jaasName != null)
			login();
	}

	/** Logs in through the JAAS module; the module asks this handler for the user and password. */
	private void login() throws ClientConnectionException {
		try {
			LoginContext lc = new LoginContext(jaasName, this);
			lc.login();
			loginContext = lc;
			if (log.canLogDebug()) log.debug(Msg.def.get(Msg.dbgJaasLogonCompletedCN));
		} catch (LoginException e) {
			throw new ClientConnectionException(Msg.def.get(Msg.expLoginFailCN), e);
		}
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(user);
			} else if (callbacks[i] instanceof PasswordCallback) {
				((PasswordCallback) callbacks[i]).setPassword(password == null ? new char[0] : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callbacks[i], Msg.def.get(Msg.strUnrecCallbackCN));
			}
		}
	}

	public void logoff() throws ClientConnectionException {
		env = null;
		if (loginContext != null) {
			try {
				loginContext.logout();
			} catch (LoginException e) {
				throw new ClientConnectionException(Msg.def.get(Msg.expLoginFailCN), e);
			} finally {
				loginContext = null;
			}
		}
	}

	public Object lookup(String url, String jndiName, Class jndiClass) throws ClientConnectionException {
		InitialContext ic = null;
		try {
			ic = new InitialContext(env);
			return jndiClass.cast(ic.lookup(jndiName));
		} catch (NamingException e) {
			throw new ClientConnectionException(Msg.def.get(Msg.expFailedToAccessJndiCN), e);
		} finally {
			ResourceUtil.close(ic);
		}
	}

	public Object doAs(PrivilegedAction action, boolean reauth) throws ClientConnectionException {
		if (jaasName == null)
			return action.run();
		if (reauth)
			login();
		return Subject.doAs(loginContext.getSubject(), action);
	}
}
