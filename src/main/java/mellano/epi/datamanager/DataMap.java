/*
 * Maintains a two-way mapping between a business class and an intermediate class, built from
 * ValueMaps that each link attributes on both sides. After the setters run, endData does the
 * setup: it creates the applier and optional instance factories by reflection, indexes every
 * ValueMap by attribute rank on each side, sorts out constraint, iterator, class and PK maps, and
 * registers the map in static tables keyed by class and by name. At run time getOrCreate produces
 * the target object, either a temporary, a cache load by primary key, or a new instance. The map,
 * mapAll, mapClass and mapConstraints methods then apply the chosen ValueMaps from source to
 * target, and most apply paths call suspendXA before the work and resumeXA in a finally block. The
 * static registries are shared by all instances, while each instance memoises its attribute and
 * ValueMap lookups and clears those caches when addDynamicValueMaps or resetValueMaps rebuild its
 * indexes.
 */
package mellano.epi.datamanager;

import mellano.core.mapping.InstanceFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.OnLoad;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.UnfoundClassResolver;
import mellano.epi.xml.XmlWrapup;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of value mappings
 *
 */
public class DataMap implements XmlWrapup
{

    /**
     * The logger is obtained for DataMapService rather than for this class, and here it only
     * writes debug messages when endData drops a map.
     */
    private static final Log log = LogManagerFactory.get().find(DataMapService.class);

    /**
     * Shared zero-length arrays serve as empty results and as typed templates for
     * Collection.toArray, so an empty result needs no new allocation.
     */
    protected static final DataMap[] ZERO_DMAPS = new DataMap[0];
    protected static final ValueMap[] ZERO_VMAPS = new ValueMap[0];
    protected static final Attribute[] ZERO_ATRS = new Attribute[0];
    /**
     * getDataMapsForAtr returns this immutable empty set when nothing matches. Callers merge it
     * into their own collections rather than adding to it, because any add would throw
     * UnsupportedOperationException.
     */
    protected static final Set emptyHashSetCN = Collections.EMPTY_SET;
    /**
     * Static, so setCheckAtrStatus changes it for every DataMap at once.
     */
    static boolean checkAtrStatus = false;

    /**
     * HashMap where key is Domain class and value is an instance of
     * ClassDataMapInfo
     */
    protected static final HashMap hMap4SrchByDmCls = new HashMap();

    /**
     * HashMap where key is Intermediate class and value is an instance of
     * ClassDataMapInfo
     */
    protected static final HashMap hMap4SrchByIntCls = new HashMap();

    /**
     * Holds every DataMap in the order it was constructed. endData removes maps it rejects, and
     * setAssociatedMapsForAllMaps and the non-EPI branch of setAssociatedMaps iterate this list.
     */
    private static final List _dataMaps = new ArrayList();
    /**
     * Name lookup used by find. A map is added only at the end of a successful endData, and
     * saveSnapshot also stores snapshot copies here under keys from getSnapshotKey.
     */
    private static final Map _dataMapsByName = new HashMap();

    /**
     * setAssociatedMaps compares data stores by reference, so maps are only associated when they
     * hold the very same DataStore instance.
     */
    protected DataStore dataStore;
    /**
     * Fully qualified class name that endData loads with Class.forName and instantiates through
     * its no-argument constructor.
     */
    private String applierClassName;
    /**
     * Set by endData and given to every ValueMap that has no applier of its own.
     * applyDefaultValues, the validate methods and the paging methods call it with the index
     * fields below.
     */
    protected ValueMapApplier valueMapApplier;
    /**
     * The direction the whole map supports. addDynamicValueMaps rejects a new ValueMap whose
     * direction differs, unless this is bothCN.
     */
    private Direction direction;
    private Class bizClass;
    /**
     * The ValueMap flagged isBizClassMap. If several carry the flag, endData keeps the last one.
     * getClassMap(intermediateCN) returns it so that the business class can be computed from an
     * intermediate object.
     */
    private ValueMap bizClassMap;
    /**
     * endData throws IllegalArgumentException when a second pkMapCN ValueMap is found, so there is
     * at most one PK map per DataMap.
     */
    protected ValueMap bizPKMap = null;
    /**
     * Set only when the single PK map also reports isIntermediatePKMap, or through
     * setIntermediatePKMap. getPKMap(bizCN) returns it.
     */
    protected ValueMap intermediatePKMap;
    private String name;
    /**
     * addDynamicValueMaps replaces it with an extended subclass, and resetValueMaps puts the saved
     * class back from the snapshot.
     */
    private Class intermediateClass;
    private ValueMap intermediateClassMap;
    /**
     * Collected from ValueMaps that run from business to intermediate, so these constraints write
     * the intermediate side. getConstraintMaps(bizCN) returns them.
     */
    private ValueMap[] intermediateConstraints;
    /**
     * The mirror case: constraints from ValueMaps that run from intermediate to business, which
     * therefore write the business side.
     */
    private ValueMap[] bizConstraints;
    /**
     * Non-empty exactly when at least one iterator-kind ValueMap exists, and that is the whole
     * test behind isIterative.
     */
    private ValueMap[] iterators;
    /**
     * A private copy of the array passed to setAllValueMaps. The ValueMap objects themselves are
     * shared with the caller.
     */
    private ValueMap[] allValueMaps;  //contains reference to vMaps
    private boolean useOnDelete;
    private boolean skipUnknowns;
    /**
     * Row r holds the ValueMaps that touch the business attribute of rank r, and is null when no
     * map touches it. There are maxMappedDmRank + 1 rows.
     */
    private ValueMap[][] valueMapsByBiz;  //point to vMaps
    /**
     * Same layout as valueMapsByBiz, keyed by intermediate attribute rank and sized
     * maxMappedIntRank + 1.
     */
    private ValueMap[][] valueMapsByIntm;
    /**
     * The ValueMaps mapAllNoChecks applies from intermediate to business. The business class map
     * and business PK map are left out because getOrCreate uses them to choose the class and the
     * key.
     */
    protected ValueMap[] allValueMapsFromInt;
    /**
     * Every ValueMap whose direction allows business to intermediate, in the order of allValueMaps
     * with duplicates removed.
     */
    protected ValueMap[] allValueMapsFromBiz;
    private ValueMap[] valueMapGroup;
    /**
     * Business attributes of valueMapGroup. getGroupedAttributes adds them as one block once any
     * one of them is requested.
     */
    private Attribute[] groupedAtrs;
    /**
     * Mapped business attributes minus the grouped ones, computed with
     * DataStore.pruneReadAttributes.
     */
    private Attribute[] unGroupedAtrs;
    /**
     * All business attributes that any ValueMap touches, sorted by rank by vMapsToAttributes.
     */
    private Attribute[] mappedBizAtrs;
    /**
     * The highest business attribute rank that any ValueMap touches, and -1 when there is none.
     * Rank-indexed buffers and the 2D index are sized from it.
     */
    protected int maxMappedDmRank = -1;
    protected int maxMappedIntRank = -1;

    /**
     * Set by endData when this map can look up business objects by primary key.
     * getPrimaryDataMapForClass picks the first such map for a class.
     */
    protected boolean isPkQueryMap = false;
    /**
     * False when bizClass is not a BusinessObject. In that case calculatePrimaryKey throws, and
     * getOrCreate always creates a fresh instance.
     */
    protected boolean mapsBizObj = true;
    /**
     * True only when the business class is a BusinessObject and the intermediate class is an
     * Intermediate. That choice routes intermediate-to-business mapping through
     * PersistentQuery.load.
     */
    protected boolean isEPIMap = true;
    /**
     * Set only at the very end of endData, so the early returns for rejected or empty maps leave
     * it false.
     */
    private boolean endDataCalledOn = false;
    /**
     * Filled by setAssociatedMaps: business class or intermediate class mapped to a related
     * DataMap. It stays null when there are none, and getAssociateMapForCls then answers this.
     */
    private Map associatedMaps = null;
    private DataMap replacement = null;
    private DataMap parentDataMap = null;

    /**
     * Index of the applier routine that fills default values on a business object. A negative
     * value makes applyDefaultValues do nothing.
     */
    int bizDefValueIndex = -1;
    int intDefValueIndex = -1;
    /**
     * Applier indexes for attribute and object validation on each side, where -1 skips the step.
     * getMaxApplierIndex takes all six index fields into account when it picks the offset for
     * dynamic maps.
     */
    int bizValidAtrsIndex = -1;
    int intValidAtrsIndex = -1;
    int bizValidObjIndex = -1;
    int intValidObjIndex = -1;

    /**
     * Optional factory class names. endData instantiates them, and a null leaves getOrCreate to
     * call the target class's no-argument constructor.
     */
    private String intInstFactoryClass = null;
    private String domInstFactoryClass = null;
    protected InstanceFactory intInstanceFactory = null;
    protected InstanceFactory domInstanceFactory = null;

    /**
     * Memo for getVMapSetAtrs. The key compares the array's ValueMaps by identity, together with
     * the side and the PK flag, and the cache is cleared whenever the indexes are rebuilt.
     */
    private final Map getVMapSetAtrsCache = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    /**
     * Memo for getVMapsForAtrs, keyed by attribute identity and every flag. addDynamicValueMaps
     * and resetValueMaps clear it.
     */
    private final Map getVMapsForAtrsCache = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

    /**
     * Creates a map whose fields are filled one by one, as copySnapshot does. With allValueMaps
     * empty, endData returns early and never sets endDataCalledOn.
     */
    public DataMap()
    {
        this.applierClassName = null;
        this.dataStore = null;
        this.direction = null;
        this.bizClass = null;
        this.intermediateClass = null;
        this.name = null;
        valueMapGroup = ZERO_VMAPS;
        allValueMaps = ZERO_VMAPS;
        allValueMapsFromInt = ZERO_VMAPS;
        allValueMapsFromBiz = ZERO_VMAPS;
        // The instance joins the global list before any check runs, and endData is what takes
        // invalid maps out again.
        _dataMaps.add(this);
        endDataCalledOn = false;
    }

    /**
     * Fields go through the validating setters first because endData reads bizClass,
     * intermediateClass, applierClassName, name and the ValueMaps. A null class, direction or name
     * therefore throws EpiIllegalArgumentException before any indexing starts.
     */
    public DataMap(ValueMap[] vMaps, DataStore dataStore, Direction direction,
                   Class bizCls, Class intCls, String name,
                   String aplrClsName, ValueMap[] vMapGroup)
    {
        this.applierClassName = aplrClsName;
        this.dataStore = dataStore;
        this.setDirection(direction);
        this.setBizClass(bizCls);
        this.setIntermediateClass(intCls);
        this.setName(name);
        this.setValueMapGroup(vMapGroup);
        setAllValueMaps(vMaps);
        // Setup runs inside the constructor, so a second PK map makes the constructor itself throw
        // IllegalArgumentException.
        endData();
        _dataMaps.add(this);
    }

