/*
 * Runs stored-procedure objects through the generic Connector contract: each delete, insert,
 * update and readAttributes call funnels into execute, which casts the object to
 * StoredProcedureIntermediate, borrows a JDBC connection and calls invoke on it. The DataSource is
 * either set directly or looked up by name through JdbcConnector, normally from
 * setDataStoreConfig. If a client connection was obtained for the data store, connections are
 * opened inside its doAs, with this object serving as the PrivilegedAction. Each constructed
 * instance joins a static registry that find searches by name. Query, native-query and paging
 * operations throw UnsupportedOperationException, while the transaction, batch, locking and
 * constraint hooks do nothing or return false or null.
 */
package mellano.epi.datamanager.storedproc;

import mellano.epi.appserver.ClientConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.ClientConnectionManagerFactory;
import mellano.epi.datamanager.CardinalityConstraint;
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
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.UpdateStrictness;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonNotSetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class StoredProcedureConnector implements Connector, DataStoreConfigReceiver, PrivilegedAction {

	private final static Log log = LogManagerFactory.get().find(StoredProcedureConnector.class);
	/**
	 * Registry of constructed connectors, appended by both constructors and scanned in insertion
	 * order by find.
	 */
	private static final List _connectors = new ArrayList();
	String name;
	String dataSourceName = null;
	DataSource dataSource = null;
	String dataStoreName = null;
	/**
	 * Set by setDataStoreConfig. When non-null, getConnection opens connections through its doAs
	 * and setDataSourceName passes it to the lookup.
	 */
	private ClientConnection clientConn = null;

	public StoredProcedureConnector() {
		if (log.canLogDebug()) log.debug("StoredProcedureConnector()");
		_connectors.add(this);
	}

	/**
	 * The null check runs before registration, so a rejected instance never enters the registry.
	 */
	public StoredProcedureConnector(DataSource dataSource) {
		if (log.canLogDebug()) log.debug("StoredProcedureConnector(" + dataSource + ")");
		if (dataSource == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dataSource");
			throw new EpiIllegalArgumentException(msg);
		}
		setDataSource(dataSource);
		_connectors.add(this);
	}

	/**
	 * Returns the first registered connector with an equal name, so with duplicate names the
	 * earliest one wins. Unnamed connectors are skipped, so find(null) returns null.
	 */
	public static StoredProcedureConnector find(String name) {
		int n = _connectors.size();
		for (int i = 0; i < n; i++) {
			StoredProcedureConnector connector = (StoredProcedureConnector) _connectors.get(i);
			if (connector.name != null && connector.name.equals(name)) {
				return connector;
			}
		}
		return null;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	/**
	 * The lookup uses clientConn as it stands at call time, so calling this before
	 * setDataStoreConfig looks up without a client connection.
	 */
	public void setDataSourceName(String dataSourceName) {
		if (log.canLogDebug()) log.debug("StoredProcedureConnector.setDataSourceName("+dataSourceName+")");
		if (dataSourceName == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dataSourceName");
			throw new EpiIllegalArgumentException(msg);
		}
		// Assigned before the lookup, so the name stays recorded even when the lookup below fails.
		this.dataSourceName = dataSourceName;
		try {
			dataSource = JdbcConnector.internalLookup(this.dataSourceName,clientConn);
		}
		catch (Throwable e) {
			// Any Throwable, including errors, is rethrown as EpiIllegalArgumentException with the
			// cause's text appended to the message.
			String msg = Msg.def.get(Msg.expJNDIFailedCN, dataSourceName);
			throw new EpiIllegalArgumentException(msg + " : " + e, e);
		}
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
	
	public void setDataSource(DataSource dataSource) {
		if (log.canLogDebug()) log.debug("StoredProcedureConnector.setDataSource(" + dataSource + ")");

		if (dataSource == null) {
			String msg = Msg.def.get(Msg.expInvArgCN, "dataSource");
			throw new EpiIllegalArgumentException(msg);
		}
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Opens a connection from the data source; run through the client connection's doAs
	public Object run() {
		try {
			return getDataSource().getConnection();
		}
		catch (Exception ex) {
			// run cannot declare checked exceptions, so failures are wrapped unchecked; the catch
			// in getConnection then rewraps them as EpiIllegalStateException.
			throw new EpiIllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * Fails with EpiIllegalStateException if no data source is set. Through the client connection,
	 * every failure becomes EpiIllegalStateException. Directly from the pool, SQLException
	 * propagates, and execute reports it as a connection failure.
	 */
	public Connection getConnection() throws SQLException {
		DataSource pool = getDataSource();
		if (pool == null) {
			String msg = Msg.def.get(Msg.expDataSourceNotInitializedCN);
			throw new EpiIllegalStateException(msg);
		}
		Connection con;
		if (clientConn != null) {
			try {
				con = (Connection) clientConn.doAs(this);
			}
			catch (Exception ex) {
				throw new EpiIllegalStateException(ex.getMessage(), ex);
			}
		}
		else {
			con = pool.getConnection();
		}
		return con;
	}

	/**
	 * Batch hooks hold no state, because execute opens and closes a separate connection for each
	 * object.
	 */
	public void batchStart() {
	}

	public void batchCommit() throws ConnectorException {
	}

	public void batchRollback() {
	}

	/**
	 * Constraints are ignored; the intermediate's invoke does all the work.
	 */
	public void deleteObject(Intermediate obj, Attribute[] constraints) throws ConnectorException {
		execute(obj);
	}

	public void deleteObject(Intermediate obj, Attribute[] constraints, boolean verify) throws ConnectorException {
		deleteObject(obj, constraints);
	}

	/**
	 * Each object runs on its own connection. The first failure stops the loop, and the objects
	 * before it have already been invoked.
	 */
	public void deleteObjects(Intermediate[] objs, Attribute[] constraints) throws ConnectorException {
		for (int i = 0; i < objs.length; i++) {
			execute(objs[i]);
		}
	}

	public void deleteObjects(Intermediate[] objs, Attribute[] constraints, boolean[] verify) throws ConnectorException {
		deleteObjects(objs, constraints);
	}

	public void insertObject(Intermediate obj, Attribute[] attributes) throws ConnectorException {
		execute(obj);
	}

	public void insertObjects(Intermediate[] objs, Attribute[] attributes) throws ConnectorException {
		for (int i = 0; i < objs.length; i++) {
			execute(objs[i]);
		}
	}

	public void updateAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints) throws ConnectorException {
		execute(obj);
	}

	/**
	 * Always returns true, because any failure surfaces as an exception from execute instead.
	 */
	public boolean updateAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints, UpdateStrictness strictness) throws ConnectorException {
		updateAttributes(obj, attributes, constraints);
		return true;
	}

	public boolean updateAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints, UpdateStrictness strictness, boolean verifyUpdate) throws ConnectorException {
		updateAttributes(obj, attributes, constraints);
		return true;
	}

	/**
	 * The cursor wraps the same object after invoke has run, so callers read the procedure's
	 * results from it. The attributes are passed to the cursor but not used there.
	 */
	public Cursor readAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints) throws ConnectorException {
		execute(obj);
		return new StoredProcedureCursor((StoredProcedureIntermediate) obj, attributes);
	}

	public Cursor readAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints, QueryConfiguration queryConf) throws ConnectorException {
		return readAttributes(obj, attributes, constraints);
	}

	/**
	 * Objects are invoked in place and the same array is returned.
	 */
	public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attributes, Attribute[] constraints) throws ConnectorException {
		for (int k = 0; k < objs.length; k++) {
			execute(objs[k]);
		}
		return objs;
	}

	public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attributes, Attribute[] constraints, QueryConfiguration queryConf) throws ConnectorException {
		return readAttributes(objs, attributes, constraints);
	}

	/**
	 * Every nativeQuery overload below throws UnsupportedOperationException, since this connector
	 * has no statement-level access.
	 */
	public Cursor nativeQuery(Class cls, Attribute[] attributes, String stmt) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "nativeQuery");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor nativeQuery(Class cls, Attribute[] attributes, String stmt, Object[] bindAtr) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "nativeQuery");
		throw new UnsupportedOperationException(msg);
	}

	public JoinCursor nativeQuery(Class[] clsArray, Attribute[][] attributesArray, String stmt, Object[] bindAtr, int fetchSize) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "nativeQuery");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor nativeQuery(Class cls, Attribute[] attributes, String stmt, Object[] bindAtr, QueryConfiguration queryConf) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "nativeQuery");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor nativeQuery(Class cls, Attribute[] attributes, String stmt, QueryConfiguration queryConf) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "nativeQuery");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor query(Intermediate intObj, Attribute[] attributes, QueryNode expression) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "query");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor query(Intermediate intObj, Attribute[] attributes, QueryNode expression, QueryConfiguration queryConf) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "query");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor queryByExample(Intermediate example, Attribute[] readAttributes, Attribute[] likeAttributes) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "queryByExample");
		throw new UnsupportedOperationException(msg);
	}

	public Cursor queryByExample(Intermediate example, Attribute[] readAttributes, Attribute[] likeAttributes, QueryConfiguration queryConf) throws ConnectorException {
		String msg = Msg.def.get(Msg.expUnsupMethodCN, "queryByExample");
		throw new UnsupportedOperationException(msg);
	}

	/**
	 * Constraint checks, increments and conditionalSet are no-ops; the increment methods return
	 * null rather than a result.
	 */
	public void checkConstraint(Intermediate obj, Attribute[] constraints, CardinalityConstraint cc) throws ConnectorException {
	}

	public void checkConstraint(Intermediate obj, Attribute[] constraints, CardinalityConstraint cc, boolean lock) throws ConnectorException {
	}

	public IncrResult incrementAttributes(Intermediate obj, Attribute[] constraints, Attribute[] incrAttributes, long[] incrByValues) throws ConnectorException {
		return null;
	}

	public IncrResult incrementAttributes(Intermediate obj, Attribute[] constraints, Attribute[] incrAttributes, long[] incrByValues, boolean verify) throws ConnectorException {
		return null;
	}

	public void incrementAttributesCallback(IncrResult result) {
	}

	public void conditionalSet(Intermediate obj, Attribute[] constraints, String setClause, String cond, Object[] bindVals) {
	}

	public void postWriteCallback(String tableName, String pkColName, List callbacks) throws ConnectorException {
	}

	public String toString() {
		return "StoredProcedureConnector[" + name + "]";
	}

	/**
	 * Shared path for every supported operation. It rejects non-stored-procedure objects, borrows
	 * a connection, invokes and always closes.
	 */
	private void execute(Intermediate obj) throws ConnectorException {
		if (!(obj instanceof StoredProcedureIntermediate)) {
			String msg = Msg.def.get(Msg.expNotFuncIntCN, obj.getClass().getName());
			throw new ConnectorException(msg);
		}
		Connection con = null;
		StoredProcedureIntermediate spObj = (StoredProcedureIntermediate) obj;
		try {
			con = getConnection();
			spObj.invoke(con);
		}
		catch (SQLException sqle) {
			String msg = Msg.def.get(Msg.expGetConnFailedCN);
			throw new ConnectorException(msg, sqle);
		}
		catch (ConnectorException e) {
			String msg = Msg.def.get(Msg.expInvokeFailedCN, obj.getClass().getName());
			throw new ConnectorException(msg, e);
		}
		finally {
			// Runs on success and failure alike. A close failure throws from finally and replaces
			// any exception already propagating.
			if (con != null) {
				try {
					con.close();
				}
				catch (SQLException e) {
					String msg = Msg.def.get(Msg.expCloseConnFailedCN);
					throw new ConnectorException(msg, e);
				}
			}
		}
	}

	/**
	 * Cursor over exactly one object. next returns that object once, then null. close drops the
	 * reference.
	 */
	private static class StoredProcedureCursor implements Cursor {

		StoredProcedureIntermediate[] spObjs;
		private int pos = 0;

		StoredProcedureCursor(StoredProcedureIntermediate spObj, Attribute[] atrs) throws ConnectorException {
			spObjs = new StoredProcedureIntermediate[]{spObj};
		}

		public Intermediate next() throws ConnectorException {
			// Returns the single object on the first call and null afterwards, since pos then
			// equals the length of 1.
			return pos < spObjs.length ? spObjs[pos++] : null;
		}

		/**
		 * Ignores pos and always returns the whole one-element array.
		 */
		public Intermediate[] nextAll() throws ConnectorException {
			return spObjs;
		}

		public void close() throws ConnectorException {
			spObjs = null;
		}
	}

	public ClientConnection getClientConnection() {
		return clientConn;
	}

	/**
	 * Failing to obtain a client connection is silently ignored, leaving clientConn as it was, so
	 * getConnection falls back to the pool directly.
	 */
	public void setDataStoreConfig(String dsName, DataStoreConfig config) {
		dataStoreName = dsName;
		if (dataStoreName != null) {
			try {
				clientConn = ClientConnectionManagerFactory.get().get(dataStoreName);
			}
			catch (ClientConnectionException ex) {
			}
			catch (SingletonNotSetException ex) {
			}
		}
		
		// This runs after clientConn is set so that the data source lookup can use the client
		// connection.
		String dataSrcName = config.getDataSourceName();
		if (dataSrcName != null) {
			setDataSourceName(config.getDataSourceName());
		}
		
	}

	/**
	 * No transaction scope is kept, because each invocation commits or fails on its own
	 * connection.
	 */
	public void writeTransactionBegin() throws ConnectorException {

	}

	public void writeTransactionEnd() throws ConnectorException {

	}

	public boolean lockObj(Intermediate obj, Attribute[] constraints) throws ConnectorException {
		return false;
	}

	public boolean lockObjsOnWrite() {
		return false;
	}

	public boolean lockObjContainers() {
		return false;
	}

	public boolean sortObjsOnWrite() {
		return false;
	}

	/**
	 * Never reports a failed transaction as retriable.
	 */
	public boolean isTransactionRetriable(Exception ex, boolean sideTransaction) {
		return false;
	}

	public Object getContainer(Intermediate intObj) {
		return null;
	}

	public boolean lockContainer(Object container) {
		return false;
	}
	
    /**
     * Modifiable constraints, paging queries and their serialized state are unsupported here.
     */
    public Intermediate getModifiableConstraintsIntermediate(Intermediate intObj, Intermediate constraintsIntObj, Attribute[] intAtrs, Attribute[] cons) {
        throw new UnsupportedOperationException();
    }    

    public <T> PagingQuery<T>  createPagingQuery(QueryConfiguration queryConf,DataStore dataStore,DataMap dataMap,Attribute[] atrs,Side side,String stmt, Serializable[] bindAtr) {
    	throw new UnsupportedOperationException();
    }
	
	 public void writeState(PagingQuery<?> pagingQuery,ObjectOutputStream out) {
		 throw new UnsupportedOperationException();
	 }
	 
     public <T> PagingQuery<T> readFromState(ObjectInputStream in,QueryConfiguration queryConf,DataStore dataStore,DataMap dataMap,Attribute[] atrs,Side side,String stmt) {
      	throw new UnsupportedOperationException();
      }
}
