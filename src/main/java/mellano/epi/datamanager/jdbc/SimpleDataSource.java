package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.clarify.ClarifyConnection;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * <p>A simplistic implementation of javax.sql.DataSource -- a connection pool.</p>
 */
public class SimpleDataSource implements DataSource {

	/**
	 * Waits are polled in 200 ms steps, and each step is charged in full. With a timeout of 1000
	 * there are five sleeps. With 250 there are two (250→50→-150), so about 400 ms, because the
	 * wait rounds up to the next multiple of 200.
	 */
	private static final int SLEEP_DURATION_MILLIS = 200;

	private static final Log log = LogManagerCls.findLog(SimpleDataSource.class);

	/**
	 * This is static, so every SimpleDataSource in the JVM shares one factory, and
	 * setConnectionFactory replaces it for all of them.
	 */
	private static ConnectionFactory conFac = new ConnectionFactory();

	/**
	 * A list of available connections. We check if it's empty, and act on the next
	 * item in the pool.
	 */
	private final List pool = new ArrayList();

	/**
	 * Counts handed-out connections; it is read and changed only while holding the pool lock. Idle
	 * connections in the pool are not counted.
	 */
	private int m_NumBusy = 0;

	private String url;
	private String user;
	private String password;

	/**
	 * The maximum number of connections in use concurrently.
	 */
	private int m_MaxConnections = -1;

	/**
	 * For how many milliseconds to wait for a connection when they are all busy. Zero
	 * is the default; it means return an error immediately.
	 */
	private int m_TimeoutWhenEmpty;

	/**
	 * Fully specify the driver class and connection parameters. You may optionally specify
	 * the maximum timeout in milliseconds.
	 * 
	 * @param jdbcDriverClass
	 * 		The fully qualified Java class name of the JDBC driver (e.g.
	 * 		<code>weblogic.jdbc.oracle.OracleDriver</code>).
	 * 	@param jdbcUrl
	 * 		The URL to connect to (e.g.
	 * 		<code>jdbc:weblogic:oracle:sampledb</code>).
	 * 	@param user
	 * 		The name of the database user.
	 * 	@param password
	 * 		The password for the database user.
	 * 	@param maxConnections
	 * 		The largest number of connections to keep around (see above).
	 * 	@param timeoutWhenEmpty
	 * 		The maximum time in milliseconds to wait for a connection to become free.
	 */
	public SimpleDataSource(
			String jdbcDriverClass,
			String jdbcUrl,
			String user,
			String password,
			int maxConnections,
			int timeoutWhenEmpty) {
		// Each null check overwrites badArg, so when several arguments are null only the last one
		// checked is reported (password before user before jdbcUrl).
		String badArg = null;
		if (jdbcDriverClass == null)
			badArg = "jdbcDriverClass";
		if (jdbcUrl == null)
			badArg = "jdbcUrl";
		if (user == null)
			badArg = "user";
		if (password == null)
			badArg = "password";
		if (badArg != null) {
			String msg = Msg.def.get(Msg.expMissingParameterCN, badArg);
			throw new EpiIllegalArgumentException(msg);
		}
		// -1 means no limit. Zero and anything below -1 are rejected; getConnection enforces the
		// limit only when it is positive.
		if (maxConnections == 0 || maxConnections < -1) {
			String msg = Msg.def.get(Msg.expIllegalMaxConnectionsCN, String.valueOf(maxConnections));
			throw new EpiIllegalArgumentException(msg);
		}
		this.user = user;
		this.password = password;
		url = jdbcUrl;
		m_MaxConnections = maxConnections;
		// This value is not clamped, but getConnection only tests it with "> 0", so a negative
		// timeout acts like zero.
		m_TimeoutWhenEmpty = timeoutWhenEmpty;
		try {
			// Loading the driver class lets it register with DriverManager, which getConnection
			// later uses to open connections by URL.
			Class.forName(jdbcDriverClass);
		} catch (Exception e) {
			String msg = Msg.def.get(Msg.expBadJdbcDriverCN, jdbcDriverClass);
			throw new EpiIllegalStateException(msg, e);
		}
	}