    /**
     * Check for value maps and update maps.
     */
    public void endData()
    {
        // After one successful run, later calls return at once. The early returns below leave the
        // flag false, so calling again repeats the whole setup.
        if (endDataCalledOn)
            return;

        // isValid is false when either class is DataMapService.DMUnfoundClassResolver, which the
        // loader uses for a class it could not resolve.
        if ( ! isValid())
        {
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
            // A rejected map leaves the global list and never reaches the name or class search
            // tables.
            _dataMaps.remove(this);
            return;
        }

        // With no ValueMaps there is nothing to index, and the map is not registered for lookup.
        if (allValueMaps == null || allValueMaps.length == 0)
        {
            return;
        }

        // LinkedHashSet keeps declaration order and drops a ValueMap that appears twice in
        // allValueMaps.
        Collection fromBizCons = new LinkedHashSet();
        Collection fromIntCons = new LinkedHashSet();
        Collection itrMapCol = new LinkedHashSet();
        Collection fromBizVMs = new LinkedHashSet();
        Collection fromIntVMs = new LinkedHashSet();
        Collection[] vMapColsByBiz, vMapColsByInt;
        try
        {
            // One slot per attribute rank of the class: getMaxAtrRankForCls returns the attribute
            // count minus one, so a class with 5 attributes gets slots for ranks 0 to 4. Any
            // failure while reading the class is passed to UnfoundClassResolver and the map is
            // dropped.
            vMapColsByBiz = new Collection[getMaxAtrRankForCls(bizClass) + 1];
        }
        catch (Throwable exp)
        {
            UnfoundClassResolver.getResolver().resolveUnfoundClass(
                 Msg.def.get(Msg.expInvalidDMClassCN, toString(),
                             bizClass.getName()), exp);
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
            _dataMaps.remove(this);
            return;

        }
        try
        {
            // The same sizing for the intermediate side, with the same handling when it fails.
            vMapColsByInt = new Collection[getMaxAtrRankForCls(intermediateClass) + 1];
        }
        catch (Throwable exp)
        {
            UnfoundClassResolver.getResolver().resolveUnfoundClass(
                 Msg.def.get(Msg.expInvalidDMClassCN, toString(),
                             intermediateClass.getName()), exp);
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
            _dataMaps.remove(this);
            return;
        }

        try
        {
            // The applier is required. A null name makes Class.forName throw NullPointerException,
            // and that is caught here like a missing class, so the map is dropped.
            Class valueMapApplierCls = Class.forName(applierClassName);
            valueMapApplier = (ValueMapApplier)valueMapApplierCls.newInstance();
        }
        catch (Throwable exp)
        {
            UnfoundClassResolver.getResolver().resolveUnfoundClass(
                  Msg.def.get(Msg.expSetValueMapApplierCN, applierClassName,
                              getName()),
                  exp);
            if (log.canLogDebug())
                log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
            _dataMaps.remove(this);
            return;
        }

        // The instance factories are optional. A name that is set but cannot be loaded or
        // instantiated drops the whole map, just as a bad applier does.
        if (intInstFactoryClass != null)
        {
            try
            {
                Class factoryCls = Class.forName(intInstFactoryClass);
                intInstanceFactory = (InstanceFactory) factoryCls.newInstance();
            }
            catch (Throwable exp)
            {
                UnfoundClassResolver.getResolver().resolveUnfoundClass(
                        Msg.def.get(Msg.expSetInstanceFactoryCN, intInstFactoryClass, getName()),
                        exp);
                if (log.canLogDebug())
                    log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
                _dataMaps.remove(this);
                return;
            }
        }

        if(domInstFactoryClass != null)
        {
            try
            {
                Class factoryCls = Class.forName(domInstFactoryClass);
                domInstanceFactory = (InstanceFactory) factoryCls.newInstance();
            }
            catch(Throwable exp)
            {
                UnfoundClassResolver.getResolver().resolveUnfoundClass(
                        Msg.def.get(Msg.expSetInstanceFactoryCN, domInstFactoryClass, getName()),
                        exp);
                if (log.canLogDebug())
                    log.debug(Msg.def.get(Msg.warningInvalidDataMapCN, toString()));
                _dataMaps.remove(this);
                return;
            }
        }

        int len = allValueMaps.length;
        for (int i = 0; i < len; i++)
        {
            if (allValueMaps[i] != null)
            {
                // Each ValueMap is finalized before its kind and direction are read. A map with no
                // applier of its own then inherits this DataMap's applier.
                allValueMaps[i].endData();

                // if there is no valueMapApplier for this valueMap
                // then set it to the valueMapApplier for this DataMap
                if (allValueMaps[i].getValueMapApplier() == null)
                    allValueMaps[i].setValueMapApplier(valueMapApplier);

                Direction dir = allValueMaps[i].getDirection();
                // A ValueMap can be both a class map and a PK map, so these checks are independent
                // ifs and not an else chain.
                if (allValueMaps[i].isBizClassMap())
                    bizClassMap = allValueMaps[i];
                if (allValueMaps[i].isIntermediateClassMap())
                    intermediateClassMap = allValueMaps[i];
                // Only one PK map is allowed. A second one aborts setup with the earlier maps in
                // this loop already processed.
                if (allValueMaps[i].getMapKind() == ValueMapKind.pkMapCN)
                {
                    if (bizPKMap != null)
                    {
                        String msg = Msg.def.get(Msg.expMoreThanOnePKMapCN, getName());
                        throw new IllegalArgumentException(msg);
                    }

                    bizPKMap = allValueMaps[i];
                    // The business PK map doubles as the intermediate PK map only when it also
                    // reports that role, and otherwise intermediatePKMap stays unset.
                    if (allValueMaps[i].isIntermediatePKMap())
                        intermediatePKMap = allValueMaps[i];
                }

                // For collecting iterator ValueMap
                if (allValueMaps[i].getMapKind() == ValueMapKind.iteratorCN)
                    itrMapCol.add(allValueMaps[i]);

                // addVMap returns the highest rank it filed, or -1 when none, and the running
                // maximum later sets how many rows convertTo2D keeps.
                int dmRank = addVMap(vMapColsByBiz, allValueMaps[i], Side.bizCN);
                if (maxMappedDmRank < dmRank)
                    maxMappedDmRank = dmRank;
                int intRank = addVMap(vMapColsByInt, allValueMaps[i], Side.intermediateCN);
                if (maxMappedIntRank < intRank)
                    maxMappedIntRank = intRank;

               //Collect Constraints maps and vMaps

                if (dir == Direction.bothCN || dir == Direction.bizToIntermediateCN)
                {
                    // A bothCN constraint lands in both constraint sets, one applied in each
                    // direction.
                    if (allValueMaps[i].isConstraint())
                    {
                        fromBizCons.add(allValueMaps[i]);
                    }
                    // Only ValueMaps that allow business to intermediate go into fromBizVMs, which
                    // feeds mapAllNoChecks for that direction.
                    fromBizVMs.add(allValueMaps[i]);
                }
                if (dir == Direction.bothCN || dir == Direction.intermediateToBizCN)
                {
                    if (allValueMaps[i].isConstraint())
                    {
                        fromIntCons.add(allValueMaps[i]);
                    }
                    // The business class map and business PK map are kept out of the
                    // intermediate-to-business set. getClass and calculatePrimaryKey apply them on
                    // their own during getOrCreate.
                    if (!allValueMaps[i].isBizClassMap() &&
                            !allValueMaps[i].isBizPKMap())
                        fromIntVMs.add(allValueMaps[i]);
                }
            }
        }

        // This has to be done after loop above has completed

        if (itrMapCol.size() > 0)
        {
            // This needs the complete iterator set, which is only known after the first loop. Once
            // any iterator exists, every non-constraint ValueMap is flagged as part of an
            // iterative map.
            int len1 = allValueMaps.length;
            for (int i = 0; i < len1; i++)
            {
                if (!allValueMaps[i].isConstraint())
                {
                    allValueMaps[i].setInItrtvDMap(true);
                }
            }
        }

        //Copy values from maps in vMapColsByBiz to valueMapsByBiz
        valueMapsByBiz = convertTo2D(vMapColsByBiz, maxMappedDmRank + 1);
        // convertTo2D keeps only maxMappedIntRank + 1 rows. For example, a class with 10
        // attributes whose maps touch only ranks 0 and 3 ends up with a 4-row index.
        valueMapsByIntm = convertTo2D(vMapColsByInt, maxMappedIntRank + 1);
        // Constraints gathered from the business-to-intermediate direction become
        // intermediateConstraints, named after the side they write.
        this.intermediateConstraints = (ValueMap[])
                                  fromBizCons.toArray(ZERO_VMAPS);
        this.bizConstraints = (ValueMap[])
                          fromIntCons.toArray(ZERO_VMAPS);
        iterators = (ValueMap[])itrMapCol.toArray(ZERO_VMAPS);
        // This has to follow the loop because vMapsToAttributes sizes its buffer from
        // maxMappedDmRank, which is final only now.
        groupedAtrs = vMapsToAttributes(valueMapGroup, Side.bizCN, null);
        mappedBizAtrs =  vMapsToAttributes(allValueMaps, Side.bizCN, null);
        unGroupedAtrs = DataStore.pruneReadAttributes(mappedBizAtrs, groupedAtrs);
        // The arrays get their exact size, so there are no trailing null slots.
        allValueMapsFromInt = (ValueMap[])fromIntVMs.toArray(new ValueMap[fromIntVMs.size()]);
        allValueMapsFromBiz = (ValueMap[])fromBizVMs.toArray(new ValueMap[fromBizVMs.size()]);
        // A PK-query map needs all of the following: intermediate-to-business must be allowed, it
        // is not a RelationalDataMap, it is not iterative, and its business PK map is a
        // constraint.
        if (getDirection() != Direction.bizToIntermediateCN &&
            !(this instanceof RelationalDataMap) &&
            ! isIterative() &&
            bizPKMap != null && bizPKMap.isConstraint())
        {
            isPkQueryMap = true;
        }

        // A business class that is not a BusinessObject turns off the PK and cache-based paths.
        // isEPIMap additionally needs the intermediate class to be an Intermediate.
        if (!BusinessObject.class.isAssignableFrom(bizClass))
        {
            mapsBizObj = false;
        }
        if (! mapsBizObj || !Intermediate.class.isAssignableFrom(intermediateClass))
        {
            isEPIMap = false;
        }

        // Registration comes last, so the search tables and the name registry only receive maps
        // that passed every check above.
        addToHashMapsForSearch();
        _dataMapsByName.put(name, this);
        // Marking completion last means a throw anywhere above leaves the flag false.
        endDataCalledOn = true;
    }

    /**
     * Accessor method for ALL the ValueMaps
     * This method IS thread safe
     */
    public ValueMap[] getAllValueMaps()
    {
        // Returns the internal array itself, so callers see later changes made by
        // addDynamicValueMaps or resetValueMaps only if they fetch it again.
        return allValueMaps;  //ValueMaps are publicly available
    }

