package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Oracle specific implementation of the SQL dialect used by the datamanager.
 */
public class OracleSqlDialectCls extends SqlDialectCls implements SqlDialect {
    
    /**
     * Declared before maxStringLimitCN so that getMaxStringLen, which runs during class
     * initialization, finds the logger already set.
     */
    private static final Log log = LogManagerFactory.get().find(OracleSqlDialectCls.class);
    
    /**
     * Oracle string concatenation operator
     */
    private static final String CONCAT_OPERATOR = " || ";
    
    /**
     * Used to target the &quot;select&quot; keyword in queries.
     */
    private static final Pattern SELECT_PATTERN = Pattern
        .compile("\\bselect\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    
    
    /**
     * for update sql builder
     */
    private static final String FOR_UPDATE = " FOR UPDATE ";
    
    /**
     * Contains all BLOBs/CLOBs created by the current thread.
     * Used by cleanupConnection to free them up.
     */
    private static final ThreadLocal lobsThreadLocal = new ThreadLocal();
    
    /**
     * Empty class array
     */
    static final Class[] emtptyClassesCN = new Class[0];
    
    /**
     * Empty object array
     */
    static final Object[] emptyObjectsCN = new Object[0];
    
    /**
     * TO_DATE function
     */
    static final String toDateFuncCN = "TO_DATE( ?, 'DD/MM/YYYY HH24:MI:SS')";
    
    /**
     * Strings shorter than this limit are bound directly for a CLOB column,
     * longer ones are written into a CLOB object. Zero disables the optimization.
     */
    static final int maxStringLimitCN = getMaxStringLen();
    
    /**
     * Default string length limit for the CLOB optimization
     */
    private static final int MAX_STRING_LIMIT = 4000;
    
    /**
     * System property to disable the clob optimization
     */
    private static final String DISABLE_CLOB_OPT = "mellano.epi.datamanager.jdbc.DisableClobOpt";
    
    /**
     * The format used by the database for storing and retrieving date/time type values
     */
    static final String dbDateFormatCN = "dd/MM/yyyy HH:mm:ss";
    
    /**
     * Oracle error, when clob record was not found
     */
    private static final int NONEXISTENT_LOB_ERROR = 22922;
    
    /**
     * This is for constructing the error message
     */
    private static final String NONEXISTENT_LOB_ERROR_PREFIX = "ora-" + NONEXISTENT_LOB_ERROR;
    
    /**
     * This is for constructing the error message
     */
    private static final String NONEXISTENT_LOB_ERROR_MSG = "nonexistent lob value";
    
    /**
     * Find out the maximum length that the user wants for the CLOB optimization
     * @return maximum length. Zero means that it is disabled
     */
    private static int getMaxStringLen() {
        int ret;
        try {
            // Boolean.getBoolean is true only when the property holds "true", ignoring case. Any
            // failure while reading it falls through to the default limit of 4000 below.
            boolean disableClobOpt = Boolean.getBoolean(DISABLE_CLOB_OPT);
            if (!disableClobOpt) {
                ret = MAX_STRING_LIMIT;
            } else {
                if (log.canLogDebug()) {
                    log.debug("OracleSqlDialectCls: Disabling CLOB Optimization");
                }
                // Zero turns the optimization off because epiClobGetClob takes the direct path
                // only when the length is below the limit, and no length is below 0.
                ret = 0;
            }
        }
        catch (Throwable t) {
            if (log.canLogDebug()) {
                log.debug("Failed to read system property", t);
            }
            ret = MAX_STRING_LIMIT;
        }
        return ret;
    }
    
    @Override
    public DbType getDbType() {
        return DbType.oracleCN;
    }
    
    /**
     * build select statement
     * @param obj JdbcIntermediate this is base intermediate
     * @param wantedAtrs Attribute[] return field names list
     * @param constraints Attribute[] where filed list
     * @param partialWhereExpr String the whereCondition appends. eg: EPI_TX_ID is NOT NULL.
     * @return String sql statement
     */
    
    @Override
    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj, Attribute[] wantedAtrs, Attribute[] constraints, String partialWhereExpr)
        throws SQLException {
        // This overload always locks the selected rows with FOR UPDATE.
        return buildSelectStmtForChkConstrnt(obj, wantedAtrs, constraints, partialWhereExpr, true);
        
    }
    