	/**
	 * See the longer version above.
	 * 
	 * @param jdbcDriverClass
	 * @param jdbcUrl
	 * @param user
	 * @param password
	 * @param maxConnections
	 */
	public SimpleDataSource(
			String jdbcDriverClass,
			String jdbcUrl,
			String user,
			String password,
			int maxConnections) {
		this(jdbcDriverClass, jdbcUrl, user, password, maxConnections, 0);
	}

	/**
	 * See the longer version above.
	 * 
	 * @param jdbcDriverClass
	 * @param jdbcUrl
	 * @param user
	 * @param password
	 */
	public SimpleDataSource(
			String jdbcDriverClass,
			String jdbcUrl,
			String user,
			String password) {
		this(jdbcDriverClass, jdbcUrl, user, password, -1, 0);
	}

	/**
	 * A pool containing only one connection. Freed connections will be returned to
	 * the pool.
	 * 
	 * @param jdbcConn
	 * 		A live database connection from any source.
	 */
	public SimpleDataSource(Connection jdbcConn) {
		this(jdbcConn, 0);
	}

	/**
	 * A pool containing only one connection. Freed connections will be returned to
	 * the pool.
	 * 
	 * @param jdbcConn
	 * 		A live database connection from any source.
	 * @param timeoutWhenEmpty
	 */
	public SimpleDataSource(Connection jdbcConn, int timeoutWhenEmpty) {
		if (jdbcConn == null) {
			String msg = Msg.def.get(Msg.expMissingParameterCN, "jdbcConn");
			throw new EpiIllegalArgumentException(msg);
		}
		// url stays null and the limit stays -1. When this single connection is out, no new one
		// can be opened, so callers wait out the timeout and then get an SQLException.
		pool.add(jdbcConn);
		if (timeoutWhenEmpty < 0)
			timeoutWhenEmpty = 0;
		m_TimeoutWhenEmpty = timeoutWhenEmpty;
	}

	/**
	 * @param driver
	 * 		Not used.
	 * @param url
	 * 		The URL containing the username and password.
	 */
	protected SimpleDataSource(Driver driver, String url) {
		// The driver argument is ignored, and maxConnections and timeout keep their defaults (-1
		// and 0).
		if (url == null) {
			String msg = Msg.def.get(Msg.expMissingParameterCN, "url");
			throw new EpiIllegalArgumentException(msg);
		}
		// pull the user and password out of the URL
		Pattern oracleUrlRe = Pattern.compile(":([a-zA-Z0-9_]+)/(.+)@");
		// The user is the first run of word characters after a colon that is followed by '/'. The
		// greedy password group runs to the last '@'. For example,
		// "jdbc:oracle:thin:app/pw@host:1521:db" gives user "app" and password "pw".
		Matcher m = oracleUrlRe.matcher(url);
		if (!m.find()) {
			String msg = Msg.def.get(Msg.expBadOracleUrlCN, url);
			throw new EpiIllegalArgumentException(msg);
		}
		this.user = m.group(1);
		this.password = m.group(2);
		this.url = url;
	}

	/**
	 * url, user and password stay null, so getConnection throws an SQLException until setUrl is
	 * called.
	 */
	public SimpleDataSource() {
		super();
	} 

	/**
	 * Commit all the connections in the pool. Connections in use are not affected.
	 * 
	 * @throws SQLException
	 */
	public void commitAllConnections() throws SQLException {
		// The pool lock keeps release from adding to the list during iteration. An SQLException
		// from one connection stops the loop and leaves the rest uncommitted.
		synchronized (pool) {
			Iterator i = pool.iterator();
			while (i.hasNext()) {
				Connection conn = (Connection) i.next();
				conn.commit();
			}
		}
	}