    /**
     * Setter method for ALL the ValueMaps
     * This method IS thread safe
     */
    public void setAllValueMaps(ValueMap[] vMaps)
    {
        // A null argument leaves the current array in place. Copying means later writes to the
        // caller's array do not change this map.
        if (vMaps != null)
        {
            allValueMaps = new ValueMap[vMaps.length];
            System.arraycopy(vMaps, 0, allValueMaps, 0, vMaps.length);
        }
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public String getApplierClassName()
    {
        return applierClassName;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setApplierClassName(String aplrClsName)
    {
        applierClassName = aplrClsName;
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public DataStore getDataStore()
    {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore)
    {
        // The constructor assigns dataStore directly, so this null check applies only to calls
        // through this setter.
        if (dataStore == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "dataStore");
            throw new EpiIllegalArgumentException(msg);
        }
        this.dataStore = dataStore;
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public Direction getDirection()
    {
        return direction;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setDirection(Direction direction)
    {
        // Null is rejected because getInfo and addDynamicValueMaps compare against this value.
        if (direction == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "direction");
            throw new EpiIllegalArgumentException(msg);
        }
        this.direction = direction;
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Setter method.
     * This method IS thread safe
     */
    public void setName(String name)
    {
        // A null or empty name is rejected because the name keys _dataMapsByName and forms part of
        // the snapshot key.
        if (name == null || name.equals(""))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "name");
            throw new EpiIllegalArgumentException(msg);
        }
        this.name = name;
    }

    public boolean getUseOnDelete()
    {
        return useOnDelete;
    }

    public boolean getSkipUnknowns()
    {
        return skipUnknowns;
    }

    public void setUseOnDelete(boolean useOnDelete)
    {
        this.useOnDelete = useOnDelete;
    }

    public void setSkipUnknowns(boolean skipUnknowns)
    {
        this.skipUnknowns = skipUnknowns;
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public ValueMap[] getValueMapGroup()
    {
        return valueMapGroup;           //ValueMaps are publicly available
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setValueMapGroup(ValueMap[] valueMapGroup)
    {
        // Unlike the constructors' ZERO_VMAPS default, a null argument is stored as null.
        // vMapsToAttributes then treats the group as empty.
        if (valueMapGroup == null)
        {
            this.valueMapGroup = null;
        }
        else
        {
            // The array is copied so the caller cannot change the group afterwards. The ValueMap
            // objects themselves are still shared.
            this.valueMapGroup = new ValueMap[valueMapGroup.length];
            System.arraycopy(valueMapGroup, 0, this.valueMapGroup, 0, this.valueMapGroup.length);
        }
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public Class getBizClass()
    {
        return bizClass;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setBizClass(Class bizCls)
    {
        // Null is rejected because endData, getSide and mapsClass all call methods on bizClass.
        if (bizCls == null)
        {
            String msg;
            msg = Msg.def.get(Msg.expInvArgCN, "bizCls");
            throw new EpiIllegalArgumentException(msg);
        }
        this.bizClass = bizCls;
    }

    /**
     * Accessor method
     * This method IS thread safe
     */
    public Class getIntermediateClass()
    {
        return intermediateClass;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setIntermediateClass(Class intCls)
    {
        // Null is rejected because endData and the class checks call methods on intermediateClass.
        if (intCls == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "intCls");
            throw new EpiIllegalArgumentException(msg);
        }
        this.intermediateClass = intCls;
    }

    /**
     * Accessor method to support the XML mechanism of lazy data mappin resolution.
     * If the replacement is set, then the replacement data map should be used instead
     * of this data map instance
     */
    public DataMap getReplacement()
    {
        return this.replacement;
    }

    /**
     * Setter method to support the XML mechanism of lazy data mappin resolution.
     * If the replacement is set, then the replacement data map should be used instead
     * of this data map instance
     */
    public void setReplacement(DataMap dataMap)
    {
        this.replacement = dataMap;
    }

    /**
     * Accessor method
     */
    public DataMap getParentDataMap()
    {
        return parentDataMap;
    }

    /**
     * Setter method
     */
    public void setParentDataMap(DataMap dataMap)
    {
        this.parentDataMap = dataMap;
    }

    /**
     * Returns root BusinessObject DataMap's bizDefValueIndex.
     * This method IS thread safe
     * @return  Returns bizDefValueIndex
     */
    public int getBizDefValueIndex()
    {
        return bizDefValueIndex;
    }

    /**
     * Sets root BusinessObject DataMap's bizDefValueIndex.
     * This method IS thread safe
     * @param val bizDefValueIndex to set
     */
    public void setBizDefValueIndex(int val)
    {
        this.bizDefValueIndex = val;
    }


    /**
     * Returns root Intermediate DataMap's intDefValueIndex.
     * This method IS thread safe
     * @return int intDefValueIndex
     */
    public int getIntDefValueIndex()
    {
        return this.intDefValueIndex;
    }

    /**
     * Sets root Intermediate DataMap's intDefValueIndex.
     * This method IS thread safe
     * @param val intDefValueIndex to set
     */
    public void setIntDefValueIndex(int val)
    {
        this.intDefValueIndex = val;
    }

 //for bizClass and attributes
    /**
     * This method IS thread safe
    */
    public int getBizValidAtrsIndex()
    {
        return bizValidAtrsIndex;
    }

    /**
    * This method IS thread safe
    */
    public void setBizValidAtrsIndex(int val)
    {
        this.bizValidAtrsIndex = val;
    }

    //for interClass and attributes
    /**
     * This method IS thread safe
     */
    public int getIntValidAtrsIndex()
    {
        return intValidAtrsIndex;
    }

    /**
     * This method IS thread safe
     */
    public void setIntValidAtrsIndex(int val)
    {
        this.intValidAtrsIndex = val;
    }

   //for bizClass and object
    /**
    * This method IS thread safe
    */
    public int getBizValidObjIndex()
    {
        return bizValidObjIndex;
    }

    /**
     * This method IS thread safe
     */
    public void setBizValidObjIndex(int val)
    {
        this.bizValidObjIndex = val;
    }

  //for interClass and object
   /**
    * This method IS thread safe
    */
    public int getIntValidObjIndex()
    {
        return intValidObjIndex;
    }


    /**
     * This method IS thread safe
     */
    public void setIntValidObjIndex(int val)
    {
        this.intValidObjIndex = val;
    }

    /**
     * Getter method
     * This method IS thread safe
     */
    public String getIntInstFactoryCls()
    {
        return intInstFactoryClass;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setIntInstFactoryCls(String name)
    {
        intInstFactoryClass = name;
    }

    /**
     * Getter method
     * This method IS thread safe
     */
    public String getDomInstFactoryCls()
    {
        return domInstFactoryClass;
    }

    /**
     * Setter method
     * This method IS thread safe
     */
    public void setDomInstFactoryCls(String name)
    {
        domInstFactoryClass = name;
    }

//------------------------ static utility methods for DataMaps --------------------------
//-------------------------SEARCHER functions---------------------------------------
    /**
     * This method IS thread safe
     */
    public static BusinessObject findOrLoad(Class cls, Serializable pk) throws DataMapException
    {
        // A query time of 0 is passed on to CacheUtility unchanged, and the time-aware overload
        // below handles everything else.
        return findOrLoadWithQueryTime(cls, pk, 0);
    }

    /**
     * CAN OVERRIDE TIME STAMPS ON REFRESH OR FIND
     * This method is thread safe
     */
    static BusinessObject findOrLoadWithQueryTime(Class cls, Serializable pk, long queryTime) throws DataMapException
    {
        BusinessObject obj = null;
        try
        {
            // The cache either returns the live object for this class and key or loads it. The
            // queryTime argument is the load time of the source object when getOrCreate has one.
            obj = CacheUtility.findOrLoad(cls, pk, queryTime);
        }
        catch (DataManagerException ex)
        {
            // Cache failures come back as DataMapException, and the message includes the key's
            // text.
            String msg = Msg.def.get(Msg.expDMapFindOrCreateCN, pk.toString());
            throw new DataMapException(msg, ex);
        }
        return obj;
    }

    /**
     * Returns all DataMaps that have the passed in attribute (on the passed in
     * side) have a corresponding ValueMap
     * This method IS thread safe
     */
    public static Collection getDataMaps(Class cls, Attribute atr, Side whichSide)
    {
        // Wraps the single attribute in an array so both overloads share one lookup path, which
        // also checks cls and whichSide.
        Attribute[] atrs = { atr } ;
        return getDataMaps(cls, atrs, whichSide);
    }

    /**
     * Returns all DataMaps that have the passed in attributes (on the passed in
     * side) have a corresponding ValueMaps
     * This method IS thread safe
     */
    public static Collection getDataMaps(Class cls, Attribute[] atrs, Side whichSide)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (whichSide == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichSide");
            throw new EpiIllegalArgumentException(msg);
        }
        // The result is always a fresh ArrayList, so callers may change it without touching the
        // shared search tables.
        List rtn = new ArrayList();
        //<DO>      needs to consider mappings available to superclasses
        if ((atrs == null) || (atrs.length == 0))
        {
            // With no attributes given, every map registered for the class on that side is
            // returned.
            rtn.addAll(getDataMapsForCls(cls, whichSide));
            return rtn;
        }
        // With attributes given, a map is included when it touches at least one of them.
        rtn.addAll(getDataMapsForAtrs(cls, atrs, whichSide));
        return rtn;
    }

    /**
     * Returns all DataMaps that involve a mapping between the dmCls and
     * the intermediate class intCls
     * This method IS thread safe
     * @return Collection - if empty no DataMaps mapping this domain class to this intermediate
     *                      class
     *                    - if not empty then contents are DataMaps that can be used
     *                      to get/fetch on IntermediateClass
     */
    public static Collection getDataMaps(Class dmCls, Class intCls)
    {
        // Created before the argument checks so that even the early empty return can be modified
        // by the caller.
        Collection rtn = new ArrayList();  //ensures return is modifiable
        if (dmCls == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "dmCls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (intCls == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "intCls");
            throw new EpiIllegalArgumentException(msg);
        }
        // Looks up by business class and then keeps only maps whose intermediate class is exactly
        // intCls. A subclass of intCls does not match.
        Collection dMaps = getDataMapsForCls(dmCls, Side.bizCN);
        if (dMaps.isEmpty())
        {
            return rtn;
        }
        Iterator it = dMaps.iterator();
        while (it.hasNext())
        {
            DataMap dMap = (DataMap)it.next();
            if (dMap != null &&
                intCls.equals(dMap.getIntermediateClass()))
            {
                rtn.add(dMap);
            }
        }
        return rtn;
    }

    /**
     * Returns the first map for the class that is a PK-query map, in the iteration order of the
     * class's map set, or null when there is none.
     */
    public static DataMap getPrimaryDataMapForClass(Class cls, Side whichSide)
    {
        Collection maps = getDataMapsForCls(cls, whichSide);
        Iterator iter = maps.iterator();
        while (iter.hasNext())
        {
            DataMap dataMap = (DataMap) iter.next();
            if (dataMap.useForPkQuery())
                return dataMap;
        }
        return null;
    }

    public static DataMap find(String name)
    {
        // Returns null for unknown names and for maps whose endData never completed. A snapshot
        // key from getSnapshotKey returns the snapshot copy.
        return (DataMap) _dataMapsByName.get(name);
    }

    /**
     * Clears the map from both registries and from the class search tables. A class entry and its
     * superclass alias disappear only when no maps remain for that class.
     */
    public static void remove(DataMap dMap)
    {
        _dataMaps.remove(dMap);
        _dataMapsByName.remove(dMap.name);

        removeFromHashMapsForSearch(dMap);
    }

    /**
     * Call this after all maps are loaded, because each map's associations are worked out from the
     * complete registries.
     */
    public static void setAssociatedMapsForAllMaps()
    {
        Iterator it = _dataMaps.iterator();
        while (it.hasNext())
        {
            DataMap dMap = (DataMap)it.next();
            dMap.setAssociatedMaps();
        }
    }

    public static void setCheckAtrStatus(boolean val)
    {
        checkAtrStatus = val;
    }

    static List getIntDataMaps()
    {
        // Returns the live internal list, so changes made through it affect the registry itself.
        return _dataMaps;
    }

    public static HashMap getAllDataMaps()
    {
        // Returns the live table keyed by business class and by the superclass aliases added for
        // BusinessObject maps.
        return hMap4SrchByDmCls;
    }

    /**
     * Return a Map
     * @return hMap4SrchByIntCls
     */
    public static Map getIntermedCls2Datamap()
    {
        // Returns the live table keyed by intermediate class.
        return hMap4SrchByIntCls;
    }

//---------------------OBJECT ACCESSOR functions ----------------------------------------------

    /**
     * Getter method for getting either bizClass or intermediateClass
     * This method IS thread safe
     */
    public Class getClass(Side side)
    {
        // For a business class that is a BusinessObject, the superclass is returned. That matches
        // the superclass entries in addToHashMapsForSearch and the superclass checks in getSide
        // and mapsClass.
        if (side == Side.bizCN)
        {
            if (BusinessObject.class.isAssignableFrom(bizClass))
            {
                return bizClass.getSuperclass();
            }
            return bizClass;
        }

        // The same rule applies to an intermediate class that implements BusinessObject.
        if (side == Side.intermediateCN)
        {
            if (BusinessObject.class.isAssignableFrom(intermediateClass))
            {
                return intermediateClass.getSuperclass();
            }
            return intermediateClass;
        }

        // Any other Side value, including null, is rejected.
        String msg = Msg.def.get(Msg.expInvArgCN, "side");
        throw new EpiIllegalArgumentException(msg);
    }

    /**
     * Returns the class map for the opposite side of fromSide, or null
     * This method IS thread safe
     */
    protected ValueMap getClassMap(Side fromSide)
    {
        // Returns the class map of the target side: starting from the business side gives
        // intermediateClassMap, which getClass(Object, Side) applies to choose the intermediate
        // class.
        if (fromSide == Side.bizCN)
        {
            return intermediateClassMap;
        }
        else if (fromSide == Side.intermediateCN)
        {
            return bizClassMap;
        }
        else
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromSide");
            throw new EpiIllegalArgumentException(msg);
        }
    }

    /**
     * Returns ValueMap corresponding to the PK mapping for
     * this DataMap
     * This method IS thread safe
     */
    public ValueMap getPKMap(Side fromSide)
    {
        // Also returns the target side's map: starting from the intermediate side gives bizPKMap,
        // which getOrCreate hands to calculatePrimaryKey.
        if (fromSide == Side.bizCN)
        {
            return intermediatePKMap;
        }
        else if (fromSide == Side.intermediateCN)
        {
            return bizPKMap;
        }
        else
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromSide");
            throw new EpiIllegalArgumentException(msg);
        }
    }

    /**
     * Getter method for getting attributes
     * This method IS thread safe
     * MUST Return non-null value
     */
    public  Attribute[] getAttributes(Side whichSide)
    {
        // Includes class maps and PK maps, and the result comes from the memo in getVMapSetAtrs.
        ValueMap[] vMaps = getAllValueMaps();
        return getVMapSetAtrs(vMaps, whichSide, false);
    }

    /**
     * Getter method for getting constraints
     * This method IS thread safe
     * MUST Return non-null value
     */
    public Attribute[] getConstraintAttributes(Side whichSide)
    {
        // Passes true so the PK attribute's rank is left out of the constraint attributes for the
        // requested side.
        if (whichSide == Side.bizCN)
        {
            return getVMapSetAtrs(bizConstraints, whichSide, true);
        }
        return getVMapSetAtrs(intermediateConstraints, whichSide, true);
    }

    /**
     * Returns array of ValueMaps containig only constraints
     * This method IS thread safe
     * NOTE: DO NOT MODIFY the contents of these maps.
     */
    public ValueMap[] getConstraintMaps(Side fromSide)
    {
        // Indexed by target side, so a business source gets the constraints that write the
        // intermediate object.
        if (fromSide == Side.bizCN)
        {
            return intermediateConstraints;
        }
        return bizConstraints;
    }

    /**
     * Method returns a reduced set of grouped attributes
     * This method IS thread safe
     * MUST Return non-null value
     */
    public Attribute[] getGroupedAttributes(Attribute[] atrs)
    {
        // Filters the request down to mapped business attributes. When any grouped attribute is
        // requested, the whole group is added once at the end. Example: mapped {a,b,c,d}, grouped
        // {c,d}, request [a,c,x,b] gives a, then c sets the flag, x is dropped, b is kept, and the
        // result is [a,b,c,d].
        if ((atrs == null) || (atrs.length == 0))
        {
            return ZERO_ATRS;
        }
        // The buffer needs one slot per mapped rank. Since each rank holds one attribute, no valid
        // result can be longer.
        Attribute[] tmpRtn = new Attribute[maxMappedDmRank + 1];
        int next = 0;
        boolean addGrpedAtr = false;
        // The loop also stops once the buffer is full, so requests that repeat an attribute cannot
        // overflow it.
        for (int i = 0; i < atrs.length  && next <= maxMappedDmRank; ++i)
        {
            if (addGrpedAtr)
            {
                // After a grouped attribute has been seen, only ungrouped attributes are added one
                // by one, because the group itself arrives as a block.
                for (int q = 0; q < unGroupedAtrs.length; ++q)
                {
                    if (atrs[i].equals(unGroupedAtrs[q]))
                    {
                        tmpRtn[next++] = atrs[i];
                        break;
                    }
                }
            }
            else
            {
                for (int j = 0; j < mappedBizAtrs.length; ++j)
                {
                    if (atrs[i].equals(mappedBizAtrs[j]))
                    {
                        // A requested attribute that belongs to the group is not copied here. It
                        // only sets the flag, so that the group is not added twice.
                        for (int k = 0; k < groupedAtrs.length; ++k)
                        {
                            if (atrs[i].equals(groupedAtrs[k]))
                            {
                                addGrpedAtr = true;
                                break;
                            }
                        }
                        if (!addGrpedAtr)
                        {    //do not want to go to addSpecials when true
                            tmpRtn[next++] = atrs[i];
                        }
                        break;
                    }
                }
            }
        }
        if (addGrpedAtr)
        {
            // The group goes after the attributes added individually. It is added once, however
            // many of its members were requested.
            System.arraycopy(groupedAtrs, 0, tmpRtn, next, groupedAtrs.length);
        }
        // Trims the buffer at its first null slot, and atrArrayShrink returns the buffer itself
        // when it is full.
        return atrArrayShrink(tmpRtn);
    }

//---------------------------NON STATIC/INSTANCE utility methods ----------------------------
    /**
     * Used during fetch/get and iterator ("outside-in")
     * Returns an object of the appropriate class of the opposite side of fromObj
     * NOTE: toObj could be a BizDBO "tempory" - that is, it is NOT persistent
     *       and is used to hold results of a map for class calculation
     * This method IS thread safe
     */
    public Object getOrCreate(Object fromObj) throws DataMapException
    {
        // The source side is decided by the object's class, and an object of neither class is
        // rejected before any work is done.
        Side fromSide = getSide(fromObj);
        if (fromSide == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
            throw new EpiIllegalArgumentException(msg);
        }

        // The target class comes from the target side's class map when there is one, and otherwise
        // from the fixed class of that side.
        Class toCls = getClass(fromObj, fromSide);
        if (toCls == null)
        {
            throw new DataMapException(this, Msg.def.get(Msg.expDMapCalcClsCN, name));
        }

        Object toObj = null;
        // Intermediate to business for a BusinessObject map: without a PK map, an unsaved
        // temporary object is made and its onLoad hook runs. With a PK map, the key is computed
        // and the object is found or loaded through the cache.
        if (fromSide == Side.intermediateCN && mapsBizObj)
        {
            //from Intermediate to Biz in outside-in mode
            ValueMap pkMap = getPKMap(fromSide);
            if (pkMap == null)
            {
                try
                {
                    toObj = CacheUtility.createTemporary(toCls);
                    if (OnLoad.class.isInstance(toObj))
                        ((OnLoad)toObj).onLoad();
                    return toObj;
                }
                catch (DataManagerException e)
                {
                    String msg;
                    msg = Msg.def.get(Msg.expDMapCreateTempCN,
                                      toCls.getName(), getName());
                    throw new DataMapException(this, msg, e);
                }
            }

            //calculates PK on ONLY intObj
            Serializable pk = calculatePrimaryKey(fromObj, fromSide, pkMap);
            // A null key cannot address the cache, so it is reported as a key calculation failure.
            if (pk == null)
            {
                throw new DataMapException(this, Msg.def.get(Msg.expDMapCalcPKCN));
            }
            // The transaction is suspended around the cache load and resumed in finally, so it is
            // resumed even when the load throws.
            suspendXA();
            try
            {
                if (fromObj instanceof Intermediate)
                {
                    // For an Intermediate source, its load time goes to the cache as the query
                    // time. Other sources use the plain lookup with time 0.
                    toObj = findOrLoadWithQueryTime(toCls, pk, ((Intermediate)fromObj).getLoadTime());
                }
                else
                {
                    toObj = findOrLoad(toCls, pk);
                }
            }
            finally
            {
                resumeXA();
            }

        }
        else
        {
            //from Biz to Intermediate or intermediate to Biz
            try
            {
                // In every other case a new instance is made, using the factory for the target
                // side when one is configured and the no-argument constructor otherwise. Any
                // failure becomes a DataMapException.
                if (fromSide == Side.intermediateCN
                    && domInstanceFactory != null)
                    toObj = domInstanceFactory.create(toCls);
                else if (fromSide == Side.bizCN
                         && intInstanceFactory != null)
                    toObj = intInstanceFactory.create(toCls);
                else
                    toObj = toCls.newInstance();
            }
            catch (Exception exp)
            {
                throw new DataMapException(this, Msg.def.get(Msg.expRethrowCN,
                                                             exp.toString()), exp);
            }
        }
        return toObj;
    }

    /**
     * Utility method.  Is somewhat conservative in it's determination of attributes
     * May return a zero length array, but MUST NOT return null
     * This method IS thread safe
     */
    public Attribute[] getMappedAttributes(Attribute[] atrs, Side side, Direction whichWay)
    {
        // Returns attributes of the side opposite to side: for business attributes and
        // intermediate-to-business, the result lists the intermediate attributes needed to fill
        // them.
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }

        // A concrete direction is required because ValueMaps are selected by the one way they run.
        if ((whichWay == null) || (whichWay == Direction.bothCN))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }

        //ValueMaps and classMaps should ALWAYS come AFTER attributes
        // INTENTIONALLY RETURNS THE ATTRIBUTE FROM THE OPPOSITE SIDE OF PASSED IN ATRS
        ValueMap[] vMaps;

        boolean addSpecial = false;
        Side fromSide = null;
        // When the requested side has a class map that runs in this direction, that map's source
        // attributes are included, because the target class must be computed before any values can
        // be written.
        if (whichWay == Direction.intermediateToBizCN && side == Side.bizCN
            && bizClassMap != null)
        {
            fromSide = Side.intermediateCN;
            addSpecial = true;
        }
        else if (whichWay == Direction.bizToIntermediateCN && side == Side.intermediateCN
                 && intermediateClassMap != null)
        {
            fromSide = Side.bizCN;
            addSpecial = true;
        }

        // With no attributes requested but a class map present, the answer is the source-side
        // attributes of that class map. Example: intermediate to business with an empty request
        // returns the intermediate attributes read by bizClassMap.
        if (atrs.length == 0 && addSpecial)
        {
            return getClassMap(fromSide).getAtrs(fromSide);
        }
        else if (atrs.length == 0)
        {
            return ZERO_ATRS;
        }
        // PK maps are included and class maps excluded, apart from the side's own class map, which
        // is added when addSpecial is set.
        vMaps = getVMapsForAtrs(atrs, side, whichWay, false, true, addSpecial, true);
        if (side == Side.bizCN)
        {
            return getVMapSetAtrs(vMaps, Side.intermediateCN, false);
        }
        else
        {
            return getVMapSetAtrs(vMaps, Side.bizCN, false);
        }
    }

    /**
     * Method called to map two objects, given appropriate side - will only
     * take into account the passed ValueMaps that map the passed Attributes
     * This method IS thread safe
     */
    public Attribute[] map(Object fromObj, Object toObj,
                           Attribute[] atrs, Side side, Direction whichWay)
        throws DataMapException
    {
        return map(fromObj, toObj, atrs, side, whichWay, true);
    }

    public Attribute[] map(Object fromObj, Object toObj,
                           Attribute[] atrs, Side side, Direction whichWay, boolean calcRtrn)
        throws DataMapException
    {
        // Iterative maps always work on arrays, so single objects are wrapped and sent to the
        // array overload, which does its own checks.
        if (isIterative())
        {
            Object[] fromObjs = { fromObj };
            Object[] toObjs = { toObj };
            return map(fromObjs, toObjs, atrs, side, whichWay, calcRtrn);
        }

        if (fromObj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (toObj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "toObj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        if ( (whichWay == null) || (whichWay == Direction.bothCN))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }

        // Rejects objects outside this map's classes before any ValueMap runs. For an intermediate
        // source a ResultSet is also accepted.
        checkClasses(fromObj, toObj, whichWay);

        // EPI maps load business objects through PersistentQuery.load. With a business class map,
        // the associated map for the target's runtime class is used, because subclasses may have
        // their own maps.
        if (whichWay == Direction.intermediateToBizCN && isEPIMap)
        {
            PersistentQuery obj = (PersistentQuery)toObj;
            DataMap dmap = (bizClassMap == null) ? this : getDataMap(obj);
            return obj.load(dmap, fromObj, atrs, side, calcRtrn);
        }
        // Every other direction or map kind applies the selected ValueMaps directly.
        return mapObjectNoChecks(fromObj, toObj, atrs, side, whichWay, calcRtrn);
    }

    /**
     * Method called to map two objects, given appropriate side - will only
     * take into account the passed ValueMaps that map the passed Attributes
     * This method IS thread safe
     * MUST THROW IllegalArgumentException
     */
    public Attribute[] map(Object[] fromObjs, Object[] toObjs,
                           Attribute[] atrs, Side side, Direction whichWay)
        throws DataMapException
    {
        return map(fromObjs, toObjs, atrs, side, whichWay, true);
    }

    public Attribute[] map(Object[] fromObjs, Object[] toObjs,
                           Attribute[] atrs, Side side, Direction whichWay, boolean calcRtrn)
        throws DataMapException
    {
        // Only the first element is checked for null here, and the remaining elements are checked
        // as they are reached in the loops below.
        if (fromObjs == null || fromObjs.length == 0 || fromObjs[0] == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (toObjs == null || toObjs.length == 0)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        if ( (whichWay == null) || (whichWay == Direction.bothCN))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }
        // Non-iterative maps need equal array lengths. Iterative maps need one target when going
        // intermediate to business and one source when going business to intermediate. Example: 5
        // sources and 1 target pass for an iterative intermediate-to-business map, while 5 and 2
        // fail.
        if ((toObjs.length != fromObjs.length && !isIterative()) ||
            (isIterative() && ((whichWay == Direction.intermediateToBizCN &&
                                toObjs.length != 1) || (fromObjs.length != 1 &&
                                                        whichWay == Direction.bizToIntermediateCN))))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs, toObjs");
            throw new EpiIllegalArgumentException(msg);
        }

        // Only the first pair is class-checked, and the rest are assumed to match.
        checkClasses(fromObjs[0], toObjs[0], whichWay);
        Attribute[] rtn = ZERO_ATRS;

        if (isIterative())
        {
            // The arrays themselves are passed as the from and to objects, so the iterator
            // ValueMaps receive the whole batch at once.
            rtn = mapObjectNoChecks(fromObjs, toObjs, atrs, side, whichWay, calcRtrn);
        }
        else
        {
            if (toObjs[0] == null)
            {
                String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
                throw new EpiIllegalArgumentException(msg);
            }

            if (whichWay == Direction.intermediateToBizCN && isEPIMap)
            {
                PersistentQuery obj = (PersistentQuery)toObjs[0];
                DataMap dmap = (bizClassMap == null) ? this : getDataMap(obj);
                // Only the first pair computes the returned attributes. Later pairs pass false
                // because the same ValueMaps give the same attribute set.
                rtn = obj.load(dmap, fromObjs[0], atrs, side, calcRtrn);
                for (int i = 1, len = fromObjs.length; i < len; i++)
                {
                    if (fromObjs[i] == null)
                    {
                        String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
                        throw new EpiIllegalArgumentException(msg);
                    }
                    obj = (PersistentQuery)toObjs[i];
                    // Each later pair uses the map picked for the first target and does not look
                    // up a map for its own class.
                    obj.load(dmap, fromObjs[i], atrs, side, false);
                }
            }
            else
            {
                rtn = mapObjectNoChecks(fromObjs[0], toObjs[0], atrs, side, whichWay, calcRtrn);
                for (int i = 1, len = fromObjs.length; i < len; i++)
                {
                    if (fromObjs[i] == null)
                    {
                        String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
                        throw new EpiIllegalArgumentException(msg);
                    }
                    // Each later pair runs the same ValueMap selection, which is served from the
                    // getVMapsForAtrs memo.
                    mapObjectNoChecks(fromObjs[i], toObjs[i], atrs, side, whichWay, false);
                }
            }
        }
        return rtn;
    }


    /**
     * Verifies that the constraints for this DataMap are valid for
     * the two passed objects
     * This method IS thread safe
     * MUST return ZERO_ATRS or non-null array
     */
    public Attribute[] mapConstraints(Object fromObj, Object toObj, Direction whichWay)
        throws DataMapException
    {
       if (fromObj == null)
       {
           String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
           throw new EpiIllegalArgumentException(msg);
       }
       if (toObj == null)
       {
           String msg = Msg.def.get(Msg.expInvArgCN, "toObj");
           throw new EpiIllegalArgumentException(msg);
       }
       if ( (whichWay == null) || (whichWay == Direction.bothCN))
       {
           String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
           throw new EpiIllegalArgumentException(msg);
       }
       // Class check first, so a wrong object fails here instead of inside a constraint ValueMap.
       checkClasses(fromObj, toObj, whichWay);

        // A PersistentQuery source is replaced by its constraints object, so the constraint
        // ValueMaps read from that object instead.
        if (fromObj instanceof PersistentQuery)
            fromObj = ((PersistentQuery)fromObj).getConstraints_();

       ValueMap[] consVMaps;
       Side toSide;
       // The constraint set is chosen by the side it writes: business to intermediate uses
       // intermediateConstraints.
       if (whichWay == Direction.bizToIntermediateCN)
       {
           toSide = Side.intermediateCN;
           consVMaps = intermediateConstraints;
       }
       else
       {
           toSide = Side.bizCN;
           consVMaps = bizConstraints;
       }

        try
        {
            // The transaction stays suspended while all constraints run, and resumeXA in finally
            // runs even when one of them throws.
            suspendXA();
            int numVMaps = consVMaps.length;
            for (int i = 0; i < numVMaps; i++)
                 consVMaps[i].apply(fromObj, toObj, whichWay);
        }
        finally
        {
            resumeXA();
        }

       // Returns the target-side attributes the constraints touched. Unlike
       // getConstraintAttributes, the PK rank is kept.
       return getVMapSetAtrs(consVMaps, toSide, false);
    }

    /**
     * Utility method
     * @param atr
     * @return boolean - true if at least one vMap. maps the passed attribute on the passed side
     * This method IS thread safe
     */
    public boolean mapsAttribute(Attribute atr, Direction whichWay)
    {
        // Always looks in the business-side index, so atr is treated as a business attribute.
        ValueMap[][] vMaps = get2DVMaps(Side.bizCN);
        int rank = atr.getRank();
        // Ranks above the highest mapped rank have no row. Example: with maxMappedDmRank 4, an
        // attribute of rank 6 returns false without indexing the array.
        if (rank > maxMappedDmRank || vMaps[rank] == null)
        {
            return false;
        }
        for (int j = 0, len = vMaps[rank].length; j < len; ++j)
        {
            ValueMap vMap = vMaps[rank][j];
            if (vMap != null)
            {
                // A bothCN ValueMap counts for either direction. Otherwise the ValueMap's
                // direction must match whichWay.
                if ((vMap.getDirection() == Direction.bothCN) ||
                    (vMap.getDirection() == whichWay))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Utility method (RELATIVELY CONSERVATIVE)
     * Parse through ValueMaps and returns child attributes for side incoming
     * MUST Return non-null value
     * This method IS thread safe
     */
    public Attribute[] mapsAttributes(Attribute[] atrs, Side side, Direction whichWay)
    {
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (whichWay == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }

        // Class maps and PK maps are included. The result is on the same side and can be wider
        // than the request, because a ValueMap touching several attributes brings all of them
        // along.
        ValueMap[] vMaps = getVMapsForAtrs(atrs, side, whichWay, true, true, false, true);
        return getVMapSetAtrs(vMaps, side, false);
    }


    /**
     * Maps the classes of fromObj and toObj based on the direction
     * This method IS thread safe
     */
    public void mapClass(Object fromObj, Object toObj, Direction whichWay)
        throws DataMapException
    {
        if (fromObj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (toObj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "toObj");
            throw new EpiIllegalArgumentException(msg);
        }
        if ((whichWay == null) || (whichWay == Direction.bothCN))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }
        checkClasses(fromObj, toObj, whichWay);

        ValueMap clsMap = null;
        // Business to intermediate uses bizClassMap, and the other direction uses
        // intermediateClassMap.
        if (whichWay == Direction.bizToIntermediateCN)
        {
            clsMap = bizClassMap;
        }
        else
        {
            clsMap = intermediateClassMap;
        }
        // The class map is applied like an ordinary ValueMap only when isClassMap reports false
        // for this direction and its direction allows whichWay. Otherwise this method maps
        // nothing.
        if (clsMap != null && !clsMap.isClassMap(whichWay) &&
            (clsMap.getDirection() == whichWay || clsMap.getDirection() == Direction.bothCN))
        {
            try
            {
                suspendXA();
                // Argument checks are skipped because the objects were already checked above.
                clsMap.applyNoArgChk(fromObj, toObj, whichWay);
            }
            finally
            {
                resumeXA();
            }
        }

    }

    /**
     * Maps all value maps of fromObj to toObj after checking their classes
     * This method IS thread safe
     */
    public void mapAll(Object fromObj, Object toObj, Direction whichWay)
        throws DataMapException
    {
        if (fromObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN, "fromObj"));
        }
        if (toObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN, "toObj"));
        }
        if ((whichWay == null) || (whichWay == Direction.bothCN))
        {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvArgCN, "whichWay"));
        }

