package mellano.epi.appserver.generic;

import mellano.epi.appserver.ClientAppserverConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.Msg;
import mellano.epi.util.ResourceUtil;

import java.security.PrivilegedAction;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Client connection through a plain JNDI provider, for the appserver "generic" of a
 * ClientConnectionManagerCls connection: logon keeps the URL and credentials, lookup opens an
 * InitialContext with them (the provider is the one the JVM's JNDI settings name) and hands the
 * object back as the requested class, doAs runs the action as it is.
 */
public class ClientAppserverConnectionCls implements ClientAppserverConnection {

	private Properties env;

	public void logon(String user, String password, String url, String jaasName, String realmName) {
		env = new Properties();
		if (url != null)
			env.put(Context.PROVIDER_URL, url);
		if (user != null) {
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}
	}

	public void logoff() {
		env = null;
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

	public Object doAs(PrivilegedAction action, boolean reauth) {
		return action.run();
	}
}
