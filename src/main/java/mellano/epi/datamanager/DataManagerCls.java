/*
 * Routes persistence calls for business objects to the data stores that the data maps assign to
 * each object's class. It looks up the managed stores for a class once and keeps them in a static
 * synchronized map, which every constructor clears. Insert, delete and update calls run inside a
 * J2EE user transaction. The method commits or rolls back that transaction only when
 * J2EETransaction.begin reports that this call started it. Read calls try each store in turn and
 * throw ObjectNotFoundException only when every store reports the object missing. Timing counters
 * are static and shared by all instances; they are updated under the class lock only at statistics
 * level allCN, and getDataManagerStats appends them to the Transaction report.
 */
package mellano.epi.datamanager;

import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.datamanager.query.QueryExpression;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.management.StatisticsReporterMBean;
import mellano.epi.management.Unregisterable;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.OnCreate;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.session.tracking.DataManagerTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.util.TestUtil;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

/**
 * The <code>DataManagerCls</code> class provides the default implementation of the <code>DataManager</code>.See <code>DataManager</code>
 * for method definitions.
 */
public class DataManagerCls extends ConfigurableCls implements DataManager, Registerable, Unregisterable,
        DataManagerClsMBean, StatisticsReporter, StatisticsReporterMBean {

    /**
     * Name used in configuration to replace table names.
     */
    public static final String replaceTableNamesCN = "ReplaceTableNames";

    /**
     * Name used in configuration for the partitioner initial value.
     */
    public static final String partitionerInitStrCN = "PartitionerInitialValue";

    /**
     * XML tag name of the default data manager.
     */
    public static final String defaultDataManagerTagCN = "defaultDataManager";

    /**
     * A configuration parameter used to enable the dumping of transaction contents on rollback
     */
    private static final String logTransactionContentsOnRollbackStringCN =
            "LogTransactionContentsOnRollback";

    /**
     * name of the boolean configuration item indicating that we need to auto-update CRM transactions
     */
    private static final String autoUpdateCrmTransactionsCN =
            "AutoUpdateCrmTransactions";

    /**
     * name of the boolean configuration item enabling per-thread transaction isolation
     */
    private static final String transactionIsolationCN =
            "ThreadTransactionIsolation";

    /**
     * The name of the default implementation class.
     */
    protected String defaultImplementation = null;

    /**
     * The ePI static Log instance.
     */
    private static final Log log = LogManagerCls.findLog(DataManager.class);

    /**
     * Cache from a class to its array of managed data stores. getDataStores(Class) fills it
     * lazily, and each constructor empties it. It is static, so all instances share it, and a new
     * instance makes every class be looked up again.
     */
    private static final Map clsDataStores = Collections.synchronizedMap(new HashMap());

    /**
     * Stays 0 unless the waitTimeout setting overrides it. Only getWaitTimeout reads it in this
     * class.
     */
    private int waitTimeout = 0;
    /**
     * Defaults to 60000 and is replaced by the BackwardChainingTimeout setting when that setting
     * is present. getBackwardChainingTimeout reports it.
     */
    private int obtainTimeout = 60000;

    /**
     * Set from RollbackOnImplicitLockFailure or from setRollbackOnImplicitLockFailure. In this
     * class it is only read back through the matching getter.
     */
    private boolean rollbackIfImplLockFailure = false;
    
    /**
     * Raw configuration value, kept without any type check or conversion. It is null when the
     * setting is absent.
     */
    private Object m_TableNameReplacementConfigObj = null;

    /**
     * Raw configuration value for the partitioner initial value, stored as given and null when
     * absent.
     */
    private Object m_PartitionerInitialValueConfigObj = null;
    
    /**
     * Defaults to true. The constructor setting or setAutoUpdateCrmTransactions can change it.
     */
    private boolean autoUpdateCrmTransactions = true;

    /**
     * Count and summed milliseconds for readAttribute calls in which a store returned successCN.
     * getDataManagerStats divides the time by the count to get an average.
     */
    private static volatile int readAttrCntr = 0;
    private static volatile long readAttrTm = 0;
    /**
     * Count and time for readAttribute calls that ended without success, including the calls where
     * a store reported emptyCN.
     */
    private static volatile int noReadAttrCntr = 0;
    private static volatile long noReadAttrTm = 0;
    /**
     * Pair for readAttributes calls that ended with attributes still left in the returned array.
     * The noReadAttrs pair below counts the calls that ended with an empty array.
     */
    private static volatile int readAttrsCntr = 0;
    private static volatile long readAttrsTm = 0;
    private static volatile int noReadAttrsCntr = 0;
    private static volatile long noReadAttrsTm = 0;
    /**
     * Delete, update and insert pairs. Only deleteObjects, updateAttributes and insertObjects
     * record them; the single-object insert and delete calls are not timed.
     */
    private static volatile int delAttrsCntr = 0;
    private static volatile long delAttrsTm = 0;
    private static volatile int updAttrsCntr = 0;
    private static volatile long updAttrsTm = 0;
    private static volatile int insAttrsCntr = 0;
    private static volatile long insAttrsTm = 0;

    /**
     * Constructor
     * 
     * @param initialSettings Map with initial values
     */
    @SuppressWarnings("deprecation")
    public DataManagerCls(final HashMap initialSettings) throws ManagementException {
        // The superclass processes the settings map first, then this constructor reads the keys it
        // knows. For each key, a missing key keeps the current default.
        super(initialSettings);
        // The casts require Integer, Boolean and String values. A value of another type fails the
        // cast with ClassCastException, and construction is aborted.
        Integer timeout = (Integer) initialSettings.get("waitTimeout");
        if (timeout != null) {
            this.waitTimeout = timeout.intValue();
        }
        timeout = (Integer) initialSettings.get("BackwardChainingTimeout");
        if (timeout != null) {
            this.obtainTimeout = timeout.intValue();
        }
        // Writes the static Transaction.autoStart flag, so this instance's settings change
        // behaviour for every user of Transaction, not only this one.
        Boolean bool = (Boolean) initialSettings.get("AutoStartTransaction");
        if (bool != null) {
            Transaction.autoStart = bool.booleanValue();
        }
        bool = (Boolean) initialSettings.get("RollbackOnImplicitLockFailure");
        if (bool != null) {
            rollbackIfImplLockFailure = bool.booleanValue();
        }
        // Connection caching and JDBC tracing are static switches on JdbcConnector. The switches
        // change only when the key is present.
        bool = (Boolean) initialSettings.get("CacheConnectionDuringQuery");
        if (bool != null) {
            JdbcConnector.enableConnectionCache(bool.booleanValue());
        }
        bool = (Boolean) initialSettings.get("EnableJdbcTracing");
        if (bool != null) {
            JdbcConnector.enableJdbcTracing(bool.booleanValue());
        }

        // Both values are kept exactly as configured. Their getters hand them out unchanged.
        m_TableNameReplacementConfigObj = initialSettings.get(replaceTableNamesCN);
        m_PartitionerInitialValueConfigObj = initialSettings.get(partitionerInitStrCN);

        // configuration of transaction log analysis type
        Object o = initialSettings.get(logTransactionContentsOnRollbackStringCN);
        // The key's presence triggers the call, but the helper falls back to disabled for a value
        // that is not a non-empty String. For example, Boolean.TRUE under this key disables
        // analysis.
        if (o != null) {
            Transaction.setTransactionLogAnalysisType(
                getTxnLogAnlyTypeValFromConfig(initialSettings, logTransactionContentsOnRollbackStringCN));
        }
        // Sets the level directly on Transaction rather than through setStatisticsLevel, so the
        // shared counters are not zeroed here.
        String strValue = (String) initialSettings.get("StatisticsLevel");
        if (strValue != null) {
            Transaction.setStatisticsLevel(StatisticsLevel.valueOf(strValue));
        }
        bool = (Boolean) initialSettings.get(autoUpdateCrmTransactionsCN);
        if (bool != null) {
            this.autoUpdateCrmTransactions = bool.booleanValue();
        }

        // Per-thread isolation is another static Transaction field, shared by all instances.
        bool = (Boolean) initialSettings.get(transactionIsolationCN);
        if (bool != null) {
            Transaction.xaIsolationPerThread = bool.booleanValue();
        }
        // Emptying the shared cache last forces every class to resolve its stores again on next
        // use, under whatever maps are current then.
        clsDataStores.clear();
    }

    /**
     * @param reset If true reset the statistics
     * 
     * @see DataManager#getStatistics(boolean)
     */
    @Override
    public String getStatistics(final boolean reset) {
        // When statistics are off, the method returns the canned empty-statistics message and does
        // not query Transaction at all.
        if (Transaction.statsLevel == StatisticsLevel.noneCN) { return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN); }
        // Transaction's own report is produced first, reset or not as requested, and this class's
        // lines are then appended to it.
        final String report = Transaction.getStatistics(reset);
        return getDataManagerStats(report, reset);
    }

    /**
     * @param report Transaction statistics report to extend
     * @param reset If true reset the statistics
     */
    private String getDataManagerStats(final String report, final boolean reset) {
        // The per-operation lines are added only at level allCN. At any other level the
        // Transaction report is returned unchanged, and the local counters are not reset.
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            final StringBuffer buf = new StringBuffer(report);
            buf.append(Msg.def.get(Msg.dmStatsHeaderCN));
            long avg = 0;
            // Transaction.fieldLenCN sets the column width, so these lines line up with the
            // Transaction report.
            final int len = Transaction.fieldLenCN;
            // Integer division gives the average, and the guard avoids dividing by zero. For
            // example, 3 calls totalling 10 ms show an average of 3, and 0 calls show 0.
            if (readAttrCntr > 0) {
                avg = readAttrTm / readAttrCntr;
            }
            buf.append(Msg.def.get(Msg.dmRAStatsBodyCN, StatisticsContext.fixToString(readAttrCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(readAttrTm, len)));
            avg = 0;
            if (readAttrsCntr > 0) {
                avg = readAttrsTm / readAttrsCntr;
            }
            buf.append(Msg.def.get(Msg.dmRAsStatsBodyCN, StatisticsContext.fixToString(readAttrsCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(readAttrsTm, len)));
            avg = 0;
            if (noReadAttrCntr > 0) {
                avg = noReadAttrTm / noReadAttrCntr;
            }
            buf.append(Msg.def.get(Msg.dmNRAStatsBodyCN, StatisticsContext.fixToString(noReadAttrCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(noReadAttrTm, len)));
            avg = 0;
            if (noReadAttrsCntr > 0) {
                avg = noReadAttrsTm / noReadAttrsCntr;
            }
            buf.append(Msg.def.get(Msg.dmNRAsStatsBodyCN, StatisticsContext.fixToString(noReadAttrsCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(noReadAttrsTm, len)));
            avg = 0;
            if (insAttrsCntr > 0) {
                avg = insAttrsTm / insAttrsCntr;
            }
            buf.append(Msg.def.get(Msg.dmIAStatsBodyCN, StatisticsContext.fixToString(insAttrsCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(insAttrsTm, len)));
            avg = 0;
            if (updAttrsCntr > 0) {
                avg = updAttrsTm / updAttrsCntr;
            }
            buf.append(Msg.def.get(Msg.dmUAStatsBodyCN, StatisticsContext.fixToString(updAttrsCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(updAttrsTm, len)));
            avg = 0;
            if (delAttrsCntr > 0) {
                avg = delAttrsTm / delAttrsCntr;
            }
            buf.append(Msg.def.get(Msg.dmDAStatsBodyCN, StatisticsContext.fixToString(delAttrsCntr, len), StatisticsContext
                    .fixToString(avg, len), StatisticsContext.fixToString(delAttrsTm, len)));
            // Resetting happens after the text is built, so the returned report still shows the
            // values from before the reset.
            if (reset) {
                readAttrCntr = noReadAttrCntr = readAttrsCntr = noReadAttrsCntr = delAttrsCntr = updAttrsCntr =
                        insAttrsCntr = 0;
                readAttrTm = noReadAttrTm = readAttrsTm = noReadAttrsTm = delAttrsTm = updAttrsTm = insAttrsTm = 0;
            }
            return buf.toString();
        }
        return report;
    }

    /**
     * @see StatisticsReporter#addStatistics
     */
    @Override
    public void addStatistics(final PrintStream reportStream, final StatisticsContext context) {
        // Uses the same level as getStatistics, read through the getter, and returns quietly when
        // statistics are off.
        if (this.getStatisticsLevel() == StatisticsLevel.noneCN) { return; }
        try {
            // Always passes true, so every periodic report both consumes and zeroes the
            // Transaction and local counters.
            String report = Transaction.getStatistics(true);
            report = getDataManagerStats(report, true);
            if (report != null) {
                reportStream.println(report);
            }
        } catch (final Throwable ex) {
            if (log.canLogDebug()) {
                ex.printStackTrace();
            }
            reportStream.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Set level of statistics.
     */
    @Override
    public void setStatisticsLevel(final StatisticsLevel level) {
        // Counters are zeroed only on a change into allCN from another level, so detailed numbers
        // start fresh. Setting allCN again, or leaving allCN, keeps the current values.
        if (level == StatisticsLevel.allCN
            && Transaction.getStatisticsLevel() != StatisticsLevel.allCN) {
            readAttrCntr = noReadAttrCntr = readAttrsCntr = noReadAttrsCntr = delAttrsCntr =
                    updAttrsCntr = insAttrsCntr = 0;
            readAttrTm = noReadAttrTm = readAttrsTm = noReadAttrsTm = delAttrsTm = updAttrsTm =
                    insAttrsTm = 0;
        }
        // The level itself lives in Transaction, so it applies to all instances.
        Transaction.setStatisticsLevel(level);
    }

    /**
     * Get level of statistics.
     */
    @Override
    public StatisticsLevel getStatisticsLevel() {
        return Transaction.getStatisticsLevel();
    }

    /**
     * Gets the transaction log analysis type value per node. The default value is
     * TransactionLogAnalysisType.disableTransactionLogAnalysisCN
     * 
     * @param config configuration map
     * @param key configuration key of the value
     * @return the configured type, or the default when the value is not a non-empty string
     */
    public static TransactionLogAnalysisType getTxnLogAnlyTypeValFromConfig(
        HashMap config,
        String key) {
        // Only an object whose class is exactly String and that is not empty is converted. Absent,
        // empty or non-String values all yield disableTransactionLogAnalysisCN.
        Object o = config.get(key);
        if (o != null && !"".equals(o) && o.getClass() == String.class) {
            return TransactionLogAnalysisType.valueOf(o.toString());
        }
        return TransactionLogAnalysisType.disableTransactionLogAnalysisCN;
    }

    /**
     * create new object.
     * 
     * @see DataManager#create
     */
    @Override
    public BusinessObject create(final Class cls, final Serializable pk) throws DataManagerException {
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.create(" + cls.getName() + "," + pk + ")");
        }
        if (cls == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pk == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        // CacheUtility builds the object for the class and key. This method adds only argument
        // checks and the OnCreate hook.
        final BusinessObject obj = CacheUtility.create(cls, pk);
        // The OnCreate hook runs between Transaction.suspend and resume. The finally block
        // guarantees resume even when onCreate throws, so the caller's transaction is restored
        // either way.
        if (OnCreate.class.isInstance(obj)) {
            Transaction.suspend();
            try {
                ((OnCreate) obj).onCreate();
            } finally {
                Transaction.resume();
            }
        }
        return obj;
    }

    /**
     * create temporary object.
     * 
     * @see DataManager#createTemporary
     */
    @Override
    public BusinessObject createTemporary(final Class cls) throws DataManagerException {
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.createTemporary(" + cls.getName() + ")");
        }
        if (cls == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        // The temporary object has no primary key argument. queryByPrimaryKey relies on this to
        // build a key carrier.
        return CacheUtility.createTemporary(cls);
    }

    /**
     * Find object from cache by primary key.
     * 
     * @see DataManager#findByPrimaryKey
     */
    @Override
    public BusinessObject findByPrimaryKey(final Class cls, final Serializable pk) {
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.findByPrimaryKey(" + cls.getName() + "," + pk + ")");
        }
        if (cls == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pk == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        // Looks only in the cache and never touches a data store.
        final BusinessObject domObj = CacheUtility.findByPrimaryKey(cls, pk);
        // A miss yields null, because isInstance(null) is false. A cached object of another class
        // under the same key also yields null rather than that object.
        return cls.isInstance(domObj) ? domObj : null;
    }

    /**
     * Find object from the data store by primary key.
     * 
     * @see DataManager#queryByPrimaryKey
     */
    @Override
    public Persistent queryByPrimaryKey(final Class cls, final Serializable pk)
            throws DataManagerException {
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.queryByPrimaryKey(" + cls.getName() + "," + pk + ")");
        }
        if (cls == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pk == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        // A class that is not Persistent is rejected with a DataManagerException rather than an
        // argument exception.
        if (!Persistent.class.isAssignableFrom(cls)) {
            final String msg = Msg.def.get(Msg.expNotPersistentCN, cls.getName());
            throw new DataManagerException(msg);
        }
        // Cache first. A cached object of the requested class is returned without any store
        // access.
        final BusinessObject domObj = CacheUtility.findByPrimaryKey(cls, pk);
        if ((domObj != null) && cls.isInstance(domObj)) { return (Persistent) domObj; }
        // The temporary object only carries the key to the stores. The cast requires the class to
        // implement PersistentQuery, or it throws ClassCastException.
        final PersistentQuery tmpObj = (PersistentQuery) this.createTemporary(cls);
        tmpObj.setPrimaryKey(pk);
        final Attribute pkAtr = tmpObj.getPrimaryKeyAttribute();
        // One set gathers results from all stores, so results accumulate across stores. If the
        // first store returns one object of the wrong class and the next store adds another, the
        // size reaches 2 and the not-unique exception is thrown.
        final Set objs = new HashSet();
        final DataStore[] store = getDataStores(cls);
        for (int i = 0; i < store.length; i++) {
            // Only stores that report true are inspected. A store returning false is skipped, even
            // if it added to the set.
            if (store[i].queryByPrimaryKey(tmpObj, pkAtr, objs)) {
                if (objs.size() > 1) {
                    final String msg = Msg.def.get(Msg.expObjPkNotUniqueCN, cls.getName());
                    throw new DataManagerException(msg);
                }
                if (objs.size() == 1) {
                    final Persistent obj = (Persistent) objs.iterator().next();
                    // An object of the wrong class does not end the search; the loop moves on to
                    // the next store.
                    if (cls.isInstance(obj)) { return obj; }
                }
            }
        }
        // Reached when no store produced exactly one object of the requested class.
        return null;
    }

    /**
     * Find objects from data store based on query expression <code>expression</code>.
     * 
     * @see DataManager#query
     */
    @Override
    public int query(final QueryExpression expression, final Collection objs)
            throws DataManagerException {
        if (expression == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "expression");
            throw new EpiIllegalArgumentException(msg);
        }
        final Class queryClass = expression.getQueryClass();
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.query()");
        }
        // Stores come from the expression's query class. Each store appends into the same
        // caller-supplied collection.
        final DataStore[] store = getDataStores(queryClass);
        for (int i = 0; i < store.length; i++) {
            store[i].query(expression, objs);
        }
        // The count is the collection's final size, so it includes any elements the caller put in
        // beforehand. For example, 2 existing elements plus 3 found returns 5.
        return objs.size();
    }

    /**
     * Find objects from data store based on <code>example</code> values of the attributes <code>likeAtrs</code>.
     * 
     * @see DataManager#queryByExample(Persistent,Attribute[],Collection)
     */
    @Override
    public int queryByExample(final Persistent example, final Attribute[] likeAtrs, final Collection objs)
            throws DataManagerException {
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.queryByExample(" + example + ")");
        }
        if (example == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "example");
            throw new EpiIllegalArgumentException(msg);
        }
        // An empty attribute array is rejected as well as null, because a query with no attributes
        // to match has nothing to compare.
        if ((likeAtrs == null) || (likeAtrs.length == 0)) {
            final String msg = Msg.def.get(Msg.expInvOrEmptyArgCN, "likeAtrs");
            throw new EpiIllegalArgumentException(msg);
        }
        // Stores are chosen by the example's runtime class, not by any declared type. Each store
        // appends into objs.
        final DataStore[] store = getDataStores(example.getClass());
        for (int i = 0; i < store.length; i++) {
            store[i].queryByExample(example, likeAtrs, objs);
        }
        return objs.size();
    }

    /**
     * Find objects from data store based on the determined attribute values of <code>example</code>.
     * 
     * @see DataManager#queryByExample(Persistent,Collection)
     */
    @Override
    public int queryByExample(final Persistent example, final Collection objs)
            throws DataManagerException {
        if (example == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "example");
            throw new EpiIllegalArgumentException(msg);
        }
        // Uses the attributes the example already has values for. When there are none, the
        // delegate rejects the empty array with an argument exception.
        final Attribute[] likeAtrs = example.getDeterminedAttributes();
        return queryByExample(example, likeAtrs, objs);
    }

    /**
     * Delete object from data store.
     * 
     * @see DataManager#deleteObject
     */
    @Override
    public void deleteObject(final Persistent obj) throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        // begin returns whether this call started a transaction. A transaction this call did not
        // start is neither committed nor rolled back here.
        final UserTransaction transaction = J2EETransaction.getJ2EETransaction();
        final boolean xaStarted = J2EETransaction.begin(transaction);
        try {
            final DataStore[] store = getDataStores(obj.getClass());
            for (int i = 0; i < store.length; i++) {
                store[i].deleteObjectNoCheck(obj);
            }
        } catch (final DataStoreException e) {
            if (xaStarted) {
                J2EETransaction.rollback(transaction);
            }
            throw e;
        }
        // The commit comes only after every store has processed the object.
        if (xaStarted) {
            J2EETransaction.commit(transaction);
        }
    }

    /**
     * Delete objects from data store.
     * 
     * @see DataManager#deleteObjects
     */
    @Override
    public void deleteObjects(final Collection objs) throws DataManagerException {
        if (objs == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }
        // An empty collection returns before any transaction or timing starts, so it is not
        // counted in the statistics.
        if (objs.isEmpty()) { return; }
        long currTm = 0;
        // The start time is taken only when allCN is active; otherwise the clock is not read.
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            currTm = System.currentTimeMillis();
        }
        final UserTransaction transaction = J2EETransaction.getJ2EETransaction();
        final boolean xaStarted = J2EETransaction.begin(transaction);
        try {
            // Grouping by store lets each store receive a single batch of the objects it handles.
            deleteObjectsNoCheck(objs);
        } catch (final DataStoreException e) {
            if (xaStarted) {
                J2EETransaction.rollback(transaction);
            }
            throw e;
        }
        if (xaStarted) {
            J2EETransaction.commit(transaction);
        }
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            // The class lock keeps the count and the time updated together, so the average
            // computed from them stays consistent.
            synchronized (DataManagerCls.class) {
                ++delAttrsCntr;
                delAttrsTm += (System.currentTimeMillis() - currTm);
            }
        }
    }

    /**
     * Delete objects from data store.
     * 
     * @see DataManager#deleteObjects
     */
    void deleteObjectsNoCheck(final Collection objs) throws DataManagerException,
            DataStoreException {
        // An object whose class maps to several stores appears in the list of each of them and is
        // deleted from each.
        final Map storeMap = getObjectStoreMap(objs);
        final Iterator it = storeMap.keySet().iterator();
        while (it.hasNext()) {
            final DataStore store = (DataStore) it.next();
            store.deleteObjectsNoCheck((Collection) storeMap.get(store));
        }
    }

    /**
     * Insert object to data store.
     * 
     * @see DataManager#insertObject
     */
    @Override
    public void insertObject(final Persistent obj) throws DataManagerException {
        // Same transaction pattern as deleteObject. Each store for the object's class gets one
        // insert call.
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        final UserTransaction transaction = J2EETransaction.getJ2EETransaction();
        final boolean xaStarted = J2EETransaction.begin(transaction);
        try {
            final DataStore[] store = getDataStores(obj.getClass());
            for (int i = 0; i < store.length; i++) {
                store[i].insertObjectNoCheck(obj);
            }
        } catch (final DataStoreException e) {
            if (xaStarted) {
                J2EETransaction.rollback(transaction);
            }
            throw e;
        }
        if (xaStarted) {
            J2EETransaction.commit(transaction);
        }
    }

    /**
     * Insert objects to data store.
     * 
     * @see DataManager#insertObjects
     */
    @Override
    public void insertObjects(final Collection objs) throws DataManagerException {
        if (objs == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "objs");
            throw new EpiIllegalArgumentException(msg);
        }
        // As with deletes, an empty collection is a no-op, with no transaction and no statistics.
        if (objs.isEmpty()) { return; }
        long currTm = 0;
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            currTm = System.currentTimeMillis();
        }
        final UserTransaction transaction = J2EETransaction.getJ2EETransaction();
        final boolean xaStarted = J2EETransaction.begin(transaction);
        try {
            insertObjectsNoCheck(objs);
        } catch (final DataStoreException e) {
            if (xaStarted) {
                J2EETransaction.rollback(transaction);
            }
            throw e;
        }
        if (xaStarted) {
            J2EETransaction.commit(transaction);
        }
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            synchronized (DataManagerCls.class) {
                ++insAttrsCntr;
                insAttrsTm += (System.currentTimeMillis() - currTm);
            }
        }
    }

    /**
     * Insert objects to data store.
     * 
     * @see DataManager#insertObjects
     */
    void insertObjectsNoCheck(final Collection objs) throws DataManagerException,
            DataStoreException {
        // The map is a HashMap, so the order in which stores receive their batches is unspecified.
        final Map storeMap = getObjectStoreMap(objs);
        final Iterator it = storeMap.keySet().iterator();
        while (it.hasNext()) {
            final DataStore store = (DataStore) it.next();
            store.insertObjectsNoCheck((Collection) storeMap.get(store));
        }
    }

    /**
     * Update attributes of object.
     * 
     * @see DataManager#updateAttributes
     */
    @Override
    public void updateAttributes(final Persistent obj, final Attribute[] atrs)
            throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        // An empty attribute array returns after the null checks and before any transaction is
        // started.
        if (atrs.length == 0) { return; }
        long currTm = 0;
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            currTm = System.currentTimeMillis();
        }
        final UserTransaction transaction = J2EETransaction.getJ2EETransaction();
        final boolean xaStarted = J2EETransaction.begin(transaction);
        try {
            // Every store for the class is updated with the same attributes. The first
            // DataStoreException rolls back a transaction this call started, and the stores after
            // it are not called.
            final DataStore[] store = getDataStores(obj.getClass());
            for (int i = 0; i < store.length; i++) {
                store[i].updateAttributesNoCheck(obj, atrs, false);
            }
        } catch (final DataStoreException e) {
            if (xaStarted) {
                J2EETransaction.rollback(transaction);
            }
            throw e;
        }
        if (xaStarted) {
            J2EETransaction.commit(transaction);
        }
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            synchronized (DataManagerCls.class) {
                ++updAttrsCntr;
                updAttrsTm += (System.currentTimeMillis() - currTm);
            }
        }
    }

    /**
     * Read object attribute from storage.
     * 
     * @see DataManager#readAttribute
     */
    @Override
    public boolean readAttribute(final Persistent obj, final Attribute atr) throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atr == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "atr");
            throw new EpiIllegalArgumentException(msg);
        }
        long currTm = 0;
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            currTm = System.currentTimeMillis();
        }
        // Counts stores that said the object does not exist. The caller sees
        // ObjectNotFoundException only when this count reaches the number of stores.
        int numStore = 0;
        final DataStore[] store = getDataStores(obj.getClass());
        boolean isEmpty = false;
        // Starts as unmappedCN, so an empty store array reads nothing and returns false.
        ReadAttributeStatus st = ReadAttributeStatus.unmappedCN;
        for (int i = 0; i < store.length; i++) {
            try {
                // The first store that returns successCN ends the search. Its time is recorded,
                // the read is traced, and true is returned.
                st = store[i].internalReadAttribute(obj, atr);
                if (st == ReadAttributeStatus.successCN) {
                    if (Transaction.statsLevel == StatisticsLevel.allCN) {
                        synchronized (DataManagerCls.class) {
                            ++readAttrCntr;
                            readAttrTm += (System.currentTimeMillis() - currTm);
                        }
                    }
                    TraceUtility.traceDataManager(DataManagerTraceType.ROCN, obj, atr);
                    return true;
                } else if (st == ReadAttributeStatus.emptyCN) {
                    // An empty result is remembered, but later stores are still tried in case one
                    // of them holds the value.
                    isEmpty = true;
                }
            } catch (final ObjectNotFoundException ex) {
                ++numStore;
                // With 3 stores that all throw, the third raises a new exception that wraps the
                // last cause. If only 2 throw and the third reports empty, no exception is thrown
                // and false is returned.
                if (numStore == store.length) { throw new ObjectNotFoundException(Msg.def
                        .get(Msg.expNoObjInAllStoresCN, obj.toString()),
                        ex); }
            }
        }
        // Reached only when no store succeeded. If any store reported empty, the attribute is set
        // to its default with the transaction suspended, and the finally block restores it.
        if (isEmpty) {
            Transaction.suspend();
            try {
                atr.getAccessor().setToDefault(obj);
            } finally {
                Transaction.resume();
            }
        }
        // Every unsuccessful path, with or without the default being applied, is counted as a
        // miss.
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            synchronized (DataManagerCls.class) {
                ++noReadAttrCntr;
                noReadAttrTm += (System.currentTimeMillis() - currTm);
            }
        }
        return false;
    }

    /**
     * Read multiple object attributes from storage.
     * 
     * @see DataManager#readAttributes
     */
    @Override
    public Attribute[] readAttributes(final Persistent obj, Attribute[] atrs) throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        // An empty input is returned as it is, with no store access, statistics or trace.
        if (atrs.length == 0) { return atrs; }
        long currTm = 0;
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            currTm = System.currentTimeMillis();
        }
        final DataStore[] store = getDataStores(obj.getClass());
        int numStore = 0;
        for (int i = 0; i < store.length; i++) {
            try {
                // Each store receives the array left by the previous store and returns a new one,
                // which replaces atrs. An empty returned array stops the loop early.
                atrs = store[i].readAttributes(obj, atrs);
                if (atrs.length == 0) {
                    break;
                }
            } catch (final ObjectNotFoundException ex) {
                ++numStore;
                // As in readAttribute, the exception is raised only when every store reports the
                // object missing.
                if (numStore == store.length) { throw new ObjectNotFoundException(Msg.def
                        .get(Msg.expNoObjInAllStoresCN, obj.toString()),
                        ex); }
            }
        }
        if (Transaction.statsLevel == StatisticsLevel.allCN) {
            synchronized (DataManagerCls.class) {
                if (atrs.length == 0) {
                    ++noReadAttrsCntr;
                    noReadAttrsTm += (System.currentTimeMillis() - currTm);
                } else {
                    ++readAttrsCntr;
                    readAttrsTm += (System.currentTimeMillis() - currTm);
                }
            }
        }
        // The trace receives the final returned array, not the array the caller passed in.
        TraceUtility.traceDataManager(DataManagerTraceType.ROCN, obj, atrs);
        return atrs;
    }

    /**
     * Check all cardinality constraints in the collection <code>ccSet<code>.
     * The constraints are sorted and then checked by their data stores.
     * 
     * @see DataManager#checkConstraints
     */
    @Override
    public void checkConstraints(final Collection ccSet) throws DataManagerException {
        // The one-argument form always checks with locking enabled.
        checkConstraints(ccSet, true);
    }

    /**
     * Check all cardinality constraints in the collection <code>ccSet<code>.
     * The constraints are sorted and then checked by their data stores.
     * 
     * @see DataManager#checkConstraints
     */
    @Override
    public void checkConstraints(final Collection ccSet, final boolean lock) throws DataManagerException {
        // A null or empty collection is a no-op.
        if ((ccSet == null) || (ccSet.size() < 1)) { return; }
        
        // Sort cardinality constraints before checking them
        final Collection sortedCardCons =
                TransactionSortManagerFactory.get().sortCardinalityConstraints(ccSet);

        // Constraints are checked one at a time in the sorted order. The first failure stops the
        // loop, leaving the earlier constraints already checked.
        final Iterator it = sortedCardCons.iterator();
        while (it.hasNext()) {
            final CardinalityConstraint cc = (CardinalityConstraint) it.next();
            final DataStore dst = cc.getMap().getDataStore();
            // Each constraint must belong to a map whose store is present and managed. Otherwise
            // the message names the map, constraint type, expression and object.
            if ((dst == null) || (!dst.isManagedStore())) {
                final String msg =
                        Msg.def.get(Msg.expDMapInvForConstraintCN, cc.getMap().getName(), cc.getType().toString(), cc.getExpr(), cc
                                .getOnObj().toString());
                throw new DataManagerException(msg);
            }
            dst.checkConstraint(cc, lock);
            // The test hook runs after each constraint only when TestUtil reports a test run.
            if (TestUtil.IsInTestCN) {
                TestUtil.get().postCheckCardinalityConstraintHook();
            }
        }
    }

    /**
     * Increment numeric object attributes.
     */
    @Override
    public List incrementAttributes(final Persistent obj, final Attribute[] atrsToIncr, final long[] incrVals)
            throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrsToIncr == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "atrsToIncr");
            throw new EpiIllegalArgumentException(msg);
        }
        if (incrVals == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "incrVals");
            throw new EpiIllegalArgumentException(msg);
        }
        // The two arrays pair by index, so their lengths must match. For example, two attributes
        // need exactly two increments.
        if (incrVals.length != atrsToIncr.length) {
            final String msg = Msg.def.get(Msg.expIncrInvArgArrCN, "atrsToIncr", "incrVals");
            throw new EpiIllegalArgumentException(msg);
        }
        // An empty request returns null rather than an empty list. A non-empty request returns a
        // list, which is empty when no store gave a result.
        if (atrsToIncr.length == 0) { return null; }
        final ArrayList results = new ArrayList();
        final DataStore[] stores = getDataStores(obj.getClass());
        IncrResult incrRes = null;
        for (int i = 0; i < stores.length; i++) {
            incrRes = stores[i].incrementAttributes(obj, atrsToIncr, incrVals);
            // Stores returning null are skipped, so the list holds at most one result per store,
            // in store order.
            if (incrRes != null) {
                results.add(incrRes);
            }
        }
        return results;
    }

    /**
     * Conditional update of an object.
     * 
     * @see DataManager#conditionalSet
     */
    @Override
    public void conditionalSet(final Persistent obj, final String setClause, final String cond,
            final Object[] bindVals) throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (setClause == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "expr");
            throw new EpiIllegalArgumentException(msg);
        }
        if (cond == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "cond");
            throw new EpiIllegalArgumentException(msg);
        }
        // bindVals is not checked and is passed as given to every store for the object's class.
        final DataStore[] stores = getDataStores(obj.getClass());
        for (int i = 0; i < stores.length; i++) {
            stores[i].conditionalSet(obj, setClause, cond, bindVals);
        }
    }

    /**
     * Passes post-write callbacks to the data stores of the callbacks' persistent object.
     * 
     * @param tableName The name of the table that was written to
     * @param pkColName The name of the primary key column of the table
     * @param callbacks A list of {@link PostWriteCallback} instances.
     */
    @Override
    public void postWriteCallback(final String tableName, final String pkColName, final List callbacks)
            throws DataManagerException {
        if (tableName == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "tableName");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pkColName == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "pkColName");
            throw new EpiIllegalArgumentException(msg);
        }
        if ((callbacks == null) || (callbacks.isEmpty())) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "callbacks");
            throw new EpiIllegalArgumentException(msg);
        }
        
        // The data stores are resolved from the first callback's object
        final Persistent obj = ((PostWriteCallback) callbacks.get(0)).getPersistent();
        final DataStore[] stores = getDataStores(obj.getClass());
        for (int i = 0; i < stores.length; i++) {
            stores[i].postWriteCallback(tableName, pkColName, callbacks);
        }
    }

    /**
     * Register this {@link DataManager} implementation with {@link DataManagerFactory}.
     * 
     * @see Registerable#register
     */
    @Override
    public void register() throws ManagementException {
        // Makes this instance the one DataManagerFactory hands out.
        DataManagerFactory.set(this);
    }

    /**
     * Unregister this {@link DataManager} implementation.
     * 
     * @see Unregisterable#unregister
     */
    @Override
    public void unregister() {
        // setNull takes no instance, so this call does not check which manager is currently
        // registered.
        DataManagerFactory.setNull();
    }

    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#getManagedDataStores
     */
    @Override
    public String[] getManagedDataStores() {
        // Unlike getDataStores(Class), this scans every store that DataStore knows of and keeps
        // only the managed ones, described by their toString output.
        final List info = new ArrayList();
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                info.add(ds.toString());
            }
        }
        return (String[]) info.toArray(new String[info.size()]);
    }
    
    
    /**
     * @return The table replacement configuration objects
     */
    public Object getTableNameReplacementConfigObj() {
    	return m_TableNameReplacementConfigObj;
    }
    
    
    /**
     * @return The partitioner initial value configuration objects
     */
    public Object getPartitionerInitialValueConfigObj() {
    	return m_PartitionerInitialValueConfigObj;
    }

    
    
    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#getAllDataStores
     */
    @Override
    public String[] getAllDataStores() {
        // Lists every store, managed or not, in the order DataStore.getDataStores returns them.
        final DataStore[] stores = DataStore.getDataStores();
        final String[] info = new String[stores.length];
        for (int i = 0, n = stores.length; i < n; i++) {
            info[i] = stores[i].toString();
        }
        return info;
    }

    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#setQueryConfiguration
     */
    @Override
    public void setQueryConfiguration(final int fetchDirection, final int fetchSize, final int maxRows,
            final int queryTimeout, final int maxFieldSize) {
        // One QueryConfiguration instance is built and given to every store, including unmanaged
        // ones.
        final QueryConfiguration qc = new QueryConfiguration();
        qc.setFetchDirection(fetchDirection);
        qc.setFetchSize(fetchSize);
        qc.setMaxRows(maxRows);
        qc.setQueryTimeout(queryTimeout);
        qc.setMaxFieldSize(maxFieldSize);
        final DataStore[] stores = DataStore.getDataStores();
        for (final DataStore ds : stores) {
            ds.setQueryConfiguration(qc);
        }
    }

    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#setQueryConfiguration
     */
    @Override
    public boolean setQueryConfiguration(final String dsName, final int fetchDirection, final int fetchSize,
            final int maxRows, final int queryTimeout, final int maxFieldSize) {
        // An unknown store name returns false, and no store is changed.
        final DataStore ds = DataStore.find(dsName);
        if (ds == null) { return false; }
        final QueryConfiguration qc = new QueryConfiguration();
        qc.setFetchDirection(fetchDirection);
        qc.setFetchSize(fetchSize);
        qc.setMaxRows(maxRows);
        qc.setQueryTimeout(queryTimeout);
        qc.setMaxFieldSize(maxFieldSize);
        ds.setQueryConfiguration(qc);
        return true;
    }

    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#resetQueryConfiguration
     */
    @Override
    public void resetQueryConfiguration() {
        final DataStore[] stores = DataStore.getDataStores();
        for (final DataStore ds : stores) {
            // Passing null replaces any query configuration set earlier through these methods, for
            // every store.
            ds.setQueryConfiguration(null);
        }
    }

    /**
     * Implement {@link DataManagerClsMBean} interface
     * 
     * @see DataManagerClsMBean#resetQueryConfiguration
     */
    @Override
    public boolean resetQueryConfiguration(final String dsName) {
        // An unknown name returns false. Otherwise only the named store gets null.
        final DataStore ds = DataStore.find(dsName);
        if (ds == null) { return false; }
        ds.setQueryConfiguration(null);
        return true;
    }

    /**
     * Returns the maximum number of milliseconds to wait for an update by another thread
     * 
     * @see DataManager#getWaitTimeout
     */
    @Override
    public int getWaitTimeout() {
        return this.waitTimeout;
    }

    /**
     * Returns the maximum number of milliseconds to block for an implicit lock
     * 
     * @see DataManager#getBackwardChainingTimeout
     */
    @Override
    public int getBackwardChainingTimeout() {
        return this.obtainTimeout;
    }

    /**
     * Returns the autoStart Transaction value.
     * 
     * @see DataManager#getAutoStartTransaction
     */
    @Override
    public boolean getAutoStartTransaction() {
        // Static flag, which a later constructor can change for all instances.
        return Transaction.autoStart;
    }

    /**
     * @see DataManager#getRollbackOnImplicitLockFailure
     */
    @Override
    public boolean getRollbackOnImplicitLockFailure() {
        // Returns the instance flag set by the constructor or by the setter below.
        return this.rollbackIfImplLockFailure;
    }

    /**
     * Sets whether to roll back on implicit lock failure.
     */
    public void setRollbackOnImplicitLockFailure(final boolean inUse) {
        this.rollbackIfImplLockFailure = inUse;
    }

    @Override
    public void substitute(final Class oldClass, final Class newClass) {
        // Delegates entirely to the cache utility. The per-class store cache here is left
        // untouched.
        CacheUtility.substitute(oldClass, newClass);
    }

    /**
     * batch started notification
     */
    @Override
    public void batchStart() {
        // Batch notifications go to every managed store, in the order DataStore.getDataStores
        // returns them.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                ds.batchStart();
            }
        }        
    }

    /**
     * batch commit
     */
    @Override
    public void batchCommit() throws DataManagerException {
        // An exception from one store stops the loop, so the stores after it do not receive
        // batchCommit.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                ds.batchCommit();
            }
        }
    }

    /**
     * batch rollback
     */
    @Override
    public void batchRollback() {
        // Declares no checked exception, unlike batchCommit.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                ds.batchRollback();
            }
        }
    }

    /**
     * Notify a write transaction is next.
     */
    @Override
    public void writeTransactionBegin() throws DataManagerException {
        // The first store that throws ends the loop, so the stores after it are not notified.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                ds.writeTransactionBegin();
            }
        }
    }

    /**
     * Notify the current write transaction ended.
     */
    @Override
    public void writeTransactionEnd() throws DataManagerException {
        // Same managed-store loop as writeTransactionBegin, with the same early stop on an
        // exception.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0, n = stores.length; i < n; i++) {
            final DataStore ds = stores[i];
            if (ds.isManagedStore()) {
                ds.writeTransactionEnd();
            }
        }
    }

    /**
     * Lock object.
     */
    @Override
    public boolean lockObj(final Persistent obj) throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        // Stores already come from the class cache, which holds only managed stores; the field is
        // checked again anyway.
        boolean locked = false;
        final DataStore[] stores = getDataStores(obj.getClass());
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].isManagedStore) {
                // The non-short-circuit OR asks every store to lock even after one succeeds. The
                // result is true if any store locked the object.
                locked |= stores[i].lockObj(obj);
            }
        }
        return locked;
    }

    /**
     * Check if exception occured during transaction allows to re-try the transaction from scratch.
     * 
     * @see DataManager#isTransactionRetriable(Exception, boolean)
     */
    @Override
    public boolean isTransactionRetriable(final Exception ex, final boolean sideTransaction) {
        // Scans all stores, not only those of one class, and stops at the first managed store that
        // calls the exception retriable.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].isManagedStore &&
               stores[i].isTransactionRetriable(ex, sideTransaction)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Write containers to data store.
     */
    @Override
    public void addContainers(final Persistent obj, final Collection containers)
            throws DataManagerException {
        if (obj == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (containers == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "containers");
            throw new EpiIllegalArgumentException(msg);
        }
        // Every managed store for the object's class receives the same container collection.
        final DataStore[] stores = getDataStores(obj.getClass());
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].isManagedStore) {
                stores[i].addContainers(obj, containers);
            }
        }
    }

    /**
     * Lock container object.
     */
    @Override
    public boolean lockContainer(final Object container) {
        if (container == null) {
            final String msg = Msg.def.get(Msg.expInvArgCN, "container");
            throw new EpiIllegalArgumentException(msg);
        }
        // The container has no class-based routing, so all managed stores are tried until one
        // locks it.
        final DataStore[] stores = DataStore.getDataStores();
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].isManagedStore && stores[i].lockContainer(container)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the <code>DataStore</code> instances from a class.
     */
    protected static DataStore[] getDataStores(final Class cls) {
        // Double-checked lookup. The first read takes only the map's own lock. On a miss, the map is read again
        // under the lock, so only one thread builds and stores the array for a class. Once stored,
        // an entry is reused until the next constructor clears the map.
        DataStore[] stores = (DataStore[]) clsDataStores.get(cls);
        if (stores == null) {
            synchronized (clsDataStores) {
                stores = (DataStore[]) clsDataStores.get(cls);
                if (stores == null) {
                    // An empty result is cached too. A class with no managed stores gets an empty
                    // array and is not looked up again until the cache is cleared.
                    final Attribute[] atrs = null;
                    final Collection maps = DataMap.getDataMaps(cls, atrs, Side.bizCN);
                    stores = getDataStores(maps);
                    clsDataStores.put(cls, stores);
                }
            }
        }
        return stores;
    }

    /**
     * Returns the attributes that are not retrieved from data store.
     */
    protected static Attribute[] pruneReadAttributes(final Attribute[] atrs, final Attribute[] read) {
        // Keeps input order and drops every attribute found in read. For example, atrs [a,b,c]
        // with read [b] gives [a,c].
        final List notRead = new ArrayList();
        for (int j = 0; j < atrs.length; j++) {
            boolean isRead = false;
            for (int i = 0; i < read.length; i++) {
                // Identity is tried before equals, so the cheaper check decides when the same
                // instance is present.
                if ((atrs[j] == read[i]) || (atrs[j].equals(read[i]))) {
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

    /**
     * Returns the data store to objects map
     */
    protected static Map getObjectStoreMap(final Collection objs) {
        // For example, object a of class A with stores S1 and S2, and object b of class B with
        // store S2, give {S1:[a], S2:[a,b]}.
        final Map storeMap = new HashMap();
        final Iterator it = objs.iterator();
        while (it.hasNext()) {
            final Object obj = it.next();
            final Class cls = obj.getClass();
            final DataStore[] stores = getDataStores(cls);
            for (int i = 0; i < stores.length; i++) {
                List storeObjs = (List) storeMap.get(stores[i]);
                // A list is created the first time a store is seen and reused for later objects.
                if (storeObjs == null) {
                    storeObjs = new ArrayList();
                    storeMap.put(stores[i], storeObjs);
                }
                storeObjs.add(obj);
            }
        }
        return storeMap;
    }

    /**
     * Returns the set of DataStores mapped to dataMaps.
     */
    private static DataStore[] getDataStores(final Collection dataMaps) {
        // A set removes duplicates, so several maps that share one store produce it once. Its
        // iteration order decides the order of the returned array.
        final Collection stores = new HashSet();
        if (dataMaps != null) {
            final Iterator it = dataMaps.iterator();
            while (it.hasNext()) {
                final DataStore store = ((DataMap) it.next()).getDataStore();
                // Maps with no store, or with an unmanaged store, contribute nothing. A null
                // collection yields an empty array.
                if ((store != null) && (store.isManagedStore())) {
                    stores.add(store);
                }
            }
        }
        if (log.canLogDebug()) {
            log.debug("DataManagerCls.getDataStores(): found " + stores.size() + " DataStores");
        }
        return (DataStore[]) stores.toArray(new DataStore[stores.size()]);
    }

    @Override
    public TransactionLogAnalysisType getTransactionLogAnalysisType() {
        // The analysis type is static on Transaction and shared by all instances.
        return Transaction.getTransactionLogAnalysisType(); 
    }
    
    @Override
    public void setTransactionLogAnalysisType(TransactionLogAnalysisType value) {
                // A change here affects all instances, and the next constructor that finds
                // LogTransactionContentsOnRollback overrides it.
                Transaction.setTransactionLogAnalysisType(value);
    }
    
    
    /**
     * Returns whether CRM transactions are auto-updated.
     */
    @Override public boolean getAutoUpdateCrmTransactions() {
        // Instance value, set by the constructor or by setAutoUpdateCrmTransactions.
        return this.autoUpdateCrmTransactions;
    }

    /**
     * Returns whether transaction isolation is per thread.
     */
    @Override public boolean getThreadTransactionIsolation() {
        // Reads the static Transaction flag, which the constructor may have set.
        return Transaction.xaIsolationPerThread;
    }
        
    /** Sets whether CRM transactions are auto-updated.
     */
    public void setAutoUpdateCrmTransactions(boolean val) {
        // Changes only this instance.
        this.autoUpdateCrmTransactions = val;
    }
}
