/*
 * Reads and writes the rows behind JdbcIntermediate objects, building each statement through
 * SqlDialectCls and binding values through the intermediates themselves. Every statement takes its
 * connection from openConnection, which prefers the current session's connection, and hands it
 * back through release, which closes a connection only when this connector opened it. Writes go
 * through write, which runs them at once or queues them in the calling thread's Batch; the
 * outermost batchCommit sends the queue by sendJdbcBatches or sendSqlBatches. Selects go through
 * select and JdbcCursor, and the dialect, found lazily from the first connection, decides locking,
 * sorting, retry and paging.
 */
package mellano.epi.datamanager.jdbc;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.ClientConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.ClientConnectionManagerFactory;
import mellano.epi.datamanager.CardinalityConstraint;
import mellano.epi.datamanager.CardinalityConstraintException;
import mellano.epi.datamanager.ConstraintType;
import mellano.epi.datamanager.Connector;
import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.DataStoreConfig;
import mellano.epi.datamanager.DataStoreConfigReceiver;
import mellano.epi.datamanager.IncrResult;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.datamanager.JoinCursor;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.PostWriteCallback;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.UpdateStrictness;
import mellano.epi.datamanager.query.ExpressionInfo;
import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.ResourceCloseUtil;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Connector to a relational database over JDBC. The data source is a JNDI name (setDataSourceName,
 * or the dataSourceName of the DataStore service) or a DataSource given to the constructor. The SQL
 * dialect is chosen from the database the first connection reaches. Writes are run at once, or,
 * between batchStart and batchCommit, queued per thread and sent in the data store's batching
 * mode: none, jdbcBatching (consecutive equal statements as one JDBC batch) or sqlBatching (the
 * statements joined into blocks of the dialect's block tokens, up to sqlBatchSize characters).
 */
public class JdbcConnector implements Connector, DataStoreConfigReceiver, PrivilegedAction {

    private static final Log log = LogManagerFactory.get().find(JdbcConnector.class);

    /**
     * When set, a query's cursor keeps its connection and result set open until it is closed;
     * otherwise the rows are read at once and the connection is handed back before the cursor is
     * returned.
     */
    private static boolean connectionCache = false;
    /** When set, every statement is logged with its values at info level. */
    private static boolean jdbcTracing = false;

    /** Write batches of the current thread, one per connector. */
    private final ThreadLocal batches = new ThreadLocal();
    /** Set when getConnection gave the current thread a connection. */
    private final ThreadLocal opened = new ThreadLocal();
    /** The connections this connector opened for its statements and so must close. */
    private final Set ownConnections = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap()));

    private String name;
    private String dataSourceName;
    private DataSource dataSource;
    /**
     * Set by setDataStoreConfig from the client connection manager; while non-null, data source
     * lookups and new connections go through it instead of the default JNDI context.
     */
    private ClientConnection clientConn;
    /**
     * Null until getSqlDialect first reaches the database, then kept for the connector's life.
     */
    private SqlDialect dialect;
    /**
     * When true, sortObjsOnWrite asks for ordered writes whatever the dialect says.
     */
    private boolean applyOrdered = false;
    /**
     * Defaults to JDBC batching; setDataStoreConfig replaces it with the store's mode.
     */
    private SqlBatchMode batchMode = SqlBatchMode.jdbcBatchingCN;
    /**
     * A limit in characters on the SQL text of one block in sqlBatching mode, not a count of
     * statements.
     */
    private int sqlBatchSize = 48000;
    /**
     * Optional; told of each connection getConnection returns and of each owned connection before
     * release closes it.
     */
    private ConnectionMonitor monitor;

    public JdbcConnector() {
    }

    public JdbcConnector(DataSource dataSource) {
        // Goes through setDataSource, so a null data source is refused here too.
        setDataSource(dataSource);
    }

    // ---------------------------------------------------------------- statics

    public static void enableConnectionCache(boolean enable) {
        // Static, so it switches every connector loaded by this class loader, for the selects that
        // start after the call.
        connectionCache = enable;
    }

    public static void enableJdbcTracing(boolean enable) {
        // Also static and shared by all connectors; it is read on each trace call.
        jdbcTracing = enable;
    }

    /**
     * Looks the data source up in the default JNDI context.
     */
    public static DataSource lookup(String dataSourceName) throws NamingException {
        // A fresh context per lookup, closed in the finally even when the lookup or the cast
        // fails.
        InitialContext ic = new InitialContext();
        try {
            return (DataSource) ic.lookup(dataSourceName);
        } finally {
            ic.close();
        }
    }

    /**
     * Looks the data source up through the client connection when there is one, else in the
     * default JNDI context.
     */
    public static DataSource internalLookup(String dataSourceName, ClientConnection clientConn)
            throws NamingException, ClientConnectionException {
        if (clientConn != null) {
            // The client connection does the lookup with its own context; the result is asked for
            // as a DataSource.
            return (DataSource) clientConn.lookup(dataSourceName, DataSource.class);
        }
        return lookup(dataSourceName);
    }

    /**
     * The dialect of the database the connection reaches: MS SQL Server, DB2, and Oracle for
     * any other, as DbType.otherCN describes.
     */
    public static SqlDialect getSqlDialect(Connection conn) throws SQLException {
        String product = conn.getMetaData().getDatabaseProductName();
        // A driver that gives no product name cannot be matched, so the connection is named in the
        // error instead.
        if (product == null) {
            throw new SQLException(Msg.def.get(Msg.expCannotDetermineDialectCN, String.valueOf(conn)));
        }
        // Matching is on the lowercased product name: "Microsoft SQL Server" has both markers,
        // "DB2/NT" starts with db2, and a name such as "PostgreSQL" falls to the Oracle dialect.
        String p = product.toLowerCase();
        if (p.indexOf("microsoft") >= 0 || p.indexOf("sql server") >= 0) {
            return new MsSqlDialectCls();
        }
        if (p.startsWith("db2")) {
            return new Db2SqlDialectCls();
        }
        return new OracleSqlDialectCls();
    }

    // ---------------------------------------------------------------- settings

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        // Null is refused before the fields change; a failed lookup, however, leaves the new name
        // with the old data source.
        if (dataSourceName == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expMissingParameterCN, "dataSourceName"));
        }
        this.dataSourceName = dataSourceName;
        try {
            // The lookup runs at once through clientConn as it stands now; setDataStoreConfig sets
            // clientConn before calling this, so the store's client connection is the one used.
            dataSource = internalLookup(dataSourceName, clientConn);
        } catch (Exception e) {
            // Any lookup failure, checked or not, becomes an EpiIllegalArgumentException carrying
            // the name and the cause's text.
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expJNDIFailedCN, dataSourceName) + " : " + e, e);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        if (dataSource == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expIllegalNullDataSourceCN, "dataSource"));
        }
        this.dataSource = dataSource;
    }

    public void setApplyOrdered(boolean applyOrdered) {
        this.applyOrdered = applyOrdered;
    }

    /**
     * The converter StmtLogger writes the values of logged statements with.
     */
    public void setSqlValueConverter(SqlValueConverter converter) {
        // StmtLogger keeps the converter statically, so the last connector configured sets it for
        // all.
        StmtLogger.setSqlValueConverter(converter);
    }

    /**
     * This connector holds no objid generator of its own, so there is nothing to release.
     */
    public void releaseObjidGenerator() {
    }

    public void setDataStoreConfig(String dataStoreName, DataStoreConfig config) {
        // A null store name keeps clientConn as it was.
        if (dataStoreName != null) {
            try {
                // When the manager has no connection for the store or is not set, the exception is
                // dropped and clientConn keeps its previous value, null on a new connector, in
                // which case lookups use the default JNDI context.
                clientConn = ClientConnectionManagerFactory.get().get(dataStoreName);
            } catch (ClientConnectionException ex) {
            } catch (SingletonNotSetException ex) {
            }
        }
        if (config.getDataSourceName() != null) {
            setDataSourceName(config.getDataSourceName());
        }
        setSqlValueConverter(config.getSqlValueConverter());
        // Batch mode and size are always taken from the config, replacing the defaults, while
        // applyOrdered changes only when the config gives a value.
        batchMode = config.getSqlBatchMode();
        sqlBatchSize = config.getSqlBatchSize();
        if (config.getApplyOrdered() != null) {
            applyOrdered = config.getApplyOrdered().booleanValue();
        }
        String monitorCls = config.getConnectionMonitor();
        if (monitorCls != null && monitorCls.length() > 0) {
            try {
                // The monitor class needs a public no-argument constructor; any failure to load,
                // create or cast it is reported as an illegal argument naming the class.
                monitor = (ConnectionMonitor) Class.forName(monitorCls).newInstance();
            } catch (Exception e) {
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.connMonitorInvClsCN, monitorCls), e);
            }
        }
    }

    // ---------------------------------------------------------------- connections

    public Object run() {
        // The action getConnection passes to clientConn.doAs, so the data source's getConnection
        // runs inside doAs; an SQLException is rethrown unchecked because run may not throw
        // checked exceptions.
        try {
            return getDataSource().getConnection();
        } catch (SQLException ex) {
            throw new EpiIllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * A new connection from the data source (through the client connection's doAs when the data
     * store has one), prepared by the app server. The caller closes it.
     */
    public Connection getConnection() throws SQLException {
        // dataSource stays null until setDataSourceName or setDataSource succeeds, so a connector
        // used before configuration fails here.
        if (dataSource == null) {
            throw new EpiIllegalStateException(Msg.def.get(Msg.expDataSourceNotInitializedCN, String.valueOf(dataSourceName)));
        }
        Connection con;
        if (clientConn != null) {
            try {
                con = (Connection) clientConn.doAs(this);
            } catch (ClientConnectionException ex) {
                throw new EpiIllegalStateException(ex.getMessage(), ex);
            }
        } else {
            con = dataSource.getConnection();
        }
        // The app server may hand back a different connection; AppServerInfoBase returns it
        // unchanged.
        if (AppServerInfoFactory.isSet()) {
            con = AppServerInfoFactory.get().prepareConnection(con);
        }
        // A monitor failure is only logged; the connection is still returned.
        if (monitor != null) {
            try {
                monitor.onGet(con);
            } catch (SQLException e) {
                log.error(Msg.def.get(Msg.connMonitorFailedCN, String.valueOf(con)), e);
            }
        }
        // Tells openConnection, on the same thread, that this call made a new connection that the
        // connector must close.
        opened.set(Boolean.TRUE);
        return con;
    }

    /**
     * The connection for a statement: the session's, which is an outside one while the session
     * has it, else a new one of this connector.
     */
    private Connection openConnection() throws SQLException {
        // Cleared first so a flag left by an earlier getConnection on this thread cannot mark a
        // session's connection as owned.
        opened.set(null);
        EpiSessionContext esc = EpiSessionContext.getCurrentSessionNoCheck();
        Connection con;
        if (esc == null) {
            con = getConnection();
        } else {
            try {
                // The session is given this connector and may call back into getConnection; only
                // in that case is the opened flag set.
                con = esc.getConnection(this);
            } catch (SQLException e) {
                // SQLException passes through as it is; anything else the session throws is
                // wrapped, so callers see only SQLException.
                throw e;
            } catch (Exception e) {
                throw new SQLException(Msg.def.get(Msg.expJdbcErrorCN, e.toString()), e);
            }
        }
        if (opened.get() != null) {
            // The set works by identity, so the exact object handed out, including any connection
            // prepareConnection returned, is what release later looks for.
            ownConnections.add(con);
        }
        // Cleared again so the flag never outlives this call.
        opened.set(null);
        return con;
    }

    /**
     * Closes the statement and result set, and the connection when this connector opened it.
     */
    private void release(Connection con, Statement stmt, ResultSet rs) {
        // remove tests and forgets ownership in one step, so a second release of the same
        // connection does not treat it as owned again.
        boolean own = con != null && ownConnections.remove(con);
        if (own && monitor != null) {
            try {
                monitor.onClose(con);
            } catch (SQLException e) {
                log.error(Msg.def.get(Msg.connMonitorFailedCN, String.valueOf(con)), e);
            }
        }
        // A connection this connector does not own is passed as null in place of the connection,
        // so this call is not given it to close; the statement and result set are passed either
        // way.
        ResourceCloseUtil.closeDbResources(own ? con : null, stmt, rs);
    }

    /**
     * Every statement in this class is prepared through here, so a subclass can override it to
     * wrap or configure statements.
     */
    protected PreparedStatement getPreparedStatement(Connection con, String stmt) throws SQLException {
        return con.prepareStatement(stmt);
    }

    /**
     * The dialect of this connector's database, found on first use.
     */
    public SqlDialect getSqlDialect() {
        // The first call opens a connection only to read the product name; later calls return the
        // kept dialect without touching the database.
        if (dialect == null) {
            Connection con = null;
            try {
                con = openConnection();
                dialect = getSqlDialect(con);
            } catch (SQLException e) {
                // Wrapped unchecked, so callers such as lockObjsOnWrite fail with the data source
                // name rather than a checked exception.
                throw new EpiIllegalStateException(Msg.def.get(Msg.expCannotDetermineDialectCN, String.valueOf(dataSourceName)), e);
            } finally {
                release(con, null, null);
            }
        }
        return dialect;
    }

    private void trace(String sql) {
        // With tracing on, statements go to the info log with this connector's name; otherwise the
        // bare SQL goes to debug, and nothing is logged when the chosen level is disabled.
        if (jdbcTracing) {
            if (log.canLogInfo()) log.info(Msg.def.get(Msg.connectionTraceInfoCN, toString(), sql));
        } else if (log.canLogDebug()) {
            log.debug(sql);
        }
    }

    // ---------------------------------------------------------------- writes

    public void writeTransactionBegin() throws ConnectorException {
    }

    public void writeTransactionEnd() throws ConnectorException {
    }

    /**
     * The single-object form verifies, so deleting a row that is not there fails once the delete
     * runs.
     */
    public void deleteObject(Intermediate obj, Attribute[] keyAttrs) throws ConnectorException {
        deleteObject(obj, keyAttrs, true);
    }

    public void deleteObject(Intermediate obj, Attribute[] keyAttrs, boolean verify) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer stmt = new StringBuffer();
        SqlDialectCls.buildDeleteStatement(stmt, jdbc, keyAttrs);
        // Deletes bind only the key attributes, as constraints, and may be queued in a batch, in
        // which case a missing row is reported at batchCommit rather than here.
        write(new Operation(OperationType.deleteCN, stmt.toString(), jdbc, null, keyAttrs, verify), true);
    }

    public void deleteObjects(Intermediate[] objs, Attribute[] keyAttrs) throws ConnectorException {
        for (int i = 0; i < objs.length; i++) {
            deleteObject(objs[i], keyAttrs, true);
        }
    }

    /**
     * verify needs at least as many entries as objs; entry i decides whether a delete of no rows
     * fails for object i.
     */
    public void deleteObjects(Intermediate[] objs, Attribute[] keyAttrs, boolean[] verify) throws ConnectorException {
        for (int i = 0; i < objs.length; i++) {
            deleteObject(objs[i], keyAttrs, verify[i]);
        }
    }

    public void insertObject(Intermediate obj, Attribute[] attrs) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer stmt = new StringBuffer();
        SqlDialectCls.buildInsertStatement(stmt, jdbc, attrs);
        // Inserts bind only attrs and are checked for exactly one row written whatever verify
        // says, as Operation.verify shows.
        write(new Operation(OperationType.insertCN, stmt.toString(), jdbc, attrs, null, true), true);
    }

    public void insertObjects(Intermediate[] objs, Attribute[] attrs) throws ConnectorException {
        for (int i = 0; i < objs.length; i++) {
            insertObject(objs[i], attrs);
        }
    }

    public void updateAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs) throws ConnectorException {
        updateAttributes(obj, attrs, keyAttrs, UpdateStrictness.strictCN, true);
    }

    public boolean updateAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
                                    UpdateStrictness strictness) throws ConnectorException {
        return updateAttributes(obj, attrs, keyAttrs, strictness, true);
    }

    /**
     * A relaxed update runs at once, even inside a batch, because its caller inserts the object
     * when it returns false.
     */
    public boolean updateAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
                                    UpdateStrictness strictness, boolean verify) throws ConnectorException {
        // With nothing to set, returns true without touching the database or a batch.
        if (attrs == null || attrs.length == 0) {
            return true;
        }
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer stmt = new StringBuffer();
        SqlDialectCls.buildUpdateStatement(stmt, jdbc, attrs, keyAttrs);
        boolean relaxed = strictness == UpdateStrictness.relaxedCN;
        // A relaxed update never verifies, since a zero count is its answer rather than an error.
        Operation op = new Operation(OperationType.updateCN, stmt.toString(), jdbc, attrs, keyAttrs,
                verify && !relaxed);
        // A strict update always reports true, even when verify is off and no row changed; a
        // relaxed one runs at once and reports whether its count was above zero, e.g. 0 gives
        // false and 2 gives true.
        return write(op, !relaxed) > 0 || !relaxed;
    }

    public IncrResult incrementAttributes(Intermediate obj, Attribute[] keyAttrs, Attribute[] attrs,
                                          long[] increments) throws ConnectorException {
        return incrementAttributes(obj, keyAttrs, attrs, increments, true);
    }

    /**
     * The new values are read on demand, by incrementAttributesCallback.
     */
    public IncrResult incrementAttributes(Intermediate obj, Attribute[] keyAttrs, Attribute[] attrs,
                                          long[] increments, boolean verify) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer sql = new StringBuffer();
        SqlDialectCls.buildUpdateStatementForIncr(sql, jdbc, attrs, keyAttrs);
        String stmt = sql.toString();
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = openConnection();
            pstmt = getPreparedStatement(con, stmt);
            int idx = 0;
            // The increments take the first parameters, one per attribute in order, and the keys
            // follow from idx; with two increments the keys start at parameter 3.
            for (int i = 0; i < increments.length; i++) {
                pstmt.setLong(++idx, increments[i]);
            }
            bindAttributes(pstmt, jdbc, keyAttrs, idx);
            trace(StmtLogger.toString(stmt, jdbc, increments, keyAttrs));
            // A zero count with verify on means no row has the key; with verify off the missing
            // row goes unreported here, and a later incrementAttributesCallback would find no row.
            if (pstmt.executeUpdate() == 0 && verify) {
                throw new ConnectorException(Msg.def.get(Msg.expNoSuchObjCN, StmtLogger.toString(stmt, jdbc, increments, keyAttrs)));
            }
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expUpdateFailedCN, stmt), e);
        } finally {
            release(con, pstmt, null);
        }
        // The passback holds the intermediate and the key attributes, which
        // incrementAttributesCallback reads back at positions 0 and 1.
        return new IncrResult(null, null, attrs, null, this, new Object[] {jdbc, keyAttrs});
    }

    public void incrementAttributesCallback(IncrResult result) {
        Object[] passback = (Object[]) result.getPassbackObj();
        JdbcIntermediate jdbc = (JdbcIntermediate) passback[0];
        Attribute[] keyAttrs = (Attribute[]) passback[1];
        Attribute[] attrs = result.getIntAtrs();
        StringBuffer sql = new StringBuffer();
        // Reads the attributes back by key after the update, column i+1 holding attrs[i].
        SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, keyAttrs);
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = openConnection();
            pstmt = getPreparedStatement(con, sql.toString());
            bindAttributes(pstmt, jdbc, keyAttrs, 0);
            rs = pstmt.executeQuery();
            // No row after the update is raised as an illegal state rather than a checked failure.
            if (!rs.next()) {
                throw new EpiIllegalStateException(Msg.def.get(Msg.expIncrQryPostIncrCN, sql.toString()));
            }
            long[] values = new long[attrs.length];
            for (int i = 0; i < attrs.length; i++) {
                values[i] = rs.getLong(i + 1);
            }
            result.setNewValues(values);
        } catch (SQLException e) {
            throw new EpiIllegalStateException(Msg.def.get(Msg.expIncrQryPostIncrCN, sql.toString()), e);
        } finally {
            release(con, pstmt, rs);
        }
    }

    /**
     * The values bind first (the set clause's and the condition's), then the key attributes.
     */
    public void conditionalSet(Intermediate obj, Attribute[] keyAttrs, String setClause, String cond,
                               Object[] values) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer sql = new StringBuffer();
        SqlDialectCls.buildSetConditionalStatement(sql, jdbc, keyAttrs, setClause, cond);
        String stmt = sql.toString();
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = openConnection();
            pstmt = getPreparedStatement(con, stmt);
            // bindValues returns the last bound index, so the keys start just after the set and
            // condition values.
            int idx = bindValues(pstmt, values, 0);
            bindAttributes(pstmt, jdbc, keyAttrs, idx);
            trace(StmtLogger.toString(stmt, jdbc, values, keyAttrs));
            // The row count is not checked: a key that matches no row, or a condition that fails,
            // gives no error.
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expUpdateFailedCN, stmt), e);
        } finally {
            release(con, pstmt, null);
        }
    }

    /**
     * Each callback gets the written row of the table whose pkColName holds its persistent
     * object's primary key.
     */
    public void postWriteCallback(String tableName, String pkColName, List callbacks) throws ConnectorException {
        // The statement is prepared once and rerun for each callback with its own key bound.
        StringBuffer sql = new StringBuffer("select * from ").append(tableName).append(" where ");
        getSqlDialect().buildWhereListCondition(sql, 1, pkColName);
        String stmt = sql.toString();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = openConnection();
            pstmt = getPreparedStatement(con, stmt);
            for (int i = 0; i < callbacks.size(); i++) {
                PostWriteCallback cb = (PostWriteCallback) callbacks.get(i);
                Object[] key = new Object[] {cb.getPersistent().getPrimaryKey()};
                bindValues(pstmt, key, 0);
                trace(StmtLogger.toString(stmt, key));
                rs = pstmt.executeQuery();
                // A callback whose key finds no row is not called.
                if (rs.next()) {
                    cb.postWrite(rs);
                }
                // Closed inside the loop so each run's result set is gone before the next; nulled
                // so the finally does not close it twice.
                rs.close();
                rs = null;
            }
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expQueryFailedCN, stmt), e);
        } finally {
            release(con, pstmt, rs);
        }
    }

    // ---------------------------------------------------------------- batches

    private static class Batch {
        /**
         * Nesting level of batchStart calls on this thread; the queue is sent only when it falls
         * back to zero.
         */
        int depth = 1;
        /**
         * Set by batchRollback; afterwards a nested start or any commit is refused until the
         * outermost rollback clears the batch.
         */
        boolean failed = false;
        List ops = new ArrayList();
    }

    public void batchStart() {
        Batch batch = (Batch) batches.get();
        if (batch == null) {
            // The first start on a thread makes a batch of depth 1; the ThreadLocal belongs to
            // this connector, so batches of different connectors do not mix.
            batches.set(new Batch());
        } else {
            // A start inside a batch already rolled back fails.
            if (batch.failed) {
                throw new EpiIllegalStateException(Msg.def.get(Msg.expBatchStartRollbackCN, toString()));
            }
            batch.depth++;
        }
    }

    /**
     * The outermost commit sends the queued writes.
     */
    public void batchCommit() throws ConnectorException {
        Batch batch = (Batch) batches.get();
        if (batch == null) {
            throw new ConnectorException(Msg.def.get(Msg.expBatchNotStartedCN, toString()));
        }
        if (batch.failed) {
            throw new ConnectorException(Msg.def.get(Msg.expBatchRequiresRollbackCN, toString()));
        }
        // Inner commits only unwind the depth: at depth 2 the first commit leaves 1 and returns,
        // and the second sends.
        if (--batch.depth > 0) {
            return;
        }
        // The batch is taken off the thread before sending, so a send that fails leaves no batch
        // behind and its writes are not kept.
        batches.set(null);
        if (!batch.ops.isEmpty()) {
            // Any mode but sqlBatching is sent as JDBC batches; with mode none write never queues,
            // so the list is empty and nothing is sent.
            if (batchMode == SqlBatchMode.sqlBatchingCN) {
                sendSqlBatches(batch.ops);
            } else {
                sendJdbcBatches(batch.ops);
            }
        }
    }

    public void batchRollback() {
        Batch batch = (Batch) batches.get();
        // Rolling back with no batch open does nothing.
        if (batch == null) {
            return;
        }
        if (log.canLogDebug()) log.debug(Msg.def.get(Msg.batchRollbackTraceCN, toString(), String.valueOf(batch.ops.size())));
        // The queued writes are never sent: they go away with the batch, and until then the flag
        // blocks commits and nested starts.
        batch.failed = true;
        // Each rollback unwinds one level; only the outermost clears the thread's batch.
        if (--batch.depth <= 0) {
            batches.set(null);
        }
    }

    /**
     * Runs the write at once, or queues it when it may be batched and a batch is open.
     * @return the number of rows written, or 1 for a queued write.
     */
    private int write(Operation op, boolean mayBatch) throws ConnectorException {
        Batch batch = (Batch) batches.get();
        // A write is queued only if the caller allows it, this thread has a batch open on this
        // connector, and the mode batches; otherwise it runs on a connection now.
        if (mayBatch && batch != null && batchMode != SqlBatchMode.noneCN) {
            batch.ops.add(op);
            return 1;
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = openConnection();
            pstmt = getPreparedStatement(con, op.sql);
            op.bind(pstmt, 0);
            trace(op.toString());
            int count = pstmt.executeUpdate();
            // Checked before the count is returned, so a failed check throws instead of returning.
            op.verify(count);
            return count;
        } catch (SQLException e) {
            // The error message is built from the operation with its values.
            throw new ConnectorException(op.failMessage(), e);
        } finally {
            release(con, pstmt, null);
        }
    }

    /**
     * Each run of consecutive writes with the same statement goes as one JDBC batch, so the
     * writes keep their order.
     */
    private void sendJdbcBatches(List ops) throws ConnectorException {
        Connection con = null;
        PreparedStatement pstmt = null;
        Operation op = null;
        try {
            con = openConnection();
            int n = ops.size();
            // Runs are grouped by equal SQL text: insert A, insert A, update B, insert A gives
            // three batches of 2, 1 and 1, in the original order.
            for (int start = 0; start < n; ) {
                op = (Operation) ops.get(start);
                int end = start + 1;
                while (end < n && ((Operation) ops.get(end)).sql.equals(op.sql)) {
                    end++;
                }
                pstmt = getPreparedStatement(con, op.sql);
                List objs = new ArrayList();
                for (int i = start; i < end; i++) {
                    Operation o = (Operation) ops.get(i);
                    o.bind(pstmt, 0);
                    pstmt.addBatch();
                    objs.add(o.obj);
                }
                trace(StmtLogger.toString(op.sql, op, objs));
                int[] counts = pstmt.executeBatch();
                // A driver may return fewer counts than rows batched, so only the counts given are
                // checked; SUCCESS_NO_INFO means the driver does not know the row count, and it is
                // skipped.
                for (int i = start; i < end && i - start < counts.length; i++) {
                    if (counts[i - start] != Statement.SUCCESS_NO_INFO) {
                        // op now names the row being checked, so a failure message points at it.
                        op = (Operation) ops.get(i);
                        op.verify(counts[i - start]);
                    }
                }
                // Each run's statement is closed before the next is prepared; nulled so the
                // finally does not close it again.
                pstmt.close();
                pstmt = null;
                start = end;
            }
        } catch (SQLException e) {
            // op is the operation last picked: the run's first before execution, or the one whose
            // count was being checked.
            throw new ConnectorException(op == null ? Msg.def.get(Msg.expJdbcErrorCN, e.toString()) : op.failMessage(), e);
        } finally {
            release(con, pstmt, null);
        }
    }

    /**
     * The writes go as blocks of statements between the dialect's block tokens, each block up to
     * sqlBatchSize characters; the values stay bind parameters. Row counts are not known per
     * statement, so nothing is verified.
     */
    private void sendSqlBatches(List ops) throws ConnectorException {
        // The dialect is fetched before the batch connection opens, so a first lookup opens and
        // releases a connection of its own.
        SqlDialect sqlDialect = getSqlDialect();
        Connection con = null;
        PreparedStatement pstmt = null;
        String block = null;
        try {
            con = openConnection();
            int n = ops.size();
            for (int start = 0; start < n; ) {
                StringBuffer buf = new StringBuffer(sqlDialect.getBlockBeginToken());
                List objs = new ArrayList();
                int end = start;
                // The do-while puts at least one statement in each block, even one longer than
                // sqlBatchSize.
                do {
                    Operation op = (Operation) ops.get(end++);
                    buf.append(op.sql).append(";\n");
                    objs.add(op.obj);
                } while (end < n && buf.length() + ((Operation) ops.get(end)).sql.length() < sqlBatchSize);
                buf.append(sqlDialect.getBlockEndToken());
                block = buf.toString();
                pstmt = getPreparedStatement(con, block);
                int idx = 0;
                for (int i = start; i < end; i++) {
                    // Parameters are numbered across the whole block: each operation's bind
                    // continues from the index the previous one ended on.
                    idx = ((Operation) ops.get(i)).bind(pstmt, idx);
                }
                trace(StmtLogger.toString(block, ops.subList(start, end), objs));
                pstmt.execute();
                pstmt.close();
                pstmt = null;
                start = end;
            }
        } catch (SQLException e) {
            // The message holds the text of the block being sent when it failed.
            throw new ConnectorException(Msg.def.get(Msg.expJdbcErrorCN, String.valueOf(block)), e);
        } finally {
            release(con, pstmt, null);
        }
    }

    /**
     * One insert, update or delete with the object whose values it binds.
     */
    private class Operation implements OperationAccessor {
        final OperationType type;
        final String sql;
        final JdbcIntermediate obj;
        /**
         * The attributes whose values the statement writes; null for deletes.
         */
        final Attribute[] atrs;
        /**
         * The key attributes the where clause matches; null for inserts.
         */
        final Attribute[] cons;
        /**
         * Already false for relaxed updates; inserts are checked whatever it says.
         */
        final boolean verify;

        Operation(OperationType type, String sql, JdbcIntermediate obj, Attribute[] atrs,
                  Attribute[] cons, boolean verify) {
            this.type = type;
            this.sql = sql;
            this.obj = obj;
            this.atrs = atrs;
            this.cons = cons;
            this.verify = verify;
        }

        public OperationType getOperationType() { return type; }
        public Attribute[] getAttributes() { return atrs; }
        public Attribute[] getConstraints() { return cons; }

        /** Binds the attributes, then the constraints, after index idx; returns the last index. */
        int bind(PreparedStatement pstmt, int idx) throws SQLException {
            // An intermediate carrying old and new images is reset before every bind, including
            // each rebind of a queued operation.
            if (obj instanceof JdbcModifiableConstraintsIntermediate) {
                ((JdbcModifiableConstraintsIntermediate) obj).reset();
            }
            if (atrs != null) {
                idx = bindAttributes(pstmt, obj, atrs, idx);
            }
            if (cons != null) {
                idx = bindAttributes(pstmt, obj, cons, idx);
            }
            return idx;
        }

        void verify(int count) throws ConnectorException {
            // Inserts fail unless exactly one row was written; updates and deletes fail only when
            // verify is on and no row was touched, so an update with count 0 and verify off
            // passes.
            if (type == OperationType.insertCN ? count != 1 : (verify && count == 0)) {
                String key = type == OperationType.insertCN ? Msg.def.get(Msg.expNotInsertedCN, toString())
                        : type == OperationType.updateCN ? Msg.def.get(Msg.expNoSuchObjCN, toString())
                        : Msg.def.get(Msg.expDeleteFailedCN, toString());
                throw new ConnectorException(key);
            }
        }

        String failMessage() {
            int key = type == OperationType.insertCN ? 40 : type == OperationType.updateCN ? 68 : 34;
            return Msg.def.get(key, toString());
        }

        public String toString() {
            // Updates carry both lists and are logged with both; inserts and deletes log the
            // single list they have.
            if (atrs != null && cons != null) return StmtLogger.toString(sql, obj, atrs, cons);
            return StmtLogger.toString(sql, obj, atrs != null ? atrs : cons);
        }
    }

    // ---------------------------------------------------------------- reads

    public Cursor readAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs) throws ConnectorException {
        return readAttributes(obj, attrs, keyAttrs, (QueryConfiguration) null);
    }

    public Cursor readAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
                                 QueryConfiguration queryConfig) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer sql = new StringBuffer();
        SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, keyAttrs);
        // The intermediate serves as the example whose key attribute values become the parameters.
        return select(jdbc.getClass(), attrs, sql.toString(), jdbc, keyAttrs, null, queryConfig);
    }

    public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attrs, Attribute[] keyAttrs)
            throws ConnectorException {
        return readAttributes(objs, attrs, keyAttrs, null);
    }

    /**
     * Reads each object's row into the object itself.
     */
    public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attrs, Attribute[] keyAttrs,
                                         QueryConfiguration queryConfig) throws ConnectorException {
        // Each object gets its own connection and statement, released before the next object.
        for (int k = 0; k < objs.length; k++) {
            JdbcIntermediate jdbc = jdbc(objs[k]);
            StringBuffer sql = new StringBuffer();
            SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, keyAttrs);
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                con = openConnection();
                pstmt = getPreparedStatement(con, sql.toString());
                bindAttributes(pstmt, jdbc, keyAttrs, 0);
                trace(StmtLogger.toString(sql.toString(), jdbc, keyAttrs));
                // The load time is taken just before execution, so it is never later than the
                // database read.
                long queryTime = System.currentTimeMillis();
                rs = pstmt.executeQuery();
                // Only the first row is used; a missing row fails the whole call, with the objects
                // before it already filled.
                if (!rs.next()) {
                    throw new ConnectorException(Msg.def.get(Msg.expReadRtnLessObjsCN, StmtLogger.toString(sql.toString(), jdbc, keyAttrs)));
                }
                for (int i = 0; i < attrs.length; i++) {
                    jdbc.setAttribute(rs, i + 1, attrs[i]);
                }
                jdbc.setLoadTime(queryTime);
            } catch (SQLException e) {
                throw new ConnectorException(Msg.def.get(Msg.expReadFailedCN, sql.toString()), e);
            } finally {
                release(con, pstmt, rs);
            }
        }
        return objs;
    }

    public Cursor query(Intermediate obj, Attribute[] attrs, QueryNode node) throws ConnectorException {
        return query(obj, attrs, node, null);
    }

    /**
     * The date values of the expression are bound as parameters, the others are in the SQL.
     */
    public Cursor query(Intermediate obj, Attribute[] attrs, QueryNode node, QueryConfiguration queryConfig)
            throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer sql = new StringBuffer();
        List pstmtObjs = new ArrayList();
        SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, node, pstmtObjs);
        Object[] binds = new Object[pstmtObjs.size()];
        for (int i = 0; i < binds.length; i++) {
            // Each collected expression must be a date in the yyyy-[m]m-[d]d form
            // java.sql.Date.valueOf accepts; other text throws an IllegalArgumentException, which
            // is not wrapped.
            binds[i] = java.sql.Date.valueOf(((ExpressionInfo) pstmtObjs.get(i)).getExpression());
        }
        // No example is given, so the dates are the only parameters.
        return select(jdbc.getClass(), attrs, sql.toString(), null, null, binds, queryConfig);
    }

    public Cursor queryByExample(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs) throws ConnectorException {
        return queryByExample(obj, attrs, keyAttrs, null);
    }

    /**
     * Selects the rows whose key attributes equal the example's; a null value matches null.
     */
    public Cursor queryByExample(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
                                 QueryConfiguration queryConfig) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        StringBuffer sql = new StringBuffer();
        List params = new ArrayList();
        SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, keyAttrs, params);
        // params holds the attributes that got a parameter in the built SQL, in order; these, not
        // keyAttrs, are bound.
        Attribute[] bound = (Attribute[]) params.toArray(new Attribute[params.size()]);
        return select(jdbc.getClass(), attrs, sql.toString(), jdbc, bound, null, queryConfig);
    }

    public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt) throws ConnectorException {
        return nativeQuery(cls, attrs, stmt, null, null);
    }

    public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt, Object[] params) throws ConnectorException {
        return nativeQuery(cls, attrs, stmt, params, null);
    }

    public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt, QueryConfiguration config)
            throws ConnectorException {
        return nativeQuery(cls, attrs, stmt, null, config);
    }

    /**
     * stmt is a whole select whose columns are attrs in order, or a where clause (starting with
     * WHERE) for the intermediate class's table.
     */
    public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt, Object[] params,
                              QueryConfiguration config) throws ConnectorException {
        // The class needs a no-argument constructor and must produce a JdbcIntermediate; the
        // instance is used only to build and run the statement.
        return nativeQuery((JdbcIntermediate) newInstance(cls), attrs, stmt, params, config);
    }

    public Cursor nativeQuery(JdbcIntermediate jdbc, Attribute[] attrs, String stmt, Object[] params,
                              QueryConfiguration config) throws ConnectorException {
        // A where clause is completed into a select of attrs from the class's table; a full select
        // is used as given.
        if (isWhereClause(stmt)) {
            StringBuffer sql = new StringBuffer();
            SqlDialectCls.buildSelectStatement(sql, jdbc, attrs, new StringBuffer(" ").append(stmt));
            stmt = sql.toString();
        }
        return select(jdbc.getClass(), attrs, stmt, null, null, params, config);
    }

    /**
     * Each row gives one object of each class, read from the columns in the order of attrs.
     */
    public JoinCursor nativeQuery(Class[] classes, Attribute[][] attrs, String stmt, Object[] params,
                                  int fetchSize) throws ConnectorException {
        JdbcIntermediate[] jdbcs = new JdbcIntermediate[classes.length];
        for (int i = 0; i < classes.length; i++) {
            jdbcs[i] = (JdbcIntermediate) newInstance(classes[i]);
        }
        if (isWhereClause(stmt)) {
            StringBuffer sql = new StringBuffer();
            // For a where clause, the select is built over the tables of all the classes.
            SqlDialectCls.buildSelectStatement(sql, jdbcs, attrs, new StringBuffer(" ").append(stmt));
            stmt = sql.toString();
        }
        QueryConfiguration config = null;
        // A fetch size of zero or less leaves the driver's default.
        if (fetchSize > 0) {
            config = new QueryConfiguration();
            config.setFetchSize(fetchSize);
        }
        final List rows = new ArrayList();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = openConnection();
            pstmt = prepare(con, stmt, config);
            bindValues(pstmt, params, 0);
            trace(StmtLogger.toString(stmt, params));
            long queryTime = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Intermediate[] row = new Intermediate[classes.length];
                // col runs across all classes of one row: with two classes of 2 and 3 attributes,
                // the first reads columns 1-2 and the second 3-5.
                int col = 0;
                for (int i = 0; i < classes.length; i++) {
                    JdbcIntermediate obj = (JdbcIntermediate) newInstance(classes[i]);
                    for (int j = 0; j < attrs[i].length; j++) {
                        obj.setAttribute(rs, ++col, attrs[i][j]);
                    }
                    obj.setLoadTime(queryTime);
                    row[i] = obj;
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expQueryFailedCN, stmt), e);
        } finally {
            release(con, pstmt, rs);
        }
        // All rows are read and the connection released before the cursor is returned, so the
        // cursor needs no database access.
        final int length = classes.length;
        return new JoinCursor() {
            private int next = 0;
            public void close() {
                rows.clear();
            }
            public int length() {
                return length;
            }
            public Intermediate[] next() {
                // Returns null once every row has been handed out; nextAll returns all rows
                // whatever next has already given.
                return next < rows.size() ? (Intermediate[]) rows.get(next++) : null;
            }
            public Intermediate[][] nextAll() {
                return (Intermediate[][]) rows.toArray(new Intermediate[rows.size()][]);
            }
        };
    }

    private static boolean isWhereClause(String stmt) {
        // Leading spaces and case are ignored, so " WHERE id = ?" counts as a where clause.
        return stmt.trim().toLowerCase().startsWith("where");
    }

    private PreparedStatement prepare(Connection con, String stmt, QueryConfiguration config) throws SQLException {
        PreparedStatement pstmt = getPreparedStatement(con, stmt);
        if (config != null) {
            // The configuration, such as the fetch size, is applied before parameters are bound
            // and the statement runs.
            config.apply(pstmt);
        }
        return pstmt;
    }

    /** Binds the object's attributes after index idx; returns the last index. */
    private static int bindAttributes(PreparedStatement pstmt, JdbcIntermediate obj, Attribute[] attrs, int idx)
            throws SQLException {
        for (int i = 0; i < attrs.length; i++) {
            // Parameter positions are 1-based, so the first attribute gets idx+1.
            obj.setParameter(pstmt, ++idx, attrs[i]);
        }
        return idx;
    }

    /**
     * Binds the values after index idx, dates as timestamps; returns the last index.
     */
    private static int bindValues(PreparedStatement pstmt, Object[] values, int idx) throws SQLException {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object v = values[i];
                // A plain java.util.Date becomes a Timestamp with the same milliseconds so its
                // time part is kept; java.sql.Date and Timestamp pass as they are.
                if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                    v = new Timestamp(((java.util.Date) v).getTime());
                }
                // A null value goes to setObject as it is.
                pstmt.setObject(++idx, v);
            }
        }
        return idx;
    }

    /**
     * Runs a select whose parameters are the example's bound attributes, or else the values, and
     * returns a cursor over new objects of the class.
     */
    private Cursor select(Class cls, Attribute[] attrs, String stmt, JdbcIntermediate example,
                          Attribute[] bound, Object[] values, QueryConfiguration config) throws ConnectorException {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = openConnection();
            pstmt = prepare(con, stmt, config);
            // With an example the bound attributes take the parameters and values are ignored.
            if (example != null) {
                bindAttributes(pstmt, example, bound, 0);
                trace(StmtLogger.toString(stmt, example, bound));
            } else {
                bindValues(pstmt, values, 0);
                trace(StmtLogger.toString(stmt, values));
            }
            long queryTime = System.currentTimeMillis();
            rs = pstmt.executeQuery();
            // The cursor is built on the open resources either way; only with connectionCache does
            // it keep them.
            JdbcCursor cursor = new JdbcCursor(cls, attrs, queryTime, con, pstmt, rs);
            // Nulling the locals hands the connection, statement and result set to the cursor, so
            // the finally below releases nothing and the cursor's close must.
            if (connectionCache) {
                con = null;
                pstmt = null;
                rs = null;
            } else {
                // Without the cache all rows are read now, and reaching the end makes the cursor
                // release its resources itself.
                cursor.readAll();
            }
            return cursor;
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expQueryFailedCN, stmt), e);
        } finally {
            release(con, pstmt, rs);
        }
    }

    /**
     * Cursor over the rows of a select: open on its result set, or over the rows already read.
     */
    private class JdbcCursor implements Cursor {
        private final Class cls;
        private final Attribute[] attrs;
        private final long queryTime;
        private Connection con;
        private PreparedStatement pstmt;
        private ResultSet rs;
        /**
         * Null while the cursor reads from its result set; readAll sets it to the rows already
         * read.
         */
        private List rows = null;

        JdbcCursor(Class cls, Attribute[] attrs, long queryTime, Connection con, PreparedStatement pstmt,
                   ResultSet rs) {
            this.cls = cls;
            this.attrs = attrs;
            this.queryTime = queryTime;
            this.con = con;
            this.pstmt = pstmt;
            this.rs = rs;
        }

        void readAll() throws ConnectorException {
            List all = new ArrayList();
            Intermediate obj;
            while ((obj = next()) != null) {
                all.add(obj);
            }
            rows = all;
        }

        public Intermediate next() throws ConnectorException {
            if (rows != null) {
                // Rows read in advance are handed out from the front, each only once.
                return rows.isEmpty() ? null : (Intermediate) rows.remove(0);
            }
            try {
                // At the end of the rows, or with no result set, the cursor closes itself and
                // keeps returning null.
                if (rs == null || !rs.next()) {
                    close();
                    return null;
                }
                JdbcIntermediate obj = (JdbcIntermediate) newInstance(cls);
                for (int i = 0; i < attrs.length; i++) {
                    obj.setAttribute(rs, i + 1, attrs[i]);
                }
                obj.setLoadTime(queryTime);
                return obj;
            } catch (SQLException e) {
                // Any read error closes the cursor before the exception leaves.
                close();
                throw new ConnectorException(Msg.def.get(Msg.expReadFailedCN, cls.getName()), e);
            }
        }

        public Intermediate[] nextAll() throws ConnectorException {
            List all = new ArrayList();
            Intermediate obj;
            while ((obj = next()) != null) {
                all.add(obj);
            }
            return (Intermediate[]) all.toArray(new Intermediate[all.size()]);
        }

        /**
         * A second close releases nothing, since rs is null after the first.
         */
        public void close() {
            if (rs != null) {
                release(con, pstmt, rs);
                con = null;
                pstmt = null;
                rs = null;
            }
            if (rows != null) {
                rows.clear();
            }
        }
    }

    private static JdbcIntermediate jdbc(Intermediate obj) throws ConnectorException {
        if (!(obj instanceof JdbcIntermediate)) {
            // Null or a non-JDBC intermediate is reported with its class name, or "null".
            throw new ConnectorException(Msg.def.get(Msg.expNotJdbcIntCN, obj == null ? "null" : obj.getClass().getName()));
        }
        return (JdbcIntermediate) obj;
    }

    private static Object newInstance(Class cls) throws ConnectorException {
        try {
            // Any failure, including a missing no-argument constructor or an exception thrown by
            // it, becomes a ConnectorException naming the class.
            return cls.newInstance();
        } catch (Exception e) {
            throw new ConnectorException(Msg.def.get(Msg.expObjCreateFailedCN, cls.getName()), e);
        }
    }

    // ---------------------------------------------------------------- checks and locks

    public void checkConstraint(Intermediate obj, Attribute[] keyAttrs, CardinalityConstraint cc)
            throws ConnectorException {
        checkConstraint(obj, keyAttrs, cc, true);
    }

    /**
     * Counts the rows with the object's key that also meet the constraint's expression, and
     * throws CardinalityConstraintException when the count breaks the constraint's type.
     */
    public void checkConstraint(Intermediate obj, Attribute[] keyAttrs, CardinalityConstraint cc, boolean lock)
            throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        String stmt = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int rows = 0;
        try {
            // The key attributes serve both as the selected columns and as the where condition;
            // lock asks the dialect for a locking select.
            stmt = getSqlDialect().buildSelectStmtForChkConstrnt(jdbc, keyAttrs, keyAttrs, cc.getExpr(), lock);
            con = openConnection();
            pstmt = getPreparedStatement(con, stmt);
            // The keys bind first, then the constraint's own parameters.
            int idx = bindAttributes(pstmt, jdbc, keyAttrs, 0);
            bindValues(pstmt, cc.getBindParamsForCardinalityConstraint(), idx);
            trace(StmtLogger.toString(stmt, jdbc, keyAttrs));
            rs = pstmt.executeQuery();
            // Counting stops at two, enough to tell zero, one and more; three matching rows count
            // as 2.
            while (rows < 2 && rs.next()) {
                rows++;
            }
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expQueryFailedCN, String.valueOf(stmt)), e);
        } finally {
            release(con, pstmt, rs);
        }
        ConstraintType type = cc.getType();
        // assertZeroRows needs 0 rows, assertOneRow exactly 1, and any other type at most 1.
        boolean ok = type == ConstraintType.assertZeroRowsCN ? rows == 0
                : type == ConstraintType.assertOneRowCN ? rows == 1 : rows <= 1;
        if (!ok) {
            // Checked only after the resources are released.
            throw new CardinalityConstraintException(cc, Msg.def.get(Msg.expConstraintViolatedCN, cc.toString(), String.valueOf(rows)));
        }
    }

    /**
     * Locks the object's row (select ... for update); false when there is no such row.
     */
    public boolean lockObj(Intermediate obj, Attribute[] keyAttrs) throws ConnectorException {
        JdbcIntermediate jdbc = jdbc(obj);
        String stmt = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The same builder as checkConstraint, with no expression and locking on.
            stmt = getSqlDialect().buildSelectStmtForChkConstrnt(jdbc, keyAttrs, keyAttrs, null, true);
            con = openConnection();
            pstmt = getPreparedStatement(con, stmt);
            bindAttributes(pstmt, jdbc, keyAttrs, 0);
            trace(StmtLogger.toString(stmt, jdbc, keyAttrs));
            rs = pstmt.executeQuery();
            // The result only tells whether a row with the key was found.
            return rs.next();
        } catch (SQLException e) {
            throw new ConnectorException(Msg.def.get(Msg.expQueryFailedCN, String.valueOf(stmt)), e);
        } finally {
            release(con, pstmt, rs);
        }
    }

    public boolean lockObjsOnWrite() {
        return getSqlDialect().lockObjsOnWrite();
    }

    public boolean lockObjContainers() {
        // Container locking is never offered by this connector.
        return false;
    }

    public boolean sortObjsOnWrite() {
        // applyOrdered forces ordered writes even when the dialect does not ask for them.
        return applyOrdered || getSqlDialect().sortObjsOnWrite();
    }

    public boolean isTransactionRetriable(Exception e, boolean useTsLock) {
        return getSqlDialect().isTransactionRetriable(e, useTsLock);
    }

    public Object getContainer(Intermediate o) {
        return null;
    }

    public boolean lockContainer(Object collAccessor) {
        return false;
    }

    public Intermediate getModifiableConstraintsIntermediate(Intermediate oldimg, Intermediate newimg,
                                                             Attribute[] writeAttrs, Attribute[] nameOfConstraints) {
        return new JdbcModifiableConstraintsIntermediate((JdbcIntermediate) oldimg, (JdbcIntermediate) newimg,
                writeAttrs, nameOfConstraints);
    }

    // ---------------------------------------------------------------- paging

    public <T> PagingQuery<T> createPagingQuery(QueryConfiguration config, DataStore dStore, DataMap dMap,
                                                Attribute[] attrsMapped, Side side, String stmt,
                                                Serializable[] params) {
        // Paging, like locking and retry decisions, is left wholly to the dialect, so the first
        // call may open a connection to find it.
        return getSqlDialect().createPagingQuery(config, dStore, dMap, attrsMapped, side, stmt, params);
    }

    public void writeState(PagingQuery<?> pq, ObjectOutputStream out) {
        getSqlDialect().writeState(pq, out);
    }

    public <T> PagingQuery<T> readFromState(ObjectInputStream in, QueryConfiguration config, DataStore dStore,
                                            DataMap dMap, Attribute[] attrsMapped, Side side, String stmt) {
        return getSqlDialect().readFromState(in, config, dStore, dMap, attrsMapped, side, stmt);
    }

    public String toString() {
        // Named by the connector name, else the data source name, e.g.
        // "JdbcConnector[jdbc/orders]".
        return "JdbcConnector[" + (name != null ? name : dataSourceName) + "]";
    }
}
