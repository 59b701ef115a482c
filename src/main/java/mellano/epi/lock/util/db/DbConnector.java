package mellano.epi.lock.util.db;

import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * This class is used to connect to the Database, which will provide
 * access to the jdbc connection. Each thread uses its own connection.
 * 
 */
public class DbConnector {
	/**
	 * The connection map is keyed by Thread object. Every read and write of it happens inside
	 * synchronized(this), because a plain HashMap does not tolerate concurrent access.
	 */
	private static final Log log = LogManagerFactory.get()
	.find(DbConnector.class);
	/* the thread specific conenction to use. */
	protected Map dbConnMap = new HashMap();
	/* the database connection. */
	private final DataSource dataSource;
	private final String dataSourceName;

	/**
	 * Creates an instance of DbConnector.
	 * 
	 * @param config
	 *            the config
	 * 
	 * @throws ManagementException
	 *             If access to a database connection cannot be initiated.
	 */
	public DbConnector(Map config) throws ManagementException {
		String confAttrStr = null;
		// get the data source name.
		confAttrStr = (String) config.get("RecoveryDataSourceName");
		// A missing RecoveryDataSourceName fails construction at once, so every instance has a
		// DataSource.
		if (confAttrStr == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN,
					"RecoveryDataSourceName"));
		// Surrounding whitespace in the configured value is dropped, so " ds " and "ds" name the
		// same data source.
		dataSourceName = confAttrStr.trim();
		try {
			// Any lookup failure is rethrown as a ManagementException that keeps the original
			// exception as its cause.
			dataSource = JdbcConnector.lookup(dataSourceName);
		} catch (Exception e) {
			throw new ManagementException(Msg.def.get(Msg.expBadDataSourceNameCN, dataSourceName), e);
		}
	}

	/**
	 * Get the schema name. Used in the case of SQL Operations that require the
	 * schema name to be passed in.
	 * 
	 * @return the schema name to use for this connection. null is returned for
	 *         databases that do not require schema name.
	 * 
	 * @exception SQLException
	 *                Exception for a SQL related error.
	 */
	public String getSchemaName() throws SQLException {
		Thread thr = Thread.currentThread();
		Connection conn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			conn = (Connection) dbConnMap.get(thr);
		}
		if (conn == null)
			throw new SQLException(Msg.def.get(Msg.expNullConnCN, thr.getName()));

		DatabaseMetaData md = conn.getMetaData();
		// Only the product name decides this, matched case-insensitively on the substring
		// "oracle". For such databases the user name is upper-cased and returned as the schema.
		// Every other product gets null.
		String dbProduct = md.getDatabaseProductName().toLowerCase();
		// check to see if the database is an oracle database and return the
		// schema name.
		if (dbProduct.indexOf("oracle") >= 0)
			return md.getUserName().toUpperCase();
		else
			return null;
	}

	/**
	 * This method is called by a thread to create a database connection.
	 * 
	 * @throws java.sql.SQLException
	 *             Exception for a SQL related error.
	 */
	public void connect() throws SQLException {
		Thread thr = Thread.currentThread();
		// check if the thread already has a connection
		synchronized (this) {
			// The check and the later put are separate locked blocks. This still works because a
			// thread only ever inserts its own key, so no other thread can add that entry in
			// between.
			if (dbConnMap.containsKey(thr))
				throw new SQLException(Msg.def.get(Msg.expOldOpenedConnCN, thr.getName()));
		}

		// The connection is acquired outside the lock, so a slow acquisition does not block other
		// threads' lookups.
		Connection dbConn = dataSource.getConnection();
		// Auto-commit is off, so updates persist only through commit(true). A rollback or close
		// without commit leaves them unapplied.
		try {
			dbConn.setAutoCommit(false);
		} catch (SQLException sqle) {
			try {
				dbConn.close();
			} catch (SQLException ignore) {
			}
			throw sqle;
		}
		synchronized (this) {
			dbConnMap.put(thr, dbConn);
		}
	}

	/**
	 * Run the given SQL query and return the matching rows, if any.
	 * 
	 * @param sqlString
	 *            The SQL string to execute
	 * @exception SQLException
	 *                Exception for a SQL related error.
	 * 
	 * @return A DbResult object, which must be closed after consuming its
	 *         contents.
	 * 
	 * @see DbResult
	 * @see DbResult#close
	 */
	public DbResult nativeQuery(String sqlString) throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		if (dbConn == null)
			throw new SQLException(Msg.def.get(Msg.expNullConnCN, thr.getName()));

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(sqlString);
			// From here the statement and result set belong to the DbResult, and the caller must
			// close it.
			return new DbResult(stmt, rs);
		} catch (SQLException sqle) {
			// On failure, whatever was opened is closed before rethrowing. The result set is still
			// null if executeQuery failed.
			closeResources(stmt, rs);
			throw sqle;
		}
	}

	/**
	 * Run the given parameterized SQL query and return the matching rows, if
	 * any.
	 * 
	 * @param sqlString -
	 *            The SQL string to execute
	 * @param bindAtr
	 * 
	 * @exception SQLException
	 *                Exception for a SQL related error.
	 * 
	 * @return A DbResult object, which must be closed after consuming its
	 *         contents.
	 * 
	 * @see DbResult
	 * @see DbResult#close
	 */
	public DbResult nativeQuery(String sqlString, Object[] bindAtr)
			throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		if (dbConn == null)
			throw new SQLException(Msg.def.get(Msg.expNullConnCN, thr.getName()));

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = dbConn.prepareStatement(sqlString);
			// bindAtr must not be null. An empty array binds nothing. JDBC parameter indexes are
			// 1-based, hence i + 1.
			for (int i = 0; i < bindAtr.length; i++) {
				// null values are bound as VARCHAR.
				if (bindAtr[i] != null)
					stmt.setObject(i + 1, bindAtr[i]);
				else
					stmt.setNull(i + 1, Types.VARCHAR);
			}
			rs = stmt.executeQuery();
			return new DbResult(stmt, rs);
		} catch (SQLException sqle) {
			closeResources(stmt, rs);
			throw sqle;
		}
	}

	/**
	 * Get the database metadata of the current thread's connection.
	 * 
	 * @exception SQLException
	 *                Exception for a SQL related error.
	 * 
	 * @return The metadata of the underlying database.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		if (dbConn == null)
			throw new SQLException(Msg.def.get(Msg.expNullConnCN, thr.getName()));

		return dbConn.getMetaData();
	}

	/**
	 * Commit or roll back any changes made by prior updates on the connection.
	 * 
	 * @param commitStatus
	 *            true to commit, false to roll back.
	 * 
	 * @throws SQLException
	 *             Exception for a SQL related error.
	 */
	public void commit(boolean commitStatus) throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		if (dbConn == null)
			throw new SQLException(Msg.def.get(Msg.expNullConnCN, thr.getName()));

		if (commitStatus)
			dbConn.commit();
		else
			dbConn.rollback();
	}

	/**
	 * This method prepares the given SQL as a prepared statement.
	 * 
	 * @param stmt
	 *            the string of the SQL operation to prepare.
	 * 
	 * @throws SQLException
	 *             Exception for a SQL related error.
	 * 
	 * @return a PrepareStatement object or null, if the current thread has no
	 *         connection.
	 */
	public PreparedStatement prepareStatement(String stmt) throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		// Unlike the other accessors, a thread without a connection gets null here rather than an
		// SQLException.
		if (dbConn == null)
			return null;

		return dbConn.prepareStatement(stmt);
	}

	/**
	 * Get the database connection and close it for this specific calling
	 * thread.
	 * 
	 * @return boolean - true if connection closed successfully. false if the
	 *         thread had no connection or closing it failed.
	 */
	public boolean close() {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get and clear the jdbc connection for the thread */
		synchronized (this) {
			// The entry is removed before closing, so the thread may call connect() again even if
			// close() then fails.
			dbConn = (Connection) dbConnMap.remove(thr);
		}
		if (dbConn == null)
			return false;

		// close the database connection.
		try {
			dbConn.close();
			dbConn = null;
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Get the data source name that this connector is using.
	 * 
	 * @return the name of the data source that this connector is using.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * This method is used to check if a connection exists for the current
	 * thread.
	 * 
	 * @return true if a connection exists for the current thread else false.
	 * 
	 * @exception SQLException
	 *                <code>SQLException</code>.
	 */
	protected boolean isConnected() throws SQLException {
		Thread thr = Thread.currentThread();
		Connection dbConn = null;
		/* get the jdbc connection for the thread */
		synchronized (this) {
			dbConn = (Connection) dbConnMap.get(thr);
		}
		// A closed connection still has its map entry. This returns false, yet connect() would
		// still refuse until close() removes the entry.
		if (dbConn == null)
			return false;
		else
			return !dbConn.isClosed();

	}

	/**
	 * The result set is closed before its statement. Failures are logged and never thrown, so the
	 * caller's original SQLException is what propagates.
	 */
	private void closeResources(Statement stmt, ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException sqle) {
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.expCloseResultSetCN, sqle.getMessage()), sqle);
				}
			}

		if (stmt != null)
			try {
				stmt.close();
			} catch (SQLException sqle) {
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.expCloseStatementCN, sqle.getMessage()), sqle);
				}
			}

	}
}
