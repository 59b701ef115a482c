package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.DataStoreException;
import mellano.epi.datamanager.QueryConfiguration;
import mellano.epi.datamanager.QueryCursor;
import mellano.epi.datamanager.query.QueryExpression;
import mellano.epi.datamanager.xmldatastore.filter.XmlConverterManager;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.Persistent;

import java.util.Collection;

/**
 * A DataStore implementation which supports Xml data.
 * <p>
 * An XmlDataStore provides a mapping between intermediate objects that are
 * backed by XML and business objects that are back by some data store.
 * 
 *  @see mellano.epi.datamanager.DataStore                                                                                     
 */
public class XmlDataStore extends DataStore {
    
    private static final Log  log = LogManagerCls.findLog(XmlDataStore.class);

    /**
     * Write-once, and null until setConverter succeeds.
     */
    protected XmlConverterManager converter = null;

    /**
     * Returns null before setConverter has been called.
     */
    public XmlConverterManager getConverter() {
        return converter;
    }

    /**
     * The "already set" check comes before the null check, so a second call fails even when it
     * passes the same manager or null.
     */
    public void setConverter(XmlConverterManager converterManager) 
                throws ManagementException {
        if (converter != null) {
            throw new ManagementException(
                                    Msg.def.get(6, 
                                    "XmlDataStore.XmlConverterManager"));
        }
        if (converterManager == null) {
            throw new ManagementException(Msg.def.get(21, "converterManager"));
        }
        // Once assigned, the converter can never be replaced through this class.
        converter = converterManager;
    }

    /**
     * XmlDataStore doesn't support deleteObject.
     * 
     * @param obj the obj's attributes that are mapped as primary key will be
     * used for deletion.
     */
    public void deleteObject(Persistent obj) 
                throws DataStoreException {
        // Thrown before the argument is looked at, so a null obj gets the same exception. The
        // message uses the runtime class name, so a subclass that does not override this reports
        // its own name.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".deleteObject()");
    }

    /**
     * XmlDataStore doesn't support deleteObjects.
     * 
     * @param objs Each objs's attributes that are mapped as primary key will
     * be used for deletion.
     */
    public void deleteObjects(Collection objs) 
                throws DataStoreException {
        // Thrown for any collection, including an empty or null one. No element is touched.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".deleteObjects()");
    }

    /**
     * XmlDataStore doesn't support insertObject.
     * 
     * @param obj business object.
     */
    public void insertObject(Persistent obj) 
                throws DataStoreException {
        // Nothing is written, whatever obj is.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".insertObject()");
    }

    /**
     * XmlDataStore doesn't support insertObjects.
     * 
     * @param objs business objects instances.
     */
    public void insertObjects(Collection objs) 
                throws DataStoreException {
        // Thrown for any collection, including an empty one.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".insertObjects()");
    }

    /**
     * XmlDataStore doesn't support updateAttributes.
     * 
     * @param obj business object instance.
     * @param atrs attributes of a business object.
     */
    public void updateAttributes(Persistent obj, Attribute[] atrs) 
                throws DataStoreException {
        // Thrown even when atrs is empty.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".updateAttributes()");
    }

    /**
     * XmlDataStore doesn't support updateOrInsert.
     * 
     * @param obj business object instance.
     * @param atrs [before image, after image] attributes of
     * a business object. If the before and after images are the same object
     * then only the after image exists.
     */
    public void updateOrInsert(Persistent obj, Attribute[] atrs) 
                throws DataStoreException {
        // Thrown regardless of whether the before and after images differ.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".updateOrInsert()");
    }

    /**
     * XmlDataStore doesn't support readAttribute.
     * 
     * @param obj business object instance to be read.
     * @param atr attribute to be read from the business object instance
     */
    public boolean readAttribute(Persistent obj, Attribute atr) 
                throws DataStoreException {
        // No boolean is ever returned, because the call always ends in this exception.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".readAttribute()");
    }

    /**
     * XmlDataStore doesn't support readAttributes.
     * 
     * @param obj business object instance to be read.
     * @param atrs attribute array to be read from the business object instance
     */
    public Attribute[] readAttributes(Persistent obj, Attribute[] atrs) 
                throws DataStoreException {
        // No attribute array is ever returned.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".readAttributes()");
    }