    /**
     * build select statement, optionally locking the selected rows
     * @param obj JdbcIntermediate this is base intermediate
     * @param wantedAtrs Attribute[] return field names list
     * @param constraints Attribute[] where filed list
     * @param partialWhereExpr String the whereCondition appends
     * @param lock whether to append FOR UPDATE
     * @return String sql statement
     */
    
    @Override
    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj,
                                                Attribute[] wantedAtrs,
                                                Attribute[] constraints,
                                                String partialWhereExpr,
                                                boolean lock) throws SQLException {
        // The partial expression is wrapped in parentheses so that an OR inside it cannot bind to
        // the conditions already in the where clause.
        String extraSQL = " ";
        if (partialWhereExpr != null && !partialWhereExpr.equals("")) {
            extraSQL = " AND (" + partialWhereExpr + ")";
        }
        
        StringBuffer stmt = new StringBuffer();
        StringBuffer whereBuf = new StringBuffer();
        buildWhereExpression(whereBuf, obj, constraints);
        // FOR UPDATE is added after the extra condition, so it stays the last clause of the
        // returned statement.
        if (lock) {
            extraSQL += FOR_UPDATE;
        }
        buildSelectStatement(stmt, obj, wantedAtrs, whereBuf);
        return (stmt.toString() + extraSQL);
    }
    
    /**
     * Concatenate string
     * @param lhs String left hand side string to be concatenated
     * @param rhs String right hand side string to be concatenated
     * @param buf StringBuffer the result contained in this buffer, with LHS and RHS already concatenated
     */
    @Override
    public void concat(String lhs, String rhs, StringBuffer buf) {
        if (lhs == null) {
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "lhs"));
        }
        if (rhs == null) {
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "rhs"));
        }
        if (buf == null) {
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "buf"));
        }
        // For example, lhs "A.X" and rhs "B.Y" append "A.X || B.Y".
        buf.append(lhs).append(CONCAT_OPERATOR).append(rhs);
    }
    
    /**
     * Format the date so it can be used by the underlying database
     * @param date the input date
     * @return string of date as it used in a select statement
     */
    @Override
    public String getFormattedDate(Date date) {
        if (date == null) {
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "date"));
        }
        
        /**
         * Convert the Java time to database time before formatting it for TO_DATE.
         */
        EpiSessionContext esc = EpiSessionContext.getCurrentSession();
        // The date is shifted to database time before it is formatted, so the literal holds the
        // database's clock, not the JVM's.
        date = esc.javaTimeToDbTime(date);
        
        // The month-first Java pattern must match the 'MM/DD/YYYY' mask in the same literal. It is
        // separate from the day-first pair of dbDateFormatCN and toDateFuncCN.
        SimpleDateFormat format = esc.getDateFormat("MM/dd/yyyy HH:mm:ss");
        return " TO_DATE('" + format.format(date) + "', 'MM/DD/YYYY HH24:MI:SS')";
        
    }
    
    /**
     * Get a coded representation of the create new outer join statement
     * @return SqlDialectStmt dialect statement
     */
    @Override
    public SqlDialectStmt creatNewOuterJoinStmt() {
        return new OracleSqlDialectStmtCls();
    }
    
    /**
     * build paging query statement
     * @param columnList String
     * @param fromList String
     * @param whereClause String
     * @param orderByClause String
     * @param pageBeginIndex int
     * @param pageEndIndex int
     * @param bindParams List receives the bind parameters of the paging statement
     * @return String sql query statement
     */
    @Override
    public String monitorBuildPagingQuery(String columnList,
        String fromList, String whereClause, String orderByClause, int pageBeginIndex, int pageEndIndex, List bindParams) {
        // Oracle paging statement
        bindParams.add(JdkCompatibilityHelperFactory.get().makeInteger(pageEndIndex));
        // The end index is bound first because "ROWNUM <= ?" comes before "ROW_NUM > ?" in the
        // text. ROWNUM is taken after the inner ORDER BY, so the begin index is exclusive: begin
        // 20 and end 30 return rows 21 to 30.
        bindParams.add(JdkCompatibilityHelperFactory.get().makeInteger(pageBeginIndex));
        // Build paging statement
        return "select * from (" +
            "select a.*, ROWNUM ROW_NUM from ( " +
            "select distinct " + columnList + " from " + fromList + " " + whereClause + " " +
            orderByClause + ") a " +
            "where ROWNUM <= ?" +
            ") where ROW_NUM > ?";
    }
    
    /**
     * override to properly handle date operations
     */
    @Override
    public void sqlFilterBuildLHSBeforeOp(StringBuffer sqlBuffer, String lhs) {
        // A year-first, fixed-width TO_CHAR makes comparing the text give the same order as
        // comparing the times.
        sqlBuffer.append(" TO_CHAR(" + lhs + ",'YYYY-MM-DD HH24:MI:SS')");
    }
    
    /**
     * override to properly handle date operations
     */
    @Override
    public void sqlFilterBuildLHSAfterOp(StringBuffer sqlBuffer, String lhs) {
        // Uses the same format as the left-hand side before the operator, so both sides of a
        // comparison are formatted alike.
        sqlBuffer.append(" TO_CHAR(" + lhs + ",'YYYY-MM-DD HH24:MI:SS')");
    }
    
    /**
     * Read the value of a CLOB column and return a String object from it.
     * @param rs - ResultSet
     * @param index the column index in the ResultSet
     * @return String of the data in the CLOB column
     * @throws SQLException - if exception occurred during database access
     */
    @Override
    public String epiClobGetString(ResultSet rs, int index)
        throws SQLException {
        // The CLOB content is read through getString. A SQL NULL gives null.
        return rs.getString(index);
    }
    
    /**
     * Create and return a CLOB object from a String, or the String itself if it is short enough
     * @param conn - Connection
     * @param data - String the input data to put inside the CLOB object
     * @return the String or the CLOB holding the data
     * @throws SQLException - if exception occurred during database access
     */
    @Override
    public Object epiClobGetClob(Connection conn, String data)
        throws SQLException {    
        // Only strings of length 1 to 3999 are bound as they are. An empty string, or one of 4000
        // characters or more, is written into a CLOB. With a limit of 0, every string goes into a
        // CLOB.
        if (data.length() > 0 && data.length() < maxStringLimitCN) {
            // short String - use as is
            return data;
        }

        Clob cl = conn.createClob();
        if (cl != null) {
            // The CLOB is registered before anything is written, so cleanupConnection frees it
            // even if the write below fails.
            addLobToClean(cl);
            try {        
                Writer clobWriter = cl.setCharacterStream(1);
                clobWriter.write(data);
                clobWriter.close();
            }
            catch (Exception ex) {
                String msg = mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expProblemAccessingClobCN);
                // The original failure is kept as the cause of the SQLException.
                SQLException e = ExceptionUtil.initCause(new java.sql.SQLException(msg), ex);
                throw e;
            }
        }
        return cl;
    }
    
    /**
     * Handle the creation of a blob, using the database implementation of the blob writer
     * @param conn - Connection
     * @param data - byte[] the actual data for the blob
     * @return Blob
     * @throws SQLException - on failure
     */
    @Override
    public Blob epiBlobGetBlob(Connection conn, byte[] data)
        throws SQLException {
        
        Blob blob = conn.createBlob();
        if (blob != null) {
            // The BLOB is registered before anything is written, so cleanupConnection frees it
            // even if the write fails.
            addLobToClean(blob);
            try {
                OutputStream output = blob.setBinaryStream(1);
                output.write(data);
                output.close();
            }
            catch (Exception ex) {
                String msg = mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expProblemAccessingBlobCN);
                SQLException e = ExceptionUtil.initCause(new java.sql.SQLException(msg), ex);
                throw e;
            }
        }
        return blob;
    }
    
    /**
     * Get the schema name
     * @param connection
     * @return String the schema name
     * @throws SQLException
     */
    @Override
    public String getSchemaName(Connection connection) throws SQLException {
        /**
         * connection can be null
         */
        String retValue = null;
        if (connection != null) {
            // Oracle stores unquoted identifiers in upper case, so the user name is upper-cased to
            // match the schema name in the dictionary.
            retValue = connection.getMetaData().getUserName().toUpperCase();
        }
        
        return retValue;
    }
    
    /**
     * Get the catalog name
     */
    @Override
    public String getCatalogName(Connection connection,
        String url) throws SQLException {
        // Oracle has no catalog level, so no catalog name is given.
        return null;
    }
    
    /**
     * Get a block begin token
     */
    @Override
    public String getBlockBeginToken() {
        return "BEGIN\n";
    }
    
    /**
     * Get a block end token
     */
    @Override
    public String getBlockEndToken() {
        return "END;";
    }
    
    /**
     * Get the prefix for calling system procedures. None for Oracle.
     */
    @Override
    public String getSystemProcPrefix() {
        return null;
    }
    
    /**
     * @return the prefix for temporary tables. Null means no prefix for this DB
     */
    @Override
    public String getTempTablePrefix() {
        // Oracle gives tables moved to its recycle bin names that start with BIN$.
        return "BIN$";
    }
    
    /**
     * get test connection statement
     * @return String
     */
    @Override
    public String getTestConnectionStmt() {
        // DUAL always has exactly one row, so this query succeeds on any live connection.
        return "select 1 from DUAL";
    }
    
    /**
     * build where list body
     * @param buffer StringBuffer
     * @param len int
     * @param field String where condition field name
     */
    @Override
    public void buildWhereListCondition(StringBuffer buffer, int len, String field) {
        // For example, len 3 and field "ID" give "ID in ( ? , ? , ? )". With len 0 the list comes
        // out empty.
        buffer.append(field);
        buffer.append(" in ( ");
        for (int i = 0; i < len; i++) {
            buffer.append("?");
            if (i < len - 1) {
                buffer.append(" , ");
            }
        }
        buffer.append(" )");
    }
    
    /**
     * build where list body for two fields
     * @param buffer StringBuffer
     * @param len int
     * @param field1 String first where condition field name
     * @param field2 String second where condition field name
     */
    @Override
    public void buildWhereListCondition(StringBuffer buffer,
        int len, String field1, String field2) {
        // For example, len 2 gives "( A , B ) in ( ( ? , ? )  , ( ? , ? )  )". Parameters are
        // bound pair by pair in that order.
        buffer.append("( ").append(field1).append(" , ").append(field2).append(" ) in ( ");
        for (int i = 0; i < len; i++) {
            buffer.append("( ? , ? ) ");
            if (i < len - 1) {
                buffer.append(" , ");
            }
        }
        buffer.append(" )");
    }
    
    /**
     * build where list body for fields
     * @param buffer StringBuffer
     * @param len int
     * @param fields String[] where condition fields
     */
    @Override
    public void buildWhereListCondition(StringBuffer buffer, int len, String[] fields) {
        // Each of the len tuples has one '?' per field, so the statement takes len * fields.length
        // bind parameters.
        int n = fields.length;
        buffer.append("( ");
        for (int j = 0; j < n; j++) {
            buffer.append(fields[j]);
            if (j < n - 1) {
                buffer.append(" , ");
            }
        }
        buffer.append(" ) in ( ");
        for (int i = 0; i < len; i++) {
            buffer.append("( ");
            for (int j = 0; j < n; j++) {
                buffer.append("?");
                if (j < n - 1) {
                    buffer.append(" , ");
                }
            }
            buffer.append(" ) ");
            if (i < len - 1) {
                buffer.append(" , ");
            }
        }
        buffer.append(" )");
    }
    
    /**
     * Free the blobs/clobs created by the current thread.
     * @param conn
     */
    @Override
    public void cleanupConnection(Connection conn) {
        // Every LOB created on this thread is freed, whichever connection it came from.
        List lobs = (List)lobsThreadLocal.get();
        if (lobs != null) {
            // The list is detached first, so LOBs created later start a new list and are
            // registered with the session again.
            lobsThreadLocal.set(null);
            
            int n = lobs.size();
            for (int i = 0; i < n; i++) {
                Object lob = lobs.get(i);
                try {
                    if (lob instanceof Blob) {
                        ((Blob)lob).free();
                    } else {
                        ((Clob)lob).free();
                    }
                }
                catch (Exception e) {
                    // A failure to free one LOB is logged and the loop goes on to free the rest.
                    log.error(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expFailedToFreeTempLOBCN), e);
                }
            }
        }
    }
    
    /**
     * Add a blob/clob to the list of objects to be freed by cleanupConnection...
     * @param lob the object to clean...
     */
    private static void addLobToClean(Object lob) {
        List lobs = (List)lobsThreadLocal.get();
        if (lobs == null) {
            lobs = new ArrayList();
            lobsThreadLocal.set(lobs);
            // The thread-local is handed to the session only when a new list is created, that is,
            // once per list.
            EpiSessionContext.getCurrentSession().manageThreadLocal(lobsThreadLocal);
        }
        
        lobs.add(lob);
    }
    
    /**
     * Prepare the query by marking a timestamp bind parameter so that it is properly set during
     * execution of the query. For example, OracleSqlDialectCls will mark the parameter for TO_DATE() function.
     * @param query - the query as generated by the data store
     * @param paramIndex the current search for '?' index (one based).
     * @return the new query with bind parameters where needed
     */
    @Override
    public String markTimestampParameter(String query, int paramIndex) {
        int from = 0;
        int idx = query.indexOf('?', from);
        // paramIndex is one-based. The loop stops at the paramIndex-th '?', or when no more '?' is
        // found.
        while (idx > 0 && --paramIndex > 0) {
            from = idx + 1;
            idx = query.indexOf('?', from);
        }
        
        // The check is idx > 0, so a '?' at position 0 is treated as not found. If there are fewer
        // '?' than paramIndex, the query is returned unchanged.
        if (idx > 0) {
            // The replacement still holds exactly one '?', so the number and order of bind
            // parameters do not change. For example, "a = ? and b = ?" with index 2 becomes "a = ?
            // and b = TO_DATE( ?, 'DD/MM/YYYY HH24:MI:SS')".
            query = (query.substring(0, idx) + toDateFuncCN) + query.substring(idx + 1);
        }
        
        return query;
    }  
     
    /**
     * Given a time in form of milliseconds since 1-1-1970, create an object that the database driver
     * can accept as a bind parameter for timestamp columns.
     * @param timeMillis milliseconds since 1-1-1970
     * @return the formatted date string.
     */
    @Override
    public Object convertToDatabaseTimestamp(long timeMillis) {
        Date date = new Date(timeMillis);
        
        EpiSessionContext session = EpiSessionContext.getCurrentSession();
        date = session.javaTimeToDbTime(date);
        
        // dbDateFormatCN must match the 'DD/MM/YYYY HH24:MI:SS' mask of toDateFuncCN, which parses
        // this string on the database side.
        java.text.SimpleDateFormat sdf = session.getDateFormat(dbDateFormatCN);
        return sdf.format(date);
    }
    
    /**
     * Set a parameter on a PreparedStatement with a given value of milliseconds since 1-1-1970
     * @param pstmt the PreparedStatemet object on which to set the parameter
     * @param paramIndex bind index of the parameter
     * @param timeMillis milliseconds since 1-1-1970
     * @exception SQLException when failing to set the parameter on the PreparedStatement
     */
    @Override
    public void setTimestampParameter(PreparedStatement pstmt,
        int paramIndex,
        long timeMillis)
        throws SQLException {
        // The cast relies on convertToDatabaseTimestamp returning a String. The string is meant
        // for a parameter marked by markTimestampParameter.
        String dateStr = (String)convertToDatabaseTimestamp(timeMillis);
        pstmt.setString(paramIndex, dateStr);
    }

    /**
     * This method will get the database url, host, service and user name.
     * Oracle URL is:  jdbc:oracle:thin:@host:port:service
     * @return an array with four elements: url, host, service, user name
     */
    @Override
    public String[] getDbInfo(Connection con) throws SQLException {
        // For example, "jdbc:oracle:thin:@myhost:1521:mysvc" gives host "myhost" and service
        // "mysvc". Any part not found stays null.
        DatabaseMetaData metadata = con.getMetaData();
        String url = metadata.getURL();
        String[] ret = new String[4];
        ret[0] = url;
        int sepIdx = url.indexOf(":@");
        if (sepIdx > 0) {
            int colonIdx = url.indexOf(':', sepIdx + 1);
            if (colonIdx > 0) {
                ret[1] = url.substring(sepIdx + 2, colonIdx);
                int secondColonIdx = url.indexOf(':', colonIdx + 1);
                if (secondColonIdx > 0) {
                    ret[2] = url.substring(secondColonIdx + 1);
                }
            }
        }
        
        ret[3] = metadata.getUserName();
        return ret;
    }
    
    /**
     * build one hint comment from the given hints
     * @param hints
     * @return the hint comment
     */
    private String makeOneHintStr(String[] hints) {
        // The initial capacity is only an estimate of 40 characters per hint.
        StringBuffer hintBuffer = new StringBuffer(hints.length * 40);
        
        hintBuffer.append(" /*+ ");
        for (int i = 0; i < hints.length; i++) {
            hintBuffer.append(hints[i]).append(" ");
        }
        hintBuffer.append("*/");
        return hintBuffer.toString();
    }
    
    /**
     * Insert the hints in the sqlBuffer. Please note that the sqlBuffer must have the string
     * &quot;select&quot; at position 0-5.
     * @param sqlBuffer - contains "select ...".
     * @param hints - the Oracle hints to inject
     */
    @Override
    public void addHints(StringBuffer sqlBuffer, String[] hints) {
        // The check ignores case. Leading whitespace fails it, and a buffer shorter than 6
        // characters makes substring throw.
        if (sqlBuffer.substring(0, 6).toLowerCase().equals("select")) {
            String hint = makeOneHintStr(hints);
            // Inserting at position 6 places the hint right after the keyword.
            sqlBuffer.insert(6, hint);
            return;
        }
        
        throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expInvArgCN, "sqlBuffer"));
    }
    
    /**
     * Add the same hint after each select keyword.
     * @param sql
     * @param hints
     * @return the sql with the hints
     */
    public String addSameHintToAllSelects(String sql, String[] hints) {
        if (hints == null) {
            return sql;
        }
        
        String hint = makeOneHintStr(hints);
        // The \b boundaries keep words such as "selected" from matching. Every matched keyword is
        // rewritten in lower case.
        return SELECT_PATTERN.matcher(sql).replaceAll("select " + hint);
    }
    
    /**
     * Get a query that returns 1 row in a non empty table.
     * @param table
     * @param pkField
     * @return the query
     */
    @Override
    public String getQueryForNonEmptyTable(String table, String pkField) {
        // The ROWNUM limit stops the scan after the first row found.
        return "select " + pkField + " from " + table + " where rownum <= 1";
    }
    
    /**
     * Check if an update raises exception suitable for retries:
     * a recoverable SQL exception or a nonexistent LOB error anywhere in the cause chain.
     * @param ex
     */
    @Override
    public boolean isUpdateRetriable(Exception ex) {
        // The set of visited exceptions stops the walk on a cause chain that loops back on itself.
        Set checked = new HashSet();
        Throwable t = ex;
        while (t != null && !checked.contains(t)) {
            if (t instanceof SQLRecoverableException) {
                return true;
            }
            
            if (t instanceof SQLException) {
                SQLException sqlex = (SQLException)t;
                int errorCode = sqlex.getErrorCode();
                
                /**
                 * Oracle error 22922, "nonexistent LOB value", indicates that a lob was missing.
                 * Besides the error code, the lowercased message is checked for the error
                 * prefix or text.
                 */
                if (errorCode == NONEXISTENT_LOB_ERROR) {
                    return true;
                }
                
                String msg = sqlex.getMessage();
                if (msg != null) {
                    // The message is lower-cased so that "ORA-22922" matches the lower-case
                    // prefix.
                    msg = msg.toLowerCase();
                    if ((msg.indexOf(NONEXISTENT_LOB_ERROR_PREFIX) >= 0) || (msg.indexOf(NONEXISTENT_LOB_ERROR_MSG) >= 0)) {
                        return true;
                    }
                }
            }
            
            checked.add(t);
            t = t.getCause();
        }
        return false;
    }
    
    /**
     * Create a paging query object that can be used as a cursor. This object is Oracle specific.
     * @param queryConf query configration.
     * @param dataStore the data store that creates this query object as a wrapper for the actual query.
     * @param dataMap the data map that this query retrieves.
     * @param atrs the attributes that the query retrieves (select list).
     * @param side specifies whether the query selects objects or proxies.
     * @param stmt the actual query string.
     * @param bindAtr the list of bind part of the query
     * @return PagingQuery that implements paging for Oracle.
     */
    @Override
    public <T> PagingQuery<T> createPagingQuery(QueryConfiguration queryConf,
        DataStore dataStore, DataMap dataMap, Attribute[] atrs, Side side, String stmt, Serializable[] bindAtr) {
        return new OraclePagingQuery<T>(queryConf, dataStore, dataMap, atrs, side, stmt, bindAtr);
    }
    
    
    /**
     * Write the state of the Oracle paging query to the stream.
     */
    @Override
    public void writeState(PagingQuery<?> pagingQuery, ObjectOutputStream out) {
        try {
            // Any failure here, including a query that is not an OraclePagingQuery, is rethrown as
            // EpiIllegalStateException.
            OraclePagingQuery opq = (OraclePagingQuery) pagingQuery;
            opq.writeExternalState(out);
        } catch (Exception e) {
            throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
       }
    }
       
    /**
     * Regenerate the state of paging query form the query state. Current implementation returns OraclePagingQuery.
     */
    @Override
    public <T> PagingQuery<T> readFromState(ObjectInputStream in, QueryConfiguration queryConf,
        DataStore dataStore, DataMap dataMap, Attribute[] atrs, Side side, String stmt) {
        try {
            // An empty query is created first and then filled from the stream together with the
            // given context.
            OraclePagingQuery<T> opq = new OraclePagingQuery<T>();
            opq.readExternalState(in, queryConf, dataStore, dataMap, atrs, side, stmt);
            return opq;
        } catch (Exception e) {
            throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Parse the query and extract the select list as columns
     * @param query
     * @return set of the columns form the select list
     */
    static Set<String> getColumnNames(String query) {
        Set<String> ret = new HashSet<String>();
        String lquery = query.toLowerCase();
        StringTokenizer t = new StringTokenizer(lquery, " \n\r\t,");
        boolean inHint = false;
        String token = null;
        while(t.hasMoreTokens()) {
            token = t.nextToken();
            if (inHint) {
                if (token.endsWith("*/")) {
                    inHint = false;
                }
            }
            else if (token.startsWith("/*")) {
                inHint = true;
            }
            else if (token.equals("select")) {
                continue;
            }
            else if (token.equals("from")) {
                // Only the select list is read. Everything from the first FROM on is ignored.
                break;
            }
            else {
                ret.add(token);
            }
        }
        return ret;
    }
    
    /**
     * Get the name of the first column on the select list
     * @param query
     * @return name of the first column on the select list
     */
    static String getFirstColumnName(String query) {
        String lquery = query.toLowerCase();
        StringTokenizer t = new StringTokenizer(lquery, " \n\r\t,");
        boolean inHint = false;
        String token = null;
        while(t.hasMoreTokens()) {
            token = t.nextToken();
            if (inHint) {
                if (token.endsWith("*/")) {
                    inHint = false;
                }
            }
            else if (token.startsWith("/*")) {
                inHint = true;
            }
            else if (token.equals("select")) {
                continue;
            }
            else if (token.equals("from")) {
                // Reaching FROM before any column means there is no select list, so the result is
                // cleared to null.
                token = null;
                break;
            }
            else {
                break;
            }
        }
        
        /**
         * Should never happen, but if it does... An illegal argument
         * indeed.
         */
        if (token == null) {
            // The same error is raised for an empty query or one with no column before FROM.
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.errQueryNoColumnsCN, query));
        }
        
        return token;
    }
    
    /**
     * Get one alias for a table statement 
     * @param query
     * @return Map of table aliasis (key+value)
     */
    static Map<String,String> getTableAliases(String query) {
        Map<String,String> ret = new HashMap<String,String>(2);
        
        /*
         * Detect the part with the tables after the from word, until the where clause.
         */
        String lquery = query.toLowerCase();
        // The query is lower-cased, so the keys and aliases in the result are lower case too.
        int fromIdx = lquery.indexOf("from");
        if (fromIdx < 0) {
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.errQueryNoFromCN, query));
        }
        
        int whereIdx = lquery.indexOf("where", fromIdx + 4);
        if (whereIdx < 0) {
            // A where clause is required, because it marks the end of the table list.
            throw new EpiIllegalArgumentException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.errQueryNoWhereCN, query));
        }
        
        String fromClause = lquery.substring(fromIdx + 4, whereIdx);
        final int len = fromClause.length();
        int start = 0;
        int commaIdx;
        while (start < len) {
            commaIdx = fromClause.indexOf(',', start);
            if (commaIdx < 0) {
                commaIdx = len;
            }
            String s = fromClause.substring(start, commaIdx).trim();
            if (s.length() > 0) {
                // "t1 a" maps t1 to alias a. Any other number of parts maps the first word to an
                // empty alias. For example, "from t1 a, t2 where" gives {t1=a, t2=""}.
                String[] parts = s.split("\\s");
                
                /**
                 * Assume ORACLE: table, alias
                 * If alias is not provided, map the table to an empty alias
                 */
                if (parts.length == 2) {
                    ret.put(parts[0], parts[1]);
                }
                else {
                    ret.put(parts[0], "");
                }
            }
            start = commaIdx + 1;
        }

        return ret;
    }
    
}
