package appserver.naming;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.jndi.BitronixContext;

import commonj.work.ThreadWorkManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * Stand-in for the application server's naming service, a host these machines lack. Chosen with
 * -Djava.naming.factory.initial=appserver.naming.AppServerInitialContextFactory. Its contexts
 * look names up, in this order:
 * <ol>
 * <li>java:comp/UserTransaction and java:comp/TransactionSynchronizationRegistry from the JTA
 * provider (Bitronix), started on the first lookup. Starting it binds the resources (DataSources)
 * of the file that bitronix.tm.resource.configuration names; while bitronix.tm.configuration is not
 * set, the transaction manager's own settings (bitronix.tm.journal, bitronix.tm.serverId...) are
 * read from that same file.</li>
 * <li>those DataSources by their unique names;</li>
 * <li>names that start with wm/ or java:comp/env/wm/: one commonj.work.ThreadWorkManager a name;</li>
 * <li>when the system property appserver.naming.ejbFactory names an EJB container's
 * InitialContextFactory, the names of that container (its beans' homes);</li>
 * <li>all other names from ActiveMQ's JNDI with the caller's environment, so a connection's
 * provider URL is the broker URL (QueueConnectionFactory, dynamicQueues/&lt;queue&gt;...).</li>
 * </ol>
 * Its contexts look up and close; they bind nothing.
 */
public class AppServerInitialContextFactory implements InitialContextFactory {

	private static final Map<String, ThreadWorkManager> workManagers = new ConcurrentHashMap<String, ThreadWorkManager>();

	public Context getInitialContext(Hashtable environment) {
		final Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
					if (method.getName().equals("lookup"))
						return lookup(String.valueOf(args[0]), env);
					if (method.getName().equals("getEnvironment"))
						return env;
					if (method.getName().equals("close"))
						return null;
					throw new OperationNotSupportedException(method.getName());
				}
			});
	}

	/** Starts the JTA provider once, with its settings in the resource file unless a file of their own is named. */
	private static synchronized void startTransactionManager() {
		String resources = System.getProperty("bitronix.tm.resource.configuration");
		if (resources != null && System.getProperty("bitronix.tm.configuration") == null)
			System.setProperty("bitronix.tm.configuration", resources);
		TransactionManagerServices.getTransactionManager();
	}

	static Object lookup(String name, Hashtable env) throws NamingException {
		startTransactionManager();
		try {
			return new BitronixContext().lookup(name);
		} catch (NameNotFoundException notTheProviders) {
		}
		if (name.startsWith("wm/") || name.startsWith("java:comp/env/wm/")) {
			return workManagers.computeIfAbsent(name, ThreadWorkManager::new);
		}
		String ejbFactory = System.getProperty("appserver.naming.ejbFactory");
		if (ejbFactory != null) {
			try {
				return lookupIn((InitialContextFactory) Class.forName(ejbFactory).getDeclaredConstructor().newInstance(), name, env);
			} catch (NameNotFoundException notTheContainers) {
			} catch (ReflectiveOperationException e) {
				NamingException ne = new NamingException(ejbFactory);
				ne.setRootCause(e instanceof InvocationTargetException ? e.getCause() : e);
				throw ne;
			}
		}
		return lookupIn(new ActiveMQInitialContextFactory(), name, env);
	}

	private static Object lookupIn(InitialContextFactory factory, String name, Hashtable env) throws NamingException {
		Context ctx = factory.getInitialContext((Hashtable) env.clone());
		try {
			return ctx.lookup(name);
		} finally {
			ctx.close();
		}
	}
}
