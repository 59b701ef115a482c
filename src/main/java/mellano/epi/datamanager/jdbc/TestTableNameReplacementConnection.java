/*
 * A JDBC Connection that wraps another and forwards every call to it. Before forwarding a
 * prepareStatement or prepareCall, it checks the SQL with TableNameReplacement.replaceTableNames.
 * If the rewrite would change the text, the SQL still names an original table, and an error is
 * logged. The statement is then prepared anyway. TableNameReplacement registers
 * connectionWrapperCN with TestUtil in test mode, and TestUtil then uses it to wrap connections.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.util.TestUtil;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

public class TestTableNameReplacementConnection implements Connection {
  private static final Log log = LogManagerCls.findLog(TestTableNameReplacementConnection.class);

  /**
   * Handed to TestUtil, which calls wrapConnection to put this checker around a connection.
   */
  static final TestUtil.ConnectionWrapper connectionWrapperCN = new TestUtil.ConnectionWrapper() {
    @Override
    public Connection wrapConnection(Connection conn) {
      return new TestTableNameReplacementConnection(conn);
    }
  };


  private Connection m_Delegate;
  /**
   * Static, so enabling or disabling the check affects every wrapper on every thread at once.
   */
  private static boolean m_ckSqlIsEnabled = true;
  public TestTableNameReplacementConnection( Connection delegate  ) {
    // The delegate receives every call; nothing here checks it for null.
    m_Delegate=delegate;
  }


  /**
   * Skipped when checking is disabled. The result also matches the input when replacement is off
   * or suppressed for this thread, so nothing is logged then.
   */
  private void ckSql( String sql) {
    if(!m_ckSqlIsEnabled) {return;}
    // Only an exact upper-case or lower-case INSERT prefix is skipped; "Insert" or leading
    // whitespace is still checked.
    if( sql.startsWith("INSERT") || sql.startsWith("insert")) { return; /*not checking this now*/}
    String replacedSql = TableNameReplacement.replaceTableNames(sql);
    if(!sql.equals(replacedSql)) {
      // The exception is created only to carry the message and stack trace into the log; it is not
      // thrown, so the caller's prepare goes ahead.
      log.error("ckSql: ",new TestUtil.ConnectionWrapperException("Sql does not refer to active partition "+
                                                                  "original sql:\n"+sql+"\nwith replacement:\n"+replacedSql));
    }


  }
  /**
   * Takes effect for later prepare calls on all instances.
   */
  public static void setCkSqlIsEnabled(boolean enabled) {
    m_ckSqlIsEnabled = enabled;
  }

  public static boolean getCkSqlIsEnabled() {
    return m_ckSqlIsEnabled;
  }

  public void clearWarnings() throws SQLException {
    m_Delegate.clearWarnings();
  }

  /**
   * Closing the wrapper closes the wrapped connection.
   */
  public void close() throws SQLException {
    m_Delegate.close();
  }

  public void commit() throws SQLException {
    m_Delegate.commit();
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    return m_Delegate.createArrayOf(typeName, elements);
  }

  public Blob createBlob() throws SQLException {
    return m_Delegate.createBlob();
  }

  public Clob createClob() throws SQLException {
    return m_Delegate.createClob();
  }

  public NClob createNClob() throws SQLException {
    return m_Delegate.createNClob();
  }

  /**
   * No SQL is available at creation, so plain statements skip the check even if they later execute
   * SQL naming original tables.
   */
  public Statement createStatement() throws SQLException {
    return m_Delegate.createStatement();
  }

  public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency,
                                   int resultSetHoldability) throws SQLException {
    return m_Delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency) throws SQLException {
    return m_Delegate.createStatement(resultSetType, resultSetConcurrency);
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    return m_Delegate.createStruct(typeName, attributes);
  }

  public SQLXML createSQLXML() throws SQLException {
    return m_Delegate.createSQLXML();
  }

  public boolean getAutoCommit() throws SQLException {
    return m_Delegate.getAutoCommit();
  }

  public String getCatalog() throws SQLException {
    return m_Delegate.getCatalog();
  }

  public Properties getClientInfo() throws SQLException {
    return m_Delegate.getClientInfo();
  }

  public String getClientInfo(String name) throws SQLException {
    return m_Delegate.getClientInfo(name);
  }

  public int getHoldability() throws SQLException {
    return m_Delegate.getHoldability();
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    return m_Delegate.getMetaData();
  }

  public int getTransactionIsolation() throws SQLException {
    return m_Delegate.getTransactionIsolation();
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return m_Delegate.getTypeMap();
  }

  public SQLWarning getWarnings() throws SQLException {
    return m_Delegate.getWarnings();
  }

  public boolean isClosed() throws SQLException {
    return m_Delegate.isClosed();
  }

  public boolean isReadOnly() throws SQLException {
    return m_Delegate.isReadOnly();
  }

  public boolean isValid(int timeout) throws SQLException {
    return m_Delegate.isValid(timeout);
  }

  /**
   * Answers for the delegate alone, so this wrapper's own type is not considered.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return m_Delegate.isWrapperFor(iface);
  }

  /**
   * nativeSQL is passed through without the check.
   */
  public String nativeSQL(String sql) throws SQLException {
    return m_Delegate.nativeSQL(sql);
  }

  /**
   * Each prepareCall overload checks the SQL before the delegate prepares it.
   */
  public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency,
                                       int resultSetHoldability) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareCall(sql);
  }

  /**
   * Each prepareStatement overload, whatever its extra options, runs the same check first.
   */
  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency,
                                            int resultSetHoldability) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql, autoGeneratedKeys);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql, columnIndexes);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql, columnNames);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    ckSql(sql);
    return m_Delegate.prepareStatement(sql);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    m_Delegate.releaseSavepoint(savepoint);
  }

  public void rollback() throws SQLException {
    m_Delegate.rollback();
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    m_Delegate.rollback(savepoint);
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    m_Delegate.setAutoCommit(autoCommit);
  }

  public void setCatalog(String catalog) throws SQLException {
    m_Delegate.setCatalog(catalog);
  }

  /**
   * The Connection interface declares SQLClientInfoException here, which is what the delegate may
   * throw.
   */
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    m_Delegate.setClientInfo(properties);
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    m_Delegate.setClientInfo(name, value);
  }

  public void setHoldability(int holdability) throws SQLException {
    m_Delegate.setHoldability(holdability);
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    m_Delegate.setReadOnly(readOnly);
  }

  public Savepoint setSavepoint() throws SQLException {
    return m_Delegate.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    return m_Delegate.setSavepoint(name);
  }

  public void setTransactionIsolation(int level) throws SQLException {
    m_Delegate.setTransactionIsolation(level);
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    m_Delegate.setTypeMap(map);
  }

  /**
   * Delegated, so unwrapping yields the driver's objects rather than this checker.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return m_Delegate.unwrap(iface);
  }
  public void setSchema(String schema) throws SQLException {
    m_Delegate.setSchema(schema);
  }

  public String getSchema() throws SQLException {
    return m_Delegate.getSchema();
  }

  /**
   * abort and the network timeout methods act on the wrapped connection directly.
   */
  public void abort(java.util.concurrent.Executor executor) throws SQLException {
    m_Delegate.abort(executor);
  }

  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
    m_Delegate.setNetworkTimeout(executor, milliseconds);
  }

  public int getNetworkTimeout() throws SQLException {
    return m_Delegate.getNetworkTimeout();
  }
}