	/**
	 * Close all the connections in the pool. Connections in use are not affected.
	 * 
	 * @throws SQLException
	 */
	public void closeAllConnections() throws SQLException {
		// The lock is held for the same reason as in commitAllConnections; an exception stops the
		// loop partway through.
		synchronized (pool) {
			Iterator i = pool.iterator();
			while (i.hasNext()) {
				Connection conn = (Connection) i.next();
				i.remove();
				conn.close();
			}
		}
	}

	/**
	 * Roll back all the connections in the pool. Connections in use are not affected.
	 * 
	 * @throws SQLException
	 */
	public void rollbackAllConnections() throws SQLException {
		// The lock is held for the same reason as in commitAllConnections; an exception stops the
		// loop partway through.
		synchronized (pool) {
			Iterator i = pool.iterator();
			while (i.hasNext()) {
				Connection conn = (Connection) i.next();
				conn.rollback();
			}
		}
	}

	/**
	 * @return
	 * 		Always "unknown". 
	 */
	public String getDriverName() {
		return "unknown";
	}

	/**
	 * @param driverName
	 * 		Ignored.
	 */
	public void setDriverName(String driverName) {
	}

	/**
	 * @return
	 * 		The URL of the database in use.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 * 		The URL of the new database.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Return a connection that is no longer needed to the pool.
	 * @param con
	 */
	private void release(Connection con) {
		synchronized(pool) {
			// This adds at the end while getConnection takes from index 0, so idle connections are
			// reused oldest-first.
			pool.add(con);
			--m_NumBusy;
			if (log.canLogDebug())
				log.debug("Freeing a JDBC connection, pool size afterward is " + pool.size());
		}
	}

	/**
	 * Gets a connection using the configured user and password.
	 * 
	 * @return
	 * 		A pooled JDBC connection; closing it returns it to the pool.
	 */
	public Connection getConnection() throws SQLException {
		// Null arguments make the overload fall back to the user and password given at
		// construction.
		return getConnection(null, null);
	}


	/**
	 * @param _username
	 * @param _password
	 * @return
	 * @throws SQLException
	 * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
	 */
	public Connection getConnection(String _username, String _password) throws SQLException {

		// The factory is first asked with a null connection. The built-in factories return null
		// for that, so the pool is used; a replacement factory returning non-null here bypasses
		// the pool and the busy count entirely.
		Connection con = conFac.make(this, null);
		if (con != null)
			return con;

		if (_username == null)
			_username = user;
		if (_password == null)
			_password = password;

		long millisRemaining = m_TimeoutWhenEmpty;
		boolean isFirstTime = true;
		boolean showDebugMsg = true;
		// The first pass does not sleep; every later pass sleeps once before trying again.
		do {
			if (!isFirstTime) {
				// We have to wait until a connection is free
				if (log.canLogDebug())
					log.debug("Sleeping until a JDBC connection is available");
				millisRemaining -= SLEEP_DURATION_MILLIS;
				try {
					// Sleeping happens outside the pool lock so that release can return a
					// connection meanwhile. An interrupt ends the wait with an SQLException.
					Thread.currentThread().sleep(SLEEP_DURATION_MILLIS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new SQLException("Interrupted while waiting for a JDBC connection", ie);
				}
				// The allocation message is logged only on the first pass, so it is not repeated
				// every 200 ms.
				showDebugMsg = false;
			}
			isFirstTime = false;
			synchronized(pool) {
				if (showDebugMsg && log.canLogDebug())
					log.debug("Allocating a JDBC connection, pool size before is " + pool.size());
				if (!pool.isEmpty())
					con = (Connection) pool.remove(0);
				else {
					// A new connection is opened only when no idle one exists, so the limit caps
					// busy connections, not busy plus idle.
					if (m_MaxConnections > 0 && m_NumBusy >= m_MaxConnections) {
						if (millisRemaining > 0)
							continue;
						String msg = Msg.def.get(Msg.expDataSourceExhaustedCN, String.valueOf(m_MaxConnections));
						throw new EpiIllegalStateException(msg);
					}
					// get a new connection
					if (url == null) {
						if (millisRemaining > 0)
							continue;
						String msg = Msg.def.get(Msg.expMultipleConnsNotSupportedCN);
						throw new SQLException(msg);
					}
					// This runs under the pool lock, so release and other callers wait until the
					// driver returns or throws. A driver exception propagates without changing the
					// busy count.
					con = DriverManager.getConnection(url, _username, _password);
				}
				if (con != null)
					++m_NumBusy;
			}
		} while (con == null);
		if (con == null) {
			String msg = Msg.def.get(Msg.expJdbcGetConnProblemCN, _username, _password);
			throw new SQLException(msg);
		}
		// The raw connection is wrapped so that the caller's close() returns it to this pool
		// instead of closing it.
		return conFac.make(this, con);

	}

	/**
	 * @param seconds
	 * @throws SQLException
	 * @see javax.sql.DataSource#setLoginTimeout(int)
	 */
	public void setLoginTimeout(int seconds) throws SQLException {
		// This and the three methods below change DriverManager's global settings, affecting every
		// DriverManager user in the JVM, not just this pool.
		DriverManager.setLoginTimeout(seconds);
	}

	/**
	 * @return
	 * @throws SQLException
	 * @see javax.sql.DataSource#getLogWriter()
	 */
	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	/**
	 * @return
	 * @throws SQLException
	 * @see javax.sql.DataSource#getLoginTimeout()
	 */
	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	/**
	 * @param out
	 * @throws SQLException
	 * @see javax.sql.DataSource#setLogWriter(PrintWriter)
	 */
	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter(out);
	}


