package mellano.epi.datamanager.jdbc;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of {@link SqlDialect} for Microsoft SQL.
 * 
 */
public class MsSqlDialectCls extends SqlDialectCls implements SqlDialect {
	
	private static final String concatOperatorCN = " + ";
	
	/**
	 * Group 1 is the run of word characters right after the first '='; the rest must be optional
	 * ';'-separated segments. Example: "DatabaseName=mydb;user=x" gives "mydb".
	 */
	private static final Pattern dbNameRe = Pattern
			.compile("^[a-z,A-Z]+=([\\w]+)([;]?[^;]*)*$");
	
	/**
	 * These are SQL Server table hints: UPDLOCK holds update locks on the read rows until the
	 * transaction ends, and ROWLOCK keeps them at row level.
	 */
	private static final String withUpdlock = " WITH (ROWLOCK, UPDLOCK) ";
	
	// Substrings of different errors
	private static final int DEADLOCK_ERROR = 1205;
	private static final String DEADLOCK_ERROR_MSG = "deadlocked";
	private static final int TRANSACTION_COMPLETED_ERROR = 8525;
	private static final String TRANSACTION_COMPLETED_ERROR_MSG =
			"transaction completed";
	private static final String OBJECT_CLOSED_ERROR_MSG =
			"dsra9110e";	// The transport layer has been closed.
	private static final String NO_TDS_MSG = "no tds_ret_status was found";
	private static final int DUPLICATE_KEY_ERROR_1 = 2601;
	private static final int DUPLICATE_KEY_ERROR_2 = 2627;
	private static final String DUPLICATE_KEY_MESSAGE =
		"cannot insert duplicate key";
	
	// The name of the system property that defines whether a table should
	// be locked before inserting.
	private static final String MSSQL_LOCK_TABLES =
		"mellano.epi.datamanager.jdbc.mssql.lockTables";
	
	/**
	 * The default and simple way for returning the database ID.
	 */
	@Override
	public DbType getDbType() {
		return DbType.mssqlCN;
	}
	
