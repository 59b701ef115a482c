/*
 * Business-level persistence on Persistent and BusinessObject instances: create, find, query,
 * insert, update, delete, constraint checks, locking and transaction bracketing. Connector works
 * on Intermediate values for a store, while this works on business objects and their classes.
 * Query methods put their matches into a Collection supplied by the caller and return an int, and
 * write methods report failure through DataManagerException.
 */
package mellano.epi.datamanager;

import mellano.epi.datamanager.query.QueryExpression;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.Persistent;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/*  Interface for communication between Persistent objects and the underlying
 *  DataManager.
 */
public interface DataManager
{

    public BusinessObject create(Class cls,
                                 Serializable key) throws DataManagerException;

    public BusinessObject createTemporary(Class c) throws DataManagerException;

    /**
     * Unlike queryByPrimaryKey, this declares no checked exception and returns a BusinessObject
     * rather than any Persistent.
     */
    public BusinessObject findByPrimaryKey(Class cls,
                                           Serializable key);

    public abstract Persistent queryByPrimaryKey(Class cls,
                                                 Serializable key) throws
            DataManagerException;

    public abstract int query(QueryExpression expr,
                              Collection results) throws DataManagerException;

    /**
     * This form lets the caller name the attributes to use; the two-argument form leaves that
     * choice to the implementation.
     */
    public abstract int queryByExample(Persistent ref,
                                       Attribute[] attrs,
                                       Collection results) throws
            DataManagerException;

    public abstract int queryByExample(Persistent cmp,
                                       Collection results) throws
            DataManagerException;

    public abstract void deleteObject(Persistent obj) throws
            DataManagerException;

    public abstract void deleteObjects(Collection objs) throws
            DataManagerException;

    public abstract void insertObject(Persistent obj) throws
            DataManagerException;

    public abstract void insertObjects(Collection objs) throws
            DataManagerException;

    public abstract void updateAttributes(Persistent obj,
                                          Attribute[] attrs) throws
            DataManagerException;

    /**
     * The single-attribute read returns a boolean, while the array form returns an Attribute
     * array.
     */
    public abstract boolean readAttribute(Persistent obj,
                                          Attribute attr) throws
            DataManagerException;

    public abstract Attribute[] readAttributes(Persistent obj,
                                               Attribute[] attrs) throws
            DataManagerException;

    /**
     * Both timeouts are plain int values, and their unit is up to the implementation.
     */
    public abstract int getWaitTimeout();

    public abstract int getBackwardChainingTimeout();

    public abstract void substitute(Class original,
                                    Class replacement);

    public abstract boolean getAutoStartTransaction();

    public abstract boolean getRollbackOnImplicitLockFailure();

    /**
     * Batch bracket: batchStart opens it, and of the three only batchCommit declares
     * DataManagerException.
     */
    public abstract void batchStart();
    public abstract void batchCommit() throws DataManagerException;
    public abstract void batchRollback();

    public abstract void checkConstraints(Collection objs) throws
            DataManagerException;

    public abstract void checkConstraints(Collection objs,
                                          boolean ensureLock) throws
            DataManagerException;

    /**
     * Returns a List here, whereas Connector.incrementAttributes returns an IncrResult; increments
     * is a long array given beside attrs.
     */
    public abstract List incrementAttributes(Persistent obj,
                                             Attribute[] attrs,
                                             long[] increments) throws DataManagerException;

    public abstract void conditionalSet(Persistent obj,
                                        String whereSQL,
                                        String setWhereIfSQL,
                                        Object[] setWhereIfValues) throws
            DataManagerException;

    public abstract void postWriteCallback(String sessionId,
                                           String msg,
                                           List writeOrder) throws DataManagerException;

    /**
     * Write transaction bracket that matches the same pair on Connector.
     */
    public abstract void writeTransactionBegin() throws DataManagerException;

    public abstract void writeTransactionEnd() throws DataManagerException;

    public abstract boolean lockObj(Persistent obj) throws DataManagerException;

    public abstract boolean isTransactionRetriable(Exception e,
                                                   boolean useTsLock);

    /**
     * Containers are supplied as a collection of accessors, while lockContainer takes one accessor
     * at a time.
     */
    public abstract void addContainers(Persistent obj, Collection collAccessors )
    throws DataManagerException;

    public abstract boolean lockContainer( Object collAccessor );

    public abstract boolean getAutoUpdateCrmTransactions();

    /**
     * The unnamed setter returns nothing, while the named setter and
     * resetQueryConfiguration(String) return a boolean; the no-argument reset pairs with the
     * unnamed setter.
     */
    public abstract void setQueryConfiguration(int queryTimeout, int pageSize, int fetchSize, int maxRows, int maxReconnectAttempts);
    public abstract boolean setQueryConfiguration(String name, int queryTimeout, int pageSize , int fetchSize, int maxRows, int maxReconnectAttempts );
    public void resetQueryConfiguration();
    public boolean resetQueryConfiguration(String name);
}
