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

    private final Connection con;

    public ClarifyConnection(Connection con) {
        this.con = con;
    }

    public void abort(Executor p0) throws SQLException {
        con.abort(p0);
    }

    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    public void close() throws SQLException {
        con.close();
    }

    public void commit() throws SQLException {
        con.commit();
    }

    public Array createArrayOf(String p0, Object[] p1) throws SQLException {
        return con.createArrayOf(p0, p1);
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

    public Statement createStatement() throws SQLException {
        return con.createStatement();
    }

    public Statement createStatement(int p0, int p1, int p2) throws SQLException {
        return con.createStatement(p0, p1, p2);
    }

    public Statement createStatement(int p0, int p1) throws SQLException {
        return con.createStatement(p0, p1);
    }

    public Struct createStruct(String p0, Object[] p1) throws SQLException {
        return con.createStruct(p0, p1);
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

    public String getClientInfo(String p0) throws SQLException {
        return con.getClientInfo(p0);
    }

    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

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

    public boolean isValid(int p0) throws SQLException {
        return con.isValid(p0);
    }

    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return con.isWrapperFor(p0);
    }

    public String nativeSQL(String p0) throws SQLException {
        return con.nativeSQL(p0);
    }

    public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
        return con.prepareCall(p0, p1, p2, p3);
    }

    public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
        return con.prepareCall(p0, p1, p2);
    }

    public CallableStatement prepareCall(String p0) throws SQLException {
        return con.prepareCall(p0);
    }

    public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0, p1));
    }

    public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0, p1));
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0, p1, p2, p3));
    }

    public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0, p1, p2));
    }

    public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0, p1));
    }

    public PreparedStatement prepareStatement(String p0) throws SQLException {
        return new ClarifyPreparedStatement(con.prepareStatement(p0));
    }

    public void releaseSavepoint(Savepoint p0) throws SQLException {
        con.releaseSavepoint(p0);
    }

    public void rollback() throws SQLException {
        con.rollback();
    }

    public void rollback(Savepoint p0) throws SQLException {
        con.rollback(p0);
    }

    public void setAutoCommit(boolean p0) throws SQLException {
        con.setAutoCommit(p0);
    }

    public void setCatalog(String p0) throws SQLException {
        con.setCatalog(p0);
    }

    public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
        con.setClientInfo(p0, p1);
    }

    public void setClientInfo(Properties p0) throws SQLClientInfoException {
        con.setClientInfo(p0);
    }

    public void setHoldability(int p0) throws SQLException {
        con.setHoldability(p0);
    }

    public void setNetworkTimeout(Executor p0, int p1) throws SQLException {
        con.setNetworkTimeout(p0, p1);
    }

    public void setReadOnly(boolean p0) throws SQLException {
        con.setReadOnly(p0);
    }

    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    public Savepoint setSavepoint(String p0) throws SQLException {
        return con.setSavepoint(p0);
    }

    public void setSchema(String p0) throws SQLException {
        con.setSchema(p0);
    }

    public void setTransactionIsolation(int p0) throws SQLException {
        con.setTransactionIsolation(p0);
    }

    public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
        con.setTypeMap(p0);
    }

    public <T> T unwrap(Class<T> p0) throws SQLException {
        return con.unwrap(p0);
    }
}