	/**
	 * Build parameterized selection statement for checking constraints for
	 * Microsoft SQL. The selected rows are locked.
	 * 
	 * @param obj
	 *            the object to be checked
	 * @param wantedAtrs
	 *            the selected attributes
	 * @param constraints
	 *            only the columns of these attributes are to be included in the
	 *            WHERE clause
	 * @param partialWhereExpr
	 *            an additional expression to be ANDed in the WHERE clause
	 * @throws SQLException
	 *             if extraction of information from JdbcIntermediate object
	 *             fails
	 * @return the parameterized statement
	 */
	@Override
	public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj,
			Attribute[] wantedAtrs,
			Attribute[] constraints, String partialWhereExpr)
			throws SQLException {
		// Constraint checks through this overload always take update locks on the selected rows.
		return buildSelectStmtForChkConstrnt(obj, wantedAtrs, constraints,
				partialWhereExpr, true);
	}
	
	/**
	 * Build parameterized selection statement for checking constraints for
	 * Microsoft SQL.
	 * 
	 * @param obj
	 *            the object to be checked
	 * @param wantedAtrs
	 *            the selected attributes
	 * @param constraints
	 *            only the columns of these attributes are to be included in the
	 *            WHERE clause
	 * @param partialWhereExpr
	 *            an additional expression to be ANDed in the WHERE clause
	 * @param lock
	 *            if true, add a row update lock hint before the WHERE
	 *            expression
	 * @throws SQLException
	 *             if extraction of information from JdbcIntermediate object
	 *             fails
	 * @return the parameterized statement
	 */
	@Override
	public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj,
			Attribute[] wantedAtrs,
			Attribute[] constraints, String partialWhereExpr,
			boolean lock)
			throws SQLException {
		
		// A single space when there is no extra expression, so the result always ends with either
		// a space or the AND clause.
		String extraSQL = " ";
		if (partialWhereExpr != null && !partialWhereExpr.equals("")) {
			// This is appended to the finished statement, after whatever buildSelectStatement
			// emits, not added to whereBuf.
			extraSQL = " AND (" + partialWhereExpr + ")";
		}
		StringBuffer stmt = new StringBuffer();
		StringBuffer whereBuf = new StringBuffer();
		buildWhereExpression(whereBuf, obj, constraints);
		if (lock) {
			// lock the selected rows for update
			whereBuf.insert(0, withUpdlock);
		}
		buildSelectStatement(stmt, obj, wantedAtrs, whereBuf);
		return stmt.toString() + extraSQL;
	}
	
	/** {@inheritDoc} */
	@Override
	public void concat(String lhs, String rhs,
			StringBuffer buf) {
		if (lhs == null) {
			// These messages come from mellano.epi.datamanager.Msg, not from this package's Msg, so
			// index 44 is looked up in that class.
			throw new EpiIllegalArgumentException(
					mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "lhs"));
		}
		if (rhs == null) {
			throw new EpiIllegalArgumentException(
					mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "rhs"));
		}
		if (buf == null) {
			throw new EpiIllegalArgumentException(
					mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "buf"));
		}
		// Both operands are cast because '+' adds numbers in T-SQL. Only lhs is wrapped in isnull:
		// a NULL lhs becomes '', but a NULL rhs still makes the whole result NULL when
		// CONCAT_NULL_YIELDS_NULL is on.
		buf.append("isnull( cast( ");
		// both operands are cast to varchar(max)
		buf.append(lhs);
		buf.append(" as varchar(max)), '') ");
		buf.append(concatOperatorCN);
		buf.append("cast( ");
		buf.append(rhs);
		buf.append(" as varchar(max))");
	}
	
	/** {@inheritDoc} */
	@Override
	public String getFormattedDate(Date date) {
		if (date == null) {
			throw new EpiIllegalArgumentException(
					mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "date"));
		}
		
		// Assumes a current session exists. The date is first shifted to database time, then
		// rendered month-first and single-quoted as a SQL literal.
		EpiSessionContext esc = EpiSessionContext.getCurrentSession();
		date = esc.javaTimeToDbTime(date);
		SimpleDateFormat format = esc.getDateFormat("MM/dd/yyyy HH:mm:ss");
		
		return "'" + format.format(date) + "'";
	}
	
	/** {@inheritDoc} */
	@Override
	public SqlDialectStmt creatNewOuterJoinStmt() {
		
		return new MsSqlDialectStmtCls();
	}
	
	/** {@inheritDoc} */
	@Override
	public String monitorBuildPagingQuery(String columnList,
			String fromList,
			String whereClause, String orderByClause,
			int pageBeginIndex, int pageEndIndex, List bindParams) {
		
		// Bind order follows the placeholder order in the SQL text: the end index first, then the
		// begin index. Rows with begin < ROW_NUM <= end are returned; for example, begin 20 and
		// end 30 give rows 21 to 30.
		bindParams.add(JdkCompatibilityHelperFactory.get()
				.makeInteger(pageEndIndex));
		bindParams.add(JdkCompatibilityHelperFactory.get()
				.makeInteger(pageBeginIndex));
		
		// build a new query that will select only the rows of the
		// requested page
		return new StringBuilder()
				.append(
						"select * from" + " (select *, ROW_NUMBER() OVER")
				.append("(order by ROWNUM) as ROW_NUM from (")
				.append(" select distinct ")
				.append(columnList)// the selected columns
				.append(", ROW_NUMBER() OVER(")
				.append(orderByClause) // order by clause
				.append(") as ROWNUM from ")
				.append(fromList) // the tables
				.append(" ")
				.append(whereClause) // where clause
				.append(") a ")
				.append(
						"where a.ROWNUM <= ?)" + // after the select, we
						// will select between rows
						// number
						" AS b where b.ROW_NUM > ?").toString();
	}
	
	/** {@inheritDoc} */
	@Override
	public void sqlFilterBuildLHSBeforeOp(StringBuffer sqlBuffer,
			String lhs) {
		// For this dialect the left operand is emitted unchanged, both before and after the
		// operator.
		sqlBuffer.append(lhs);
	}
	
	/** {@inheritDoc} */
	@Override
	public void sqlFilterBuildLHSAfterOp(StringBuffer sqlBuffer,
			String lhs) {
		sqlBuffer.append(lhs);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns null if reading the value throws a SQLException.
	 */
	@Override
	public String epiClobGetString(ResultSet rs, int index) throws SQLException {
		try {
			// A read failure and a SQL NULL both come back as null.
			return rs.getString(index);
		}
		catch (SQLException e) {
			return null;
		}
	}
	
	/**
	 * Returns the data as is, to be passed as a string for a clob field.
	 * 
	 * @param conn
	 *            - the connection
	 * @param data
	 *            - the data that we want to move to mssql clob field;
	 * @return the data as is
	 * @throws SQLException
	 */
	@Override
	public Object epiClobGetClob(Connection conn, String data)
			throws SQLException {
		// The text is returned as a plain String, so the caller binds it as a string value.
		return data;
	}
	
	/**
	 * Not supported; always returns null.
	 * 
	 * @param conn
	 *            - the connection
	 * @param data
	 *            - the data that we want to move to a blob field;
	 * @return null always
	 * @throws SQLException
	 */
	@Override
	public Blob epiBlobGetBlob(Connection conn, byte[] data)
			throws SQLException {
		return null;
	}
	
	/**
	 * Extracts the catalog part from <b>url</b>. <b>url</b> must contain a
	 * token like:<br>
	 * <b>...&lt;DatabaseName=Horizon&gt;</b> and the catalog queried could be
	 * Horizon.
	 * 
	 * @param connection
	 *            if null, null is returned.
	 * @param url
	 *            the URL from which to extract.
	 * @return the details of the catalog identified with <b>url</b>, for
	 *         example, <i>Horizon</i> as stated above ...
	 */
	@Override
	public String getCatalogName(Connection connection, String url)
			throws SQLException {
		String retValue = null;
		
		if (connection != null) {
			// url must not be null here. Only the search is case-insensitive; the substring is
			// taken from the original url, so the name keeps its case.
			String lUrl = url.toLowerCase();
			// DatabaseName=
			int i = lUrl.indexOf("databasename");
			if (i >= 0) {
				// databaseName=Horizon
				String dbName = url.substring(i);
				
				Matcher m = dbNameRe.matcher(dbName);
				
				// The whole tail must match. Otherwise the result stays null.
				if (m.matches()) {
					retValue = m.group(1);
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Getting schema name is not supported for Microsoft SQL. Always return
	 * null.
	 * 
	 * @param conn
	 * @return null always
	 * @throws SQLException
	 */
	@Override
	public String getSchemaName(Connection conn) throws SQLException {
		return null;
	}
	
	/**
	 * Returns the token indicating the start of a block to be executed in
	 * SQL+--BEGIN \n.
	 * 
	 * @return "BEGIN\n" if the dialect supports it, null otherwise
	 */
	@Override
	public String getBlockBeginToken() {
		return "BEGIN\n";
	}
	
	/**
	 * Returns the token indicating the end of a block to be executed in SQL+--
	 * END;.
	 * 
	 * @return "END;" if the dialect supports it, null otherwise
	 */
	@Override
	public String getBlockEndToken() {
		return "END;";
	}
	
	/**
	 * Returns a string that all system procedure name starts with.
	 * 
	 * @return a string that all system procedure name starts with.
	 */
	@Override
	public String getSystemProcPrefix() {
		return "SP_";
	}
	
	/**
	 * Returns the prefix for temporary table.
	 * 
	 * @return not null in case that the prefix is known.
	 */
	@Override
	public String getTempTablePrefix() {
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getTestConnectionStmt() {
		// "where 1=0" still returns one row (count 0) without reading table rows. It only needs
		// access to sys.tables.
		return "select count(*) from sys.tables where 1=0";
	}

	/** {@inheritDoc} */
	public void lockTable(Connection con, String tableName)
			throws SQLException {
		// The WHERE 1=0 select returns no rows, but it still takes the exclusive table lock, and
		// HOLDLOCK keeps it until the transaction ends.
		Statement stmt = con.createStatement();
		try {
			stmt.executeQuery(getLockTableStatement(tableName)).close();
		}
		finally {
			stmt.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String[] getDbInfo(Connection con) throws SQLException {
		
		// get the url and user name
		DatabaseMetaData metadata = con.getMetaData();
		String url = metadata.getURL();
		// Layout: [0] url, [1] host, [2] database name, [3] user. [1] and [2] stay null when the
		// URL lacks the expected shape.
		String[] ret = new String[4];
		ret[0] = url;
		
		// jdbc:sqlserver://mymachine:1433;DatabaseName=mydb
		
		// extract the host name
		int x1 = url.indexOf("://");
		if (x1 > 0) {
			// Needs a port colon after the host. Without one, for example "//host;DatabaseName=x",
			// neither host nor database name is set.
			int x2 = url.indexOf(':', x1 + 1);
			if (x2 > 0) {
				ret[1] = url.substring(x1 + 3, x2); // host name
				// The key search is case-sensitive, and 13 is the length of "DatabaseName=". For
				// the sample URL: host "mymachine", database "mydb".
				int x3 = url.indexOf("DatabaseName=", x2 + 1);
				if (x3 > 0) {
					int x4 = url.indexOf(";", x3 + 1);
					if (x4 > 0) {
						ret[2] = url.substring(x3 + 13, x4);// database name
					}
					else {
						ret[2] = url.substring(x3 + 13);
					}
				}
			}
		}
		ret[3] = metadata.getUserName();
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void addHints(StringBuffer sqlBuffer, String[] hints) {
		
		// hints[k] applies to the k-th comma-separated table between FROM and WHERE, and a null
		// entry skips that table. Leftover hints go into a trailing OPTION clause. Example:
		// "select * from A a, B b where x=1" with {"nolock", null, "recompile"} gives "select *
		// from A a with (nolock), B b where x=1 option (recompile)".
		String query = sqlBuffer.toString().toLowerCase();
		
		int fromStart = query.indexOf("from");
		if (fromStart < 0) {
			throw new EpiIllegalArgumentException(
					mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "sqlBuffer"));
		}
		
		int whereStart = query.indexOf("where", fromStart);
		if (whereStart < 0) {
			whereStart = query.length();
		}
		
		int count = 0;
		for (int i = fromStart; i < whereStart;) {
			i = sqlBuffer.indexOf(",", i + 1);
			if (i < 0 || i > whereStart) {
				i = whereStart;
			}
			// There must be at least one hints entry per table, so an empty array always throws.
			if (count >= hints.length) {
				throw new EpiIllegalArgumentException(
						mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "hints"));
			}
			
			if (hints[count] != null) {
				StringBuffer hintBuffer = new StringBuffer();
				// A hint placed before a comma needs a leading space. A hint placed before WHERE
				// needs a trailing space instead.
				if (i < whereStart) {
					hintBuffer.append(" ");
				}
				hintBuffer.append("with (");
				hintBuffer.append(hints[count]);
				hintBuffer.append(")");
				if (i == whereStart) {
					hintBuffer.append(" ");
				}
				String hint = hintBuffer.toString();
				sqlBuffer.insert(i, hint);
				// Skip past the inserted text and move the WHERE position with it, since the
				// buffer grew.
				i += hint.length();
				whereStart += hint.length();
			}
			++count;
		}
		
		if (count < hints.length) {
			sqlBuffer.append(" option (");
			for (int i = count; i < hints.length; ++i) {
				sqlBuffer.append(hints[i]);
				if (i < hints.length - 1) {
					sqlBuffer.append(", ");
				}
			}
			sqlBuffer.append(")");
		}
	}

	/** Always locks objects on write/update. */
	@Override
	public boolean lockObjsOnWrite() {
		return true;
	}
	
	/**
	 * @see System property {@value #MSSQL_LOCK_TABLES}
	 */
	@Override
	public boolean lockTables() {
		// True only when the property is set to "true", ignoring case.
		return Boolean.getBoolean(MSSQL_LOCK_TABLES);
	}
	
	/**
	 * Always order object on write/update.
	 */
	@Override
	public boolean sortObjsOnWrite() {
		return true;
	}

	/**
	 * Recognizes errors after which the transaction may be retried.
	 * 
	 * The following exceptions are recognized as retriable:
	 * <ul>
	 * <li>SQLException - deadlocked
	 * <li>SQLException - transaction completed
	 * <li>SQLException - transport closed
	 * <li>SQLException - no tds_ret_status was found
	 * <li>SQLException - duplicate key, unless in a side transaction
	 * </ul>
	 * <b>Notes:</b>
	 * <ul>
	 * <li>The recognition is applied to the nested causes as well.
	 * </ul>
	 * 
	 * @param ex
	 * @return true if any of the underlying exceptions is recognized as retriable.
	 * 
	 */
	@Override
	public boolean isTransactionRetriable(Exception ex, boolean sideTransaction) {

		// The cause chain is walked from the outermost exception, and the first match wins.
		// Throwable keeps identity equality, so the set holds each exception object once.
		Set checked = new HashSet();

		for (Throwable t = ex; t != null && !checked.contains(t); t = t.getCause()) {
		
			if (t instanceof SQLException) {
			
				SQLException sqlex = (SQLException) t;
				int errorCode = sqlex.getErrorCode();
				if (errorCode == DEADLOCK_ERROR ||
						errorCode == TRANSACTION_COMPLETED_ERROR) {
					return true;
				}
			
				// Duplicate key values are treated as retriable, but not in
				// side effect transactions (i.e. transactions that persist
				// objects of different type than the calling object).
				if (!sideTransaction && (errorCode == DUPLICATE_KEY_ERROR_1 ||
						errorCode == DUPLICATE_KEY_ERROR_2)) {
					return true;
				}
				
				String msg = sqlex.getMessage();
				
				if (msg != null) {
					// Lowercased once so that every substring test is case-insensitive.
					msg = msg.toLowerCase();
					if (msg.indexOf(DEADLOCK_ERROR_MSG) >= 0 ||
						msg.indexOf(TRANSACTION_COMPLETED_ERROR_MSG) >= 0 ||
						msg.indexOf(OBJECT_CLOSED_ERROR_MSG) >= 0 ||
						msg.indexOf(NO_TDS_MSG) >= 0) {
						return true;
					}
					
					// The message-based duplicate check obeys the same sideTransaction rule as the
					// error codes.
					if (!sideTransaction &&
						msg.indexOf(DUPLICATE_KEY_MESSAGE) >= 0) {
						return true;
					}
					
				}
			}
			
			// prevent endless loop with malformed exceptions
			checked.add(t);
		}
		
		return false;
	}
	
	@Override
	public String getQueryForNonEmptyTable(String table, String pkField) {
        // Returns at most one row, so an empty result means the table is empty.
        return "select top 1 " + pkField + " from " + table;
    }
	
    @Override
    public String getLockTableStatement(String tableName) {
        // Rows are never returned; the statement only exists to take an exclusive table lock held
        // to the end of the transaction.
        return "select * from " + tableName + " WITH (TABLOCKX, HOLDLOCK) where 1=0";
    }
}