        checkClasses(fromObj, toObj, whichWay);
        // Kept separate so callers that have already checked the classes can skip the class
        // checks.
        mapAllNoChecks(fromObj, toObj, whichWay);
    }

    /**
     * Maps value nodes of fromObj to the toObj w/o checking their classes
     * This method IS thread safe
     */
    public void mapAllNoChecks(Object fromObj, Object toObj, Direction whichWay)
        throws DataMapException
    {

        ValueMap[] vMaps;
        // Uses the sets built in endData. The intermediate-to-business set leaves out the business
        // class map and business PK map.
        if (whichWay == Direction.intermediateToBizCN)
        {
            vMaps = allValueMapsFromInt;
        }
        else
        {
            vMaps = allValueMapsFromBiz;
        }

        // When there is nothing to apply, it returns before suspending the transaction.
        if (vMaps.length == 0)
        {
            return;
        }

        try
        {
            suspendXA();
            // The static ValueMap.apply runs the whole array in one call while the transaction is
            // suspended.
            ValueMap.apply(fromObj, toObj, whichWay, vMaps);
        }
        finally
        {
            resumeXA();
        }
    }

    /**
     * This method IS thread safe
     */
    public boolean useForPkQuery ()
    {
        return isPkQueryMap;
    }

    /**
     * Return appropriate DataMap to use given the passed object
     * considering that Intermediate classes may map back to various Domain objects
     * This method IS thread safe
     * Returns null if the associated map does not map the passed object
     */
    public DataMap getDataMap(Persistent obj)
    {
        // Associations are keyed by the exact runtime class, so the lookup starts from
        // obj.getClass().
        Class cls = obj.getClass();
        DataMap map = getAssociateMapForCls(cls);
        // Returns null when the chosen map's business class, or the superclass for BusinessObject
        // maps, does not accept the object.
        if (!map.getClass(Side.bizCN).isInstance(obj))
            return null;
        return map;
    }

    /**
     * Given a class, determine appropriate DataMap based on PK map
     * MUST NOT return null (must return, at the very least, this DataMap)
     */
    public DataMap getAssociateMapForCls(Class srcCls)
    {
         // associatedMaps is null until setAssociatedMaps finds at least one related map, and then
         // this map answers for every class.
         if (associatedMaps != null)
         {
             DataMap map = (DataMap)associatedMaps.get(srcCls);
             if (map != null) return map;
         }
         return this;
    }

    /**
     * Is this data map suitable for use in an iterative mode
     */
    public boolean isIterative()
    {
        // A null array, before endData has run, also counts as not iterative.
        return (iterators != null && iterators.length != 0);
    }

    /**
     * Return the list of iterative value maps in this datamap.
     */
    public ValueMap[] getIteratorMaps()
    {
        // Returns the internal array, which is null before endData has run.
        return iterators;
    }

    /**
     * Calculates Primary Key from the passed object
     * This method IS thread safe
     */
    public Serializable calculatePrimaryKey (Object fromObj, Side fromSide, ValueMap pkMap)
        throws DataMapException
    {
        // Only BusinessObject maps have keys computed here, and any other map throws
        // DataMapException.
        if  (mapsBizObj == false)
        {
            String msg = Msg.def.get(Msg.expDMapInvalidOppCN,
                                     getName(), "DataMap.calculatePrimaryKey");
            throw new DataMapException(msg);
        }

        if (pkMap == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "pkMap");
            throw new EpiIllegalArgumentException(msg);
        }
        if (fromObj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (fromSide == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromSide");
            throw new EpiIllegalArgumentException(msg);
        }
        Direction dir = null;
        // The direction follows from the source side, so the caller must pass the PK map matching
        // that side, usually getPKMap(fromSide).
        if (fromSide == Side.intermediateCN)
        {
            dir = Direction.intermediateToBizCN;
        }
        else
        {
            dir = Direction.bizToIntermediateCN;
        }

        // The result is cast to Serializable, so a PK map returning any other type throws
        // ClassCastException here.
        return (Serializable) pkMap.applyPrimaryKeyMapOrClassMap(fromObj, dir);
    }

    /**
     * Array form of the single object getOrCreate
     * This method IS thread safe
     */
    Object[] getOrCreate(Object[] fromObjs)
        throws DataMapException
    {
        Side fromSide = null;
        // The side is decided from the first element and used for all elements.
        if ((fromObjs == null) ||
            (fromObjs.length == 0) ||
            (fromObjs[0] == null) ||
            ((fromSide = getSide (fromObjs[0])) == null))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
            throw new EpiIllegalArgumentException(msg);
        }
        Object[] toObjs = new Object[fromObjs.length];
        ValueMap pkMap = getPKMap(fromSide);
        Class toCls = getClass(fromObjs[0], fromSide);
        // Without a class map, the target class cannot vary, so the class computed for the first
        // element is reused.
        boolean hasClsMap = (getClassMap(fromSide) == null) ? false : true;

        for (int i = 0; i < fromObjs.length; i++)
        {
            if (hasClsMap) {
                // With a class map, each element may map to a different subclass, so the class is
                // computed again per element.
                toCls = getClass(fromObjs[i], fromSide);
            }

            if (toCls == null)
            {
                throw new DataMapException(this, Msg.def.get(Msg.expDMapCalcClsCN, name));
            }

            // Same branch rules as the single-object getOrCreate, applied to each element in turn.
            if (fromSide == Side.intermediateCN && mapsBizObj)
            {  //from Intermediate to Biz in outside-in mode
                if (pkMap == null)
                {
                    try
                    {
                        toObjs[i] = CacheUtility.createTemporary(toCls);
                        if (OnLoad.class.isInstance(toObjs[i]))
                            ((OnLoad)toObjs[i]).onLoad();
                    }
                    catch (DataManagerException e)
                    {
                        String msg = Msg.def.get(Msg.expDMapCreateTempCN,
                                                 toCls.getName(), getName());
                        throw new DataMapException(this, msg, e);
                    }
                }
                else
                {
                    //calculates PK on ONLY intObj
                    Serializable pk = calculatePrimaryKey(fromObjs[i], fromSide, pkMap);
                    // One element without a key stops the whole batch, and targets made for
                    // earlier elements are discarded with it.
                    if (pk == null)
                    {
                        throw new DataMapException(this, Msg.def.get(Msg.expDMapCalcPKCN));
                    }
                    // Suspended and resumed around each element's cache load on its own, not once
                    // for the batch.
                    suspendXA();
                    try
                    {
                        if (fromObjs[i] instanceof Intermediate)
                        {
                            toObjs[i] = findOrLoadWithQueryTime(toCls, pk, ((Intermediate)fromObjs[i]).getLoadTime());
                        }
                        else
                        {
                            toObjs[i] = findOrLoad(toCls, pk);
                        }
                    }
                    finally
                    {
                        resumeXA();
                    }
                }
            }
            else
            {   //from Biz to Intermediate or intermediate to Biz
                try
                {
                    // Each element gets a new instance from the factory for its target side, or
                    // from the no-argument constructor when no factory is set.
                    if (fromSide == Side.intermediateCN && domInstanceFactory != null)
                        toObjs[i] = domInstanceFactory.create(toCls);
                    else if (fromSide == Side.bizCN && intInstanceFactory != null)
                        toObjs[i] = intInstanceFactory.create(toCls);
                    else
                        toObjs[i] = toCls.newInstance();

                }
                catch (Exception exp)
                {
                    String msg = Msg.def.get(Msg.expRethrowCN,
                                             exp.toString());
                    throw new DataMapException(this, msg, exp);
                }
            }
        }
        return toObjs;
    }

    /**
     * Loads a batch from intermediate to business, where each target may be a different subclass
     * with its own associated map. Without a business class map, associated maps, a BusinessObject
     * map, or with business-to-intermediate direction, it falls back to plain map without
     * computing attributes.
     */
    void mapSmart(Object[] fromObjs, Object[] toObjs,
                  Attribute[] atrs, Side side, Direction whichWay)
        throws DataMapException
    {
        //from Intermediate for smart ClientBO in outside-in mode
        if ( (bizClassMap == null) || !mapsBizObj || whichWay == Direction.bizToIntermediateCN
             || associatedMaps == null)
        {  //Smart load only make sense from Intermediate to BO.
           //If there is no class map then only one is present
           //DO NOT do anything special.
            map(fromObjs, toObjs, atrs, side, whichWay, false);
            return;
        }

        if (fromObjs == null || fromObjs.length == 0 || fromObjs[0] == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (toObjs == null || toObjs.length == 0)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        if ((whichWay == null) || (whichWay == Direction.bothCN))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichWay");
            throw new EpiIllegalArgumentException(msg);
        }

        // Calculate the DataMap to use (each might be a different type - i.e. inheritance)
        for (int i = 0, len = fromObjs.length; i < len; i++)
        {
            if (toObjs[i] == null)
            {
                String msg = Msg.def.get(Msg.expInvArgCN, "toObjs");
                throw new EpiIllegalArgumentException(msg);
            }
            if (fromObjs[i] == null)
            {
                String msg = Msg.def.get(Msg.expInvArgCN, "fromObjs");
                throw new EpiIllegalArgumentException(msg);
            }

            // Each target's runtime class picks its map. Targets whose map does not accept them
            // are skipped silently and not loaded.
            DataMap dMap = getDataMap((Persistent)toObjs[i]);
            if (dMap!=null)
               ((PersistentQuery)toObjs[i]).load(dMap, fromObjs[i], atrs, side, false);
        }
    }

    /**
     * Get the class to map to, depending on the passed object and its side.
     */
    public Class getClass(Object fromObj, Side fromSide)
        throws DataMapException
    {
        // A null side is tolerated only for EPI maps, where it is worked out from the object.
        // Other maps reject it.
        if (fromSide == null)
        {
            if (!isEPIMap)
            {
                String msg = Msg.def.get(Msg.expInvArgCN, "side");
                throw new EpiIllegalArgumentException(msg);
            }
            else
            {
                fromSide = getSide(fromObj);
            }
        }
        // This is the target side's class map, so starting from the business side it is
        // intermediateClassMap.
        ValueMap clsMap = getClassMap(fromSide);

        // Without a class map, the target class is fixed. Example: a business object with no
        // intermediate class map always maps to intermediateClass.
        if (fromSide == Side.bizCN && clsMap == null)
        {
            return intermediateClass;
        }
        // With a class map, the class is computed from the source object, which lets one DataMap
        // produce several subclasses.
        if (fromSide == Side.bizCN && clsMap != null)
        {
            //feed == applies map to BO
            return (Class)clsMap.applyPrimaryKeyMapOrClassMap(fromObj, Direction.bizToIntermediateCN);
        }

        // The same rule in reverse: without a business class map, intermediate objects always map
        // to bizClass.
        if (fromSide == Side.intermediateCN && clsMap == null)
        {
            return bizClass;
        }

        //feed == applies map to INTERMEDIATE
        return (Class)clsMap.applyPrimaryKeyMapOrClassMap(fromObj, Direction.intermediateToBizCN);
    }

    public void applyDefaultValues(Object obj, Side side)
        throws DataMapException
    {
        if (obj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        // A negative index means no default-value routine is configured, and the call does
        // nothing.
        int index = (side == Side.bizCN) ? bizDefValueIndex : intDefValueIndex;
        if (index >= 0)
        {
            try
            {
                // The applier works on obj alone, so the target argument is null. Any exception is
                // wrapped in DataMapException with the object's text.
                valueMapApplier.apply(index, obj, null);
            }
            catch (Exception e)
            {
                String msg = Msg.def.get(Msg.expDefValFailedCN, obj.toString());
                throw new DataMapException(this, msg, e);
            }
        }
    }

    public void validateAttributes(Object obj, Side side)
        throws DataMapException
    {
        if (obj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        // Same pattern with the attribute-validation index for the chosen side.
        int index = (side == Side.bizCN) ? bizValidAtrsIndex : intValidAtrsIndex;
        if (index >= 0)
        {
            try
            {
                valueMapApplier.apply(index, obj, null);
            }
            catch (Exception e)
            {
                String msg = Msg.def.get(Msg.expAtrValidFailedCN, obj.toString());
                throw new DataMapException(this, msg, e);
            }
        }
    }

    public void validateObject(Object obj, Side side)
        throws DataMapException
    {
        if (obj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        // Same pattern with the object-validation index for the chosen side.
        int index = (side == Side.bizCN) ? bizValidObjIndex : intValidObjIndex;

        if (index >= 0)
        {
            try
            {
                valueMapApplier.apply(index, obj, null);
            }
            catch (Exception e)
            {
                String msg = Msg.def.get(Msg.expObjValidFailedCN, obj.toString());
                throw new DataMapException(this, msg, e);
            }
        }
    }

    /**
     * Return the number of objects to be loaded
     * @param direction
     * @return number of objects or 0 meaning load all
     */
    public int getPageSize(Direction direction)  throws DataMapException
    {
        if (direction == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "direction");
            throw new EpiIllegalArgumentException(msg);
        }

        try
        {
            // The answer comes from the applier. DynamicValueMapApplier always returns 0, which by
            // the contract above means load all.
            return valueMapApplier.getPageSize(direction);
        }
        catch (Exception e)
        {
            String msg = Msg.def.get(Msg.expPageSizeFailedCN);
            throw new DataMapException(this, msg, e);
        }
    }

    /**
     * Return the page number, the 1st page is identified by 0
     * @param direction
     * @return page number
     */
    public int getPageNumber(Direction direction)  throws DataMapException
    {
        if (direction == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "direction");
            throw new EpiIllegalArgumentException(msg);
        }
        try
        {
            // Page numbers start at 0, and applier failures are wrapped with the paging message.
            return valueMapApplier.getPageNumber(direction);
        }
        catch (Exception e)
        {
            String msg = Msg.def.get(Msg.expPageNumFailedCN);
            throw new DataMapException(this, msg, e);
        }
    }

    /**
     * Return if the page condition is met
     * @param obj
     *          the object currently inspected
     * @param direction
     * @return true is the object is the target object to stop at
     * @throws DataMapException
     */
    public boolean isPageConditionMet(Object obj, Direction direction)  throws DataMapException
    {
        if (direction == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "direction");
            throw new EpiIllegalArgumentException(msg);
        }

        try
        {
            // obj.toString() is used only to build the failure message.
            return valueMapApplier.isPageConditionMet(obj, direction);
        }
        catch (Exception e)
        {
            String msg = Msg.def.get(Msg.expPageCondFailedCN, obj.toString());
            throw new DataMapException(this, msg, e);
        }
    }

    /**
     * Return a string describing the mapping arrow + classes
     * @return String
     */
    public String getInfo()
    {
      // The arrow shows the direction: "-->" for business to intermediate, "<--" for intermediate
      // to business, and "<-->" otherwise, as in "Biz <--> Int".
      return getBizClass().getName() + (direction == Direction.bizToIntermediateCN
              ? " --> " : (direction == Direction.intermediateToBizCN ? " <-- "
                 : " <--> ") ) + getIntermediateClass().getName();
    }

    /**
     * Return a string describing this DataMap
     * @return String
     */
    public String toString()
    {
        return "DataMap[" + name + "]";
    }
