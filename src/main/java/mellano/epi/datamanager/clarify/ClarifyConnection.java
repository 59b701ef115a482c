/*
 * Wraps one JDBC connection and forwards each Connection method to it, except that all six
 * prepareStatement forms return the inner connection's statement inside a new
 * ClarifyPreparedStatement. Plain statements from createStatement and calls from prepareCall come
 * back unwrapped. The wrapper holds no state but the inner connection, so transactions,
 * savepoints, auto-commit, timeouts and closing act directly on that connection.
 */
package mellano.epi.datamanager.clarify;

import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to the Clarify database. It passes every call on to the wrapped connection, and
 * wraps the statements it prepares in ClarifyPreparedStatement, so the times they bind are
 * converted to the CBO database time zone.
 */
public class ClarifyConnection implements Connection {

    /**
     * The connection every call is forwarded to; fixed at construction and never replaced.
     */
    private final Connection con;

    /**
     * No null check is made; a null connection fails with a NullPointerException on the first
     * forwarded call.
     */
    public ClarifyConnection(Connection con) {
        this.con = con;
    }

    /**
     * abort and setNetworkTimeout take the caller's executor as given; the wrapper starts no
     * threads of its own.
     */
    public void abort(Executor executor) throws SQLException {
        con.abort(executor);
    }

    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    /**
     * Closing the wrapper closes the inner connection itself, not just this view of it.
     */
    public void close() throws SQLException {
        con.close();
    }

    /**
     * commit and rollback act on the inner connection's transaction, which covers statements made
     * through the wrapper and any made on the inner connection directly.
     */
    public void commit() throws SQLException {
        con.commit();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return con.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException {
        return con.createBlob();
    }

    public Clob createClob() throws SQLException {
        return con.createClob();
    }

    public NClob createNClob() throws SQLException {
        return con.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return con.createSQLXML();
    }

    /**
     * Statements from createStatement are the inner connection's own, so SQL run through them does
     * not pass through ClarifyPreparedStatement.
     */
    public Statement createStatement() throws SQLException {
        return con.createStatement();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return con.createStruct(typeName, attributes);
    }

    public boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    public String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    public Properties getClientInfo() throws SQLException {
        return con.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return con.getClientInfo(name);
    }

    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

    /**
     * The metadata comes from the inner driver, so its getConnection, as JDBC defines it, gives
     * the inner connection rather than this wrapper.
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    public int getNetworkTimeout() throws SQLException {
        return con.getNetworkTimeout();
    }

    public String getSchema() throws SQLException {
        return con.getSchema();
    }

    public int getTransactionIsolation() throws SQLException {
        return con.getTransactionIsolation();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return con.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return con.getWarnings();
    }

    public boolean isClosed() throws SQLException {
        return con.isClosed();
    }

    public boolean isReadOnly() throws SQLException {
        return con.isReadOnly();
    }

    public boolean isValid(int timeout) throws SQLException {
        return con.isValid(timeout);
    }

    /**
     * isWrapperFor and unwrap ask only the inner connection; this wrapper is never considered
     * itself, so a request for ClarifyConnection is passed down like any other.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return con.isWrapperFor(iface);
    }

    public String nativeSQL(String sql) throws SQLException {
        return con.nativeSQL(sql);
    }

    /**
     * Callable statements are returned as the inner connection prepares them, without the
     * ClarifyPreparedStatement wrapper.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return con.prepareCall(sql);
    }

    /**
     * The column indexes go to the inner connection unchanged; only the statement it returns is
     * wrapped.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql, columnIndexes));
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql, columnNames));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql, autoGeneratedKeys));
    }

    /**
     * Each call wraps a new statement, so two calls with the same SQL give two separate wrapper
     * objects.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(sql));
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        con.releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException {
        con.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        con.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        con.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {
        con.setCatalog(catalog);
    }

    /**
     * Declares SQLClientInfoException as Connection does, and lets the inner connection's
     * exception through as it is.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        con.setClientInfo(properties);
    }

    public void setHoldability(int holdability) throws SQLException {
        con.setHoldability(holdability);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        con.setReadOnly(readOnly);
    }

    /**
     * Savepoints are the inner connection's; releasing or rolling back to one through either this
     * wrapper or the inner connection reaches the same connection.
     */
    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return con.setSavepoint(name);
    }

    public void setSchema(String schema) throws SQLException {
        con.setSchema(schema);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        con.setTransactionIsolation(level);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        con.setTypeMap(map);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return con.unwrap(iface);
    }
}