	/**
	 * This is not synchronized and takes effect for all instances on their next getConnection
	 * call.
	 */
	public static void setConnectionFactory(ConnectionFactory fac){
		conFac = fac;
	}

	/**
	 * <p>Wraps raw connections in a PooledConnection.</p>
	 */
	public static class ConnectionFactory {

		/**
		 * @param poolManager
		 * @param con
		 * @return
		 * @throws SQLException
		 */
		public Connection make(SimpleDataSource poolManager, Connection con) throws SQLException{
			// Null in gives null out; getConnection relies on this to decide whether to take a
			// connection from the pool.
			if(con==null)
				return null;
			return new PooledConnection(poolManager, con);
		}
	}

	public static class ClarifyConnectionFactory extends ConnectionFactory {

		/**
		 * @param poolManager
		 * @param con
		 * @return
		 * @throws SQLException
		 */
		public Connection make(SimpleDataSource poolManager, Connection con) throws SQLException {
			if(con==null)
				return null;

			// Wrap the connection unless it already is a ClarifyConnection.
			if (!(con instanceof ClarifyConnection))
				con = new ClarifyConnection(con);

			// close() hands the wrapped connection back to the pool, so a reused connection
			// arrives here already wrapped; the check above keeps it from being wrapped twice.
			return new PooledConnection(poolManager, con);
		}	
	}

	/**
	 * A handle given to one caller. After close() the inner reference is null, and every method,
	 * isClosed included, throws an SQLException instead of reaching the pooled connection.
	 */
	public static class PooledConnection implements Connection {

		private SimpleDataSource poolManager;
		private Connection con;

		/**
		 * @param poolManager
		 * @param con
		 */
		public PooledConnection(SimpleDataSource poolManager, Connection con){
			this.con = con;
			this.poolManager = poolManager;
		}

		/**
		 * @throws SQLException
		 * @see java.sql.Connection#clearWarnings()
		 */
		public void clearWarnings() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.clearWarnings();
		}