    /**
     * XmlDataStore doesn't support query.
     * 
     * @param expression QueryExpression to be queried with
     * @param objs query results loaded to Collection objs
     * @return - if fetchLimit is specified number of query results which is
     * less or equal to fetchLimit
     */
    public int query(QueryExpression expression, Collection objs) 
                throws DataStoreException {
        // objs is never modified.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".query()");
    }

    /**
     * XmlDataStore doesn't support queryByExample.
     * 
     * @param example Persistent object which will be query by it's non-null
     * values.
     * @param objs query results loaded to Collection objs
     * @return - if fetchLimit is specified number of query results which is
     * less or equal to fetchLimit
     */
    public int queryByExample(Persistent example, Collection objs) 
                throws DataStoreException {
        // Both queryByExample overloads build the same message, so it does not tell which overload
        // was called.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".queryByExample()");
    }

    /**
     * XmlDataStore doesn't support queryByExample.
     * 
     * @param example Persistent object which will be query by it's non-null
     * values.
     * @param objs query results loaded to Collection objs
     * @param likeAtrs - attributes to be interpreted as "like"
     * @return - if fetchLimit is specified number of query results which is
     * less or equal to fetchLimit
     */
    public int queryByExample(Persistent example, Attribute[] likeAtrs, Collection objs) 
                throws DataStoreException {
        // likeAtrs is never examined.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".queryByExample()");
    }

