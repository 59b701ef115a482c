package mellano.epi.datamanager;

import mellano.epi.datamanager.query.QueryExpression;
import mellano.epi.datamanager.query.QueryExpressionException;
import mellano.epi.datamanager.query.QueryNode;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.Base64;
import mellano.epi.util.IoUtil;
import mellano.epi.xml.XmlWrapup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.transaction.UserTransaction;

/**
 * The <code>DataStore</code> class models a data source. It contains the
 * mappings and manages the communication with the storage of the business
 * classes.
 *
 */
public class DataStore implements XmlWrapup {

    @SuppressWarnings("unchecked")
    private static final List _stores = new ArrayList();
    @SuppressWarnings("unchecked")
    private final Map _clsMaps = new HashMap();

    /**
     * datamaps of the datastore
     */
    protected DataMap[] _maps;
    /**
     * connector, which the datastore uses
     */
    protected Connector connector;
    /**
     * the datastore name
     */
    protected String name = null;
    /**
     * indication of managed store
     */
    protected boolean isManagedStore = false;
    /**
     * the Data Store default query configuration
     */
    protected QueryConfiguration dsQueryConfig = null;

    /**
     * initialize the class
     */
    public DataStore() {
        connector = null;
        _stores.add(this);
    }

    /**
     * Creates a DataStore with the Connector associated with this DataStore
     * instance.
     *
     * @param connector the connector of the datastore
     */
    public DataStore(Connector connector) {

        this.connector = connector;
        _stores.add(this);
    }

    /**
     * returns all DataStores.
     */
    public static DataStore[] getDataStores() {

        return (DataStore[]) _stores.toArray(new DataStore[_stores.size()]);
    }

    /**
     * This method gets the Data Store default query configuration
     *
     * @return QueryConfiguration the query configuration
     */
    public QueryConfiguration getQueryConfiguration() {
        return dsQueryConfig;
    }

    /**
     * This method sets the Data Store default query configuration
     *
     * @param qc the query configuration
     */
    public void setQueryConfiguration(QueryConfiguration qc) {
        dsQueryConfig = qc;
    }

    /**
     * This method finds a DataStore by name.
     *
     * @param name the name of the datastore
     * @return the datastore whose name is 'name'
     */
    public static DataStore find(String name) {

        int n = _stores.size();
        for (int i = 0; i < n; i++) {
            DataStore store = (DataStore) _stores.get(i);
            if (store.name != null && store.name.equals(name)) {
                return store;
            }
        }
        return null;
    }

    /**
     * returns the name of the datastore.
     *
     * @return the name of the datastore
     */
    public String getName() {
        return name;
    }

