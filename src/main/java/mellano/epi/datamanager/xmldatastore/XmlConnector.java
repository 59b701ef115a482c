/*
 * Satisfies the Connector contract for XML while supporting almost none of its data operations.
 * Every read, insert, update, delete, batch and query method throws
 * EpiUnsupportedOperationException with the expIsNotSupportedMethod message, filled in with the
 * method name and runtime class name. The transaction, constraint and callback hooks and
 * conditionalSet do nothing, and every lock, sort and retry query answers false.
 * incrementAttributes and getContainer return null, and the paging and modifiable-constraints
 * methods throw a plain UnsupportedOperationException. No fields are kept, so no call order
 * matters.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.CardinalityConstraint;
import mellano.epi.datamanager.Connector;
import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.IncrResult;
import mellano.epi.datamanager.Intermediate;
import mellano.epi.datamanager.JoinCursor;
import mellano.epi.datamanager.PagingQuery;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.UpdateStrictness;
import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.reflect.Attribute;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
    
    XML Connector.
    
    @see Connector
*/
public class XmlConnector implements Connector {


    /**
     * Empty, so a caller can still open a write transaction without error; the write calls made
     * inside it throw regardless.
     */
    public void writeTransactionBegin() throws ConnectorException {
    }
    
    /**
     * Also a no-op: the class keeps no state to flush or release when the transaction ends.
     */
    public void writeTransactionEnd() throws ConnectorException {
    }
    