    /**
     * XmlDataStore doesn't support nativeQueryIntAtrs.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param objs - query results loaded to the Collection
     * @return - number of query results
     */
    public int nativeQueryIntAtrs(DataMap dataMap, Attribute[] atrs, String stmt, Collection objs) 
                throws DataStoreException {
        // All nativeQueryIntAtrs overloads share one message suffix, so a stack trace is needed to
        // tell which one was called.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support nativeQueryIntAtrs.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @param objs - query results loaded to the Collection
     * @return - number of query results
     */
    public int nativeQueryIntAtrs(DataMap dataMap, Attribute[] atrs, 
                    String stmt, Object[] bindAtr, Collection objs) 
                    throws DataStoreException {
        // bindAtr is never read, so a mismatched parameter count does not change the outcome.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param intAtrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQueryIntAtrs(DataMap dataMap, Attribute[] intAtrs, 
                String stmt) 
                throws DataStoreException {
        // No QueryCursor is ever created, so callers have nothing to close.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param intAtrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQueryIntAtrs(DataMap dataMap, Attribute[] intAtrs, 
                String stmt, Object[] bindAtr) 
                throws DataStoreException {
        // Fails before the statement or binds are looked at.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support nativeQuery.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param objs - query results loaded to the Collection
     * @return - number of query results
     */
    public int nativeQuery(DataMap dataMap, Attribute[] atrs, 
                         String stmt, Collection objs) 
                         throws DataStoreException {
        // stmt is never executed or parsed, so an empty or null string gets the same exception.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support nativeQuery.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @param objs - query results loaded to the Collection
     * @return - number of query results
     */
    public int nativeQuery(DataMap dataMap, 
                            Attribute[] atrs, 
                            String stmt, 
                            Object[] bindAtr, 
                            Collection objs) throws DataStoreException {
        // objs is left as passed in.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQuery(DataMap dataMap, 
                                    Attribute[] atrs, 
                                    String stmt) 
                                    throws DataStoreException {
        // No cursor is returned, whatever the dataMap is.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     * 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQuery(DataMap dataMap, 
                                    Attribute[] atrs, 
                                    String stmt, 
                                    Object[] bindAtr) 
                                    throws DataStoreException {
        // Fails identically with or without bind parameters.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support query.
     *
     * @param queryConf - query configuration parameters. 
     * @param expression - normalized query expression
     * @param objs - query results loaded to Collection objs
     * @return number of business objects loaded or -1 if fetchLimit is
     *         specified and there are more objects to load.
     */
    public int query(QueryConfiguration queryConf, 
                    QueryExpression expression, 
                    Collection objs) 
                    throws DataStoreException {
        // The -1 "more to load" result described above never occurs, because the call always
        // throws.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".query()");
    }

    /**
     * XmlDataStore doesn't support queryByExample.
     *
     * @param queryConf - query configuration parameters. 
     * @param example Persistent object which will be query by it's non-null
     * values.
     * @param objs query results loaded to Collection objs
     * @return number of business objects loaded or -1 if fetchLimit is
     *         specified and there are more objects to load.
     */
    public int queryByExample(QueryConfiguration queryConf, 
                            Persistent example, 
                            Collection objs) 
                            throws DataStoreException {
        // queryConf is ignored, so fetch limits make no difference.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".queryByExample()");
    }

    /**
     * XmlDataStore doesn't support queryByExample.
     *
     * @param queryConf - query configuration parameters.
     * @param example Persistent object which will be query by it's non-null
     * values.
     * @param objs query results loaded to Collection objs
     * @param likeAtrs - attributes to be interpreted as "like".
     * @return number of business objects loaded or -1 if fetchLimit is
     *         specified and there are more objects to load.
     */
    public int queryByExample(QueryConfiguration queryConf, 
                                Persistent example, 
                                Attribute[] likeAtrs, 
                                Collection objs) 
                                throws DataStoreException {
        // Same message as the other queryByExample overloads.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".queryByExample()");
    }

    /**
     * XmlDataStore doesn't support nativeQueryIntAtrs.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param objs - query results loaded to the Collection
     * @return - number of query results, -1 if should continue in the next
     * transaction.
     */
    public int nativeQueryIntAtrs(QueryConfiguration queryConf, 
                                DataMap dataMap, 
                                Attribute[] atrs, 
                                String stmt, 
                                Collection objs) 
                                throws DataStoreException {
        // No count or -1 continuation value is ever produced.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support nativeQueryIntAtrs.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @param objs - query results loaded to the Collection
     * @return - number of query results, -1 if should continue in the next
     * transaction.
     */
    public int nativeQueryIntAtrs(QueryConfiguration queryConf, 
                                DataMap dataMap, 
                                Attribute[] atrs, 
                                String stmt, 
                                Object[] bindAtr, 
                                Collection objs) 
                                throws DataStoreException {
        // Neither queryConf nor bindAtr is read.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param intAtrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQueryIntAtrs(QueryConfiguration queryConf, 
                                        DataMap dataMap, 
                                        Attribute[] intAtrs, 
                                        String stmt) 
                                        throws DataStoreException {
        // No cursor is ever produced.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param intAtrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQueryIntAtrs(QueryConfiguration queryConf, 
                                        DataMap dataMap, 
                                        Attribute[] intAtrs, 
                                        String stmt, 
                                        Object[] bindAtr) 
                                        throws DataStoreException {
        // Fails before any argument is inspected.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQueryIntAtrs()");
    }

    /**
     * XmlDataStore doesn't support nativeQuery.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param objs - query results loaded to the Collection
     *
     * @return - number of query results or -1 if should continue in the next
     * transaction.
     */
    public int nativeQuery(QueryConfiguration queryConf, 
                         DataMap dataMap, 
                         Attribute[] atrs, 
                         String stmt, 
                         Collection objs) 
                         throws DataStoreException {
        // The statement is never run, so there is no next transaction to continue in.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support nativeQuery.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @param objs - query results loaded to the Collection
     * @return - number of query results or -1 if should continue in the next
     * transaction.
     */
    public int nativeQuery(QueryConfiguration queryConf, 
                            DataMap dataMap, 
                            Attribute[] atrs, 
                            String stmt, 
                            Object[] bindAtr, 
                            Collection objs) 
                            throws DataStoreException {
        // objs is left as passed in.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQuery(QueryConfiguration queryConf, 
                                    DataMap dataMap, 
                                    Attribute[] atrs, 
                                    String stmt) 
                                    throws DataStoreException {
        // No cursor is returned.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

    /**
     * XmlDataStore doesn't support a result cursor.
     *
     * @param queryConf - query configuration parameters. 
     * @param dataMap - DataMap which defines used mapping
     * @param atrs - objects attributes which will be loaded
     * @param stmt - String to be executed on the data store.
     * @param bindAtr - parameters. One or more parameters may be listed.
     * @return - cursor to be used for scrolling query results.
     */
    public QueryCursor nativeQuery(QueryConfiguration queryConf, 
                                    DataMap dataMap, 
                                    Attribute[] atrs, 
                                    String stmt, 
                                    Object[] bindAtr) 
                                    throws DataStoreException {
        // This is the same failure as every other query entry point of this store.
        throw new EpiUnsupportedOperationException(getClass().getName() + 
                                                    ".nativeQuery()");
    }

}