    /**
     * sets the name of the datastore.
     *
     * @param name
     */
    public void setName(String name) {
        if (name == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "name");
            throw new EpiIllegalArgumentException(msg);
        }
        this.name = name;
    }

    /**
     * returns the connector of the datastore.
     *
     * @return the connector of the datastore
     */
    public Connector getConnector() {
        return connector;
    }

    /**
     * sets the connector of the datastore.
     *
     * @param connector
     */
    public void setConnector(Connector connector) {
        if (connector == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "connector");
            throw new EpiIllegalArgumentException(msg);
        }
        this.connector = connector;
    }

    /**
     * returns an array of data maps for this datastore
     *
     * @return the array of data maps for this datastore
     */
    public DataMap[] getDataMaps() {

        return _maps;
    }

    /**
     * sets the array of the datamaps for the datastore.
     *
     * @param dataMaps
     */
    public void setDataMaps(DataMap[] dataMaps) {
        if (dataMaps == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMaps");
            throw new EpiIllegalArgumentException(msg);
        }
        this._maps = dataMaps;
    }

    /**
     * returns if the datastore is managed.
     *
     * @return if the datastore is managed
     */
    public boolean isManagedStore() {
        return isManagedStore;
    }

    /**
     * sets the datastore attribute 'isManagedStore'.
     *
     * @param isManagedStore
     */
    public void setManagedStore(boolean isManagedStore) {
        this.isManagedStore = isManagedStore;
    }

    /**
     * Use this method only if you really know what you are doing. This method
     * does not close the datastore; it only removes the datastore from the
     * list of valid, usable datastores that can be found by the find method.
     *
     * @param store the datastore to be removed from the list
     */
    public static void remove(DataStore store) {

        _stores.remove(store);
    }

    /**
     * finishing the xml processing of setting data attributes to this datastore
     */
    @Override
    public void endData() {
        if (_maps != null) {
            // Remove invalid maps
            List validDataMaps = new ArrayList();
            for (int i = 0; i < _maps.length; i++) {
                if (_maps[i].isValid()) {
                    _maps[i].setDataStore(this);
                    validDataMaps.add(_maps[i]);
                }
            }

            if (validDataMaps.size() != _maps.length) {
                DataMap[] newMaps = new DataMap[validDataMaps.size()];
                _maps = (DataMap[]) validDataMaps.toArray(newMaps);
            }
        }

        synchronized (_clsMaps) {
            _clsMaps.clear();
        }
    }

    /**
     * deletes an object using all datamaps for this object that are not
     * iterative and that have the indication for delete. This method practically
     * deletes the object from the data source.
     *
     * @param obj
     * @throws DataStoreException
     */
    public void deleteObject(Persistent obj) throws DataStoreException {
        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }

        UserTransaction transaction = null;
        boolean xaStarted = false;
        try {
            transaction = J2EETransaction.getJ2EETransaction();
            xaStarted = J2EETransaction.begin(transaction);

            deleteObjectNoCheck(obj);

            if (xaStarted) {
                J2EETransaction.commit(transaction);
            }
        } catch (DataManagerException e) {
            try {
                if (xaStarted) {
                    J2EETransaction.rollback(transaction);
                }
            } catch (DataManagerException de) {
            }

            throw new DataStoreException(Msg.def.get(Msg.expXAFailedCN), e);
        }
    }

    void deleteObjectNoCheck(Persistent obj) throws DataStoreException {

        DataMap[] maps = getDataMaps(obj.getClass());

        batchStart();
        boolean isBatchCommit = false;

        try {
            for (int i = 0; i < maps.length; i++) {
                if (maps[i].isIterative() || (!maps[i].getUseOnDelete())
                        || (maps[i].getDirection() == Direction.intermediateToBizCN)) {
                    continue;
                }

                Intermediate intObj = (Intermediate) maps[i].getOrCreate(obj);
                Attribute[] cons = maps[i].mapConstraints(obj, intObj,
                        Direction.bizToIntermediateCN);
                connector.deleteObject(intObj, cons);
            }

            batchCommit();
            isBatchCommit = true;
        } finally {
            if (!isBatchCommit) {
                batchRollback();
            }
        }
    }

    /**
     * batch deletion of objects using all datamaps for this object that are not
     * iterative and that have the indication for delete. This method practically
     * deletes the objects from the data source.
     *
     * @param objs collection of objects to be deleted
     * @throws DataStoreException
     */
    public void deleteObjects(Collection objs) throws DataStoreException {
        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        if (objs.isEmpty()) {
            return;
        }

        UserTransaction transaction = null;
        boolean xaStarted = false;
        try {
            transaction = J2EETransaction.getJ2EETransaction();
            xaStarted = J2EETransaction.begin(transaction);

            deleteObjectsNoCheck(objs);

            if (xaStarted) {
                J2EETransaction.commit(transaction);
            }
        } catch (DataManagerException e) {
            try {
                if (xaStarted) {
                    J2EETransaction.rollback(transaction);
                }
            } catch (DataManagerException de) {
            }

            throw new DataStoreException(Msg.def.get(Msg.expXAFailedCN), e);
        }
    }

    void deleteObjectsNoCheck(Collection objs) throws DataStoreException {

        batchStart();
        boolean isBatchCommit = false;

        try {
            Transaction xa = EpiSessionContext.getCurrentSession().getTransaction();
            Persistent obj;
            Iterator it = objs.iterator();
            while (it.hasNext()) {
                obj = (Persistent) it.next();
                DataMap[] maps = getDataMaps(obj.getClass());
                boolean sanityCheck = xa.doSanityChecksFor(obj);

                for (int i = 0; i < maps.length; i++) {
                    if (maps[i].isIterative() || (!maps[i].getUseOnDelete())
                            || (maps[i].getDirection() == Direction.intermediateToBizCN)) {
                        continue;
                    }

                    Intermediate intObj =
                            (Intermediate) maps[i].getOrCreate(obj);
                    Attribute[] cons =
                            maps[i].mapConstraints(obj, intObj,
                            Direction.bizToIntermediateCN);
                    connector.deleteObject(intObj, cons, sanityCheck);
                }
            }

            batchCommit();
            isBatchCommit = true;
        } finally {
            if (!isBatchCommit) {
                batchRollback();
            }
        }
    }

    /**
     * insert an object to the data source using all datamaps corresponding to
     * this object that are not iterative
     *
     * @param obj the business class object to be inserted to the data source
     * @throws DataStoreException
     */
    public void insertObject(Persistent obj) throws DataStoreException {
        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }

        UserTransaction transaction = null;
        boolean xaStarted = false;
        try {
            transaction = J2EETransaction.getJ2EETransaction();
            xaStarted = J2EETransaction.begin(transaction);

            insertObjectNoCheck(obj);

            if (xaStarted) {
                J2EETransaction.commit(transaction);
            }
        } catch (DataManagerException e) {
            try {
                if (xaStarted) {
                    J2EETransaction.rollback(transaction);
                }
            } catch (DataManagerException de) {
            }

            throw new DataStoreException(Msg.def.get(Msg.expXAFailedCN), e);
        }
    }

    void insertObjectNoCheck(Persistent obj) throws DataStoreException {

        Attribute[] atrs = obj.getDeterminedAttributes();
        DataMap[] maps = getDataMaps(obj.getClass(), atrs);

        batchStart();
        boolean isBatchCommit = false;

        try {
            for (int i = 0; i < maps.length; i++) {
                if (maps[i].isIterative() ||
                        (maps[i].getDirection() == Direction.intermediateToBizCN)) {
                    continue;
                }

                Intermediate intObj = (Intermediate) maps[i].getOrCreate(obj);
                maps[i].mapClass(obj, intObj, Direction.bizToIntermediateCN);
                maps[i].map(obj, intObj, atrs, Side.bizCN,
                        Direction.bizToIntermediateCN, false);
                Attribute[] intAtrs = maps[i].getAttributes(Side.intermediateCN);
                connector.insertObject(intObj, intAtrs);
            }

            batchCommit();
            isBatchCommit = true;
        } finally {
            if (!isBatchCommit) {
                batchRollback();
            }
        }
    }

    /**
     * batch insert a collection of objects to the data source using all
     * datamaps corresponding to this object that are not iterative
     *
     * @param objs collection of objects to be inserted to the data source
     * @throws DataStoreException
     */
    public void insertObjects(Collection objs) throws DataStoreException {
        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        if (objs.isEmpty()) {
            return;
        }

        UserTransaction transaction = null;
        boolean xaStarted = false;
        try {
            transaction = J2EETransaction.getJ2EETransaction();
            xaStarted = J2EETransaction.begin(transaction);

            insertObjectsNoCheck(objs);

            if (xaStarted) {
                J2EETransaction.commit(transaction);
            }
        } catch (DataManagerException e) {
            try {
                if (xaStarted) {
                    J2EETransaction.rollback(transaction);
                }
            } catch (DataManagerException de) {
            }

            throw new DataStoreException(Msg.def.get(Msg.expXAFailedCN), e);
        }
    }

    void insertObjectsNoCheck(Collection objs) throws DataStoreException {

        batchStart();
        boolean isBatchCommit = false;

        try {
            Persistent obj;
            Iterator it = objs.iterator();
            while (it.hasNext()) {
                obj = (Persistent) it.next();
                Attribute[] atrs = obj.getDeterminedAttributes();
                DataMap[] maps = getDataMaps(obj.getClass());
                for (int i = 0; i < maps.length; i++) {
                    if (maps[i].isIterative() || (maps[i].getDirection() == Direction.intermediateToBizCN)) {
                        continue;
                    }

                    Intermediate intObj = (Intermediate) maps[i].getOrCreate(obj);
                    maps[i].mapClass(obj, intObj, Direction.bizToIntermediateCN);
                    maps[i].map(obj, intObj, atrs, Side.bizCN, Direction.bizToIntermediateCN, false);
                    Attribute[] intAtrs = maps[i].getAttributes(Side.intermediateCN);
                    connector.insertObject(intObj, intAtrs);
                }
            }

            batchCommit();
            isBatchCommit = true;
        } finally {
            if (!isBatchCommit) {
                batchRollback();
            }
        }
    }

    /**
     * updates the reference pointed objects (if an object) attributes atrs of
     * the business calss. In case of an iterative mapping the associations will
     * be added and not removed even if particular attribute is set to null
     *
     * @param obj source object
     * @param atrs attributes that needs to be updated in the data source
     * @throws DataStoreException
     */
    public void updateAttributes(Persistent obj, Attribute[] atrs) throws DataStoreException {

        updateAttributesIntern(obj, atrs, false);
    }

    /**
     * updates/inserts, according to the strict/relaxed mapping rules, the the
     * reference pointed objects (if an object) attributes atrs of the business
     * calss. In case of an iterative mapping the associations will be added and
     * not removed even if particular attribute is set to null
     *
     * @param obj source object
     * @param atrs attributes that needs to be updated in the data source
     * @throws DataStoreException
     */
    public void updateOrInsert(Persistent obj, Attribute[] atrs)
            throws DataStoreException {

        updateAttributesIntern(obj, atrs, true);
    }

    private void updateAttributesIntern(Persistent obj, Attribute[] atrs,
            boolean tryInsertOnError) throws DataStoreException {

        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs.length == 0) {
            return;
        }

        UserTransaction transaction = null;
        boolean xaStarted = false;
        boolean needsToBatch = !tryInsertOnError;

        try {
            transaction = J2EETransaction.getJ2EETransaction();
            xaStarted = J2EETransaction.begin(transaction);

            if (needsToBatch) {
                batchStart();
            }

            boolean isBatchCommit = false;
            try {
                updateAttributesNoCheck(obj, atrs, tryInsertOnError);

                if (needsToBatch) {
                    batchCommit();
                }

                isBatchCommit = true;
            } finally {
                if (!isBatchCommit && needsToBatch) {
                    batchRollback();
                }
            }

            if (xaStarted) {
                J2EETransaction.commit(transaction);
            }
        } catch (DataManagerException e) {
            try {
                if (xaStarted) {
                    J2EETransaction.rollback(transaction);
                }
            } catch (DataManagerException de) {
            }

            throw new DataStoreException(Msg.def.get(Msg.expXAFailedCN), e);
        }
    }

    void updateAttributesNoCheck(Persistent obj, Attribute[] atrs, boolean tryInsertOnError)
            throws DataStoreException {

        Transaction xa = EpiSessionContext.getCurrentSession().getTransaction();
        boolean verifyUpdate = xa.doSanityChecksFor(obj);

        UpdateStrictness strictness =
                (tryInsertOnError ? UpdateStrictness.relaxedCN : UpdateStrictness.strictCN);

        DataMap[] maps = getDataMaps(obj.getClass(), atrs);

        for (int i = 0; i < maps.length; i++) {
            if (maps[i].isIterative() || (maps[i].getDirection() == Direction.intermediateToBizCN)) {
                continue;
            }

            Intermediate intObj = (Intermediate) maps[i].getOrCreate(obj);

            // When the constraints come from another object, a separate
            // intermediate is used for them.
            Intermediate constraintsIntObj = intObj;
            if (((PersistentQuery) obj).getConstraints_() != obj) {
                constraintsIntObj = (Intermediate) maps[i].getOrCreate(obj);
            }

            Attribute[] cons =
                    maps[i].mapConstraints(obj, constraintsIntObj,
                    Direction.bizToIntermediateCN);
            Attribute[] intAtrs =
                    maps[i].map(obj, intObj, atrs, Side.bizCN,
                    Direction.bizToIntermediateCN);
            Intermediate updateIntObj = (intObj == constraintsIntObj) ? intObj
                    : connector.getModifiableConstraintsIntermediate(
                    intObj, constraintsIntObj, intAtrs, cons);
            boolean retval = connector.updateAttributes(updateIntObj, intAtrs, cons, strictness, verifyUpdate);

            if (!retval && tryInsertOnError) {
                maps[i].mapClass(obj, intObj, Direction.bizToIntermediateCN);
                Attribute[] detAtrs = obj.getDeterminedAttributes();
                maps[i].map(obj, intObj, detAtrs, Side.bizCN,
                        Direction.bizToIntermediateCN, false);
                intAtrs = maps[i].getAttributes(Side.intermediateCN);
                connector.insertObject(intObj, intAtrs);
            }
        }
    }

    /**
     * reads the attribute atr of the source object from the object data source
     * and returns a boolean flag indicating if this attribute has retreived
     * value (true) or not (false)
     *
     * @param obj the business class object to read the attributes to
     * @param atr the attribute that is read
     * @return boolean flag indicating if this attribute has retreived value
     * (true) or not (false)
     * @throws DataStoreException
     */
    public boolean readAttribute(Persistent obj, Attribute atr) throws DataStoreException {
        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "atr");
            throw new EpiIllegalArgumentException(msg);
        }

        ReadAttributeStatus st = internalReadAttribute(obj, atr);
        if (st == ReadAttributeStatus.successCN) {
            return true;
        }
        return false;
    }

    protected ReadAttributeStatus internalReadAttribute(Persistent obj, Attribute atr)
            throws DataStoreException {

        DataMap[] maps = getDataMaps(obj.getClass(), atr);
        if (maps.length == 0) {
            return ReadAttributeStatus.unmappedCN;
        }
        Attribute[] atrs = new Attribute[]{atr};
        Cursor cursor = null;
        boolean noObj = true;
        boolean hasNonItrtvMap = false;
        ReadAttributeStatus st = ReadAttributeStatus.unmappedCN;
        try {
            for (int i = 0; i < maps.length; i++) {
                if (maps[i].getDirection() == Direction.bizToIntermediateCN ||
                        !maps[i].mapsAttribute(atr, Direction.intermediateToBizCN)) {
                    continue;
                }

                Attribute[] grpAtrs = maps[i].getGroupedAttributes(atrs);
                Attribute[] intAtrs = maps[i].getMappedAttributes(grpAtrs,
                        Side.bizCN, Direction.intermediateToBizCN);
                Intermediate[] intObjs =
                        new Intermediate[]{(Intermediate) maps[i].getOrCreate(obj)};
                Attribute[] cons = maps[i].mapConstraints(obj, intObjs[0],
                        Direction.bizToIntermediateCN);
                cursor = connector.readAttributes(intObjs[0], intAtrs, cons);

                if (!maps[i].isIterative()) {
                    // attribute exists so remember that
                    if (!hasNonItrtvMap) {
                        hasNonItrtvMap = true;
                    }

                    // not iterative so can not load object
                    Intermediate intObj = cursor.next();
                    if (intObj == null) {
                        cursor.close();
                        cursor = null;
                        st = ReadAttributeStatus.emptyCN;
                        continue;
                    }
                    intObjs[0] = intObj;
                    if (noObj) {
                        noObj = false;
                    }
                } else {
                    intObjs = cursor.nextAll();
                }

                cursor.close();
                cursor = null;

                if (intObjs.length == 0) {
                    st = ReadAttributeStatus.emptyCN;
                    continue;
                }

                Persistent[] toObjs = new Persistent[]{obj};
                mapIntToDomForRead(maps[i], intObjs, toObjs, grpAtrs,
                        Side.bizCN, connector, false);
                st = ReadAttributeStatus.successCN;
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasNonItrtvMap && noObj) {
            String msg = Msg.def.get(Msg.expNoObjInStoreCN, obj.toString(), name);
            throw new ObjectNotFoundException(msg);
        }
        return st;
    }

    /**
     * reads the attributes atrs of the source object from the object data
     * source and returns an array of the attributes that have not been
     * retreived during this operation
     *
     * @param obj the business class object to read the attributes to
     * @param atrs array of attributes that are read
     * @return array of attributes that have not been retreived
     * @throws DataStoreException
     */
    public Attribute[] readAttributes(Persistent obj, Attribute[] atrs) throws DataStoreException {
        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs.length == 0) {
            return atrs;
        }

        DataMap[] maps = getDataMaps(obj.getClass(), atrs);
        if (maps.length == 0) {
            return atrs;
        }

        Cursor cursor = null;
        boolean noObj = true;
        boolean hasNonItrtvMap = false;

        try {
            for (int i = 0; i < maps.length; i++) {
                if (maps[i].getDirection() == Direction.bizToIntermediateCN) {
                    continue; // bookkeeping will not be read
                }

                Attribute[] readAtrs = maps[i].mapsAttributes(atrs, Side.bizCN, Direction.intermediateToBizCN);
                if (readAtrs.length == 0) {
                    continue;
                }

                Attribute[] grpAtrs =
                        maps[i].getGroupedAttributes(readAtrs);
                Attribute[] intAtrs =
                        maps[i].getMappedAttributes(grpAtrs, Side.bizCN,
                        Direction.intermediateToBizCN);
                Intermediate[] intObjs =
                        new Intermediate[]{(Intermediate) maps[i].getOrCreate(obj)};
                Attribute[] cons =
                        maps[i].mapConstraints(obj, intObjs[0],
                        Direction.bizToIntermediateCN);
                cursor = connector.readAttributes(intObjs[0], intAtrs, cons);

                if (!maps[i].isIterative()) {
                    // attributes exist so remember
                    if (!hasNonItrtvMap) {
                        hasNonItrtvMap = true;
                    }

                    // not iterative so can not load object
                    Intermediate intObj = cursor.next();
                    if (intObj == null) {
                        cursor.close();
                        cursor = null;
                        continue;
                    }

                    intObjs[0] = intObj;
                    if (noObj) {
                        noObj = false;
                    }
                } else {
                    intObjs = cursor.nextAll();
                }

                cursor.close();
                cursor = null;

                if (intObjs.length == 0) {
                    continue;
                }

                Persistent[] toObjs = new Persistent[]{obj};
                Attribute[] mappedAtrs = mapIntToDomForRead(maps[i],
                        intObjs, toObjs, grpAtrs, Side.bizCN, connector, true);
                atrs = pruneReadAttributes(atrs, mappedAtrs);
                if (atrs.length == 0) {
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasNonItrtvMap && noObj) {
            String msg = Msg.def.get(Msg.expNoObjInStoreCN, obj.toString(), name);
            throw new ObjectNotFoundException(msg);
        }

        return atrs;
    }

    /**
     * executes a query returning the number of objects obtained in the result
     * and asking the objs collection to be filled in with the found business
     * class objects.
     *
     * @param expression the expression to be converted into query
     * @param objs the collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int query(QueryExpression expression, Collection objs) throws DataStoreException {

        return query(getQueryConfiguration(), expression, objs);
    }

    /**
     * executes a query returning the number of objects obtained in the result
     * and asking the objs collection to be filled in with the found business
     * class objects.
     *
     * @param queryConf the query configuration
     * @param expression the expression to be converted into query
     * @param objs the collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int query(QueryConfiguration queryConf, QueryExpression expression,
            Collection objs) throws DataStoreException {
        if (expression == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "expression");
            throw new EpiIllegalArgumentException(msg);
        }
        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        Class cls = expression.getQueryClass();
        Attribute[] atrs = expression.getBizAttributes();
        DataMap[] dataMaps = getDataMaps(cls, atrs);

        if (dataMaps.length == 0) {
            String msg = Msg.def.get(Msg.expNoMapsForExprCN, expression.getQueryExpression());
            throw new DataStoreException(msg);
        }

        Persistent queryObj = null;
        try {
            queryObj =
                    (Persistent) DataManagerFactory.get().createTemporary(cls);
        } catch (DataManagerException dme) {
            String msg = Msg.def.get(Msg.expObjectCreateFailedCN, cls.getName());
            throw new DataStoreException(msg, dme);
        }

        Attribute pkAtr =
                ((PersistentQuery) queryObj).getPrimaryKeyAttribute();
        int max = dataMaps.length;
        for (int i = 0; i < max; i++) {
            DataMap dataMap = dataMaps[i];
            if (dataMap.getDirection() == Direction.bizToIntermediateCN) {
                continue;
            }
            if (dataMap instanceof RelationalDataMap) {
                continue; // Relational datamaps are not queried
            }

            // Iterative mappings not supported in queries.
            if (dataMap.isIterative()) {
                continue;
            }

            Intermediate intObj = null;
            try {
                intObj = (Intermediate) dataMap.getIntermediateClass().newInstance();
            } catch (Exception e) {
                String msg = Msg.def.get(Msg.expObjectCreateFailedCN,
                        dataMap.getClass(Side.intermediateCN).getName());
                throw new DataStoreException(msg, e);
            }

            QueryNode cons = null;
            try {
                cons = expression.getIntermediateExpression(queryObj, dataMap);
            } catch (QueryExpressionException e) {
                throw new DataStoreException(e.toString(), e);
            }

            Attribute[] groupedAtrs;
            if (atrs == null) {
                groupedAtrs = dataMap.getAttributes(Side.bizCN);
            } else {
                groupedAtrs = dataMap.getGroupedAttributes(atrs);
                if (!Arrays.asList(groupedAtrs).contains(pkAtr)) {
                    Attribute[] tmpAtrs = new Attribute[groupedAtrs.length + 1];
                    System.arraycopy(groupedAtrs, 0, tmpAtrs, 0,
                            groupedAtrs.length);
                    tmpAtrs[tmpAtrs.length - 1] = pkAtr;
                    groupedAtrs = tmpAtrs;
                }
            }

            Attribute[] intAtrs = dataMap.getMappedAttributes(groupedAtrs,
                    Side.bizCN, Direction.intermediateToBizCN);
            Cursor cursor = connector.query(intObj, intAtrs, cons, queryConf);
            loadObjectsFromCursor(cursor, groupedAtrs, dataMap, objs);
        }
        return objs.size();
    }

    /**
     * executes a query by example returning the number of objects obtained in
     * the result and asking the objs collection to be filled in with the found
     * business class objects. For this version all determined attributes of the
     * example are taken into account for the query. Example can have only null
     * values and/or values that are copied to the business class objects in the
     * resulting collection as objs. Mapped iterative aptrs of the RHS of the
     * example do not participate in the query.
     *
     * @param example example for the query
     * @param objs collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int queryByExample(Persistent example, Collection objs)
            throws DataStoreException {

        if (example == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "example");
            throw new EpiIllegalArgumentException(msg);
        }

        Attribute[] likeAtrs = example.getDeterminedAttributes();
        return queryByExample(getQueryConfiguration(), example, likeAtrs, objs);
    }

    /**
     * executes a query by example returning the number of objects obtained in
     * the result and asking the objs collection to be filled in with the found
     * business class objects. For this version all determined attributes of the
     * example are taken into account for the query. Example can have only null
     * values and/or values that are copied to the business class objects in the
     * resulting collection as objs. Mapped iterative aptrs of the RHS of the
     * example do not participate in the query.
     *
     * @param queryConf query configuration
     * @param example example for the query
     * @param objs collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int queryByExample(QueryConfiguration queryConf, Persistent example,
            Collection objs) throws DataStoreException {
        if (example == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "example");
            throw new EpiIllegalArgumentException(msg);
        }

        Attribute[] likeAtrs = example.getDeterminedAttributes();
        return queryByExample(queryConf, example, likeAtrs, objs);
    }

    /**
     * executes a query by example returning the number of objects obtained in
     * the result and asking the objs collection to be filled in with the found
     * business class objects. For this version the given attributes of the
     * example are taken into account for the query. Example can have any values
     * (even pointer assotiation Objects) but considered for query only given
     * attributes. Result is returned using th eobjs collection as a collection
     * of business class objects.
     *
     * @param example example for the query
     * @param likeAtrs attributes to be taken into account for the example
     * @param objs collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int queryByExample(Persistent example, Attribute[] likeAtrs, Collection objs)
            throws DataStoreException {

        return queryByExample(getQueryConfiguration(), example, likeAtrs, objs);
    }

    /**
     * executes a query by example returning the number of objects obtained in
     * the result and asking the objs collection to be filled in with the found
     * business class objects. For this version the given attributes of the
     * example are taken into account for the query. Example can have any values
     * (even pointer assotiation Objects) but considered for query only given
     * attributes. Result is returned using th eobjs collection as a collection
     * of business class objects.
     *
     * @param queryConf query configuration
     * @param example example for the query
     * @param likeAtrs attributes to be taken into account for the example
     * @param objs collection for putting the business class objects to
     * @return the number of fetched objects
     * @throws DataStoreException
     */
    public int queryByExample(QueryConfiguration queryConf, Persistent example,
            Attribute[] likeAtrs, Collection objs)
            throws DataStoreException {
        if (example == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "example");
            throw new EpiIllegalArgumentException(msg);
        }

        if (likeAtrs == null || likeAtrs.length == 0) {
            String msg = Msg.def.get(Msg.expInvOrEmptyArgCN, "likeAtrs");
            throw new EpiIllegalArgumentException(msg);
        }

        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        DataMap[] maps = getDataMaps(example.getClass(), likeAtrs);
        Attribute pkAtr =
                ((PersistentQuery) example).getPrimaryKeyAttribute();

        for (int i = 0; i < maps.length; i++) {
            if (maps[i].getDirection() == Direction.bizToIntermediateCN) {
                continue; // Bookkeeping will not be queried
            }
            if (maps[i] instanceof RelationalDataMap) {
                continue; // Relational datamaps are not queried
            }

            // Iterative mappings not supported in queries.
            if (maps[i].isIterative()) {
                continue;
            }

            Intermediate intObj = (Intermediate) maps[i].getOrCreate(example);
            Attribute[] cons = maps[i].map(example, intObj, likeAtrs,
                    Side.bizCN, Direction.bizToIntermediateCN);

            Attribute[] atrs = maps[i].getGroupedAttributes(likeAtrs);
            if (!Arrays.asList(atrs).contains(pkAtr)) {
                Attribute[] atrsWithPk = new Attribute[atrs.length + 1];
                System.arraycopy(atrs, 0, atrsWithPk, 0, atrs.length);
                atrsWithPk[atrsWithPk.length - 1] = pkAtr;
                atrs = atrsWithPk;
            }
            Attribute[] intAtrs = maps[i].getMappedAttributes(atrs, Side.bizCN,
                    Direction.intermediateToBizCN);

            Cursor cursor = connector.queryByExample(intObj, intAtrs, cons,
                    queryConf);
            loadObjectsFromCursor(cursor, atrs, maps[i], objs);
        }
        return objs.size();
    }

    /**
     * executes a native query selecting the given intermediate attributes of
     * the datamap and fills objs with the resulting business class objects.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQueryIntAtrs(DataMap dataMap, Attribute[] atrs, String stmt,
            Collection objs) throws DataStoreException {

        return nativeQueryIntAtrs(getQueryConfiguration(), dataMap, atrs, stmt, objs);
    }

    /**
     * executes a native query selecting the given intermediate attributes of
     * the datamap and fills objs with the resulting business class objects.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQueryIntAtrs(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Collection objs)
            throws DataStoreException {
        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        QueryCursor cursor = nativeQueryIntAtrs(queryConf, dataMap, atrs, stmt);
        try {
            cursor.nextAll(objs);
        } finally {
            cursor.close();
        }
        return objs.size();
    }

    /**
     * executes a native query with bind values, selecting the given
     * intermediate attributes of the datamap, and fills objs with the
     * resulting business class objects.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQueryIntAtrs(DataMap dataMap, Attribute[] atrs, String stmt,
            Object[] bindAtr, Collection objs)
            throws DataStoreException {

        return nativeQueryIntAtrs(getQueryConfiguration(), dataMap, atrs,
                stmt, bindAtr, objs);
    }

    /**
     * executes a native query with bind values, selecting the given
     * intermediate attributes of the datamap, and fills objs with the
     * resulting business class objects.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQueryIntAtrs(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Object[] bindAtr, Collection objs)
            throws DataStoreException {
        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        QueryCursor cursor =
                nativeQueryIntAtrs(queryConf, dataMap, atrs, stmt, bindAtr);
        try {
            cursor.nextAll(objs);
        } finally {
            cursor.close();
        }
        return objs.size();
    }

    /**
     * executes a native query selecting the given intermediate attributes of
     * the datamap. If no attributes are given, the statement must start with
     * WHERE and all mapped intermediate attributes are selected.
     *
     * @param dataMap
     * @param intAtrs
     * @param stmt
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQueryIntAtrs(DataMap dataMap, Attribute[] intAtrs, String stmt)
            throws DataStoreException {

        return nativeQueryIntAtrs(getQueryConfiguration(), dataMap, intAtrs, stmt);
    }

    /**
     * executes a native query selecting the given intermediate attributes of
     * the datamap. If no attributes are given, the statement must start with
     * WHERE and all mapped intermediate attributes are selected.
     *
     * @param queryConf
     * @param dataMap
     * @param intAtrs
     * @param stmt
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQueryIntAtrs(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] intAtrs, String stmt)
            throws DataStoreException {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }

        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }

        Class cls = dataMap.getIntermediateClass();
        if (intAtrs == null || intAtrs.length == 0) {
            if (stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                intAtrs = Attribute.getAttributes(cls);
                intAtrs = dataMap.mapsAttributes(intAtrs, Side.intermediateCN, Direction.intermediateToBizCN);
                if (intAtrs == null || intAtrs.length == 0) {
                    String msg = Msg.def.get(Msg.expNoAtrsMappedCN, dataMap.toString());
                    throw new EpiIllegalArgumentException(msg);
                }
            } else {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }
        Cursor cursor = connector.nativeQuery(cls, intAtrs, stmt, queryConf);
        return new DataStoreCursor(cursor, intAtrs, dataMap);
    }

    /**
     * executes a native query with bind values, selecting the given
     * intermediate attributes of the datamap. If no attributes are given, the
     * statement must start with WHERE and all mapped intermediate attributes
     * are selected.
     *
     * @param dataMap
     * @param intAtrs
     * @param stmt
     * @param bindAtr
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQueryIntAtrs(DataMap dataMap, Attribute[] intAtrs, String stmt,
            Object[] bindAtr)
            throws DataStoreException {

        return nativeQueryIntAtrs(getQueryConfiguration(), dataMap, intAtrs, stmt, bindAtr);
    }

    /**
     * executes a native query with bind values, selecting the given
     * intermediate attributes of the datamap. If no attributes are given, the
     * statement must start with WHERE and all mapped intermediate attributes
     * are selected.
     *
     * @param queryConf
     * @param dataMap
     * @param intAtrs
     * @param stmt
     * @param bindAtr
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQueryIntAtrs(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] intAtrs, String stmt,
            Object[] bindAtr)
            throws DataStoreException {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (bindAtr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "bindAtr");
            throw new EpiIllegalArgumentException(msg);
        }
        Class cls = dataMap.getIntermediateClass();
        if (intAtrs == null || intAtrs.length == 0) {
            if (stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                intAtrs = Attribute.getAttributes(cls);
                intAtrs = dataMap.mapsAttributes(intAtrs, Side.intermediateCN, Direction.intermediateToBizCN);
                if (intAtrs == null || intAtrs.length == 0) {
                    String msg = Msg.def.get(Msg.expNoAtrsMappedCN, dataMap.toString());
                    throw new EpiIllegalArgumentException(msg);
                }
            } else {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }
        Cursor cursor =
                connector.nativeQuery(cls, intAtrs, stmt, bindAtr, queryConf);
        return new DataStoreCursor(cursor, intAtrs, dataMap);
    }

    /**
     * executes a native join query over the datamaps of fetchInfo, selecting
     * their intermediate attributes.
     *
     * @param fetchInfo
     * @param stmt
     * @param bindAtr
     * @param fetchSize
     * @return a cursor over arrays of the resulting business class objects
     * @throws DataStoreException
     */
    public JoinQueryCursor nativeQueryIntAtrs(QueryFetchInfo[] fetchInfo, String stmt,
            Object[] bindAtr, int fetchSize)
            throws DataStoreException {

        if (fetchInfo == null || fetchInfo.length == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "fetchInfo");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (bindAtr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "bindAtr");
            throw new EpiIllegalArgumentException(msg);
        }

        DataMap[] dataMapsArray = new DataMap[fetchInfo.length];
        Class[] classesArray = new Class[fetchInfo.length];
        Attribute[][] attributesArray = new Attribute[fetchInfo.length][];
        for (int i = 0; i < fetchInfo.length; i++) {
            dataMapsArray[i] = fetchInfo[i].getDataMap();
            classesArray[i] = dataMapsArray[i].getIntermediateClass();
            attributesArray[i] = fetchInfo[i].getAtrs();

            if (attributesArray[i] == null || attributesArray[i].length == 0) {
                if (stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                    attributesArray[i] = Attribute.getAttributes(classesArray[i]);
                    attributesArray[i] = dataMapsArray[i].mapsAttributes(attributesArray[i], Side.intermediateCN, Direction.intermediateToBizCN);
                    if (attributesArray[i] == null || attributesArray[i].length == 0) {
                        String msg = Msg.def.get(Msg.expNoAtrsMappedCN, dataMapsArray[i].toString());
                        throw new EpiIllegalArgumentException(msg);
                    }
                } else {
                    String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                    throw new EpiIllegalArgumentException(msg);
                }
            }
        }
        JoinCursor cursor = connector.nativeQuery(classesArray, attributesArray, stmt, bindAtr, fetchSize);
        return new DataStoreJoinCursor(cursor, attributesArray, dataMapsArray);
    }

    /**
     * executes a native query, converting the business class attributes atrs
     * into intermediate attributes using the datamap, and fills objs with the
     * resulting business class objects.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQuery(DataMap dataMap, Attribute[] atrs, String stmt,
            Collection objs) throws DataStoreException {

        return nativeQuery(getQueryConfiguration(), dataMap, atrs, stmt, objs);
    }

    /**
     * executes a native query, converting the business class attributes atrs
     * into intermediate attributes using the datamap, and fills objs with the
     * resulting business class objects.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQuery(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Collection objs) throws DataStoreException {

        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        QueryCursor cursor = nativeQuery(queryConf, dataMap, atrs, stmt);
        try {
            cursor.nextAll(objs);
        } finally {
            cursor.close();
        }
        return objs.size();
    }

    /**
     * executes a native query with bind values, converting the business class
     * attributes atrs into intermediate attributes using the datamap, and fills
     * objs with the resulting business class objects.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQuery(DataMap dataMap, Attribute[] atrs, String stmt,
            Object[] bindAtr, Collection objs)
            throws DataStoreException {

        return nativeQuery(getQueryConfiguration(), dataMap, atrs, stmt, bindAtr, objs);
    }

    /**
     * executes a native query with bind values, converting the business class
     * attributes atrs into intermediate attributes using the datamap, and fills
     * objs with the resulting business class objects.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @param objs
     * @return the size of objs after the query
     * @throws DataStoreException
     */
    public int nativeQuery(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Object[] bindAtr, Collection objs)
            throws DataStoreException {

        if (objs == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }

        QueryCursor cursor =
                nativeQuery(queryConf, dataMap, atrs, stmt, bindAtr);
        try {
            cursor.nextAll(objs);
        } finally {
            cursor.close();
        }
        return objs.size();
    }

    /**
     * executes a native query, converting the business class attributes atrs
     * into intermediate attributes using the datamap. If no attributes are
     * given, the statement must start with WHERE and all mapped business
     * attributes are read.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQuery(DataMap dataMap, Attribute[] atrs, String stmt)
            throws DataStoreException {

        return nativeQuery(getQueryConfiguration(), dataMap, atrs, stmt);
    }

    /**
     * executes a native query, converting the business class attributes atrs
     * into intermediate attributes using the datamap. If no attributes are
     * given, the statement must start with WHERE and all mapped business
     * attributes are read.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQuery(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt)
            throws DataStoreException {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null || atrs.length == 0) {
            if (stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                atrs = Attribute.getAttributes(dataMap.getBizClass());
                atrs = dataMap.mapsAttributes(atrs, Side.bizCN, Direction.intermediateToBizCN);
                if (atrs == null || atrs.length == 0) {
                    String msg = Msg.def.get(Msg.expNoAtrsMappedCN, dataMap.toString());
                    throw new EpiIllegalArgumentException(msg);
                }
            } else {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }
        Class cls = dataMap.getIntermediateClass();
        Attribute[] intAtrs = dataMap.getMappedAttributes(atrs, Side.bizCN,
                Direction.intermediateToBizCN);

        Cursor cursor = connector.nativeQuery(cls, intAtrs, stmt, queryConf);
        return new DataStoreCursor(cursor, intAtrs, dataMap);
    }

    /**
     * executes a native query with bind values, converting the business class
     * attributes atrs into intermediate attributes using the datamap. If no
     * attributes are given, the statement must start with WHERE and all mapped
     * business attributes are read.
     *
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQuery(DataMap dataMap, Attribute[] atrs, String stmt,
            Object[] bindAtr)
            throws DataStoreException {

        return nativeQuery(getQueryConfiguration(), dataMap, atrs, stmt, bindAtr);
    }

    /**
     * executes a native query with bind values, converting the business class
     * attributes atrs into intermediate attributes using the datamap. If no
     * attributes are given, the statement must start with WHERE and all mapped
     * business attributes are read.
     *
     * @param queryConf
     * @param dataMap
     * @param atrs
     * @param stmt
     * @param bindAtr
     * @return a cursor over the resulting business class objects
     * @throws DataStoreException
     */
    public QueryCursor nativeQuery(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Object[] bindAtr)
            throws DataStoreException {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (bindAtr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "bindAtr");
            throw new EpiIllegalArgumentException(msg);
        }

        if (atrs == null || atrs.length == 0) {
            if (stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                atrs = Attribute.getAttributes(dataMap.getBizClass());
                atrs = dataMap.mapsAttributes(atrs, Side.bizCN, Direction.intermediateToBizCN);
                if (atrs == null || atrs.length == 0) {
                    String msg = Msg.def.get(Msg.expNoAtrsMappedCN, dataMap.toString());
                    throw new EpiIllegalArgumentException(msg);
                }
            } else {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }
        Class cls = dataMap.getIntermediateClass();
        Attribute[] intAtrs = dataMap.getMappedAttributes(atrs, Side.bizCN,
                Direction.intermediateToBizCN);

        Cursor cursor =
                connector.nativeQuery(cls, intAtrs, stmt, bindAtr, queryConf);
        return new DataStoreCursor(cursor, intAtrs, dataMap);
    }

    /**
     * This method returns the string representation of the data store.
     */
    @Override
    public String toString() {
        return "DataStore[" + name + "]";
    }

    /**
     * This method checks the cardinality constraint cc, with locking.
     *
     * @param cc
     * @throws DataStoreException
     */
    public void checkConstraint(CardinalityConstraint cc) throws DataStoreException {

        checkConstraint(cc, true);
    }

    /**
     * This method checks the cardinality constraint cc. The constraint's map
     * must belong to this datastore.
     *
     * @param cc
     * @param lock whether to lock while checking
     * @throws DataStoreException
     */
    public void checkConstraint(CardinalityConstraint cc, boolean lock)
            throws DataStoreException {
        if (cc == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "cc");
            throw new EpiIllegalArgumentException(msg);
        }

        DataMap dMap = cc.getMap();
        if (!dMap.getDataStore().getName().equals(getName())) {
            String msg = Msg.def.get(Msg.expDSTInvForConstraintCN, cc.getMap().getDataStore().
                    getName(),
                    cc.getMap().getName(),
                    cc.toString(),
                    getName());
            throw new DataStoreException(msg);
        }

        Persistent bizObj = cc.getOnObj();
        Intermediate intObj =
                (Intermediate) dMap.getOrCreate(bizObj);
        Attribute[] cons =
                dMap.mapConstraints(bizObj, intObj, Direction.bizToIntermediateCN);
        connector.checkConstraint(intObj, cons, cc, lock);
    }

    /**
     * This method serves as a registrator of callbacks that should be called
     * after writing a specific record to the repository This method provides the
     * (callback) information necessary for the later processing of the callbacks
     *
     * @param tableName the table that is updated
     * @param pkColName the name of the primary key column in the table
     * @param callbacks the list of callbacks should be executed after updating
     * a table and
     * @throws DataStoreException
     */
    public void postWriteCallback(String tableName, String pkColName, List callbacks)
            throws DataStoreException {

        if (tableName == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "tableName");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pkColName == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "pkColName");
            throw new EpiIllegalArgumentException(msg);
        }
        if (callbacks == null || callbacks.isEmpty()) {
            String msg = Msg.def.get(Msg.expInvArgCN, "callbacks");
            throw new EpiIllegalArgumentException(msg);
        }
        connector.postWriteCallback(tableName, pkColName, callbacks);
    }

    void writeTransactionBegin() throws DataStoreException {

        connector.writeTransactionBegin();
    }

    void writeTransactionEnd() throws DataStoreException {

        connector.writeTransactionEnd();
    }

    void batchStart() {

        connector.batchStart();
    }

    void batchCommit() throws DataStoreException {

        connector.batchCommit();
    }

    void batchRollback() {

        connector.batchRollback();
    }

    boolean queryByPrimaryKey(Persistent example, Attribute pkAtr,
            Collection objs) throws DataStoreException {

        DataMap[] maps = getDataMaps(example.getClass());
        boolean hasMaps = false;
        for (int i = 0; i < maps.length; i++) {
            // query by PK is only performed on maps that are meant for it
            if (maps[i].useForPkQuery()) {
                Intermediate intObj = (Intermediate) maps[i].getOrCreate(example);
                Attribute[] cons = maps[i].mapConstraints(example, intObj, Direction.bizToIntermediateCN);
                Attribute[] atrs = {pkAtr};
                atrs = maps[i].getGroupedAttributes(atrs);
                Attribute[] intAtrs = maps[i].getMappedAttributes(atrs,
                        Side.bizCN, Direction.intermediateToBizCN);
                Cursor cursor = connector.queryByExample(intObj, intAtrs, cons);
                loadObjectsFromCursor(cursor, atrs, maps[i], objs);
                hasMaps = true;
            }
        }
        return hasMaps;
    }

    protected IncrResult incrementAttributes(Persistent obj,
            Attribute[] atrsToIncr, long[] incrVals)
            throws DataStoreException {

        DataMap[] maps = getDataMaps(obj.getClass(), atrsToIncr);
        if (maps.length == 0) {
            return null;
        }

        DataMap theMap = null;
        Attribute[] prunedIncrAtrs = null;
        for (int i = 0; i < maps.length; i++) {
            if (maps[i].isIterative() ||
                    (maps[i].getConstraintMaps(Side.bizCN).length < 1
                    && maps[i].getPKMap(Side.intermediateCN) != null)) {
                continue;
            }

            if (theMap != null) {
                String msg = Msg.def.get(Msg.expIncrDstMultiMapCN, Arrays.asList(maps).toString(),
                        getName(),
                        Arrays.asList(atrsToIncr).toString());
                throw new DataStoreException(msg);
            }

            prunedIncrAtrs = maps[i].mapsAttributes(atrsToIncr, Side.bizCN, Direction.bothCN);
            if (prunedIncrAtrs.length > 0) {
                theMap = maps[i];
            }

        }

        if (theMap == null) {
            String msg = Msg.def.get(Msg.expIncrInvDMapCN, Arrays.asList(maps).toString());
            throw new DataMapException(msg);
        }

        Intermediate intObj = (Intermediate) theMap.getOrCreate(obj);

        Attribute[] cons =
                theMap.mapConstraints(obj, intObj, Direction.bizToIntermediateCN);

        long[] prunedIncrVals = pruneIncrValsArray(incrVals, atrsToIncr,
                prunedIncrAtrs);

        Attribute[] intAtrs =
                theMap.getMappedAttributes(prunedIncrAtrs, Side.bizCN,
                Direction.bizToIntermediateCN);
        if (intAtrs.length != prunedIncrAtrs.length) {
            String msg = Msg.def.get(Msg.expIncrAtrCorrelCN, getName(),
                    Arrays.asList(prunedIncrAtrs).toString(),
                    obj.getClass().getName(),
                    Arrays.asList(intAtrs).toString(),
                    theMap.getIntermediateClass().getName());
            throw new DataStoreException(msg);
        }

        Transaction xa = EpiSessionContext.getCurrentSession().getTransaction();
        IncrResult result =
                connector.incrementAttributes(intObj, cons, intAtrs,
                prunedIncrVals, xa.doSanityChecksFor(obj));
        result.setObj(obj);
        result.setAtrs(prunedIncrAtrs);
        return result;
    }

    protected void conditionalSet(Persistent obj, String setClause, String cond, Object[] bindVals)
            throws DataStoreException {

        Attribute pkAtr = ((PersistentQuery) obj).getPrimaryKeyAttribute();
        DataMap[] maps = getDataMaps(obj.getClass(), pkAtr);
        DataMap theMap = null;
        for (int i = 0; i < maps.length; i++) {
            if (!maps[i].isIterative() &&
                    (maps[i].getConstraintMaps(Side.bizCN).length >= 1
                    || maps[i].getPKMap(Side.intermediateCN) == null) &&
                    maps[i].mapsAttribute(pkAtr, Direction.bizToIntermediateCN)) {
                theMap = maps[i];
                break;
            }
        }

        if (theMap == null) {
            String msg = Msg.def.get(Msg.expCondSetNoMapCN, obj.toString());
            throw new DataStoreException(msg);
        }

        Intermediate intObj = (Intermediate) theMap.getOrCreate(obj);
        Attribute[] cons = theMap.mapConstraints(obj, intObj, Direction.bizToIntermediateCN);
        connector.conditionalSet(intObj, cons, setClause, cond, bindVals);
    }

    protected DataMap[] getDataMaps(Class cls, Attribute atr) {

        return supportedMaps(DataMap.getDataMaps(cls, atr, Side.bizCN));
    }

    protected DataMap[] getDataMaps(Class cls, Attribute[] atrs) {
        return supportedMaps(DataMap.getDataMaps(cls, atrs, Side.bizCN));
    }

    protected DataMap[] getDataMaps(Class cls) {
        DataMap[] dataMaps;
        synchronized (_clsMaps) {
            dataMaps = (DataMap[]) _clsMaps.get(cls);
            if (dataMaps == null) {
                Attribute[] atrs = null;
                dataMaps = getDataMaps(cls, atrs);
                _clsMaps.put(cls, dataMaps);
            }
        }
        return dataMaps;
    }

    @SuppressWarnings("unchecked")
    protected DataMap[] getDataMaps(Collection objs) {

        Set classes = new HashSet();
        List maps = new ArrayList();
        Iterator it = objs.iterator();
        while (it.hasNext()) {
            Class cls = it.next().getClass();
            if (classes.contains(cls)) {
                continue;
            }
            classes.add(cls);
            DataMap[] clsMaps = getDataMaps(cls);
            for (int i = 0; i < clsMaps.length; i++) {
                if (!maps.contains(clsMaps[i])) {
                    maps.add(clsMaps[i]);
                }
            }
        }
        return (DataMap[]) maps.toArray(new DataMap[maps.size()]);
    }

    protected static Attribute[] pruneReadAttributes(Attribute[] atrs,
            Attribute[] read) {

        List notRead = new ArrayList();
        boolean isRead;
        for (int j = 0; j < atrs.length; j++) {
            isRead = false;
            for (int i = 0; i < read.length; i++) {
                if (atrs[j] == read[i]
                        || atrs[j].equals(read[i])) {
                    isRead = true;
                    break;
                }
            }
            if (!isRead) {
                notRead.add(atrs[j]);
            }
        }
        return (Attribute[]) notRead.toArray(new Attribute[notRead.size()]);
    }

    private static Attribute[] mapIntToDomForRead(DataMap dMap,
            Intermediate[] intObjs,
            Persistent[] domObjs,
            Attribute[] atrs,
            Side atrSide,
            Connector connector,
            boolean calcRtrn)
            throws DataStoreException {

        if (dMap instanceof RelationalDataMap &&
                ((RelationalDataMap) dMap).isIndirectRelDMap()) {
            Intermediate[] dirIntObjs = new Intermediate[intObjs.length];
            DataMap relMap =
                    ((RelationalDataMap) dMap).getRelationDataMap();
            Class intCls = relMap.getIntermediateClass();

            try {
                for (int j = 0; j < dirIntObjs.length; j++) {
                    dirIntObjs[j] = (Intermediate) intCls.newInstance();

                    ((RelationalDataMap) dMap).mapKeyAttribute(intObjs[j], dirIntObjs[j]);
                }
            } catch (Exception ex) {
                String msg = Msg.def.get(Msg.expRethrowCN, ex.toString());
                throw new DataStoreException(msg, ex);
            }

            ValueMap pkMap = relMap.getPKMap(Side.intermediateCN);
            Attribute[] cons = pkMap.getIntermediateAtrs();
            Attribute[] readAtrs =
                    relMap.getAttributes(Side.intermediateCN);
            connector.readAttributes(dirIntObjs, readAtrs, cons);
            return dMap.map(dirIntObjs, domObjs, atrs, Side.bizCN,
                    Direction.intermediateToBizCN, calcRtrn);
        } else {
            return dMap.map(intObjs, domObjs, atrs, atrSide,
                    Direction.intermediateToBizCN, calcRtrn);
        }

    }

    private void loadObjectsFromCursor(Cursor cursor,
            Attribute[] atrs,
            DataMap dataMap,
            Collection objs)
            throws DataStoreException {
        try {
            Intermediate intObj;
            while ((intObj = cursor.next()) != null) {
                Persistent domObj = (Persistent) dataMap.getOrCreate(intObj);
                DataMap dMap = dataMap.getDataMap(domObj);
                if (dMap != null) {
                    dMap.map(intObj, domObj, atrs,
                            Side.bizCN, Direction.intermediateToBizCN, false);
                }
                objs.add(domObj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private DataMap[] supportedMaps(Collection maps) {
        maps = new HashSet(maps);
        DataMap dataMap;
        DataMap[] dataMaps;
        int iMap = 0, nMap = 0;
        Iterator it = maps.iterator();
        while (it.hasNext()) {
            dataMap = (DataMap) it.next();
            if (dataMap.getDataStore() == this) {
                ++nMap;
            }
        }
        dataMaps = new DataMap[nMap];
        Iterator it1 = maps.iterator();
        while (it1.hasNext() && iMap < nMap) {
            dataMap = (DataMap) it1.next();
            if (dataMap.getDataStore() == this) {
                dataMaps[iMap++] = dataMap;
            }
        }
        return dataMaps;
    }

    private static long[] pruneIncrValsArray(long[] incrVals,
            Attribute[] atrsToIncr,
            Attribute[] prunedIncrAtrs)
            throws DataStoreException {
        long[] rtnArray = new long[prunedIncrAtrs.length];

        for (int i = 0; i < rtnArray.length; i++) {
            boolean foundMatchingAtr = false;
            for (int j = 0; j < atrsToIncr.length; j++) {
                if (prunedIncrAtrs[i].getRank() == atrsToIncr[j].getRank()) {
                    rtnArray[i] = incrVals[j];
                    foundMatchingAtr = true;
                    break;
                }
            }
            if (!foundMatchingAtr) {
                String msg = Msg.def.get(Msg.expIncrAtrMisMatchCN, prunedIncrAtrs[i].getName(),
                        Arrays.asList(atrsToIncr).toString());
                throw new DataStoreException(msg);
            }
        }
        return rtnArray;
    }

    private static class DataStoreCursor implements QueryCursor {

        final Cursor cursor;
        final Attribute[] atrs;
        final DataMap dataMap;

        DataStoreCursor(Cursor cursor, Attribute[] atrs, DataMap dataMap) {
            this.cursor = cursor;
            this.atrs = atrs;
            this.dataMap = dataMap;
        }

        @Override
        public Persistent next() throws DataStoreException {
            Intermediate intObj = cursor.next();
            if (intObj != null) {
                Persistent domObj = (Persistent) dataMap.getOrCreate(intObj);
                DataMap dMap = dataMap.getDataMap(domObj);
                if (dMap != null) {
                    dMap.map(intObj, domObj, atrs,
                            Side.intermediateCN, Direction.intermediateToBizCN, false);
                }
                return domObj;
            }
            return null;
        }

        @Override
        public int next(int nObject, Collection objs)
                throws DataStoreException {
            int objCount;
            Persistent obj;
            for (objCount = 0; objCount < nObject; ++objCount) {
                if ((obj = next()) == null) {
                    break;
                }
                objs.add(obj);
            }
            return objCount;
        }

        @Override
        public int nextAll(Collection objs)
                throws DataStoreException {
            Persistent obj;
            while ((obj = next()) != null) {
                objs.add(obj);
            }
            return objs.size();
        }

        @Override
        public void close() throws DataStoreException {
            cursor.close();
        }
    }

    private static class DataStoreJoinCursor implements JoinQueryCursor {

        private DataStoreCursor[] cursors;
        private JoinCursorWrapper cursorWrapper;

        DataStoreJoinCursor(JoinCursor cursor, Attribute[][] attributesArray, DataMap[] dataMapsArray) {
            cursors = new DataStoreCursor[dataMapsArray.length];
            cursorWrapper = new JoinCursorWrapper(cursor);
            for (int i = 0; i < dataMapsArray.length; i++) {
                CursorProjection projection = new CursorProjection(cursorWrapper, i);
                cursors[i] = new DataStoreCursor(projection, attributesArray[i],
                        dataMapsArray[i]);
            }
        }

        @Override
        public int length() {
            return cursors.length;
        }

        @Override
        public void close() throws DataStoreException {
            cursorWrapper.close();
        }

        @Override
        public Persistent[] next() throws DataStoreException {
            cursorWrapper.doNext();
            Persistent[] next = new Persistent[cursors.length];
            for (int i = 0; i < cursors.length; i++) {
                next[i] = cursors[i].next();
            }
            return next;
        }

        @Override
        public int next(int nObject, Collection objArrays)
                throws DataStoreException {
            int count;
            for (count = 0; count < nObject; ++count) {
                Persistent[] objs;
                if ((objs = next())[0] == null) {
                    break;
                }
                objArrays.add(objs);
            }
            return count;
        }

        @Override
        public int nextAll(Collection objArrays)
                throws DataStoreException {
            int count = 0;
            Persistent[] objs;
            while ((objs = next())[0] != null) {
                objArrays.add(objs);
                ++count;
            }
            return count;
        }
    }

    private static class JoinCursorWrapper implements JoinCursor {

        private JoinCursor cursor;
        private Intermediate[] next;
        int iter;

        JoinCursorWrapper(JoinCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int length() {
            return cursor.length();
        }

        @Override
        public void close() throws ConnectorException {
            cursor.close();
        }

        @Override
        public Intermediate[] next() throws ConnectorException {
            return next;
        }

        @Override
        public Intermediate[][] nextAll() throws ConnectorException {
            throw new UnsupportedOperationException();
        }

        void doNext() throws ConnectorException {
            next = cursor.next();
        }
    }

    private static class CursorProjection implements Cursor {

        private JoinCursor cursor;
        private int index;

        CursorProjection(JoinCursor cursor, int index) {
            this.cursor = cursor;
            this.index = index;
        }

        @Override
        public void close() throws ConnectorException {
            cursor.close();
        }

        @Override
        public Intermediate next() throws ConnectorException {
            return cursor.next()[index];
        }

        @Override
        public Intermediate[] nextAll() throws ConnectorException {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * For internal use only: Lock object in data store. Returns true on success
     */
    boolean lockObj(Persistent obj) throws DataStoreException {
        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }

        DataMap theMap = null;
        Attribute pkAtr = ((PersistentQuery) obj).getPrimaryKeyAttribute();
        DataMap[] maps = getDataMaps(obj.getClass(), pkAtr);

        for (int i = 0; i < maps.length; i++) {
            if (!maps[i].isIterative() &&
                    (maps[i].getConstraintMaps(Side.bizCN).length >= 1
                    || maps[i].getPKMap(Side.intermediateCN) == null) &&
                    maps[i].mapsAttribute(pkAtr, Direction.bizToIntermediateCN)) {
                theMap = maps[i];
                break;
            }
        }

        if (theMap != null) {
            Intermediate intObj = (Intermediate) theMap.getOrCreate(obj);
            Attribute[] cons = theMap.mapConstraints(obj, intObj, Direction.bizToIntermediateCN);
            return connector.lockObj(intObj, cons);
        }
        return false;
    }

    /**
     * For internal use only: Returns true if all objects should be locked in
     * the datastore during write operations
     */
    boolean lockObjsOnWrite() {
        return connector.lockObjsOnWrite();
    }

    /**
     * For internal use only: Returns true if it is required to sort objs in a
     * collection when performing lockObjsOnWrite.
     */
    boolean sortObjsOnWrite() {
        return connector.sortObjsOnWrite();
    }

    /**
     * For internal use only: Checks the exception and indication if it is a
     * retriable condition
     */
    boolean isTransactionRetriable(Exception ex, boolean sideTransaction) {
        return connector.isTransactionRetriable(ex, sideTransaction);
    }

    /**
     * For internal use only: Add connector specific containers for obj.
     */
    void addContainers(Persistent obj, Collection containers)
            throws DataMapException {

        if (obj == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (containers == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "containers");
            throw new EpiIllegalArgumentException(msg);
        }

        Attribute pkAtr = ((PersistentQuery) obj).getPrimaryKeyAttribute();
        DataMap[] maps = getDataMaps(obj.getClass(), pkAtr);

        for (int i = 0; i < maps.length; i++) {
            if (!maps[i].isIterative() &&
                    (maps[i].getConstraintMaps(Side.bizCN).length >= 1
                    || maps[i].getPKMap(Side.intermediateCN) == null) &&
                    maps[i].mapsAttribute(pkAtr, Direction.bizToIntermediateCN)) {
                Intermediate intObj = (Intermediate) maps[i].getOrCreate(obj);
                Object container = connector.getContainer(intObj);
                if (container != null) {
                    containers.add(container);
                }
            }
        }
    }

    /**
     * For internal use only: Lock container in data store.
     */
    boolean lockContainer(Object container) {
        if (container == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "container");
            throw new EpiIllegalArgumentException(msg);
        }

        return connector.lockContainer(container);
    }

    public <T> PagingQuery<T> pagingQuery(DataMap dataMap, Attribute[] atrs,
            String stmt, Serializable[] bindAtr) {

        return pagingQuery(getQueryConfiguration(), dataMap, atrs, stmt, bindAtr);
    }

    public <T> PagingQuery<T> pagingQuery(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] atrs, String stmt,
            Serializable[] bindAtr) {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (bindAtr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "bindAtr");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null || atrs.length == 0) {
            if (!stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }

        return connector.createPagingQuery(queryConf, this, dataMap, atrs, Side.bizCN, stmt, bindAtr);
    }

    public <T> PagingQuery<T> pagingQueryIntAtrs(DataMap dataMap, Attribute[] intAtrs,
            String stmt,
            Serializable[] bindAtr) {

        return pagingQueryIntAtrs(getQueryConfiguration(), dataMap, intAtrs, stmt, bindAtr);
    }

    public <T> PagingQuery<T> pagingQueryIntAtrs(QueryConfiguration queryConf, DataMap dataMap,
            Attribute[] intAtrs, String stmt,
            Serializable[] bindAtr) {

        if (dataMap == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (stmt == null || stmt.length() == 0) {
            String msg = Msg.def.get(Msg.expInvArgCN, "stmt");
            throw new EpiIllegalArgumentException(msg);
        }
        if (bindAtr == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "bindAtr");
            throw new EpiIllegalArgumentException(msg);
        }
        if (intAtrs == null || intAtrs.length == 0) {
            if (!stmt.substring(0, "WHERE".length()).toUpperCase().equals("WHERE")) {
                String msg = Msg.def.get(Msg.expInvNQAtrsParCN);
                throw new EpiIllegalArgumentException(msg);
            }
        }

        return connector.createPagingQuery(queryConf, this, dataMap, intAtrs, Side.intermediateCN, stmt, bindAtr);
    }

    /**
     * Returns the textual representation of a shared state of the PagingQuery.
     * This string should be sent and received between the client and the server,
     * and DataStore.fromClientString should be used to retrieve the
     * PagingQuery paging query.
     *
     * @param pagingQuery the pagingQuery to create String fro
     * @return the string represinting the pagingQuery
     */
    public static String toClientString(PagingQuery<?> pagingQuery) {
        return toClientString(pagingQuery, null);
    }

    /**
     * (Re)creates a  PagingQuery instance from a textual representation
     * of the paging query.
     */
    public static <T> PagingQuery<T> fromClientString(String pagingQueryString) {
        return fromClientString(pagingQueryString, null, null, null, null, null, null);
    }

    /**
     * Returns the textual representation of a shared state of the PagingQuery.
     * This string should be sent and received between the client and the server,
     * and the DataStore.fromClientStateString should be used to retrieve the
     * PagingQuery paging query.
     *
     * @param pagingQuery the pagingQuery to create String fro
     * @return the string represinting the pagingQuery
     */
    public String toClientStateString(PagingQuery<?> pagingQuery) {
        return toClientString(pagingQuery, connector);
    }

    /**
     * (Re)creates a  PagingQuery instance from a textual representation
     * of the paging query.
     */
    public PagingQuery fromClientStateString(String pagingQueryString, QueryConfiguration queryConf,
            DataMap dataMap, Attribute[] atrs, Side side, String stmt) {
        return fromClientString(pagingQueryString, this, queryConf, dataMap,
                atrs, side, stmt);
    }

    private static String toClientString(PagingQuery<?> pagingQuery, Connector connector) {
        if (pagingQuery == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "pagingQuery");
            throw new EpiIllegalArgumentException(msg);
        }
        String pagingQueryString;
        Deflater compresser = null;
        try {
            compresser = new Deflater(Deflater.BEST_COMPRESSION);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DeflaterOutputStream dout = new DeflaterOutputStream(baos, compresser);
            ObjectOutputStream out = new ObjectOutputStream(dout);
            if (connector == null) {
                out.writeObject(pagingQuery);
            } else {
                connector.writeState(pagingQuery, out);
            }
            out.close();
            byte[] bytes = baos.toByteArray();
            pagingQueryString = Base64.encode(bytes);
        } catch (Exception e) {
            throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryWriteCN, pagingQuery.toString()), e);
        } finally {
            if (compresser != null) {
                compresser.end();
            }
        }
        return pagingQueryString;
    }

    private static <T> PagingQuery<T> fromClientString(String pagingQueryString, DataStore dataStore,
            QueryConfiguration queryConf,
            DataMap dataMap, Attribute[] atrs,
            Side side, String stmt) {
        if (pagingQueryString == null) {
            String msg = Msg.def.get(Msg.expInvArgCN, "pagingQueryString");
            throw new EpiIllegalArgumentException(msg);
        }
        PagingQuery<T> pagingQuery;
        Inflater decompresser = null;
        ObjectInputStream in = null;
        try {
            decompresser = new Inflater();
            byte[] bytes = Base64.decode(pagingQueryString);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            InflaterInputStream iin = new InflaterInputStream(bais, decompresser);
            in = new ObjectInputStream(iin);
            in.setObjectInputFilter(IoUtil.serialFilterCN);
            if (dataStore == null) {
                pagingQuery = (PagingQuery<T>) in.readObject();
            } else {
                pagingQuery = dataStore.getConnector().readFromState(in, queryConf,
                        dataStore, dataMap, atrs, side, stmt);
            }
        } catch (Exception e) {
            throw new EpiIllegalStateException(Msg.def.get(Msg.errPagingQueryReadCN, pagingQueryString), e);
        } finally {
            if (decompresser != null) {
                decompresser.end();
            }
        }
        return pagingQuery;
    }
}
