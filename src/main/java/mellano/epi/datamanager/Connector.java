/*
 * Declares what a data store adapter provides: writes, reads, queries, constraint checks,
 * increments and locking, all on Intermediate values described by Attribute arrays, with keyAttrs
 * selecting the target. Reads and queries return a Cursor that the caller pulls from and then
 * closes. Writes can be bracketed by writeTransactionBegin and writeTransactionEnd, and several
 * write methods take a batch flag alongside batchStart, batchCommit and batchRollback. The lock
 * and sort queries let the caller ask how this store wants writes prepared.
 */
package mellano.epi.datamanager;

import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.reflect.Attribute;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A Connector is used by the DataManager to interact with a data store.
 */

public interface Connector
{
	/**
	 * Begin and end bracket a write transaction, and a failure in either one surfaces as
	 * ConnectorException.
	 */
	public void writeTransactionBegin() throws ConnectorException;

	public void writeTransactionEnd()throws ConnectorException;

	public void batchStart();

	public void batchCommit()throws ConnectorException;

	public void batchRollback();

	public void deleteObject(Intermediate obj, Attribute[] keyAttrs) throws ConnectorException;

	public void deleteObject(Intermediate obj, Attribute[] keyAttrs, boolean batch)throws ConnectorException;

	public void deleteObjects(Intermediate[] objs, Attribute[] keyAttrs)throws ConnectorException;

	public void deleteObjects(Intermediate[] objs, Attribute[] keyAttrs, boolean[] batches)throws ConnectorException;

	public void insertObject(Intermediate obj, Attribute[] attrs)throws ConnectorException;

	public void insertObjects(Intermediate[] objs, Attribute[] attrs)throws ConnectorException;

	public void updateAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs)throws ConnectorException;

	public boolean updateAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs, UpdateStrictness strictness)throws ConnectorException;

	public boolean updateAttributes(Intermediate obj, Attribute[] namesToRead, Attribute[] keyAttrs, UpdateStrictness strictness, boolean batch) throws ConnectorException;

	public Cursor readAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs)throws ConnectorException;

	public Cursor readAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs, QueryConfiguration queryConfig )throws ConnectorException;

	/**
	 * The array forms read several Intermediates in one call and return the results directly
	 * instead of through a Cursor.
	 */
	public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attrs, Attribute[] keyAttrs, QueryConfiguration queryConfig)throws ConnectorException;
	public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attrs, Attribute[] keyAttrs)throws ConnectorException;

	public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt)throws ConnectorException;

	public Cursor nativeQuery(Class cls, 
			Attribute[] attrs, 
			String stmt, 
			Object [] connectorParams)throws ConnectorException;

	public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt, 
			QueryConfiguration config 			
	)throws ConnectorException;

	public Cursor nativeQuery(Class cls, Attribute[] attrs, String stmt, 
			Object [] params,
			QueryConfiguration config 			
	)throws ConnectorException;

	/**
	 * The join form takes one class and one attribute array per joined type, returns a JoinCursor,
	 * and uses joinType to choose the kind of join.
	 */
	public JoinCursor nativeQuery(
			Class[] classes, 
			Attribute[][] attrs, 
			String stmt, Object[] params,
			int joinType)
	throws ConnectorException;

	public Cursor query(Intermediate obj, Attribute[] attrs, QueryNode node)throws ConnectorException;

	public Cursor query(Intermediate obj, Attribute[] attrs, QueryNode node, QueryConfiguration queryConfig)throws ConnectorException;

	public Cursor queryByExample(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs)throws ConnectorException;

	public Cursor queryByExample(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
			QueryConfiguration queryConfig)throws ConnectorException;

	/**
	 * The CardinalityConstraint supplies the type, expression, data map and bind parameters to
	 * check.
	 */
	public void checkConstraint(Intermediate obj, Attribute[] attrs,
			CardinalityConstraint constraint)throws ConnectorException;

	public void checkConstraint(Intermediate obj, Attribute[] attrs,
			CardinalityConstraint constraint, boolean lockFullRow)
	throws ConnectorException;

	/**
	 * Produces an IncrResult, which is the type that incrementAttributesCallback accepts;
	 * increments is given as a long array beside attrs.
	 */
	public IncrResult incrementAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
			long[] increments)throws ConnectorException;

	public IncrResult incrementAttributes(Intermediate obj, Attribute[] attrs, Attribute[] keyAttrs,
			long[] increments, boolean batch) throws ConnectorException;

	public void incrementAttributesCallback(IncrResult result);

	public void conditionalSet(Intermediate obj, Attribute[] attrs,
			String whereStmt, String setWhereIfStmt,
			Object[] setWhereIfValues)throws ConnectorException;


	public void postWriteCallback(String sessionId, String objId, List writeOrder) throws ConnectorException;

	public boolean lockObj(Intermediate obj, Attribute[] attrs) throws ConnectorException;

	public boolean lockObjsOnWrite();

	public boolean lockObjContainers();

	public boolean sortObjsOnWrite();

	/**
	 * Lets the store decide from the exception whether the transaction may be retried; useTsLock
	 * is passed through as given.
	 */
	public boolean isTransactionRetriable(Exception e, boolean useTsLock);

	public Object getContainer( Intermediate o );

	public boolean lockContainer( Object collAccessor );

	public Intermediate getModifiableConstraintsIntermediate( Intermediate oldimg, Intermediate newimg, Attribute[] writeAttrs, Attribute[] nameOfConstraints );

	<T> PagingQuery<T> createPagingQuery(QueryConfiguration config, DataStore dStore, DataMap dMap, Attribute[] attrsMapped, Side intermediateCN, String string, Serializable[] nsParameters);

	/**
	 * writeState stores a paging query to a stream, and readFromState rebuilds one from that
	 * stream given the configuration, store, map and attributes, so the two must agree on the
	 * stream format.
	 */
	public void writeState(PagingQuery<?> pq, ObjectOutputStream objectOutputStream);

	<T> PagingQuery<T> readFromState(ObjectInputStream objectInputStream, QueryConfiguration config, DataStore dStore, DataMap dMap, Attribute[] attrsMapped, Side intermediateCN, String string);

}
