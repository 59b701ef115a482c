package mellano.epi.datamanager.jdbc;

import mellano.epi.error.EpiIllegalArgumentException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A decorator to the JdbcConnector which acts as its proxy. This provides support to clients that would
 * either create a JdbcConnector from a Connection or from the standard jdbc driver info, so they have full
 * control over the transactionality.
 * 
 * <p />
 * In effect, basically instances of this class wrap the jdbc connectors, and reimplement some things as 
 * no-ops.
 *
 */
public abstract class LocalTxnConnectorWrapper {

    /**
     * Provide a timeout setting to use for database Connection pools we create.
     * 10 seconds = 10*1000 milliseconds
     */
    public static final int CONN_TIMEOUT_MILLIS = 10000; 
    
    /**
     * The underlying jdbc connector being wrapped by this class
     */
    protected JdbcConnector jdbcConn;
    
    /**
     * Wraps a jdbc connector that uses a J2EE data source.
     * @param connToJ2eeDataSource
     * @return
     */
    public static LocalTxnConnectorWrapper forConnectorToJ2eeDataSource(JdbcConnector connToJ2eeDataSource) {

        // The null check must come before getDataSource is called on the connector.
        final DataSource ds = (connToJ2eeDataSource == null) ? null : connToJ2eeDataSource.getDataSource();
        
        if ((connToJ2eeDataSource == null) || (ds == null))  { 
            final String m = Msg.def.get(Msg.expIllegalNullDataSourceCN, String.valueOf(connToJ2eeDataSource));
            throw new EpiIllegalArgumentException(m);
        }
        // Commit and rollback are no-ops on the returned wrapper, so a SimpleDataSource, whose
        // connections need explicit commit, is rejected; forConnection or forJdbcDriver handle
        // those.
        if (ds instanceof SimpleDataSource) {
            final String m = Msg.def.get(Msg.expIllegalSimpleDataSourceCN, connToJ2eeDataSource.toString());
            throw new EpiIllegalArgumentException(m);
        }
        
        return new RealJdbcConnectorWrapper(connToJ2eeDataSource);
    }
    
    public static LocalTxnConnectorWrapper forConnection(Connection conn) throws SQLException {
        return new ConnectionJdbcConnectorWrapper(conn);
    }
    
    public static LocalTxnConnectorWrapper forJdbcDriver(String driver, String url, String user, String password) 
    throws SQLException
    {
        return new DriverJdbcConnectorWrapper(driver, url, user, password);
    }
    
    /**
     * Gets the underlying JdbcConnector that this class acts as a proxy for.
     * @return
     */
    public JdbcConnector getJdbcConnector() {
        return jdbcConn;
    }
    
    /**
     * Indicates whether a J2EE data source is being used in the implementation, or not
     * @return true if in implementation a j2ee transaction is used, false otherwise.
     */
    public abstract boolean isUsingJ2eeTransaction();
    
    /**
     * Commits the transaction.
     * @throws SQLException
     */
    public abstract void commit() throws SQLException;
    
    /**
     * Rolls back the database
     * @throws SQLException
     */
    public abstract void rollback() throws SQLException;
    
    /**
     * Closes any underlying resources of the JdbcConnector.
     * 
     * @throws SQLException
     */
    public abstract void cleanup() throws SQLException;
    
    private static abstract class SimpleJdbcConnectorWrapper extends LocalTxnConnectorWrapper {
        
        protected SimpleDataSource simpleDataSrc;
        
        /**
         * For solutions that end up creating a jdbc connection, this is to track whether the pools that were created 
         * have auto commit as true. If this is on, in this implementation, we set this as off so we can rollback
         * anything if needed.
         */
        protected boolean originalAutoCommit;
        
        /**
         * The auto-commit setting is recorded before it is switched off, so work stays uncommitted
         * until commit() or rollback(); the connection wrapper restores it in cleanup.
         */
        protected SimpleJdbcConnectorWrapper(SimpleDataSource simpleDataSrc) throws SQLException {
            
            this.simpleDataSrc = simpleDataSrc;
            jdbcConn = new JdbcConnector(this.simpleDataSrc);
            jdbcConn.setApplyOrdered(true);
            jdbcConn.setSqlValueConverter(new SimpleSqlConverter());
            
            final Connection conn = jdbcConn.getConnection();
            originalAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            conn.close();
        }

        
        public void commit() throws SQLException {
            // Commits every connection handed out by the simple data source, not just one.
            simpleDataSrc.commitAllConnections();
        }

        
        public void rollback() throws SQLException {
            simpleDataSrc.rollbackAllConnections();    
        }

        
        /**
         * Release the objid generator, but don't close the pool (so it can still be used)
         */
        public void cleanup() throws SQLException {
            jdbcConn.releaseObjidGenerator();
        }
        
        
        public boolean isUsingJ2eeTransaction() {
            return false;
        }
    }

    /**
     * Value converter used for simple (non-application server) environments.
     *
     */
    private static class SimpleSqlConverter extends SqlValueConverter {
    }
    
    /**
     * A jdbc connector with an underlying SimpleDataSource, being created from a driver, url, username, and password.
     * This actually creates a connection pool that can be disposed of in cleanup().
     */
    private static class DriverJdbcConnectorWrapper extends SimpleJdbcConnectorWrapper {
        public DriverJdbcConnectorWrapper(String driver, String url, String user, String password) throws SQLException {
            super(new SimpleDataSource(driver, url, user, password, 1, CONN_TIMEOUT_MILLIS));
        }
        
        /**
         * Releases the objid generator first, then closes every pooled connection, so this wrapper
         * is unusable afterwards.
         */
        public void cleanup() throws SQLException {
            super.cleanup();
            simpleDataSrc.closeAllConnections();
        }
    }
    
    /**
     * A jdbc connector with one connection that is managed by the client with a SimpleDataSource.
     */
    private static class ConnectionJdbcConnectorWrapper extends SimpleJdbcConnectorWrapper {
        
        private Connection connection;
        
        public ConnectionJdbcConnectorWrapper(Connection connection) throws SQLException {
            super(new SimpleDataSource(connection, CONN_TIMEOUT_MILLIS));
            // The caller owns this connection; cleanup restores its auto-commit setting but does
            // not close it.
            this.connection = connection; // for easy reference during cleanup
        }
        
        public void cleanup() throws SQLException {
            super.cleanup();
            connection.setAutoCommit(originalAutoCommit);
        }
    }
    
    /**
     * LocalTxnConnectorWrapper that wraps an application server data source.
     * Because application servers support distributed transactions, we do not need to explicitly commit or
     * rollback the connections that have been allocated by the DataManager.
     */
    private static class RealJdbcConnectorWrapper extends LocalTxnConnectorWrapper {

        /**
         * The connector is used as given: no auto-commit change and no value converter are
         * applied.
         */
        public RealJdbcConnectorWrapper(JdbcConnector jdbcConn) {
            this.jdbcConn = jdbcConn;
        }
        
        /**
         * The application server manages the connections, so there is nothing to release here.
         */
        public void cleanup() {
            // no-op
        }

        public void commit() {
            // no-op
        }

        public void rollback() {
            // no-op
        }
        
        public boolean isUsingJ2eeTransaction() {
            return true;
        }
    }
}
