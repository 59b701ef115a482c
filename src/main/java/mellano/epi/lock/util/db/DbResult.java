package mellano.epi.lock.util.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provides a wrapper for holding a result set along with the
 * statement created to provide the result set. This way, whern the result set
 * is closed, so is the statement.
 */
public final class DbResult {

	private final Statement stmt;
	private final ResultSet rs;

	/**
	 * Either argument may be null; close() skips null members.
	 */
	public DbResult(Statement stmt, ResultSet rs) {
		this.rs = rs;
		this.stmt = stmt;
	}

	/**
	 * Gets the statement.
	 * 
	 * @return Returns the stmt.
	 */
	public Statement getStatement() {
		return this.stmt;
	}

	/**
	 * Gets the ResultSet.
	 * 
	 * @return Returns the rs.
	 */
	public ResultSet getResultSet() {
		return this.rs;
	}

	/**
	 * Closes the statement and results.
	 * 
	 * @throws SQLException the sQL exception
	 */
	public void close() throws SQLException {
		// Both members are closed even if the first close fails. When both fail, the statement's
		// exception wins, and only its message survives, not its cause, SQL state or error code.
		SQLException sqle = null;
		if (rs != null)
			try {
				rs.close();
			} catch (SQLException e) {
				sqle = e;
			}

		if (stmt != null)
			try {
				stmt.close();
			} catch (SQLException e) {
				sqle = e;
			}

		if (sqle != null)
			throw new SQLException(sqle.getMessage());
	}

}
