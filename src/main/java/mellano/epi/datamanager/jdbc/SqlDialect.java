/*
 * Declares the database-specific hooks the JDBC layer calls: building SQL fragments, formatting
 * dates and timestamps, reading and creating CLOB/BLOB values, reading connection metadata,
 * locking and retry policy, and creating, saving and restoring paging queries. SqlDialectCls
 * implements many of these with generic behaviour and leaves the rest, such as getDbType, to each
 * concrete dialect.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.reflect.Attribute;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Each dialect extends this interface
 */

public interface SqlDialect {

    /**
     * Date pattern string with month/day/year followed by hours, minutes and seconds.
     */
    public static final String formatStr = "MM/dd/yyyy HH:mm:ss";

    public DbType getDbType();

    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj, Attribute[] attributes,
            Attribute[] cons, String fields) throws SQLException;

    public String buildSelectStmtForChkConstrnt(JdbcIntermediate obj, Attribute[] attributes,
            Attribute[] cons, String fields, boolean and) throws SQLException;

    public void concat(String a, String b, StringBuffer buffer);

    /**
     * SqlDialectCls returns 4000 unless a dialect overrides it.
     */
    public int getMaxStrLenIntoClobConcat();

    /**
     * Each call yields a new statement builder for outer joins in this dialect's syntax.
     */
    public SqlDialectStmt creatNewOuterJoinStmt();

    public String getFormattedDate(Date d);

    public void sqlFilterBuildLHSBeforeOp(StringBuffer filterBuffer, String LHS);

    public void sqlFilterBuildLHSAfterOp(StringBuffer filterBuffer, String LHS);

    public String epiClobGetString(ResultSet rs, int index) throws SQLException;

    public Object epiClobGetClob(Connection con, String string) throws SQLException;

    public Blob epiBlobGetBlob(Connection con, byte[] val) throws SQLException;

    public String getSchemaName(Connection con) throws SQLException;

    public String getCatalogName(Connection con, String schema) throws SQLException;

    public String getBlockBeginToken();

    public String getBlockEndToken();

    public String getSystemProcPrefix();

    public String getTempTablePrefix();

    public String getTestConnectionStmt();

    /**
     * The three overloads append len OR-ed groups of "= ?" tests, one group per value, so the
     * caller binds len values per field in group order.
     */
    public void buildWhereListCondition(StringBuffer buffer, int len, String field);

    public void buildWhereListCondition(StringBuffer buffer, int len, String field1, String field2);

    public void buildWhereListCondition(StringBuffer buffer, int len, String[] fields);

    public void cleanupConnection(Connection conn);

    public String markTimestampParameter(String query, int index);

    public Object convertToDatabaseTimestamp(long timestamp);

    /**
     * The default implementation throws UnsupportedOperationException, so only dialects that
     * override it accept hints.
     */
    public void addHints(StringBuffer sqlBuffer, String[] hint);

    public boolean lockObjsOnWrite();

    public boolean sortObjsOnWrite();

    /**
     * The default in SqlDialectCls returns false, so transactions are not retried unless a dialect
     * overrides it.
     */
    public boolean isTransactionRetriable(Exception ex, boolean isDrop);

    public String getQueryForNonEmptyTable(String tableName, String primaryKey);

    public boolean lockTables();

    /**
     * Read together with lockTables(); the default returns null while lockTables() returns false.
     */
    public String getLockTableStatement(String tableName);

    public boolean isUpdateRetriable(Exception e);

    public void setTimestampParameter(PreparedStatement pstmt, int paramIdx, long timestamp)
            throws SQLException;

    public String[] getDbInfo(Connection connection) throws SQLException;

    /**
     * The defaults for this method, writeState and readFromState throw
     * EpiUnsupportedOperationException naming the DbType, so a dialect that supports paging must
     * override all three.
     */
    public <T> PagingQuery<T> createPagingQuery(QueryConfiguration queryConf, DataStore dataStore,
            DataMap dataMap, Attribute[] atrs, Side side, String origQuery, Serializable[] bindValue);

    public void writeState(PagingQuery<?> pagingQuery, ObjectOutputStream out);

    public <T> PagingQuery<T> readFromState(ObjectInputStream in, QueryConfiguration queryConf,
            DataStore dataStore, DataMap dataMap, Attribute[] atrs, Side side, String origQuery);

    public String monitorBuildPagingQuery(String origQuery, String alias, String prefix,
            String sufix, int start, int end, List paramsList);
}
