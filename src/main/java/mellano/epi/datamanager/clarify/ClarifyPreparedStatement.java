package mellano.epi.datamanager.clarify;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;

/**
 * A statement on the Clarify database. It passes every call on to the wrapped statement; the
 * dates and timestamps it binds are first converted from the Java time zone to the CBO database
 * time zone (CboConnector.convertToClarifyTime, which needs a current session).
 */
public class ClarifyPreparedStatement implements PreparedStatement {

    private final PreparedStatement stmt;

    public ClarifyPreparedStatement(PreparedStatement stmt) {
        this.stmt = stmt;
    }

    public void addBatch() throws SQLException {
        stmt.addBatch();
    }

    public void addBatch(String p0) throws SQLException {
        stmt.addBatch(p0);
    }

    public void cancel() throws SQLException {
        stmt.cancel();
    }

    public void clearBatch() throws SQLException {
        stmt.clearBatch();
    }

    public void clearParameters() throws SQLException {
        stmt.clearParameters();
    }

    public void clearWarnings() throws SQLException {
        stmt.clearWarnings();
    }

    public void closeOnCompletion() throws SQLException {
        stmt.closeOnCompletion();
    }

    public void close() throws SQLException {
        stmt.close();
    }

    public int[] executeBatch() throws SQLException {
        return stmt.executeBatch();
    }

    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    public ResultSet executeQuery(String p0) throws SQLException {
        return stmt.executeQuery(p0);
    }

    public int executeUpdate() throws SQLException {
        return stmt.executeUpdate();
    }

    public int executeUpdate(String p0, int[] p1) throws SQLException {
        return stmt.executeUpdate(p0, p1);
    }

    public int executeUpdate(String p0, String[] p1) throws SQLException {
        return stmt.executeUpdate(p0, p1);
    }

    public int executeUpdate(String p0, int p1) throws SQLException {
        return stmt.executeUpdate(p0, p1);
    }

    public int executeUpdate(String p0) throws SQLException {
        return stmt.executeUpdate(p0);
    }

    public boolean execute() throws SQLException {
        return stmt.execute();
    }

    public boolean execute(String p0, int[] p1) throws SQLException {
        return stmt.execute(p0, p1);
    }

    public boolean execute(String p0, String[] p1) throws SQLException {
        return stmt.execute(p0, p1);
    }

    public boolean execute(String p0, int p1) throws SQLException {
        return stmt.execute(p0, p1);
    }

    public boolean execute(String p0) throws SQLException {
        return stmt.execute(p0);
    }

    public Connection getConnection() throws SQLException {
        return stmt.getConnection();
    }

    public int getFetchDirection() throws SQLException {
        return stmt.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return stmt.getFetchSize();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return stmt.getGeneratedKeys();
    }

    public int getMaxFieldSize() throws SQLException {
        return stmt.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return stmt.getMaxRows();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return stmt.getMetaData();
    }

    public boolean getMoreResults() throws SQLException {
        return stmt.getMoreResults();
    }

    public boolean getMoreResults(int p0) throws SQLException {
        return stmt.getMoreResults(p0);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return stmt.getParameterMetaData();
    }

    public int getQueryTimeout() throws SQLException {
        return stmt.getQueryTimeout();
    }

    public int getResultSetConcurrency() throws SQLException {
        return stmt.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return stmt.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return stmt.getResultSetType();
    }

    public ResultSet getResultSet() throws SQLException {
        return stmt.getResultSet();
    }

    public int getUpdateCount() throws SQLException {
        return stmt.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return stmt.getWarnings();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return stmt.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException {
        return stmt.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return stmt.isPoolable();
    }

    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return stmt.isWrapperFor(p0);
    }

    public void setArray(int p0, Array p1) throws SQLException {
        stmt.setArray(p0, p1);
    }