		/**
		 * @throws SQLException
		 * @see java.sql.Connection#close()
		 */
		public void close() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			// The connection returns to the pool with its current transaction and auto-commit
			// state; commitAllConnections and rollbackAllConnections act on that state.
			poolManager.release(con);
			// Clearing the reference makes a second close() throw, so one handle can never add the
			// same connection to the pool twice.
			con = null;
		}

		/**
		 * @throws SQLException
		 * @see java.sql.Connection#commit()
		 */
		public void commit() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.commit();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#createStatement()
		 */
		public Statement createStatement() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createStatement();
		}

		/**
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#createStatement(int, int)
		 */
		public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createStatement(resultSetType, resultSetConcurrency);
		}

		/**
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @param resultSetHoldability
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#createStatement(int, int, int)
		 */
		public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getAutoCommit()
		 */
		public boolean getAutoCommit() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getAutoCommit();

		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getCatalog()
		 */
		public String getCatalog() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getCatalog();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getHoldability()
		 */
		public int getHoldability() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getHoldability();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getMetaData()
		 */
		public DatabaseMetaData getMetaData() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getMetaData();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getTransactionIsolation()
		 */
		public int getTransactionIsolation() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getTransactionIsolation();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getTypeMap()
		 */
		public Map getTypeMap() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getTypeMap();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#getWarnings()
		 */
		public SQLWarning getWarnings() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getWarnings();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#isClosed()
		 */
		public boolean isClosed() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.isClosed();
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#isReadOnly()
		 */
		public boolean isReadOnly() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.isReadOnly();
		}

		/**
		 * @param sql
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#nativeSQL(java.lang.String)
		 */
		public String nativeSQL(String sql) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.nativeSQL(sql);
		}

		/**
		 * @param sql
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareCall(java.lang.String)
		 */
		public CallableStatement prepareCall(String sql) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareCall(sql);
		}

		/**
		 * @param sql
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
		 */
		public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareCall(sql, resultSetType, resultSetConcurrency);
		}

		/**
		 * @param sql
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @param resultSetHoldability
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
		 */
		public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		/**
		 * @param sql
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String)
		 */
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql);
		}

		/**
		 * @param sql
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
		 */
		public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}

		/**
		 * @param sql
		 * @param columnNames
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
		 */
		public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql, columnNames);
		}

		/**
		 * @param sql
		 * @param columnIndexes
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
		 */
		public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql, columnIndexes);
		}

		/**
		 * @param sql
		 * @param resultSetType
		 * @param resultSetConcurrency
		 * @param resultSetHoldability
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
		 */
		public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		/**
		 * @param sql
		 * @param autoGeneratedKeys
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#prepareStatement(java.lang.String, int)
		 */
		public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.prepareStatement(sql, autoGeneratedKeys);
		}

		/**
		 * @param savepoint
		 * @throws SQLException
		 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
		 */
		public void releaseSavepoint(Savepoint savepoint) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.releaseSavepoint(savepoint);
		}

		/**
		 * @throws SQLException
		 * @see java.sql.Connection#rollback()
		 */
		public void rollback() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.rollback();
		}

		/**
		 * @param savepoint
		 * @throws SQLException
		 * @see java.sql.Connection#rollback(java.sql.Savepoint)
		 */
		public void rollback(Savepoint savepoint) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.rollback(savepoint);
		}

		/**
		 * @param autoCommit
		 * @throws SQLException
		 * @see java.sql.Connection#setAutoCommit(boolean)
		 */
		public void setAutoCommit(boolean autoCommit) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setAutoCommit(autoCommit);
		}

		/**
		 * @param catalog
		 * @throws SQLException
		 * @see java.sql.Connection#setCatalog(java.lang.String)
		 */
		public void setCatalog(String catalog) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setCatalog(catalog);
		}

		/**
		 * @param holdability
		 * @throws SQLException
		 * @see java.sql.Connection#setHoldability(int)
		 */
		public void setHoldability(int holdability) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setHoldability(holdability);
		}

		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#setSavepoint()
		 */
		public Savepoint setSavepoint() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.setSavepoint();
		}

		/**
		 * @param name
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#setSavepoint(java.lang.String)
		 */
		public Savepoint setSavepoint(String name) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.setSavepoint(name);
		}

		/**
		 * @param readOnly
		 * @throws SQLException
		 * @see java.sql.Connection#setReadOnly(boolean)
		 */
		public void setReadOnly(boolean readOnly) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setReadOnly(readOnly);
		}

		/**
		 * @param level
		 * @throws SQLException
		 * @see java.sql.Connection#setTransactionIsolation(int)
		 */
		public void setTransactionIsolation(int level) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setTransactionIsolation(level);
		}

		/**
		 * @param map
		 * @throws SQLException
		 * @see java.sql.Connection#setTypeMap(java.util.Map)
		 */
		public void setTypeMap(Map map) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setTypeMap(map);
		}

		/****************
		 *  JDBC 4 Specific
		 */

		/**
		 * @param typeName
		 * @param elements
		 * @return
		 * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
		 */
		public Array createArrayOf(String typeName, Object[] elements) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createArrayOf(typeName, elements);
		}
		
		/**
		 * @return
		 * @throws SQLException
		 * @see java.sql.Connection#createBlob()
		 */
		public Blob createBlob() throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createBlob();
		}

		/**
		 * @return
		 * @see java.sql.Connection#createClob()
		 */
		public Clob createClob() throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createClob();
		}

		/**
		 * @return
		 * @see java.sql.Connection#createNClob()
		 */
		public NClob createNClob() throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createNClob();
		}
		
		/**
		 * @return
		 * @see java.sql.Connection#createSQLXML()
		 */
		public SQLXML createSQLXML() throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createSQLXML();
		}
		
		/**
		 * @param typeName
		 * @param attributes
		 * @return
		 * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
		 */
		public Struct createStruct(String typeName, Object[] attributes) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.createStruct(typeName, attributes);
		}

		/**
		 * @return
		 * @see java.sql.Connection#getClientInfo()
		 */
		public Properties getClientInfo() throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getClientInfo();
		}

		/**
		 * @param name
		 * @return
		 * @see java.sql.Connection#getClientInfo(java.lang.String)
		 */
		public String getClientInfo(String name) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getClientInfo(name);
		}

		/**
		 * @param timeout
		 * @return
		 * @see java.sql.Connection#isValid(int)
		 */
		public boolean isValid(int timeout) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.isValid(timeout);
		}

		/**
		 * @param properties
		 * @see java.sql.Connection#setClientInfo(java.util.Properties)
		 */
		public void setClientInfo(Properties properties) throws SQLClientInfoException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				// The setClientInfo signatures allow only SQLClientInfoException, so a closed
				// handle reports through that type here.
				throw new SQLClientInfoException(msg, null);
			}
			con.setClientInfo(properties);
		}

		/**
		 * @param name
		 * @param value
		 * @throws SQLClientInfoException
		 * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
		 */
		public void setClientInfo(String name, String value) throws SQLClientInfoException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLClientInfoException(msg, null);
			}
			con.setClientInfo(name, value);
		}

		/**
		 * @param iface
		 * @return
		 * @throws SQLException
		 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
		 */
		public boolean isWrapperFor(Class<?> iface) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.isWrapperFor(iface);
		}

		/**
		 * @param iface
		 * @return
		 * @throws SQLException
		 * @see java.sql.Wrapper#unwrap(java.lang.Class)
		 */
		public <T> T unwrap(Class<T> iface) throws SQLException{
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.unwrap(iface);
		}

		public void setSchema(String schema) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setSchema(schema);
		}

		public String getSchema() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getSchema();
		}

		public void abort(java.util.concurrent.Executor executor) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.abort(executor);
		}

		public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			con.setNetworkTimeout(executor, milliseconds);
		}

		public int getNetworkTimeout() throws SQLException {
			if (con == null){
				String msg = Msg.def.get(Msg.expJdbcConnInvalidCN);
				throw new SQLException(msg);
			}
			return con.getNetworkTimeout();
		}
	}

	/**
	 * The data source itself never claims to wrap anything, and unwrap returns null instead of
	 * throwing.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {

		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException{

		return null;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}
}