//-------------------------- PRIVATE UTILITY METHODS ----------------------------------------

    /**
     * NOTE: ValueMap rank is their position in the 2dValueMap
     *       corresponding to the Attribute rank on that side
     */
    private static int addVMap(Collection[] cols, ValueMap vMap, Side side)
    {
        // Files vMap under every rank of its attributes on the given side and returns the highest
        // rank filed. Example: ranks 2 and 7 with a 6-slot array file it only under 2 and return
        // 2.
        Attribute[] atrs = vMap.getAtrs(side);
        int rtn = -1;  //Must be int so max can be determined
        if (atrs != null)
        {
            for (int i = 0, len = atrs.length; i < len; i++)
            {
                int atrRank = atrs[i].getRank();
                // Ranks past the array's end are skipped, which covers attributes added after the
                // array was sized.
                if (atrRank < cols.length)
                {  // in case Attributes were added AFTER instance initialized
                    if (cols[atrRank] == null)
                    {
                        // A HashSet per rank keeps a ValueMap from being listed twice when it
                        // names the same rank twice.
                        cols[atrRank] = new HashSet();
                    }
                    cols[atrRank].add(vMap);
                    if (atrRank > rtn)
                    {
                        rtn = atrRank;  //Keeps track of range
                    }
                }
            }
        }
        return rtn;
    }

    protected void addToHashMapsForSearch()
    {
        // One ClassDataMapInfo is kept per class and shared by every map of that class, so an
        // existing entry is extended and not replaced.
        Class bizCls = getBizClass();
        Class intCls = getIntermediateClass();
        ClassDataMapInfo mapInfoForBiz = (ClassDataMapInfo)hMap4SrchByDmCls.get(bizCls);
        if (mapInfoForBiz == null)
        {
            mapInfoForBiz = new ClassDataMapInfo(bizCls); //since at start up
        }
        mapInfoForBiz.addDMap(this, Side.bizCN);
        // For BusinessObject maps the same info object is also stored under the superclass, so
        // lookups by that class find it.
        hMap4SrchByDmCls.put(bizCls, mapInfoForBiz);

        // For BusinessObject datamaps, also hash under the superclass of the biz class
        if (mapsBizObj)
            hMap4SrchByDmCls.put(bizCls.getSuperclass(), mapInfoForBiz);

        ClassDataMapInfo mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intCls);
        if (mapInfoForInt == null)
        {
            mapInfoForInt = new ClassDataMapInfo(intCls); //since at start up
        }
        mapInfoForInt.addDMap(this, Side.intermediateCN);
        // The intermediate side is registered the same way. If the intermediate class's superclass
        // is a BusinessObject, the info is stored under that superclass too.
        hMap4SrchByIntCls.put(intCls, mapInfoForInt);

        // For Intermediate datamaps, hash into intermediate and superclass for linking w/ subclass extention of PQ
        Class intClsSup = intCls.getSuperclass();
        if ((intClsSup != null) && BusinessObject.class.isAssignableFrom(intClsSup))
            hMap4SrchByIntCls.put(intClsSup, mapInfoForInt);
    }

    private static void removeFromHashMapsForSearch(DataMap dMap)
    {
        Class dmCls = dMap.getBizClass();
        Class intCls = dMap.getIntermediateClass();

        ClassDataMapInfo mapInfoForDm = (ClassDataMapInfo)hMap4SrchByDmCls.get(dmCls);
        // A superclass alias is removed only once its class entry has no maps left, mirroring how
        // addToHashMapsForSearch added it.
        if (mapInfoForDm != null)
        {
            mapInfoForDm.removeDMap(dMap, Side.bizCN);
            if (!mapInfoForDm.hasDMaps())
            {
                hMap4SrchByDmCls.remove(dmCls);
                if (dMap.mapsBizObj)
                    hMap4SrchByDmCls.remove(dmCls.getSuperclass());
            }
        }

        ClassDataMapInfo mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intCls);
        if (mapInfoForInt != null)
        {
            mapInfoForInt.removeDMap(dMap, Side.intermediateCN);
            if (!mapInfoForInt.hasDMaps())
            {
                hMap4SrchByIntCls.remove(intCls);
                Class intClsSup = intCls.getSuperclass();
                // The same cleanup for the intermediate side's superclass alias.
                if (BusinessObject.class.isAssignableFrom(intClsSup))
                    hMap4SrchByIntCls.remove(intClsSup);
            }
        }
    }

    private static ValueMap[][] convertTo2D(Collection[] cols, int newLen)
    {
        // newLen is one more than the highest rank addVMap filled, so every non-empty collection
        // fits. Rows with no ValueMaps stay null.
        ValueMap[][] rtn = new ValueMap[newLen][];
        for (int i = 0, len = cols.length; i < len; i++)
        {
            if (cols[i] != null && cols[i].size() > 0)
            {
                ValueMap[] vMaps = (ValueMap[])
                                    cols[i].toArray(new ValueMap[cols[i].size()]);
                rtn[i] = vMaps;
            }
        }
        return rtn;
    }

    private ValueMap[][] get2DVMaps(Side side)
    {
        // Returns the internal 2D index. Callers read rows and never replace them.
        if (side == Side.bizCN)
        {
            return valueMapsByBiz;
        }
        if (side == Side.intermediateCN)
        {
            return valueMapsByIntm;
        }
        String msg = Msg.def.get(Msg.expInvArgCN, "side");
        throw new EpiIllegalArgumentException(msg);
    }

    /**
     * MUST Return non-null value
     * This method IS thread safe
     */
    private static Collection getDataMapsForAtr(Class cls, Attribute atr,
                                                Side whichSide)
    {
        // The table is chosen by side, and the info's dMapsByRank is then indexed by the
        // attribute's rank.
        HashMap allMaps = (whichSide == Side.bizCN) ? hMap4SrchByDmCls
                                                    : hMap4SrchByIntCls;
        ClassDataMapInfo clsDMapInfo = (ClassDataMapInfo)allMaps.get(cls);
        if (clsDMapInfo != null && atr != null)
        {
            Collection dMapCol = clsDMapInfo.dMapsByRank[atr.getRank()];
            if (dMapCol == null)
            {
                // A class with maps but none on this rank gets the shared empty set.
                return (Collection)emptyHashSetCN;
            }
            // Returns the live collection from the search table.
            return dMapCol;
        }
        return (Collection)emptyHashSetCN;
    }

    /**
     * MUST Return non-null value
     * This method IS thread safe
     */
    private static Collection getDataMapsForAtrs(Class cls, Attribute[] atrs,
                                                 Side whichSide)
    {
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }
        // The HashSet merges maps that touch several of the requested attributes, so each map
        // appears once. Order is not kept.
        HashSet rtn = new HashSet();
        for (int j = 0, length = atrs.length; j < length; ++j)
        {
            Collection dMaps = getDataMapsForAtr(cls, atrs[j], whichSide);
           rtn.addAll(dMaps);
        }

        return rtn;
    }

    /**
     * MUST Return non-null value
     * This method IS thread safe
     */
    public static Collection getDataMapsForCls(Class cls,
                                               Side whichSide)
    {
        // Returns the info's live dMapSet. getDataMaps copies it before handing it to callers.
        HashMap allMaps = (whichSide == Side.bizCN) ? hMap4SrchByDmCls
                                                    : hMap4SrchByIntCls;
        ClassDataMapInfo clsDMapInfo = (ClassDataMapInfo)allMaps.get(cls);
        if (clsDMapInfo == null)
        {
            // Unregistered classes get an immutable empty set, not null.
            return Collections.EMPTY_SET;
        }
        return clsDMapInfo.dMapSet;
    }

    static int getMaxAtrRankForCls(Class cls)
    {
        // A class with no attributes gives -1, so endData's rank arrays have length 0.
        Attribute[] attributes = Attribute.getAttributes(cls);
        return attributes.length - 1;
    }

    private int getMaxMappedRank(Side whichSide)
    {
        if (whichSide == Side.bizCN)
        {
            return maxMappedDmRank;
        }
        if (whichSide == Side.intermediateCN)
        {
            return maxMappedIntRank;
        }
        String msg = Msg.def.get(Msg.expInvArgCN, "whichSide");
        throw new EpiIllegalArgumentException(msg);
    }

    /**
     * Returns the side the passed object belongs to, or null if neither
     * This method IS thread safe
     */
    protected Side getSide(Object obj)
    {
        if (obj == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        Side rtn = null;
        Class cls = obj.getClass();
        // The business side is checked first, so a class that fits both sides is treated as
        // business. For BusinessObject maps, instances of the business superclass also count.
        if (bizClass.isAssignableFrom(cls) ||
            (mapsBizObj && bizClass.getSuperclass().isAssignableFrom(cls)))
        {
            rtn = Side.bizCN;
        }
        else if (intermediateClass.isAssignableFrom(cls))
        {
            rtn = Side.intermediateCN;
        }
        return rtn;
    }

    /**
     * SO DO <b>NOT</b> MODIFY array returned
     * MUST NOT return null and MUST return zero length list (NOT NULL) as appropriate
     * This method IS thread safe
     */
    protected Attribute[] getVMapSetAtrs(ValueMap[] vMaps, Side whichSide, boolean exPKRank)
    {
        if (vMaps == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "vMaps");
            throw new EpiIllegalArgumentException(msg);
        }
        if (whichSide == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "whichSide");
            throw new EpiIllegalArgumentException(msg);
        }

        // A cache hit returns the same array to every caller, which is why callers must not modify
        // it.
        GetVMapSetAtrsInputs inputs = new GetVMapSetAtrsInputs(vMaps, whichSide, exPKRank);
        Attribute[] cachedAtrs = (Attribute[]) getVMapSetAtrsCache.get(inputs);
        if (cachedAtrs != null) return cachedAtrs;

        Attribute pk = null;
        if (exPKRank)
        {
            // Only the PK map's first attribute is used, and it is excluded by rank.
            if (whichSide == Side.bizCN && bizPKMap != null)
            {
                pk = bizPKMap.getBizAtrs()[0];
            }
            else if (whichSide == Side.intermediateCN && intermediatePKMap != null)
            {
                pk = intermediatePKMap.getIntermediateAtrs()[0];
            }
        }

        // Attributes are kept unique by rank, so there can be no more than max rank + 1 of them.
        // Example: with maxMappedDmRank 3 there are at most 4, for ranks 0 to 3.
        int maxLen = (whichSide == Side.bizCN) ? maxMappedDmRank + 1
                                               : maxMappedIntRank + 1;
        Attribute[] atrs = new Attribute[maxLen];
        int nxt = 0;
        int numOfVMaps = vMaps.length;
        // Stops scanning once every possible rank has been collected.
        for (int i = 0; i < numOfVMaps && nxt < maxLen; i++)
        {
            if (vMaps[i] != null)
            {
                Attribute[] currAtrs = vMaps[i].getAtrs(whichSide);
                if (currAtrs != null && currAtrs.length != 0)
                {
                    nxt = addAtrsUniq(currAtrs, atrs, nxt, pk);
                }
            }
        }
        // The array is trimmed only when some slots were left unused.
        if (nxt != maxLen)
        {
            Attribute[] tmpAtrs = new Attribute[nxt];
            System.arraycopy(atrs, 0, tmpAtrs, 0, nxt);
            atrs = tmpAtrs;
        }

        getVMapSetAtrsCache.put(inputs, atrs);
        return atrs;
    }

    /**
     * Cache key that holds the ValueMap array and compares its elements by identity, so two
     * different arrays with the same ValueMaps in the same order find the same entry.
     */
    private static class GetVMapSetAtrsInputs {
        private final ValueMap[] vMaps;
        private final Side side;
        private final boolean exPKRank;

        private GetVMapSetAtrsInputs(ValueMap[] vMaps, Side side, boolean exPKRank) {
            this.vMaps = vMaps;
            this.side = side;
            this.exPKRank = exPKRank;
        }

        public boolean equals(Object obj) {
            if (obj instanceof GetVMapSetAtrsInputs) {
                GetVMapSetAtrsInputs other = (GetVMapSetAtrsInputs) obj;
                if (this.exPKRank != other.exPKRank ||
                    this.side != other.side ||
                    this.vMaps.length != other.vMaps.length) {

                    return false;
                }

                for (int i = 0; i < this.vMaps.length; i++) {
                    if (this.vMaps[i] != other.vMaps[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Uses only the length, the PK flag and the side, so all keys of the same length and flags
         * share a bucket and equals tells them apart. Example: length 3, exPKRank true,
         * intermediate side gives 3 * 2 * 4 = 24.
         */
        public int hashCode() {
            // ??? This is a poor hashCode.
            int hc = this.vMaps.length;
            if (this.exPKRank) hc *= 2;
            if (this.side == Side.intermediateCN) hc *= 4;
            return hc;
        }
    }

    /**
     * MUST NOT return null and MUST return zero length list (NOT NULL) as appropriate
     * This method IS thread safe
     */
    protected ValueMap[] getVMapsForAtrs(Attribute[] atrs, Side side,
                                         Direction dir, boolean addClsMap,
                                         boolean addPKMap,
                                         boolean addSpecial, boolean keepUniq)
    {
        if (atrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "atrs");
            throw new EpiIllegalArgumentException(msg);
        }

        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }

        if (dir == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "dir");
            throw new EpiIllegalArgumentException(msg);
        }

        // An empty request returns the shared empty array before a cache key is built. This also
        // keeps hashCode's atrs[0] from being read on an empty array.
        if (atrs.length == 0)
        {
            return ZERO_VMAPS;
        }

        GetVMapsForAtrsInputs inputs = new GetVMapsForAtrsInputs(atrs, side, dir,
                addClsMap, addPKMap, addSpecial, keepUniq);
        ValueMap[] cachedVMaps = (ValueMap[]) getVMapsForAtrsCache.get(inputs);
        if (cachedVMaps != null) return cachedVMaps;

        // A request rank above this has no row in the index.
        int maxRank = getMaxMappedRank(side);
        ValueMap[][] vMaps = get2DVMaps(side);
        ArrayList rtn = new ArrayList();
        int[] atrRanks = new int[atrs.length];
        // Ranks are read once up front, so the filter loop below works on plain ints.
        for (int k = 0; k < atrRanks.length; ++k)
        {
            atrRanks[k] = atrs[k].getRank();
        }
        for (int i = 0, len = atrRanks.length; i < len; i++)
        {
            int rank = atrRanks[i];
            if (rank <= maxRank && vMaps[rank] != null)
            {
                for (int j = 0, inner_len = vMaps[rank].length; j < inner_len; j++)
                {
                    ValueMap vMap = vMaps[rank][j];
                    // A ValueMap is kept when its direction allows dir. Class maps are dropped
                    // unless addClsMap is set, and for bothCN a class map in either direction
                    // counts. PK maps are handled the same way with addPKMap. keepUniq skips maps
                    // already taken from an earlier rank.
                    if (vMap != null &&
                        (vMap.getDirection() == Direction.bothCN || vMap.getDirection() == dir) &&
                        (addClsMap || ((dir == Direction.bothCN || !vMap.isClassMap(dir)) &&
                                       (dir != Direction.bothCN || (!vMap.isClassMap(Direction.bizToIntermediateCN) &&
                                                                    !vMap.isClassMap(Direction.intermediateToBizCN))))) &&
                        (addPKMap || ((dir == Direction.bothCN || !vMap.isPKMap(dir)) &&
                                      (dir != Direction.bothCN || (!vMap.isPKMap(Direction.bizToIntermediateCN) &&
                                                                   !vMap.isPKMap(Direction.intermediateToBizCN))))) &&
                        (!keepUniq || (keepUniq && !rtn.contains(vMap))))
                    {
                        rtn.add(vMap);
                    }
                }
            }
        }
        // With addSpecial, the side's own class map is appended last when its direction allows
        // dir, even though class maps were excluded above.
        if (addSpecial)
        {
            ValueMap spcl = null;
            if (side == Side.bizCN)
            {
                spcl = bizClassMap;
            }
            else
            {
                spcl = intermediateClassMap;
            }
            if (spcl != null && (spcl.getDirection() == Direction.bothCN ||
                                 spcl.getDirection() == dir))
            {
                rtn.add(spcl);
            }
        }
        // The filled array is cached and returned, so later identical requests get this same
        // array.
        cachedVMaps = (ValueMap[])rtn.toArray(new ValueMap[rtn.size()]);
        getVMapsForAtrsCache.put(inputs, cachedVMaps);
        return cachedVMaps;
    }

    /**
     * Cache key for getVMapsForAtrs. It compares attributes by identity and position, so the same
     * attributes in a different order make a different key.
     */
    private static class GetVMapsForAtrsInputs {
        private final Attribute[] atrs;
        private final Side side;
        private final Direction dir;
        private final boolean addClsMap;
        private final boolean addPKMap;
        private final boolean addSpecial;
        private final boolean keepUniq;

        private GetVMapsForAtrsInputs(Attribute[] atrs, Side side, Direction dir, boolean addClsMap,
            boolean addPKMap, boolean addSpecial, boolean keepUniq) {
            this.atrs = atrs;
            this.side = side;
            this.dir = dir;
            this.addClsMap = addClsMap;
            this.addPKMap = addPKMap;
            this.addSpecial = addSpecial;
            this.keepUniq = keepUniq;
        }

        public boolean equals(Object obj) {
            if (obj instanceof GetVMapsForAtrsInputs) {
                GetVMapsForAtrsInputs other = (GetVMapsForAtrsInputs) obj;
                if (this.keepUniq == other.keepUniq &&
                    this.addSpecial == other.addSpecial &&
                    this.addPKMap == other.addPKMap &&
                    this.addClsMap == other.addClsMap &&
                    this.dir == other.dir &&
                    this.side == other.side &&
                    this.atrs.length == other.atrs.length) {

                    for (int i = 0; i < this.atrs.length; i++) {
                        if (this.atrs[i] != other.atrs[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts from the first attribute's hash times the array length and multiplies by a fixed
         * power of two for each set flag. Example: intermediate-to-business with only keepUniq set
         * multiplies the base by 2 and then by 64.
         */
        public int hashCode() {
            // ??? This is a poor hashCode.
            int hc = this.atrs[0].hashCode() * this.atrs.length;
            if (this.dir == Direction.intermediateToBizCN) {
                hc *= 2;
            }
            if (this.side == Side.intermediateCN) {
                hc *= 4;
            }
            if (this.addClsMap) {
                hc *= 8;
            }
            if (this.addPKMap) {
                hc *= 16;
            }
            if (this.addSpecial) {
                hc *= 32;
            }
            if (this.keepUniq) {
                hc *= 64;
            }
            return hc;
        }
    }


    /**
     * Suspends the current transaction
     */
    protected void suspendXA()
    {
        // Protected so a subclass can change how transactions are suspended. Every call site here
        // pairs it with resumeXA in a finally block.
        Transaction.suspend();
    }

    /**
     * Resumes the suspended transaction
     */
    protected void resumeXA()
    {
        Transaction.resume();
    }

    public Attribute[] mapObjectNoChecks(Object fromObj, Object toObj,
                                         Attribute[] atrs, Side side,
                                         Direction mappingDir, boolean calcRtn)
        throws DataMapException
    {
        // Leaves out class and PK maps, adds the side's own class map, and removes duplicates, so
        // the selection is the value-carrying maps for the requested attributes.
        ValueMap[] vMaps = getVMapsForAtrs(atrs, side, mappingDir, false, false, true, true);
        if (vMaps.length == 0)
        {   // it is possible that valueMapGroup.length == 0 or select has BO pk CALCULATED attribute(s), and all of value ones have already loaded
            return ZERO_ATRS;
        }
        try
        {
            suspendXA();
            // All selected maps run in one static apply call while the transaction is suspended.
            ValueMap.apply(fromObj, toObj, mappingDir, vMaps);
        }
        finally
        {
            resumeXA();
        }
        // When the caller does not want the result, it skips building the attribute set.
        if (calcRtn == false)
        {
            return ZERO_ATRS;
        }

        Side toSide;
        if (mappingDir == Direction.intermediateToBizCN)
        {
            toSide = Side.bizCN;
        }
        else
        {
            toSide = Side.intermediateCN;
        }
        // Returns the target-side attributes that were written, leaving out the PK rank.
        return getVMapSetAtrs(vMaps, toSide, true);
    }

    public Attribute[] mapObjectsNoChecks (Object[] fromObjs, Object[] toObjs,
                Attribute[] atrs, Side side, Direction dir, boolean calcRtn)
                throws DataMapException
    {
        // This array variant always throws. Batches go through map(Object[], Object[], ...) or
        // mapObjectNoChecks instead.
        throw new EpiUnsupportedOperationException(
                                         getClass().getName() + ".mapObjectsNoChecks()");
    }

    /**
     * Does this map any instance of the passed class on the passed side
     * This method IS thread safe
     */
    private boolean mapsClass(Class cls, Side whichSide)
    {
        // Arrays, primitives and interfaces can never be instances of a mapped class, so they are
        // rejected before the assignability test.
        if (cls == null || cls.isArray() || cls.isPrimitive() || cls.isInterface())
        {
            return false;
        }
        Class clsOfGvnSide = null;
        if (whichSide == Side.bizCN)
        {
            clsOfGvnSide = bizClass;
        }
        else
        {
            clsOfGvnSide = intermediateClass;
        }
        // The superclass rule applies only on the business side of BusinessObject maps, matching
        // getSide.
        if (clsOfGvnSide.isAssignableFrom(cls) ||
            (whichSide == Side.bizCN && mapsBizObj &&
             clsOfGvnSide.getSuperclass().isAssignableFrom(cls)))
        {
            return true;
        }
        return false;
    }

   /**
    * Check the classes that are being mapped between
    * A ResultSet is accepted as the from object
    * This method IS thread safe
    */
    private void checkClasses(Object fromObj, Object toObj, Direction whichWay) throws DataMapException
    {
       Side fromSide, toSide;
       // The direction fixes which object must belong to which side.
       if (whichWay == Direction.intermediateToBizCN)
       {
           fromSide = Side.intermediateCN;
           toSide = Side.bizCN;
       }
       else
       {
           fromSide = Side.bizCN;
           toSide = Side.intermediateCN;
       }

       // A JDBC ResultSet is accepted as the source whatever its class, so rows can be mapped
       // without first wrapping them.
       if (!mapsClass(fromObj.getClass(), fromSide) &&
           !(fromObj instanceof ResultSet) )
       {
           String msg = Msg.def.get(Msg.expDMapClsCN,
                                    fromObj.getClass().getName(),
                                    fromSide.toString());
           throw new DataMapException(this, msg);
       }
       if (!mapsClass(toObj.getClass(), toSide))
       {
           String msg = Msg.def.get(Msg.expDMapClsCN,
                                    toObj.getClass().getName(),
                                    toSide.toString());
           throw new DataMapException(this, msg);
       }
    }

    protected void setAssociatedMaps()
    {
        // EPI maps link business subclasses that share an intermediate class. This needs a
        // business class map, a data store and more than one map for the intermediate class.
        if (isEPIMap)
        {
            if (bizClassMap != null && dataStore != null &&
                getClassMap(Side.intermediateCN) != null)
            {
                ClassDataMapInfo mapInfo = (ClassDataMapInfo)hMap4SrchByIntCls.get(intermediateClass);
                if (mapInfo != null && mapInfo.dMapSet != null &&
                    mapInfo.dMapSet.size() > 1)
                {
                    associatedMaps = new HashMap();
                    for (Iterator it=mapInfo.dMapSet.iterator(); it.hasNext(); )
                    {
                        DataMap map = (DataMap)it.next();
                        // Maps are linked when they use the same DataStore and the same non-null
                        // intermediate PK map instance, and their business classes are related
                        // through a superclass in either direction. They are keyed by business
                        // class, and this map itself is included when it qualifies.
                        if (dataStore == map.getDataStore() && getPKMap(Side.intermediateCN) != null &&
                            getPKMap(Side.intermediateCN) == map.getPKMap(Side.intermediateCN) &&
                            (bizClass.getSuperclass().isAssignableFrom(map.bizClass) ||
                             map.bizClass.getSuperclass().isAssignableFrom(bizClass)))
                        {
                            associatedMaps.put(map.bizClass, map);
                        }
                    }
                }
            }
        }
        else
        {
            // Non-EPI maps link descendants whose parentDataMap chain reaches this map. Each is
            // keyed by the subclass that differs: intermediate or business.
            this.associatedMaps = new HashMap();
            int n = _dataMaps.size();
            for (int i = 0; i < n; i++)
            {
                DataMap map = (DataMap)_dataMaps.get(i);
                if (map != this && map.inheritsFrom(this))
                {
                    if (!intermediateClass.equals(map.intermediateClass) &&
                        intermediateClass.isAssignableFrom(map.intermediateClass) &&
                        bizClass.isAssignableFrom(map.bizClass))
                    {
                        this.associatedMaps.put(map.intermediateClass, map);
                    }
                    if (!bizClass.equals(map.bizClass) &&
                        bizClass.isAssignableFrom(map.bizClass) &&
                        intermediateClass.isAssignableFrom(map.intermediateClass))
                    {
                        this.associatedMaps.put(map.bizClass, map);
                    }
                }
            }
            // An empty result is stored as null, so getAssociateMapForCls skips the lookup and
            // returns this.
            if (this.associatedMaps.isEmpty())
                this.associatedMaps = null;
        }
    }

    private boolean inheritsFrom(DataMap map)
    {
        // Follows the parentDataMap chain upward and answers true when map appears anywhere on it.
        if (this.parentDataMap != null)
        {
            if (parentDataMap == map)
                return true;
            else
                return parentDataMap.inheritsFrom(map);
        }
        return false;
    }

    private Attribute[] vMapsToAttributes(ValueMap[] vMaps, Side side,
                                          Direction dir)
    {
        if (side == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "side");
            throw new EpiIllegalArgumentException(msg);
        }
        int maxMappedRank = -1;
        if (side == Side.bizCN)
        {
            maxMappedRank = maxMappedDmRank;
        }
        else
        {
            maxMappedRank = maxMappedIntRank;
        }
        // Returns the shared empty array when nothing is mapped on this side or no ValueMaps were
        // given. A null direction means all ValueMaps are used.
        if (maxMappedRank == -1 || vMaps == null || vMaps.length == 0)
        {
            return ZERO_ATRS;
        }
        // Attributes are bucketed by rank: the first one seen for a rank is kept and the result
        // comes out sorted by rank. Example: maps with ranks [3,1] and [1,0] give [0,1,3].
        Attribute[] tmp = new Attribute[maxMappedRank + 1];
        int numAtrs = 0;
        for (int i = 0; i < vMaps.length; i++)
        {
            if ((dir == null) ||
                (vMaps[i].getDirection() == dir) ||
                (vMaps[i].getDirection() == Direction.bothCN))
            {
                Attribute[] atrs = vMaps[i].getAtrs(side);
                for (int j = 0; j < atrs.length; j++)
                {
                    int k = atrs[j].getRank();
                    if (tmp[k] == null)
                    {
                        tmp[k] = atrs[j];
                        numAtrs++;
                    }
                }
            }
        }
        Attribute[] rtnAtrs = new Attribute[numAtrs];
        // Compacts the sparse buckets into a dense array in rank order.
        for (int i = 0, j = 0; i < tmp.length && j < numAtrs; i++)
        {
            if (tmp[i] != null)
            {
                rtnAtrs[j++] = tmp[i];
            }
        }
        return rtnAtrs;
    }

    /**
     * Finds unique Attributes in src.
     * exAtr is removed - if match (used to exclude PK)
     * return nxt
     */
    static int addAtrsUniq(Attribute[] src, Attribute[] trg, int nxt, Attribute exAtr)
    {
        // Appends the attributes of src whose rank is not yet in trg, stopping when trg is full.
        // Example: trg [a0,b2] with nxt 2, src [b2,c5] and an excluded rank of 5 adds nothing and
        // returns 2.
        if (exAtr == null)
        {
            for (int i = 0; i < src.length && nxt < trg.length; i++)
            {
                if (atrIndexOf(src[i], trg) == -1)
                {
                    trg[nxt++] = src[i];
                }
            }
        }
        else
        {
            for (int i = 0; i < src.length && nxt < trg.length; i++)
            {
                // The exclusion is by rank, so any attribute with the PK's rank is skipped.
                if ((exAtr.getRank() != src[i].getRank()) &&
                    (atrIndexOf(src[i], trg) == -1))
                {
                    trg[nxt++] = src[i];
                }
            }
        }
        return nxt;
    }

    /**
     * Utilty function, NOT ON ITS OWN THREADSAFE
     * returns instance of passed atr or -1
     */
    static int atrIndexOf(Attribute atr, Attribute[] atrsArry)
    {
        int rank = atr.getRank();
        // The scan stops at the first null because trg is filled from the front. Uniqueness is
        // judged by rank, not by equals.
        for (int i = 0; i < atrsArry.length && atrsArry[i] != null; i++)
        {
            if (rank == atrsArry[i].getRank())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * UTILITY function: pass in an Attribute[] and if a blank Attribute is found then shrink the array
     * assumes blanks only come after real entries
     * This method IS thread safe
     */
    static Attribute[] atrArrayShrink(Attribute[] orig)
    {
        int len = orig.length;
        if (len == 0)
        {
            return orig;
        }
        // Cuts the array at the first null. Example: [a,b,null,null] gives [a,b]. The original
        // array itself is returned when there is no null.
        for (int i = 0; i < len; i++)
        {
            if (orig[i] == null)
            { //is a blank position
                Attribute[] rtn = new Attribute[i];
                if (i != 0)
                {
                    System.arraycopy(orig, 0, rtn, 0, i);
                }
                return rtn;
            }
        }
        return orig;
    }

    public Class getDomainClass()
    {
        // Alias that forwards to the business class accessor.
        return getBizClass();
    }

    public void setDomainClass(Class cls)
    {
        setBizClass(cls);
    }

    public void setDomainPKMap(ValueMap val)
    {
        setBizPKMap(val);
    }

    public void setBizPKMap(ValueMap dmPKMap)
    {
        // Unlike setIntermediatePKMap, this accepts null.
        bizPKMap = dmPKMap;
    }

    public void setIntermediatePKMap(ValueMap intPKMap)
    {
        if (intPKMap == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "intPKMap");
            throw new EpiIllegalArgumentException(msg);
        }
        intermediatePKMap = intPKMap;
    }

    public boolean isValid()
    {
        // A class replaced by DMUnfoundClassResolver means the configuration named a class that
        // could not be loaded.
        if (intermediateClass == DataMapService.DMUnfoundClassResolver.class ||
            bizClass == DataMapService.DMUnfoundClassResolver.class)
            return false;
        return true;
    }

    /**
     * Extends this map with new ValueMaps to a subclass of the intermediate class. Each new map
     * runs one filter through DynamicValueMapApplier. The first call saves a snapshot that
     * resetValueMaps restores.
     */
    public void addDynamicValueMaps(Attribute[][] bizAtrs, Attribute[][] intermediateAtrs,
                                    Direction[] direction, DynamicFilter[] filter,
                                    Class extendedIntermidateCls)
    {
        if (bizAtrs == null)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "bizAtrs");
            throw new EpiIllegalArgumentException(msg);
        }

        // All four arrays run in parallel, so entry i of each describes the same new ValueMap.
        int len = bizAtrs.length;
        if (intermediateAtrs == null || intermediateAtrs.length != len)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "intermediateAtrs");
            throw new EpiIllegalArgumentException(msg);
        }
        if (direction == null || direction.length != len)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "direction");
            throw new EpiIllegalArgumentException(msg);
        }
        if (filter == null || filter.length != len)
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "filter");
            throw new EpiIllegalArgumentException(msg);
        }
        // The extended class must be the current intermediate class or a subclass of it, so
        // existing ValueMaps still apply to it.
        if (extendedIntermidateCls == null || !intermediateClass.isAssignableFrom(extendedIntermidateCls))
        {
            String msg = Msg.def.get(Msg.expInvArgCN, "extendedIntermidateCls");
            throw new EpiIllegalArgumentException(msg);
        }

        for (int i = 0; i < len; i++)
        {
            for (int j = 0; j < bizAtrs[i].length; j++)
            {
                // Each business attribute must be declared in bizClass or one of its superclasses.
                if (!bizAtrs[i][j].getDeclaringClass().isAssignableFrom(bizClass))
                {
                    String msg = Msg.def.get(Msg.expInvArgCN, "bizAtrs");
                    throw new EpiIllegalArgumentException(msg);
                }
            }
            for (int j = 0; j < intermediateAtrs[i].length; j++)
            {
                if (!intermediateAtrs[i][j].getDeclaringClass().isAssignableFrom(extendedIntermidateCls))
                {
                    String msg = Msg.def.get(Msg.expInvArgCN, "intermediateAtrs");
                    throw new EpiIllegalArgumentException(msg);
                }
            }
            // Each new ValueMap needs exactly one direction, and that direction must be allowed by
            // the map's own direction.
            if (direction[i] == Direction.bothCN ||
                (this.direction != Direction.bothCN && this.direction != direction[i]))
            {
                String msg = Msg.def.get(Msg.expInvArgCN, "direction");
                throw new EpiIllegalArgumentException(msg);
            }
        }

        // The snapshot is taken only once, so after several extensions resetValueMaps still
        // returns to the state before the first one.
        saveSnapshot();
        // The map is removed from the old intermediate class's entry before the class is replaced,
        // or it would stay listed there.
        ClassDataMapInfo mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intermediateClass);
        mapInfoForInt.removeDMap(this, Side.intermediateCN);
        if (!mapInfoForInt.hasDMaps())
            hMap4SrchByIntCls.remove(intermediateClass);

        intermediateClass = extendedIntermidateCls;

        // New applier indexes start after every index in use, and DynamicValueMapApplier subtracts
        // the offset to find the filter. Example: a highest index of 7 gives offset 8, so the
        // third new map uses index 10 and filter 2.
        int offset = getMaxApplierIndex() + 1;
        ValueMapApplier applierExt = new DynamicValueMapApplier(filter, offset);
        ValueMap[] newValueMaps = new ValueMap[len];
        final List fromBizVMs = new ArrayList(len);
        final List fromIntVMs = new ArrayList(len);
        int maxBizExtRank = -1;
        int maxIntExtRank = -1;
        final Collection[] vMapColsByBiz = new Collection[getMaxAtrRankForCls(bizClass) + 1];
        final Collection[] vMapColsByInt = new Collection[getMaxAtrRankForCls(intermediateClass) + 1];
        for (int i = 0; i < len; i++)
        {
            int toInt, toBiz;
            final Direction dir = direction[i];
            // The new map carries an applier index only for the direction it runs. The unused
            // direction gets -1.
            if (dir == Direction.bizToIntermediateCN)
            {
                toInt = offset + i;
                toBiz = -1;
            }
            else
            {
                toBiz = offset + i;
                toInt = -1;
            }
            ValueMap vmap = new ValueMap(ValueMapKind.normalCN, dir, bizAtrs[i], intermediateAtrs[i], toBiz, toInt);
            // Set explicitly so these maps use the filter applier and not this DataMap's main
            // applier.
            vmap.setValueMapApplier(applierExt);

            if (direction[i] == Direction.bothCN ||
                direction[i] == Direction.bizToIntermediateCN)
                fromBizVMs.add(vmap);
            if (direction[i] == Direction.bothCN ||
                direction[i] == Direction.intermediateToBizCN)
                fromIntVMs.add(vmap);

            int dmRank = addVMap(vMapColsByBiz, vmap, Side.bizCN);
            if (maxBizExtRank < dmRank)
                maxBizExtRank = dmRank;
            int intRank = addVMap(vMapColsByInt, vmap, Side.intermediateCN);
            if (maxIntExtRank < intRank)
                maxIntExtRank = intRank;

            newValueMaps[i] = vmap;
        }
        // The append calls build new arrays and do not write into the old ones, because
        // copySnapshot shares those arrays with the snapshot.
        allValueMaps = append(allValueMaps, newValueMaps);
        // Only maps that run from intermediate to business join the group.
        valueMapGroup = append(valueMapGroup, fromIntVMs);
        allValueMapsFromBiz = append(allValueMapsFromBiz, fromBizVMs);
        allValueMapsFromInt = append(allValueMapsFromInt, fromIntVMs);
        if (maxMappedDmRank < maxBizExtRank)
            maxMappedDmRank = maxBizExtRank;
        if (maxMappedIntRank < maxIntExtRank)
            maxMappedIntRank = maxIntExtRank;
        // The derived attribute sets are rebuilt from the extended arrays, in the same order
        // endData uses.
        mappedBizAtrs =  vMapsToAttributes(allValueMaps, Side.bizCN, null);
        groupedAtrs = vMapsToAttributes(valueMapGroup, Side.bizCN, null);
        unGroupedAtrs = DataStore.pruneReadAttributes(mappedBizAtrs, groupedAtrs);
        // A new outer array is needed because the two-dimensional append replaces rows in place,
        // and the current outer array is shared with the snapshot.
        valueMapsByBiz = clone(valueMapsByBiz);
        valueMapsByIntm = clone(valueMapsByIntm);
        valueMapsByBiz = append(valueMapsByBiz, vMapColsByBiz, maxMappedDmRank);
        valueMapsByIntm = append(valueMapsByIntm, vMapColsByInt, maxMappedIntRank);

        // The business class is unchanged, so its search entry is refreshed in place.
        ClassDataMapInfo mapInfoForBiz = (ClassDataMapInfo)hMap4SrchByDmCls.get(bizClass);
        mapInfoForBiz.updateDMap(this, Side.bizCN);

        // The map is registered under the extended class, creating that entry when it does not
        // exist yet.
        mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intermediateClass);
        if (mapInfoForInt == null)
        {
            mapInfoForInt = new ClassDataMapInfo(intermediateClass);
            hMap4SrchByIntCls.put(intermediateClass, mapInfoForInt);
        }
        mapInfoForInt.addDMap(this, Side.intermediateCN);

        // Both memos are keyed on the old indexes, so they are cleared once the indexes change.
        getVMapSetAtrsCache.clear();
        getVMapsForAtrsCache.clear();
    }

    public void resetValueMaps()
    {
        // The map is removed from the extended class's entry before the snapshot brings back the
        // original intermediate class.
        ClassDataMapInfo mapInfoForBiz = (ClassDataMapInfo)hMap4SrchByDmCls.get(bizClass);
        mapInfoForBiz.removeDMap(this, Side.bizCN);

        ClassDataMapInfo mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intermediateClass);
        mapInfoForInt.removeDMap(this, Side.intermediateCN);
        if (!mapInfoForInt.hasDMaps())
            hMap4SrchByIntCls.remove(intermediateClass);

        // Throws UnsupportedOperationException when there is no snapshot, either because the map
        // was never extended or because it was already reset, since restoring removes the
        // snapshot.
        restoreFromSnapshot();

        // The map is registered again under the restored intermediate class, creating the entry if
        // the extension had removed it.
        mapInfoForBiz.addDMap(this, Side.bizCN);
        mapInfoForInt = (ClassDataMapInfo)hMap4SrchByIntCls.get(intermediateClass);
        if (mapInfoForInt == null)
        {
            mapInfoForInt = new ClassDataMapInfo(intermediateClass);
            hMap4SrchByIntCls.put(intermediateClass, mapInfoForInt);
        }
        mapInfoForInt.addDMap(this, Side.intermediateCN);

        getVMapSetAtrsCache.clear();
        getVMapsForAtrsCache.clear();
    }

    private void saveSnapshot()
    {
        // The snapshot is kept in the name registry under a prefixed key, so it survives until
        // resetValueMaps removes it.
        final String snapShotKey = getSnapshotKey();
        if (!_dataMapsByName.containsKey(snapShotKey))
        {
            final DataMap snapshot = new DataMap();
            copySnapshot(this, snapshot);
            _dataMapsByName.put(snapShotKey, snapshot);
        }
    }

    private void restoreFromSnapshot()
    {
        final String snapShotKey = getSnapshotKey();
        // Removing the snapshot on restore means the next extension takes a new one.
        final DataMap snapshot = (DataMap) _dataMapsByName.remove(snapShotKey);
        if (snapshot == null)
            throw new UnsupportedOperationException();
        copySnapshot(snapshot, this);
    }

    private String getSnapshotKey()
    {
        return "@@snapshot@@" + getName();
    }

    private static void copySnapshot(DataMap from, DataMap to)
    {
        // Copies references only. Constraints, class and PK maps, iterators and appliers are not
        // copied because addDynamicValueMaps never changes them.
        to.intermediateClass = from.intermediateClass;
        to.allValueMaps = from.allValueMaps;
        to.valueMapGroup = from.valueMapGroup;
        to.allValueMapsFromBiz = from.allValueMapsFromBiz;
        to.allValueMapsFromInt = from.allValueMapsFromInt;
        to.mappedBizAtrs = from.mappedBizAtrs;
        to.groupedAtrs = from.groupedAtrs;
        to.unGroupedAtrs = from.unGroupedAtrs;
        to.maxMappedDmRank = from.maxMappedDmRank;
        to.maxMappedIntRank = from.maxMappedIntRank;
        to.valueMapsByBiz = from.valueMapsByBiz;
        to.valueMapsByIntm = from.valueMapsByIntm;
    }

    private ValueMap[] append(ValueMap[] arr, Collection c)
    {
        // Returns a new array of arr followed by the collection's elements in iteration order.
        final ValueMap[] ret = new ValueMap[arr.length + c.size()];
        System.arraycopy(arr, 0, ret, 0, arr.length);

        int i = 0;
        for (final Iterator it = c.iterator(); it.hasNext(); i++)
        {
            final ValueMap vmap = (ValueMap)it.next();
            ret[arr.length + i] = vmap;
        }
        return ret;
    }

    private ValueMap[] append(ValueMap[] arr1, ValueMap[] arr2)
    {
        final ValueMap[] ret = new ValueMap[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        return ret;
    }

    private ValueMap[][] append(ValueMap[][] arr2d, Collection[] cols, int maxIndex)
    {
        // The outer array grows to maxIndex + 1 when needed. Example: 4 rows with maxIndex 6 gives
        // 7 rows, the new ones null until filled.
        if (maxIndex >= arr2d.length)
        {
            final ValueMap[][] newArr = new ValueMap[maxIndex + 1][];
            System.arraycopy(arr2d, 0, newArr, 0, arr2d.length);
            arr2d = newArr;
        }

        for (int i = 0; i < cols.length; i++)
        {
            final Collection c = cols[i];
            if (c == null)
                continue;
            // A missing row is treated as empty before the collection is appended to it.
            final ValueMap[] vmaps = (arr2d[i] == null) ? ZERO_VMAPS : arr2d[i];
            arr2d[i] = append(vmaps, c);
        }
        return arr2d;
    }

    private ValueMap[][] clone(ValueMap[][] arr2d)
    {
        // Copies the outer array and every non-null row, and keeps null rows as null.
        final ValueMap[][] ret = new ValueMap[arr2d.length][];
        for (int i = 0; i < arr2d.length; i++)
        {
            if (arr2d[i] == null) continue;
            ret[i] = new ValueMap[arr2d[i].length];
            System.arraycopy(arr2d[i], 0, ret[i], 0, arr2d[i].length);
        }
        return ret;
    }

    private int getMaxApplierIndex()
    {
        // Scans the to-business and to-intermediate method indexes of every ValueMap and the six
        // routine indexes. -1 means none is used, which makes the dynamic offset 0.
        int max = -1;
        for (int i = 0; i < allValueMaps.length; i++)
        {
            final ValueMap vmap = allValueMaps[i];
            final int bizToInt = vmap.getToIntermediateMethodIndex();
            if (bizToInt > max) max = bizToInt;
            final int intToBiz = vmap.getToBizMethodIndex();
            if (intToBiz > max) max = intToBiz;
        }

        final int[] otherIndexes = {
            bizDefValueIndex,      bizValidAtrsIndex,
            bizValidObjIndex,      intDefValueIndex,
            intValidAtrsIndex,     intValidObjIndex
        };

        for (int i = 0; i < otherIndexes.length; i++)
        {
            if (otherIndexes[i] > max) max = otherIndexes[i];
        }
        return max;
    }

    /**
     * Serves only the dynamic ValueMaps: map index offset + i runs filter i. Paging is fixed at
     * page 0, size 0 meaning load all, and a page condition that is always met.
     */
    private static class DynamicValueMapApplier implements ValueMapApplier
    {
        private final DynamicFilter[] dynamicFilters;
        private final int offset;
        DynamicValueMapApplier(DynamicFilter[] dynamicFilters, int offset)
        {
            this.dynamicFilters = dynamicFilters;
            this.offset = offset;
        }

        public Object apply(int mapIndex, Object fromObj, Object toObj) throws Exception
        {
            // The filter writes into toObj itself, so the return value is always null.
            dynamicFilters[mapIndex - offset].apply(fromObj, toObj);
            return null;
        }

        public int getPageNumber(Direction direction) throws Exception
        {
            return 0;
        }
        public int getPageSize(Direction direction) throws Exception
        {
            return 0;
        }
        public boolean isPageConditionMet(Object obj, Direction direction) throws Exception
        {
            return true;
        }
    }
}