    public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        stmt.setAsciiStream(p0, p1, p2);
    }

    public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        stmt.setAsciiStream(p0, p1, p2);
    }

    public void setAsciiStream(int p0, InputStream p1) throws SQLException {
        stmt.setAsciiStream(p0, p1);
    }

    public void setBigDecimal(int p0, BigDecimal p1) throws SQLException {
        stmt.setBigDecimal(p0, p1);
    }

    public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        stmt.setBinaryStream(p0, p1, p2);
    }

    public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        stmt.setBinaryStream(p0, p1, p2);
    }

    public void setBinaryStream(int p0, InputStream p1) throws SQLException {
        stmt.setBinaryStream(p0, p1);
    }

    public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
        stmt.setBlob(p0, p1, p2);
    }

    public void setBlob(int p0, InputStream p1) throws SQLException {
        stmt.setBlob(p0, p1);
    }

    public void setBlob(int p0, Blob p1) throws SQLException {
        stmt.setBlob(p0, p1);
    }

    public void setBoolean(int p0, boolean p1) throws SQLException {
        stmt.setBoolean(p0, p1);
    }

    public void setByte(int p0, byte p1) throws SQLException {
        stmt.setByte(p0, p1);
    }

    public void setBytes(int p0, byte[] p1) throws SQLException {
        stmt.setBytes(p0, p1);
    }

    public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        stmt.setCharacterStream(p0, p1, p2);
    }

    public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        stmt.setCharacterStream(p0, p1, p2);
    }

    public void setCharacterStream(int p0, Reader p1) throws SQLException {
        stmt.setCharacterStream(p0, p1);
    }

    public void setClob(int p0, Reader p1, long p2) throws SQLException {
        stmt.setClob(p0, p1, p2);
    }

    public void setClob(int p0, Reader p1) throws SQLException {
        stmt.setClob(p0, p1);
    }

    public void setClob(int p0, Clob p1) throws SQLException {
        stmt.setClob(p0, p1);
    }

    public void setCursorName(String p0) throws SQLException {
        stmt.setCursorName(p0);
    }

    public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
        stmt.setDate(p0, p1 == null ? null : new Date(CboConnector.convertToClarifyTime(p1).getTime()), p2);
    }

    public void setDate(int p0, Date p1) throws SQLException {
        stmt.setDate(p0, p1 == null ? null : new Date(CboConnector.convertToClarifyTime(p1).getTime()));
    }

    public void setDouble(int p0, double p1) throws SQLException {
        stmt.setDouble(p0, p1);
    }

    public void setEscapeProcessing(boolean p0) throws SQLException {
        stmt.setEscapeProcessing(p0);
    }

    public void setFetchDirection(int p0) throws SQLException {
        stmt.setFetchDirection(p0);
    }

    public void setFetchSize(int p0) throws SQLException {
        stmt.setFetchSize(p0);
    }

    public void setFloat(int p0, float p1) throws SQLException {
        stmt.setFloat(p0, p1);
    }

    public void setInt(int p0, int p1) throws SQLException {
        stmt.setInt(p0, p1);
    }

    public void setLong(int p0, long p1) throws SQLException {
        stmt.setLong(p0, p1);
    }

    public void setMaxFieldSize(int p0) throws SQLException {
        stmt.setMaxFieldSize(p0);
    }

    public void setMaxRows(int p0) throws SQLException {
        stmt.setMaxRows(p0);
    }

    public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        stmt.setNCharacterStream(p0, p1, p2);
    }

    public void setNCharacterStream(int p0, Reader p1) throws SQLException {
        stmt.setNCharacterStream(p0, p1);
    }

    public void setNClob(int p0, Reader p1, long p2) throws SQLException {
        stmt.setNClob(p0, p1, p2);
    }

    public void setNClob(int p0, Reader p1) throws SQLException {
        stmt.setNClob(p0, p1);
    }

    public void setNClob(int p0, NClob p1) throws SQLException {
        stmt.setNClob(p0, p1);
    }

    public void setNString(int p0, String p1) throws SQLException {
        stmt.setNString(p0, p1);
    }

    public void setNull(int p0, int p1, String p2) throws SQLException {
        stmt.setNull(p0, p1, p2);
    }

    public void setNull(int p0, int p1) throws SQLException {
        stmt.setNull(p0, p1);
    }

    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
        stmt.setObject(p0, p1, p2, p3);
    }

    public void setObject(int p0, Object p1, int p2) throws SQLException {
        stmt.setObject(p0, p1, p2);
    }

    public void setObject(int p0, Object p1) throws SQLException {
        stmt.setObject(p0, p1);
    }

    public void setPoolable(boolean p0) throws SQLException {
        stmt.setPoolable(p0);
    }

    public void setQueryTimeout(int p0) throws SQLException {
        stmt.setQueryTimeout(p0);
    }

    public void setRef(int p0, Ref p1) throws SQLException {
        stmt.setRef(p0, p1);
    }

    public void setRowId(int p0, RowId p1) throws SQLException {
        stmt.setRowId(p0, p1);
    }

    public void setSQLXML(int p0, SQLXML p1) throws SQLException {
        stmt.setSQLXML(p0, p1);
    }

    public void setShort(int p0, short p1) throws SQLException {
        stmt.setShort(p0, p1);
    }

    public void setString(int p0, String p1) throws SQLException {
        stmt.setString(p0, p1);
    }

    public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
        stmt.setTime(p0, p1, p2);
    }

    public void setTime(int p0, Time p1) throws SQLException {
        stmt.setTime(p0, p1);
    }

    public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
        stmt.setTimestamp(p0, p1 == null ? null : new Timestamp(CboConnector.convertToClarifyTime(p1).getTime()), p2);
    }

    public void setTimestamp(int p0, Timestamp p1) throws SQLException {
        stmt.setTimestamp(p0, p1 == null ? null : new Timestamp(CboConnector.convertToClarifyTime(p1).getTime()));
    }

    public void setURL(int p0, URL p1) throws SQLException {
        stmt.setURL(p0, p1);
    }

    public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
        stmt.setUnicodeStream(p0, p1, p2);
    }

    public <T> T unwrap(Class<T> p0) throws SQLException {
        return stmt.unwrap(p0);
    }
}