    /**
     * not supported operations
     */
    public void batchStart() {
        // Msg.def formats expIsNotSupportedMethod with the method signature and
        // getClass().getName(), so a subclass that inherits this method reports its own class
        // name.
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "batchStart()", getClass().getName()));
    }

    /**
     * Declares ConnectorException but throws an unchecked exception instead. batchStart above
     * declares nothing yet throws the same type, which shows it is unchecked, so a catch for
     * ConnectorException will not intercept it.
     */
    public void batchCommit() throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "batchCommit()", getClass().getName()));
    }

    public void batchRollback() {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "batchRollback()", getClass().getName()));
    }

    /**
     * Both deleteObject overloads pass the same "deleteObject()" argument, so their messages
     * cannot be told apart.
     */
    public void deleteObject(Intermediate obj, Attribute[] constraints)
        throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "deleteObject()", getClass().getName()));
    }

	/**
	 * @see mellano.epi.datamanager.Connector#deleteObject(Intermediate, Attribute[], boolean)
	 */
	public void deleteObject(
		Intermediate obj,
		Attribute[] constraints,
		boolean verify)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "deleteObject()", getClass().getName()));
	}


    /**
     * Fails for the whole array before any element is examined, so an empty or null objs throws
     * the same way.
     */
    public void deleteObjects(Intermediate[] objs, Attribute[] constraints)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "deleteObjects()", getClass().getName()));
    }

	/**
	 * @see mellano.epi.datamanager.Connector#deleteObjects(Intermediate[], Attribute[], boolean[])
	 */
	public void deleteObjects(
		Intermediate[] objs,
		Attribute[] constraints,
		boolean[] verify)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "deleteObjects()", getClass().getName()));
	}


    /**
     * No argument is checked first: a null obj still produces the unsupported-operation message,
     * not a null-argument one.
     */
    public void insertObject(Intermediate obj, Attribute[] attributes)
        throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "insertObject()", getClass().getName()));
    }

    public void insertObjects(Intermediate[] objs, Attribute[] attributes)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "insertObjects()", getClass().getName()));
    }

    /**
     * Target of both flagged updateAttributes overloads below. Because it throws, neither of them
     * ever reaches its return statement.
     */
    public void updateAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints)
        throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "updateAttributes()", getClass().getName()));
    }


	/**
	 * @see mellano.epi.datamanager.Connector#updateAttributes(Intermediate, Attribute[], Attribute[], UpdateStrictness)
	 */
	public boolean updateAttributes(
		Intermediate obj,
		Attribute[] attributes,
		Attribute[] constraints,
		UpdateStrictness strictness)
		throws ConnectorException {
        // strictness is ignored and the call is forwarded to the three-argument form, so this
        // method fails with the "updateAttributes()" message and never returns true.
        updateAttributes(obj, attributes, constraints);
        return true;
	}

	/**
	 * @see mellano.epi.datamanager.Connector#updateAttributes(Intermediate, Attribute[], Attribute[], UpdateStrictness, boolean)
	 */
	public boolean updateAttributes(
		Intermediate obj,
		Attribute[] attributes,
		Attribute[] constraints,
		UpdateStrictness strictness,
		boolean verifyUpdate)
		throws ConnectorException {
		// verifyUpdate is ignored as well, and the call ends in the same exception as the
		// three-argument form.
		updateAttributes(obj, attributes, constraints);
		return true;
	}

    /**
     * Each of the four readAttributes overloads fails this way, whether given a single object or
     * an array, and with or without a QueryConfiguration.
     */
    public Cursor readAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints)
        throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "readAttributes()", getClass().getName()));
    }

	/**
	 * Read attributes
	 * @param obj
     * @param attributes List of attributes to read may be null - then the read will be done for all the attributes
     * @param constraints List constraints may be null and consist of one or more constraints
	 * @see mellano.epi.datamanager.Connector#readAttributes(Intermediate, Attribute[], Attribute[], QueryConfiguration)
	 */
	public Cursor readAttributes(Intermediate obj, Attribute[] attributes, Attribute[] constraints, QueryConfiguration queryConf)
	   throws ConnectorException {
        // Whatever nulls the javadoc above allows, this overload throws before any argument is
        // read.
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "readAttributes()", getClass().getName()));
	}
	/**
	 * Read attributes
	 */
	public Intermediate[] readAttributes(Intermediate[] objs, Attribute[] attributes, Attribute[] constraints)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "readAttributes()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#readAttributes(Intermediate[], Attribute[], Attribute[], QueryConfiguration)
	 */
	public Intermediate[] readAttributes(
		Intermediate[] objs,
		Attribute[] attributes,
		Attribute[] constraints,
		QueryConfiguration queryConf)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "readAttributes()", getClass().getName()));
	}

    /**
     * All five nativeQuery overloads throw, so stmt and any bind values are never examined.
     */
    public Cursor nativeQuery(Class clazz, Attribute[] attributes, String stmt) throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "nativeQuery()", getClass().getName()));
    }

	/**
	 * Runs a select statement based on the given class
	 *
	 * @param   clazz      The interface employed to indicate required columns and their types.
	 * @param   attributes The attributes to read
	 * @return      Cursor
	 */
    public Cursor nativeQuery(Class clazz, Attribute[] attributes, String stmt, Object[] bindAtr) throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "nativeQuery()", getClass().getName()));
    }

	/**
	 * @see mellano.epi.datamanager.Connector#nativeQuery(Class[], Attribute[][], String, Object[], int)
	 */
	public JoinCursor nativeQuery(
		Class[] descedant,
		Attribute[][] list_of_attributes,
		String queryString,
		Object[] bindVariables,
		int totalNumber)
		throws ConnectorException {
        // The multi-class form returning JoinCursor fails with the same message as the
        // single-class forms; totalNumber is never read.
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "nativeQuery()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#nativeQuery(Class, Attribute[], String, Object[], QueryConfiguration)
	 */
	public Cursor nativeQuery(
		Class clazz,
		Attribute[] attributes,
		String stmt,
		Object[] bindAtr,
		QueryConfiguration queryConf)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "nativeQuery()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#nativeQuery(Class, Attribute[], String, QueryConfiguration)
	 */
	public Cursor nativeQuery(
		Class clazz,
		Attribute[] attributes,
		String stmt,
		QueryConfiguration queryConf)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "nativeQuery()", getClass().getName()));
	}
	
	/**
	 * @see mellano.epi.datamanager.Connector#query(Intermediate, Attribute[], QueryNode)
	 */
	public Cursor query(
		Intermediate intObj,
		Attribute[] attributes,
		QueryNode expression)
		throws ConnectorException {
        // The QueryNode expression is never evaluated, and both query overloads report "query()".
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "query()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#query(Intermediate, Attribute[], QueryNode, QueryConfiguration)
	 */
	public Cursor query(
		Intermediate intObj,
		Attribute[] attributes,
		QueryNode expression,
		QueryConfiguration queryConf)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "query()", getClass().getName()));
	}


	/**
	 * @see mellano.epi.datamanager.Connector#queryByExample(Intermediate, Attribute[], Attribute[])
	 */
	public Cursor queryByExample(
		Intermediate example,
		Attribute[] readAttributes,
		Attribute[] likeAttributes)
		throws ConnectorException {
        // Query-by-example fails the same way for any example object and attribute lists, with or
        // without a QueryConfiguration.
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "queryByExample()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#queryByExample(Intermediate, Attribute[], Attribute[], QueryConfiguration)
	 */
	public Cursor queryByExample(
		Intermediate example,
		Attribute[] readAttributes,
		Attribute[] likeAttributes,
		QueryConfiguration queryConf)
		throws ConnectorException {
        throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "queryByExample()", getClass().getName()));
	}

	/**
	 * @see mellano.epi.datamanager.Connector#checkConstraint(Intermediate, Attribute[], CardinalityConstraint)
	 */
	public void checkConstraint(
		Intermediate obj,
		Attribute[] constraints,
		CardinalityConstraint cc)
		throws ConnectorException {
	}

	/**
	 * @see mellano.epi.datamanager.Connector#checkConstraint(Intermediate, Attribute[], CardinalityConstraint, boolean)
	 */
	public void checkConstraint(
		Intermediate obj,
		Attribute[] constraints,
		CardinalityConstraint cc,
		boolean lock)
		throws ConnectorException {
	}
	
	
	/**
	 * @see mellano.epi.datamanager.Connector#incrementAttributes(Intermediate, Attribute[], Attribute[], long[], boolean)
	 */
	public IncrResult incrementAttributes(
		Intermediate obj,
		Attribute[] constraints,
		Attribute[] incrAttributes,
		long[] incrByValues,
		boolean verify)
		throws ConnectorException {
		// Returns null rather than an IncrResult for any input, so code that passes the result on
		// must allow for null. No attribute value is changed.
		return null;
	}


	/**
	 * @see mellano.epi.datamanager.Connector#incrementAttributes(Intermediate, Attribute[], Attribute[], long[])
	 */
	public IncrResult incrementAttributes(
		Intermediate obj,
		Attribute[] constraints,
		Attribute[] incrAttributes,
		long[] incrByValues)
		throws ConnectorException {
		// Returns the same null result as the overload above, which differs only by the verify
		// flag.
		return null;
	}
	
	/**
	 * @see mellano.epi.datamanager.Connector#incrementAttributesCallback(IncrResult)
	 */
	public void incrementAttributesCallback(IncrResult result) {
	}
	
	/**
	 * @see Connector#conditionalSet(Intermediate, Attribute[], String, String, Object[])
	 */
	public void conditionalSet(
		Intermediate obj,
		Attribute[] constraints,
		String setClause,
		String cond,
		Object[] bindVals) {
	}
	
	/**
	 * Answers false for any object, and no lock is taken.
	 */
	public boolean lockObj(Intermediate obj, Attribute[] constraints) 
					throws ConnectorException {
		return false;
	}

	/**
	 * @see Connector#postWriteCallback(String, String, List)
	 */
	public void postWriteCallback(
		String tableName,
		String pkColName,
		List callbacks)
		throws ConnectorException {
	}
	
	/* (non-Javadoc)
	 * @see mellano.epi.datamanager.Connector#lockObjsOnWrite()
	 */
	public boolean lockObjsOnWrite() {
	    // Answers false whatever the context, like every lock and sort query in this class.
	    return false;
	}

	/* (non-Javadoc)
	 * @see mellano.epi.datamanager.Connector#lockObjContainers()
	 */
	public boolean lockObjContainers() {
	    return false;
	}

    public boolean sortObjsOnWrite() {
        return false;
    }
	
	/**
	 * No exception counts as retriable, whatever its type and whether or not a side transaction is
	 * involved.
	 */
	public boolean isTransactionRetriable(Exception ex, boolean sideTransaction) {
		return false;
	}

	/**
	 * Returns a null container for every object. lockContainer below answers false for any
	 * container, that null included.
	 */
	public Object getContainer(Intermediate intObj) {
		return null;
	}

	public boolean lockContainer(Object container) {
		return false;
	}

	public Intermediate getModifiableConstraintsIntermediate(
		Intermediate intObj,
		Intermediate constraintsIntObj,
		Attribute[] intAtrs,
		Attribute[] cons) {
		// These last four methods throw java.lang.UnsupportedOperationException with no message,
		// unlike the Msg-based errors above, so their log output names no method.
		throw new java.lang.UnsupportedOperationException();
	}
	
	public <T> PagingQuery<T> createPagingQuery(QueryConfiguration queryConf,
			DataStore dataStore, DataMap dataMap, Attribute[] atrs, Side side,
			String stmt, Serializable[] bindAtr) {
		// Creating, saving and restoring a PagingQuery all throw, so paging through this connector
		// fails at its first step.
		throw new java.lang.UnsupportedOperationException();
	}
	
	public void writeState(PagingQuery<?> pagingQuery, ObjectOutputStream out) {
		throw new java.lang.UnsupportedOperationException();
	}
	
	public <T> PagingQuery<T> readFromState(ObjectInputStream in,
			QueryConfiguration queryConf, DataStore dataStore,
			DataMap dataMap, Attribute[] atrs, Side side,
			String stmt) {
		// Throws before reading anything from in, so the stream's position is left unchanged.
		throw new java.lang.UnsupportedOperationException();
	}

}
