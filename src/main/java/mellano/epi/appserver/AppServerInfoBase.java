/*
 * Gives the default AppServerInfo behaviour for code running without an app-server container.
 * Transaction callbacks go through a JNDI registry lookup that is opened and closed on each call,
 * and connections pass through unchanged. Log lines go to standard output, and the thread-pool
 * hooks do nothing, answer false or throw. Subclasses supply the server name and version, and
 * register installs the instance as the one AppServerInfoFactory hands out.
 */
package mellano.epi.appserver;

import mellano.epi.concurrent.ThreadPoolItem;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.LogLevel;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ShutdownType;
import mellano.epi.session.EpiRunnable;
import mellano.epi.util.ResourceUtil;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Base of the AppServerInfo classes named by a configuration's InfoClass: the behaviour of a
 * plain JVM (no app-server thread pools, transactions through the standard JNDI names, the log
 * on System.out). The reader builds it with the app server and deployment names and the
 * AppConfigPropertyList values, and register() makes it the AppServerInfoFactory singleton.
 */
public abstract class AppServerInfoBase implements AppServerInfo, Registerable {

	private static final String JNDI_USER_TRANSACTION = "java:comp/UserTransaction";
	private static final String JNDI_SYNCHRONIZATION_REGISTRY = "java:comp/TransactionSynchronizationRegistry";

	private String confNodeName;

	/**
	 * The settings map is not read by this constructor.
	 */
	public AppServerInfoBase(Map settings) {
	}

	/**
	 * The factory refuses to replace a singleton already set, so a second instance registering
	 * fails; the SingletonAlreadySetException is rethrown as a ManagementException with the same
	 * message.
	 */
	public void register() throws ManagementException {
		try {
			AppServerInfoFactory.set(this);
		} catch (SingletonAlreadySetException e) {
			throw new ManagementException(e.getMessage(), e);
		}
	}

	public String getAppServerIdentifier() {
		// Joins the subclass's name and version with a space, e.g. "Generic" and "1.0" give
		// "Generic 1.0".
		return getAppServerName() + " " + getAppServerVersion();
	}

	public String getJndiUserTransaction() {
		return JNDI_USER_TRANSACTION;
	}

	/**
	 * Failures such as no registry under the standard name or no active transaction are all raised
	 * as EpiIllegalStateException, so this returns true or throws and never returns false.
	 */
	public boolean registerTransactionCallback(Synchronization obj) {
		InitialContext ic = null;
		try {
			ic = new InitialContext();
			((TransactionSynchronizationRegistry) ic.lookup(JNDI_SYNCHRONIZATION_REGISTRY)).registerInterposedSynchronization(obj);
			return true;
		} catch (Exception e) {
			throw new EpiIllegalStateException(Msg.def.get(Msg.expRegisterSynchronizationFailedCN), e);
		} finally {
			ResourceUtil.close(ic);
		}
	}

	public Object getTransactionId() {
		return null;
	}

	public Object getActiveTransactionId() {
		return null;
	}

	public void setConfNodeName(String applicationNodeName) {
		confNodeName = applicationNodeName;
	}

	public String getConfNodeName() {
		return confNodeName;
	}

	/** The name of this machine, which the configuration's nodes are matched against. */
	public String getNodeName() {
		// Falls back to "localhost" when the host name cannot be resolved, so node matching still
		// gets a value.
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public Connection prepareConnection(Connection con) throws SQLException {
		return con;
	}

	public void cleanupConnection(Connection con) {
	}

	public void log(String msg, LogLevel level) {
		// The level is not looked at: every message is printed and flushed at once.
		System.out.println(msg);
		System.out.flush();
	}

	public Object lookupLocalEjbHome(String jndiName) throws NamingException {
		InitialContext ic = new InitialContext();
		try {
			return ic.lookup(jndiName);
		} finally {
			ResourceUtil.close(ic);
		}
	}

	public boolean isValidUser(String userName) {
		// Any non-null name is accepted; no password or realm is checked here.
		return userName != null;
	}

	public void init(SessionContext ctx) {
	}

	public void deInit() {
	}

	public void initThreadPool(ThreadPoolItem[] tpList) {
	}

	public boolean useAppserverThreadPool() {
		return false;
	}

	public void execute(ThreadPoolItem tpItem, EpiRunnable session) {
		// Without app-server pools there is no work manager, so running in a named pool always
		// fails with the pool's name in the message; tpItem must not be null.
		throw new EpiIllegalStateException(Msg.def.get(Msg.expNoWorkMgrCN, tpItem.getName()));
	}

	public boolean execute(EpiRunnable session) {
		// Answers false: the session is not taken for running here.
		return false;
	}

	public boolean requiresXASynchronizationPoll() {
		return false;
	}

	public void reloadLog() {
	}

	public boolean supportsEjb12() {
		return true;
	}

	public boolean suppressStuckThreadDetectionForCurrentJob() {
		return false;
	}

	public boolean resetJ2eeTransactionOnRetry() {
		return false;
	}

	public boolean stopServer(String host, ShutdownType type, String user, String password) {
		return false;
	}
}
