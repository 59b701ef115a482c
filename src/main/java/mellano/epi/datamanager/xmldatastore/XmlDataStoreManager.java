package mellano.epi.datamanager.xmldatastore;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.DataStoreException;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.Side;
import mellano.epi.datamanager.ValueMap;
import mellano.epi.datamanager.xmldatastore.filter.FilterUtility;
import mellano.epi.datamanager.xmldatastore.filter.XmlApplier;
import mellano.epi.datamanager.xmldatastore.filter.XmlConverterManager;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.reflect.Attachment;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.Persistent;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.ListSet;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.util.UniqueList;
import mellano.epi.xml.Generator;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.Processor;
import mellano.epi.xml.XmlAttribute;
import mellano.epi.xml.XmlElement;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.XmlEntityResolver;
import mellano.epi.xml.internal.ISO8859Encoding;
import mellano.epi.xml.internal.UTF16Encoding;
import mellano.epi.xml.internal.UTF8Encoding;
import mellano.epi.xml.internal.XmlElementCls;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
This class supports mapping between XML classes and data objects from an arbitrary data store.
@see mellano.epi.xml.Grammar
@see mellano.epi.xml.Generator
@see mellano.epi.xml.Processor
*/
public class XmlDataStoreManager extends ConfigurableCls implements XmlDataStoreManagerMBean, Registerable
{
    private static final Log  log = LogManagerCls.findLog(XmlDataStoreManager.class);

    private static final MappingContext noopMappingContextCN = new NoopMappingContext();

    private static final String elementClassCN = "ElementType";

    protected static final String encodingFlagCN = "Encoding";
    protected static final String useTrnSuspendCN = "UseTransactionSuspend";
    protected static final String useQueryCN = "UseQueryLookup";
    protected static final String  intConstraintNullCN = "AllowNullIntermediateConstraint";
    protected static final String dmnConstraintNullCN = "AllowNullDomainConstraint";
    protected static final String dataStoreNameFlagCN = "XmlDataStoreList",
                                   cachedSystemIdFlagCN = "ResolvedEntityCache",
                                   fileCN = "file:/", slashCN = "/";
    public final boolean useTransactionSuspend, useQueryLookup;

    protected final EntityResolver resolver;
    protected XmlEncoding encoding = null;
    protected EncodingType encodingType = null;
    private boolean savedSystemId = true;

    protected final List dataStores = new ArrayList();
    protected final List converters = new ArrayList();
    /**
     * classMaps maps a from-class to a map from to-class to DataMap, and also holds the assignable
     * fallbacks cached by getDataMap. fromClassMaps maps a from-class to its maps in registration
     * order.
     */
    protected final Map classMaps = new HashMap(), fromClassMaps = new HashMap();
    private final HashMap startupMap;
    protected final boolean setIfIntConstraintIsNull;
    protected final boolean setIfDmnConstraintIsNull;
    /**
     * Holds three kinds of keys. Element classes and original grammars map to a user grammar.
     * Location strings map to a nested map from original grammar to user grammar.
     */
    protected final Map custGrammars = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

    /**
     * Reads the startup settings. UseTransactionSuspend, UseQueryLookup and Encoding are required,
     * and a missing one throws ManagementException. A value of the wrong type throws
     * ClassCastException from the cast instead.
     */
    public XmlDataStoreManager(HashMap initialSettings) throws ManagementException
    {
    	super(initialSettings);
        // The settings map is kept by reference, not copied.
        startupMap = initialSettings;

        Boolean bool = (Boolean)startupMap.get(useTrnSuspendCN);
        if (bool == null)
        {
            throw new ManagementException(Msg.def.get(36));
        }

        useTransactionSuspend = bool.booleanValue();

        bool = (Boolean)startupMap.get(useQueryCN);
        if (bool == null)
        {
            throw new ManagementException(Msg.def.get(35));
        }

        useQueryLookup = bool.booleanValue();

        String encodingStr = (String)startupMap.get(encodingFlagCN);
        if (encodingStr == null)
        {
            throw new ManagementException(Msg.def.get(3));
        }

        try
        {
            // The encoding name is trimmed before the enum lookup. An unknown name surfaces as a
            // ManagementException carrying the lookup failure.
            encodingType = EncodingType.valueOf(encodingStr.trim());
        }
        catch (Exception e)
        {
            throw new ManagementException(e.getMessage(), e);
        }

        // Values 0, 1 and 2 select the ISO-8859, UTF-16 and UTF-8 encodings. Any other value
        // aborts construction.
        switch(encodingType.getValue())
        {
            case EncodingType.ISO8859EnumValCN:  encoding = new ISO8859Encoding();
                     break;
            case EncodingType.UTF16EnumValCN:  encoding = new UTF16Encoding();
                     break;
            case EncodingType.UTF8EnumValCN:  encoding = new UTF8Encoding();
                     break;
            default: throw new ManagementException(Msg.def.get(11,
                                    EncodingType.class.getName(), encodingType.toString()));
        }

        // Flags controlling null constraint matching for the domain and intermediate sides.
        bool = (Boolean)startupMap.get(dmnConstraintNullCN);
        // A missing key leaves the setting false. The single-object getEqualOrCreate shows where
        // each one applies.
        if (bool == null)
        {
            setIfDmnConstraintIsNull = false;
        }
        else
        {
            setIfDmnConstraintIsNull = bool.booleanValue();
        }

        bool = (Boolean)startupMap.get(intConstraintNullCN);

        if (bool == null)
        {
            setIfIntConstraintIsNull = false;
        }
        else
        {
            setIfIntConstraintIsNull = bool.booleanValue();
        }

        // ResolvedEntityCache is optional, and the field keeps its initial true when the key is
        // absent.
        bool = (Boolean)startupMap.get(cachedSystemIdFlagCN);
        if (bool != null)
        {
            savedSystemId = bool.booleanValue();
        }

        // Created last because it reads savedSystemId, which the setting above may have changed.
        resolver = new XmlEntityResolver(savedSystemId);
    }

    public Collection getXmlConverters()
    {
        return Collections.unmodifiableCollection(converters);
    }


    /**
     * Returns the converter associated with the given name.
     *
     * @param   name   the name of the converter.
     * @return  an instance of XmlConverterManager for the given name.
     *          Null for unknown name.
     */
    public XmlConverterManager getConverterByName(String name)
    {
        // Scans in registration order, and the first converter with an equal name wins. A null
        // name never matches.
        int n = converters.size();

        for (int i = 0; i < n; i++)
        {
            XmlConverterManager conv = (XmlConverterManager)converters.get(i);
            if (conv.getConverterName().equals(name))
            {
                return conv;
            }
        }

        return null;
    }

    /**
     * Returns the converter associated with the given datastore name.
     *
     * @param   name   the name of the datastore.
     * @return  an instance of XmlConverterManager for the given data store name.
     *          Null for unknown name.
     */
    public XmlConverterManager getConverterByDataStoreName(String name)
    {
        // The first data store with an equal name supplies the converter. A null name never
        // matches, since equals(null) is false.
        int n = dataStores.size();

        for (int i = 0; i < n; i++)
        {
            XmlDataStore ds = (XmlDataStore)dataStores.get(i);
            if (ds.getName().equals(name))
            {
                return ds.getConverter();
            }
        }

        return null;
    }

    public final XmlConverterManager getCurrentConverter() throws DataStoreException
    {
        // mapNoCheck sets the session converter only for the duration of a mapping, so outside one
        // this normally throws.
        EpiSessionContext session = EpiSessionContext.getCurrentSession();
        XmlConverterManager converter = session.getXmlConverter();

        if (converter == null)
        {
            throw new DataStoreException(Msg.def.get(33,session.toString()));
        }

        return converter;
    }

    /**
     * Used when the session has no mapping context. It accepts no extra objects and reports none,
     * so _mapToIntermediate makes exactly one pass. The returned collection is one shared instance
     * and must stay empty.
     */
    private static class NoopMappingContext implements MappingContext
    {
        private static final Collection emptyCollCN = new ArrayList();

        @Override
        public XmlElement setRootElement(final XmlElement rootObj)
        {
            return null;
        }

        @Override
        public XmlElement getRootElement()
        {
            return null;
        }

        @Override
        public boolean addExtraObject(final Object obj)
        {
            return false;
        }

        @Override
        public Collection removeExtraObjects()
        {
            return emptyCollCN;
        }

        @Override
        public void done() throws DataMapException
        {
        }
    }

    /**
    Returns the string name of the structural encoding used by the manager.
    */
    @Override
    public String getEncodingName()
    {
        return encodingType.toString();
    }

    /**
    Returns the list of all of the currently initialized and registered XmlDataStore collections.
    @see mellano.epi.datamanager.xmldatastore.XmlDataStore
    */
    @Override
    public String[] getXmlDataStoreNames()
    {
    	// Names come from each store's toString, in registration order.
    	int n = dataStores.size();
    	String[] names = new String[n];

    	for (int i = 0; i < n; i++)
    	{
            names[i] = dataStores.get(i).toString();
    	}

    	return names;
    }

    /**
     * Returns the useTransactionSuspend flag.
     * @return the useTransactionSuspend flag.
     */
    @Override
    public boolean getUseTransactionSuspend()
    {
        return useTransactionSuspend;
    }

    /**
     * Returns the useQueryLookup flag.
     * @return the useQueryLookup flag.
     */
    @Override
    public boolean getUseQueryLookup()
    {
        return useQueryLookup;
    }

    /**
    Implements the null intermediate constraint lookup hint method.
    */
    @Override
    public boolean isNullIntermediateConstraintAllowed()
    {
        return setIfIntConstraintIsNull;
    }

    /**
    Implements the null business constraint lookup hint method.
    */
    @Override
    public boolean isNullBizConstraintAllowed()
    {
        return setIfDmnConstraintIsNull;
    }

    /**
     Implements the resolved entity cache hint method.
     */
     @Override
     public boolean isResolvedEntityCached()
     {
         return savedSystemId;
     }

    /**
     Sets this XmlDataStoreManager as the singleton instance in the
     {@link mellano.epi.datamanager.xmldatastore.XmlDataStoreManagerFactory},
     and registers it with FilterUtility and XmlApplier.
     */
    @Override
    public void register() throws ManagementException
    {
    	// The factory is set first. If a later registration throws SingletonAlreadySetException,
    	// the earlier registrations stay in place.
    	try
        {
            XmlDataStoreManagerFactory.set(this);
            FilterUtility.setXmlDataStoreManager(this);
            XmlApplier.setXmlDataStoreManager(this);

        }
        catch(SingletonAlreadySetException e)
        {
            throw new ManagementException(e.getMessage(), e);
        }
    }

    public String generateSubXml(XmlElement xmlObj, boolean justXmlData) throws DataStoreException
    {
        // Passing null leaves the empty-string policy unset. The overload below passes TRUE or
        // FALSE explicitly, so Generator.setEmptyStringPolicy receives three distinct states.
        return generateSubXmlInternal(xmlObj, justXmlData, null);
    }

    /**
     @param ignoreEmptyString -- set true if empty string should be ignored
    */
    public String generateSubXml(XmlElement xmlObj, boolean justXmlData, boolean ignoreEmptyString) throws DataStoreException
    {
        if (ignoreEmptyString)
        {
            return generateSubXmlInternal(xmlObj, justXmlData, Boolean.TRUE);
        }
        else return generateSubXmlInternal(xmlObj, justXmlData, Boolean.FALSE);
    }

    /**
     * DataManager facade support method which generates string from XmlElement
     * tree.
     * @param xmlObj -- xml element value
     * @param justXmlData -- workspace generation control argument, if true,
     *                       no workspace information is generated.
     * @param ignoreEmptyString -- set true if empty string should be ignored
     */
    protected String generateSubXmlInternal(XmlElement xmlObj, boolean justXmlData, Boolean ignoreEmptyString) throws DataStoreException
    {
    	if (xmlObj == null)
    	{
        throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlObj"));
    	}

    	// The user grammar is cached per root element class. With no grammar, the generator runs
    	// without one.
    	Grammar xmlGrm = getUserGrammar(xmlObj);
    	Generator generator = new Generator();
        generator.setJustXmlData(justXmlData);
        generator.setEmptyStringPolicy(ignoreEmptyString);
    	StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

    	try
    	{
    		if (xmlGrm == null)
    		{
        generator.generate(xmlObj, printWriter);
    		}
    		else
    		{
        generator.generate(xmlObj, xmlGrm, printWriter);
    		}
    	}
    	catch (Exception e)
    	{
        throw new DataMapException(Msg.def.get(5, e.getMessage()), e);
    	}

    	return stringWriter.toString();
    }

    /**
    Using the provided XmlDataMap, map the source object to the
    target object, using the provided direction.
    Only perforems mapping, does NOT do any type checking on any involved class.
    */
    public final void mapNoCheck (Object bizObj, Object intObj, Direction whichWay, DataMap creatorDm) throws DataMapException
    {
        // Arguments are always the biz object first and the intermediate object second, whatever
        // the direction. Both are dereferenced, so a null throws NullPointerException. Any
        // direction other than bizToIntermediateCN, bothCN included, takes the intermediate-to-biz
        // branch.
        final Class bizCls = bizObj.getClass(), intCls = intObj.getClass();
        DataMap dm;

        if (whichWay == Direction.bizToIntermediateCN)
        {
            // For biz to intermediate, an explicit creatorDm takes precedence over the registered
            // lookup.
            if (creatorDm == null)
            {
                dm = getDataMap(bizCls, intCls);
                if (dm == null)
                {
        throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
                }
            }
            else dm = creatorDm;

            EpiSessionContext session = EpiSessionContext.getCurrentSession();
            // The data map must belong to an XmlDataStore. Any other store type fails here with
            // ClassCastException.
            final XmlDataStore ds = (XmlDataStore)dm.getDataStore();
            // The map's converter is installed on the session for the duration of the mapping, and
            // the previous one is restored in finally. Nested calls made while mapping therefore
            // restore their caller's converter, and getCurrentConverter sees the innermost active
            // one.
            final XmlConverterManager oldConverter = session.setXmlConverter(ds.getConverter());

            try
            {
                dm.mapAllNoChecks(bizObj, intObj, whichWay);
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                // Every Throwable is rewrapped into a new DataMapException, including Errors and
                // DataMapExceptions thrown by nested mappings.
                throw new DataMapException(thr.getMessage(), thr);
            }
            finally
            {
                session.setXmlConverter(oldConverter);
            }
        }
        else
        {
            // For intermediate to biz the precedence is reversed. The registered map from the
            // intermediate class wins, and creatorDm is used only when no map is registered.
            dm = getDataMap(intCls, bizCls);
            if (dm == null)
            {
                if (creatorDm == null)
        throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
                else dm = creatorDm;
            }

            EpiSessionContext session = EpiSessionContext.getCurrentSession();
            final XmlDataStore ds = (XmlDataStore)dm.getDataStore();
            final XmlConverterManager oldConverter = session.setXmlConverter(ds.getConverter());

            try
            {
                dm.mapAllNoChecks(intObj, bizObj, whichWay);
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                throw new DataMapException(thr.getMessage(), thr);
            }
            finally
            {
                session.setXmlConverter(oldConverter);
            }
        }
    }

    public DataMap getDataMap(Class bizCls, Class intCls, Side fromSide)
    {
        // The side names the mapping source. For bizCN the search runs from bizCls to intCls;
        // otherwise the arguments are swapped.
        if (fromSide == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"fromSide"));
        }

        if (fromSide == Side.bizCN)
        {
        	return getDataMap(bizCls, intCls);
        }
        else return getDataMap(intCls, bizCls);
    }

    /** search mappings using the target class first; if not found, use a mapping to a class assignable to the target class and cache it. */
    public DataMap getDataMap(Class fromCls, Class toCls)
    {
        if (fromCls == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"fromCls"));
        }

        if (toCls == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"toCls"));
        }

         DataMap dm = null;
         // Lookup has two levels: classMaps maps a from-class to a map from to-class to DataMap.
         // There is no fallback on the from-class side, so an unregistered subclass of a
         // registered from-class finds nothing. addMapSearch does register each biz class's
         // superclass as well.
         Map allClsMaps = (Map)classMaps.get(fromCls);

         if (allClsMaps != null)
         {
             synchronized(allClsMaps)
             {
                 dm = (DataMap)allClsMaps.get(toCls);
             }
             if (dm == null)
             {
                 // Fallback when there is no exact hit: the first registered to-class that is
                 // assignable to toCls is used and cached under toCls, so later lookups hit
                 // directly. When several qualify, HashMap iteration order decides which is
                 // cached. When none qualifies the result stays null and nothing is cached.
                 Collection keys = allClsMaps.keySet();

                 synchronized(allClsMaps)
                 {
                     for (Iterator it = keys.iterator(); it.hasNext(); )
                     {
                            Class cls = (Class)it.next();
                            if (toCls.isAssignableFrom(cls))
                            {
                                dm = (DataMap)allClsMaps.get(cls);
                                // The break must stay right after put. Adding a new key changes
                                // the map's structure, and a further next() on this key-set
                                // iterator would throw ConcurrentModificationException.
                                allClsMaps.put(toCls, dm);
                                break;
                            }
                     }
                 }
             }
         }

         return dm;
    }

    public Collection getDataMaps(Class fromCls)
    {
       // Returns the live registration list, not a copy, or null when nothing is registered from
       // that class.
       return (Collection)fromClassMaps.get(fromCls);
    }

    public DataMap getFirstDataMap(Class fromCls) throws DataMapException
    {
        Collection maps = getDataMaps(fromCls);
        // In this class a list is created only together with its first entry, so a non-null list
        // has at least one element. The earliest registered map for the class is returned.
        if (maps != null)
        {
            return (DataMap)maps.iterator().next();
        }
        else return null;
    }

    /**
    Special event-driven method which will create an entry in the biz object
    Collection attribute for every element XML object entry found in the
    given Int object Collection attribute. If a duplicate exists, then
    the corresponding biz object is not created.

    @param   fromObj   the xml root object that is associated with the int to biz mapping.
    @param   toObj     the xml root object that is associated with the int to biz mapping.
    @return Collection  null if object already exists, else returns update collection
                        with target object appended to the end of current collection.
    */
    public final Collection xmlToBizs(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
        XmlElement intObj = (XmlElement)intAtr.get(fromObj);
        if (intObj == null)
        {
        	return null;
        }

	    // The element class of the biz collection comes from the ElementType attachment on the biz
	    // attribute, not from the collection's contents.
	    final Class bizCls = findElementClass(bizAtr.getDeclaringClass(), bizAtr.getName());
        final Collection bizObjs = (Collection)getTargetObject(toObj, bizAtr);
        final Class intCls = intObj.getClass();
        final DataMap dm = getDataMap(intCls, bizCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
        }

        // With selectFirst, the XML is mapped onto the first existing biz element and the
        // collection is left as it is, so null is returned.
        if (((XmlDataMap)dm).isSelectFirst() && bizObjs!=null && !bizObjs.isEmpty())
        {
            mapNoCheck(bizObjs.iterator().next(), intObj, Direction.intermediateToBizCN, dm);
            return null;
        }

        final Object bizObj = getEqualOrCreate(intObj, bizObjs, dm, Direction.intermediateToBizCN,
                                               Side.intermediateCN, true);
        mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

        // A new collection is returned only when an object was added. It is built from the
        // attribute's declared type, holding the existing members followed by the new one. The
        // caller's collection is not modified, and null means no change.
        if (bizObjs == null || !bizObjs.contains(bizObj))
        {
            Collection newObjs = createCollectionByType(bizAtr.getType());
            if (bizObjs != null) newObjs.addAll(bizObjs);
            newObjs.add(bizObj);

            return newObjs;
        }

        return null;
    }

    /**
     * Special event-driven method which will create an entry in the int object
     * Collection attribute for the biz object found in the given biz attribute.
     * If an equal int object already exists, then it is mapped and no new entry
     * is created.
     * @param   fromObj -- biz root object
     * @param   toObj -- int root object
     * @return TypedCollection  updated collection if an object was created, else null.
     */
    public final TypedCollection bizToXmls(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
	    Object bizObj = bizAtr.get(fromObj);
	    if (bizObj == null)
        {
        	return null;
        }

	    final Class bizCls = bizObj.getClass();
        final TypedCollection intObjs = (TypedCollection)getTargetObject(toObj, intAtr);
        final Class intCls;
        // The element class comes from the existing collection's content type when there is one,
        // otherwise from the attribute's ElementType attachment.
        if (intObjs == null)
        {
            intCls = findElementClass(intAtr.getDeclaringClass(), intAtr.getName());
        }
        else intCls = intObjs.getContentType();
	    DataMap dm = getDataMap(bizCls, intCls);

        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
        }

        if (((XmlDataMap)dm).isSelectFirst() && intObjs!=null && !intObjs.isEmpty())
        {
        	XmlElement intObj = (XmlElement)intObjs.iterator().next();
            mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
            return null;
        }

        XmlElement intObj = (XmlElement)getEqualOrCreate(bizObj, intObjs, dm,
                                                          Direction.bizToIntermediateCN,
                                                          Side.bizCN, true);
        mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);

        // The new TypedList holds the old members and then the new one. The existing collection is
        // not modified.
        if (intObjs == null || !intObjs.contains(intObj))
        {
            TypedCollection newObjs = new TypedList(intCls);
            if (intObjs != null) newObjs.addAll(intObjs);
            newObjs.add(intObj);

            return newObjs;
        }

        return null;
    }

	/**
     * Create a single biz object given the source XmlElement object.
     * If object equal to source XmlElement object is found in the target biz
     * object entry, then this biz object is returned instead of a new biz object.
     */
    public final Object xmlToBiz(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
	    XmlElement intObj = (XmlElement)intAtr.get(fromObj);
        if (intObj == null)
        {
        	return null;
        }

        // The attribute's declared type is the target class. getDataMap falls back to a map
        // registered for a class assignable to it.
        final Class bizCls = bizAtr.getType(), intCls = intObj.getClass();
        final DataMap dm = getDataMap(intCls, bizCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
        }

        // targetObj is typed Object, so the single-object getEqualOrCreate runs. An existing biz
        // value is reused when it matches; otherwise a new object is created.
        final Object targetObj = getTargetObject(toObj, bizAtr);
        final Object bizObj =
        getEqualOrCreate(intObj, targetObj, dm, Direction.intermediateToBizCN, Side.intermediateCN, true);
        mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

        return bizObj;
    }

    /**
    Special event-driven method which will create an XML object in the int object for
    the given biz object. If object equal to source/target biz object is found in the
    target XML object entry, then this XML object is returned instead of a new XML object.
    */
    public final XmlElement bizToXml( AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
       	Object bizObj = bizAtr.get(fromObj);
        if (bizObj == null)
        {
        	return null;
        }

        final Class intCls = intAtr.getType();
        final Class bizCls = bizObj.getClass();
	    DataMap dm = getDataMap(bizCls, intCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
        }

        Object targetObj = getTargetObject(toObj, intAtr);
        final XmlElement intObj =
        (XmlElement)getEqualOrCreate(bizObj, targetObj, dm, Direction.bizToIntermediateCN, Side.bizCN, true);
        mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);

        return intObj;
    }

    /**
    Special event-driven method which will create an entry in the int object Collection attribute for
    every biz object entry found in the given biz object Collection attribute. If a duplicate exists,
    then the corresponding int object is not created.
    @param   fromObj   the biz root object that is associated with the biz to int mapping.
    @param   toObj     the xml root object that is associated with the biz to int mapping.
    @return TypedCollection   null if no object was added, else the updated collection
                              with the new objects appended to the end of current collection.

    */
    public final TypedCollection bizsToXmls(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
    	Collection bizObjs = (Collection)bizAtr.get(fromObj);
    	if (bizObjs == null || bizObjs.isEmpty())
    	{
    		return null;
    	}

        TypedCollection intObjs = (TypedCollection)getTargetObject(toObj, intAtr);
        final Class intCls;
        if (intObjs == null)
        {
            intCls = findElementClass(intAtr.getDeclaringClass(), intAtr.getName());
        }
        else intCls = intObjs.getContentType();

		// A null or empty source returns null before the target side is read.
		return _bizsToXmls(bizObjs, intObjs, intCls);
    }

    /**
    Special event-driven method which will create an entry in the biz object
    Collection attribute for every element XML object entry found in the
    given Int object Collection attribute. If a duplicate exists, then
    the corresponding biz object is not created.
    @param   fromObj   the xml root object that is associated with the int to biz mapping.
    @param   toObj     the xml root object that is associated with the int to biz mapping.
    @return Collection  null if object already exists, else returns update collection
    with target object appended to the end of current collection.
    */
    public final Collection xmlsToBizs(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
    	TypedCollection intObjs = (TypedCollection)intAtr.get(fromObj);
    	if (intObjs == null || intObjs.isEmpty())
    	{
    		return null;
    	}

	    Collection bizObjs = (Collection)getTargetObject(toObj, bizAtr);
	    final Class bizCls = findElementClass(bizAtr.getDeclaringClass(), bizAtr.getName());

		return _xmlsToBizs(intObjs, bizObjs, bizCls);
    }

    /**
     Internal biz to an XmlElement mapping method for a collection.
     The biz collection elements will be searched for mappable elements.
     Only the first element found that is mappable via a registered DataMap
     will be used.

     @param bizAtr biz side fromAttribute
     @param intAtr valid int side to-AttributeAccessor. If target object is null,
            then the atr's getType() is used to generate the target object,
            otherwise, the existing object is used.
     @param fromObj - source biz object
     @param toObj - int root object.
     @return modified XmlElement value given by the intAtr.
     */
    public final XmlElement bizsToXml(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
    {
    	Collection bizObjs = (Collection)bizAtr.get(fromObj);
    	if (bizObjs == null || bizObjs.isEmpty())
    	{
    		return null;
    	}

        final Class intCls = intAtr.getType();
        final XmlElement targetObj = (XmlElement)getTargetObject(toObj, intAtr);
        final XmlElement intObj = bizsToXml(bizObjs, targetObj, intCls);

        // Null means no element had a data map to intCls that produced or matched a target.
        if (intObj == null)
        {
            throw new DataMapException(Msg.def.get(20, bizAtr.getName(), intAtr.getName()));
        }

        return intObj;
	}

    /**
    Used to actually iterate through the collection and perform the mapping. If the target object,
    which is an XmlElement, is null, then the first matched source type will be converted and
    returned.
    */
    public final XmlElement bizsToXml(Collection bizObjs, XmlElement toObj, Class intCls) throws DataMapException
    {
          // With a null toObj, the first mappable biz object creates the target. Every later biz
          // object is checked against that same target with replaceWithNew false and is mapped
          // onto it only when it matches. Objects without a data map, or without a match, are
          // skipped with a debug message.
          final Iterator it = bizObjs.iterator();

          while (it.hasNext())
          {
              final Object bizObj = it.next();
              final Class bizCls = bizObj.getClass();
              final DataMap dm = getDataMap(bizCls, intCls);

              if (dm != null)
              {
                  final XmlElement intObj =
                  (XmlElement)getEqualOrCreate(bizObj, toObj, dm, Direction.bizToIntermediateCN, Side.bizCN, false);

                  if (intObj != null)
                  {
                      // Assigning here makes later iterations compare against, and map into, the
                      // element just created.
                      if (toObj == null) toObj = intObj;
                      mapNoCheck(bizObj, toObj, Direction.bizToIntermediateCN, dm);
                  }
                  else if (log.canLogDebug())
                  {
                      log.debug("XmlDataStoreManager.bizsToXml() WARNING: The object " + bizObj.toString()
                              + " cannot be mapped to the " + (((toObj==null) ? "null" : toObj.toString()))
                              + " via the DataMap - " + dm.toString());
                  }
              }
              else if (log.canLogDebug())
              {
                  log.debug("XmlDataStoreManager.bizsToXml() WARNING: Cannot find a DataMap between the " +
                          bizCls.getName() + " and " + intCls.getName() + " for the " + Side.bizCN.toString());
              }
          }

          return toObj;
    }

    /**
     Internal XmlElements to biz mapping method for a collection.
     The XmlElement collection elements will be searched for mappable elements.
     Only the first element found that is mappable via a registered DataMap
     will be used.

     @param bizAtr valid biz side to-AttributeAccessor. If target object is null,
            then the atr's getType() is used to generate the target object,
            otherwise, the existing object is used.
     @param intAtr valid int side from-AttributeAccessor.
     @param fromObj - source int parent object.
     @param toObj - biz parent object.
     @return modfied Object value given by the atr.
     */
     public final Object xmlsToBiz(AttributeAccessor bizAtr, AttributeAccessor intAtr, Object fromObj, Object toObj) throws DataMapException
     {
    	 TypedCollection intObjs = (TypedCollection)intAtr.get(fromObj);
    	 if (intObjs == null || intObjs.isEmpty())
    	 {
    		 return null;
    	 }

         Class bizCls = bizAtr.getType();
         Object targetObj = getTargetObject(toObj, bizAtr);
         Object bizObj = xmlsToBiz(intObjs, targetObj, bizCls);

         if (bizObj == null)
         {
             throw new DataMapException(Msg.def.get(20, intAtr.getName(), bizAtr.getName()));
         }

         return bizObj;
	 }

    /**
	 Used to actually iterate through the collection and perform the mapping. If the target object,
	 which is of the biz type, is null, then the first matched source
	 type will be converted and returned.
	 */
	public final Object xmlsToBiz(TypedCollection intObjs, Object toObj, Class bizCls) throws DataMapException
	{
		// One data map, looked up from the collection's content type, serves every element. If
		// none is registered the call throws before any element is looked at.
		final Class intCls = intObjs.getContentType();
		final DataMap dm = getDataMap(intCls, bizCls);
		if (dm == null)
		{
			throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
		}

		Iterator it = intObjs.iterator();
		while (it.hasNext())
		{
			XmlElement intObj = (XmlElement)it.next();
			// Same single-target rule as bizsToXml: with a null toObj the first element creates
			// the target, and later elements must match it.
			Object bizObj = getEqualOrCreate(intObj, toObj, dm, Direction.intermediateToBizCN, Side.intermediateCN,
                    false);
			if (bizObj != null)
			{
			    if (toObj == null) toObj = bizObj;
                mapNoCheck(toObj, intObj, Direction.intermediateToBizCN, dm);
			}
			else if (log.canLogDebug())
			{
			    log.debug("XmlDataStoreManager.xmlsToBiz() WARNING: The object " + intObj.toString()
			    + " cannot be mapped to the " + (((toObj==null) ? "null" : toObj.toString()))
			    + " via the DataMap - " + dm.toString());
			}
		}

		return toObj;
	}

	/**
     This method maps a symbolic link in the int object back to a business object,
     in which the int object already exists. The biz object is based on the mapping between the
     parameter biz atr and its associated int atr value in the associated DataMap.
     @param   thisIntObj   the int object of the current context
     @param   bizRootObj   the biz object the mapping context app value
     @param   bizAtr       the biz side accessor that is part of the DataMap
     @return  Object       the target biz object.

     */
    public final Object symbolicToBiz( Object thisIntObj, Object bizRootObj, AttributeAccessor bizAtr) throws DataMapException
    {
        final XmlElement intObj = (XmlElement)thisIntObj;
        if (intObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"thisIntObj"));
        }

        final Class bizCls = bizAtr.getType(), intCls = intObj.getClass();
        final DataMap dm = getDataMap(intCls, bizCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
        }

        final Object targetObj = getTargetObject(bizRootObj, bizAtr);
        final Object bizObj =
        getEqualOrCreate(intObj, targetObj, dm, Direction.intermediateToBizCN, Side.intermediateCN, true);
        mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

        return bizObj;
    }

    /**
     This method maps a symbolic link in the int object back to a business object.
     The int object is based on the mapping between the parameter biz attribute and
     its linked int attribute value in the associated DataMap.
     @param   bizRootObj   the biz context app value
     @param   bizAtr       the biz side accessor that is part of the datamap
     @param   thisIntObj   the int object of the current context
     @data effects         updates this intobj to follow bizatr link to biz object
     */
    public final void bizToSymbolic(Object bizRootObj, AttributeAccessor bizAtr, Object thisIntObj) throws DataMapException
    {
        final Object bizObj = bizAtr.get(bizRootObj);

        if (bizObj == null)
        {
            return;
        }

        // thisIntObj is dereferenced here, so it must be non-null whenever a biz value exists.
        final Class intCls = thisIntObj.getClass(), bizCls = bizObj.getClass();
        final DataMap dm = getDataMap(bizCls, intCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
        }

        // replaceWithNew is false, so the existing intermediate object is used only when it
        // matches. A mismatch throws.
        final XmlElement intObj =
        (XmlElement)getEqualOrCreate(bizObj, thisIntObj, dm, Direction.bizToIntermediateCN, Side.bizCN, false);
        if (intObj == null)
        {
            throw new DataMapException(Msg.def.get(27,bizObj.toString(),"[this]",thisIntObj.toString()));
        }

        mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
    }

    /**
     This method maps the xml object referenced by the int attribute onto the biz object
     of the current context.
     @param   intRootObj   the int context app value
     @param   intAtr       the int side accessor that is part of the datamap
     @param   thisBizObj   the biz object of the current context
     */
    public final void xmlToSymbolic(Object intRootObj, AttributeAccessor intAtr, Object thisBizObj) throws DataMapException
    {
        final XmlElement intObj = (XmlElement)intAtr.get(intRootObj);

        if (intObj == null)
        {
            return;
        }

        final Class bizCls = thisBizObj.getClass(), intCls = intObj.getClass();
        final DataMap dm = getDataMap(intCls, bizCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
        }

        // replaceWithNew is false, so thisBizObj is used only when it matches the XML element. A
        // mismatch throws.
        final Object bizObj =
        getEqualOrCreate(intObj, thisBizObj, dm, Direction.intermediateToBizCN, Side.intermediateCN, false);
        if (bizObj == null)
        {
            throw new DataMapException(Msg.def.get(27,intObj.toString(),"[this]",thisBizObj.toString()));
        }

        mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);
    }

    /**
     This method maps a symbolic link in the biz object back to a int object,
     which has just been created. The biz object is based on the mapping between the
     parameter int atr and it associated biz atr value in the associated DataMap.
     @param   thisBizObj   the biz object of the current context
     @param   intRootObj   the int context app value
     @param   intAtr       the int side accessor that is part of the datamap
     @return  Object       the target int object.

     */
    public final XmlElement symbolicToXml( Object thisBizObj, Object intRootObj, AttributeAccessor intAtr) throws DataMapException
    {
        if (thisBizObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"thisBizObj"));
        }

        final Class intCls = intAtr.getType(), bizCls = thisBizObj.getClass();
        final DataMap dm = getDataMap(bizCls, intCls);
        if (dm == null)
        {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
        }

        final Object targetObj = getTargetObject(intRootObj, intAtr);
        final XmlElement intObj =
        (XmlElement)getEqualOrCreate(thisBizObj, targetObj, dm, Direction.bizToIntermediateCN, Side.bizCN, true);
        mapNoCheck(thisBizObj, intObj, Direction.bizToIntermediateCN, dm);

        return intObj;
    }


    /**
     This method maps a symbolic link in the biz object back to a int object collection
     in which the objects already exist. The int object is based on the mapping between the
     parameter int attribute and its linked int attribute value in the associated DataMap.
     @param   bizRootObj   the biz context app value
     @param   bizAtr       the biz side accessor that is part of the datamap
     @param   thisIntObj   the int object of the current context
     @data effects         updates this intobj to follow bizatr link to biz object
     */
    public final void bizsToSymbolic(Object bizRootObj, AttributeAccessor bizAtr, Object thisIntObj) throws DataMapException
    {
        Collection bizObjs = (Collection)bizAtr.get(bizRootObj);

        // The empty check comes before the null check, so a null thisIntObj passes silently when
        // there is nothing to map.
        if (bizObjs == null || bizObjs.isEmpty())
        {
            return;
        }
        final XmlElement intObj = (XmlElement)thisIntObj;
        if (intObj == null)
        {
         throw new EpiIllegalArgumentException(Msg.def.get(21,"thisIntObj"));
        }

        // The result is not needed. With a non-null target, bizsToXml maps only matching biz
        // objects into thisIntObj and returns it unchanged.
        bizsToXml(bizObjs, intObj, intObj.getClass());
    }

    /**
     This method maps the symbolic bulk-based link in the biz object back to a int object
     which only exists as a single object. The biz objects are based on the mapping between the
     parameter int attr link and it associated biz attribute value in the associated DataMap.
     @param   thisIntObj   the int object of a biz element in bulk relationship.
     @param   bizRootObj   the biz context app value
     @return  Object  the target int object in which this single object will be put.
     */
     public final Collection symbolicToBizs( Object thisIntObj, Object bizRootObj, AttributeAccessor bizAtr) throws DataMapException
     {
         final XmlElement intObj = (XmlElement)thisIntObj;
         if (intObj == null)
         {
             throw new EpiIllegalArgumentException(Msg.def.get(21,"thisIntObj"));
         }

	     final Class bizCls = findElementClass(bizAtr.getDeclaringClass(), bizAtr.getName());
         final Collection bizObjs = (Collection)getTargetObject(bizRootObj, bizAtr);
         final Class intCls = intObj.getClass();
         final DataMap dm = getDataMap(intCls, bizCls);
         if (dm == null)
         {
            throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
         }

         final Object bizObj = getEqualOrCreate(intObj, bizObjs, dm, Direction.intermediateToBizCN, Side.intermediateCN, true);
         mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

         if (bizObjs == null || !bizObjs.contains(bizObj))
         {
            Collection newObjs = createCollectionByType(bizAtr.getType());
            if (bizObjs != null) newObjs.addAll(bizObjs);
            newObjs.add(bizObj);

            return newObjs;
         }

         return null;
     }

    /**
     This method maps the symbolic bulk-based link in the biz object back to a int object collection.
     The int objects are based on the mapping between the parameter biz attribute link and it
     associated int attribute value in the associated DataMap.
     @param   thisBizObj   the biz object of a biz element in bulk relationship.
     @param   intRootObj   the int context app value
     @return  IntElement  the target int object in which this single object will be put.
     */
     public final TypedCollection symbolicToXmls( Object thisBizObj, Object intRootObj, AttributeAccessor intAtr) throws DataMapException
     {
        if (thisBizObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"thisBizObj"));
        }

         final Class bizCls = thisBizObj.getClass();
         final TypedCollection intObjs = (TypedCollection)getTargetObject(intRootObj, intAtr);
         final Class intCls;
         if (intObjs == null)
         {
             intCls = findElementClass(intAtr.getDeclaringClass(), intAtr.getName());
         }
         else intCls = intObjs.getContentType();
         final DataMap dm = getDataMap(bizCls, intCls);
         if (dm == null)
         {
             throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.bizCN.toString()));
         }

         final XmlElement intObj =(XmlElement)getEqualOrCreate(thisBizObj, intObjs, dm, Direction.bizToIntermediateCN, Side.bizCN, true);
         mapNoCheck(thisBizObj, intObj, Direction.bizToIntermediateCN, dm);

         if (intObjs == null || !intObjs.contains(intObj))
         {
            TypedCollection newObjs = new TypedList(intCls);
            if (intObjs != null) newObjs.addAll(intObjs);
            newObjs.add(intObj);

            return newObjs;
         }

         return null;
     }

    /**
     This method maps a symbolic bulk-based link from an xml collection
     to a singular private reference from its associated reference in
     a business object. The XmlElement collection is based on the mapping between the
     parameter biz link and the associated int attribute value in the associated DataMap.
     @param   intRootObj   the xml context app value
     @param   intAtr       the int side collection accessor that is part of the datamap
     @param   thisBizObj   the biz object of the current context
     */
    public final void xmlsToSymbolic(Object intRootObj, AttributeAccessor intAtr, Object thisBizObj) throws DataMapException
    {
        TypedCollection intObjs = (TypedCollection)intAtr.get(intRootObj);
        if (intObjs == null || intObjs.isEmpty())
        {
            return;
        }

        if (thisBizObj == null)
        {
         throw new EpiIllegalArgumentException(Msg.def.get(21,"thisBizObj"));
        }

        final Class bizCls = thisBizObj.getClass();

        // The target class is thisBizObj's own class. Elements that do not match thisBizObj are
        // skipped.
        xmlsToBiz(intObjs, thisBizObj, bizCls);
    }

    /**
	 * Creates a Collection object by the collection type/interface
	 * @param collType - collection class type
	 */
	public final Collection createCollectionByType(Class collType) throws DataMapException
	{
		Collection newColl;

		// ListSet is tested first, so such types get a UniqueList even if they would also pass the
		// Set test. The result has a fixed implementation, not collType itself: a LinkedList type
		// yields an ArrayList and a TreeSet type a HashSet. Non-collection types throw.
		if (ListSet.class.isAssignableFrom(collType))
		{
		    newColl = new UniqueList();
		}
		else if (Set.class.isAssignableFrom(collType))
		{
		    newColl = new HashSet();
		}
		else if (Collection.class.isAssignableFrom(collType))
		{
		    newColl = new ArrayList();
		}
		else
		{
		    throw new DataMapException(Msg.def.get(7, collType.getName()));
		}

		return newColl;
	}

	/**
	 * Find an Attachment object for the provided classes
	 * @param cls The class in which to search for an attachment.
	 * @param attrName The attribute name for which to search.
	 * @return The class of the ElementType attachment.
	 */
	public final Class findElementClass(Class cls, String attrName) throws DataMapException
	{
        try
        {
			// The first attachment named ElementType wins. Its value is a class name loaded with
			// Class.forName through this class's loader. An unloadable name and a missing
			// attachment both end in DataMapException.
			Collection atchs = Attachment.findAttachments(cls, attrName);
			for (Iterator it = atchs.iterator(); it.hasNext() ;)
			{
				Attachment atch = (Attachment)it.next();
				if (atch.getName().equals(elementClassCN))
				{
					return Class.forName(atch.getValue());
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new DataMapException(cls.getName() + " is missing an Element type attachment for " + attrName, e);
        }

		throw new DataMapException(cls.getName() + "is missing an Element type attachment for " + attrName);
	}

	/**
     Utility method retrieves the target object for an attribute. Usually, its simply toAttr.get(container).
     @param container  the object on the target side to which the attribute belongs.
     @param toAtr      the target side attribute.
	 */
	protected Object getTargetObject(Object container, AttributeAccessor toAtr) throws DataMapException
	{
		try
		{
			// Any accessor failure, unchecked ones included, is wrapped with the attribute name.
			return toAtr.get(container);
		}
		catch(Exception ex)
		{
			throw new DataMapException(Msg.def.get(22, toAtr.getName(), container.toString()), ex);
		}
	}

	/**
     Create and return a new target object. For an XmlElement source the data map creates
     the target; otherwise a new instance of the data map's intermediate class is returned.
     @param fromObj  the object from which to create the target object.
     @param dm       the data map to use when need to get the new generic object.
     */
	public Object createTargetObject(Object fromObj, DataMap dm) throws DataMapException
	{
   	    // An XmlElement source is passed to the data map, which supplies the target. Every other
   	    // source, null included, yields a new instance of the intermediate class through its
   	    // public no-argument constructor.
   	    if (fromObj instanceof XmlElement)
        {
            return dm.getOrCreate(fromObj);
    	}

        Class toCls = dm.getIntermediateClass();

		try
		{
			return toCls.newInstance();
		}
		catch (Exception exp)
		{
			throw new DataMapException(exp.getMessage(), exp);
		}
	}

	/**
     Create and return a temporary object of the class on the side opposite to the source object.
     Business objects are created as temporary cache objects.
     @param fromObj  the object from which to create the target object.
     @param dm       the data map which supplies the target class.
     @param fromSide which side the source object belongs.
     */
    protected Object createTemporaryObject(Object fromObj, DataMap dm, Side fromSide) throws DataMapException
    {
        // The data map picks the class from the source object and its side. Business classes are
        // created as temporary cache objects, others through their no-argument constructor.
        Class toCls = dm.getClass(fromObj, fromSide);

        if (toCls == null)
        {
            throw new DataMapException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expDMapCalcClsCN,dm.getName()));
        }

        try
        {
            if (BusinessObject.class.isAssignableFrom(toCls))
            {
                return CacheUtility.createTemporary(toCls);
            }
            else return toCls.newInstance();
        }
        catch (Exception exp)
        {
            throw new DataMapException(exp.getMessage(), exp);
        }
    }

    /**
    This private method will search through the collection to find an exact pk
    or set of attributes equal to the parameter given object. The given Collection
    is expected to be containing objects of side opposite the
    side of the source object. If a match is found, then then the match object is
    returned - else, null is returned.
    @param fromObj - the source object
    @param dm - data map container for comparing the objects
    @param targetObjs - the objects on the opposite side of the source object
    @param dir - the direction of the mapping
    @param fromSide - which side the object belongs.
    @return Object matched object or a target object in the generic datamap sense if no attributes exists to compare on.
    */
    protected Object getEqualOrCreate(Object fromObj, Collection targetObjs, DataMap dm, Direction dir, Side fromSide, boolean replaceWithNew)
    throws DataMapException
    {
        // Matching runs in a fixed order. A null or empty candidate collection always yields a new
        // target. Otherwise the source side's primary-key map decides between key matching and
        // attribute matching. When a search finds nothing, replaceWithNew chooses between a new
        // target and null. The overload is picked by the static type of the second argument, so a
        // collection held in an Object variable goes to the single-object overload instead.
        if (targetObjs == null || targetObjs.isEmpty())
        {
            return createTargetObject(fromObj, dm);
        }

        ValueMap pkMap = dm.getPKMap(fromSide);

        if (pkMap == null)
        {
            // Without a key map, iterator value maps come first. Constraint maps are used only
            // when the data map has no iterator maps at all.
            ValueMap[] itMaps = dm.getIteratorMaps();

            if (itMaps.length > 0)
            {
                // Each entry is one Attribute array per iterator map, the shape equalByAttrs
                // expects.
                List attrs = new ArrayList();

                for (int i = 0; i < itMaps.length; i++)
                {
                    attrs.add(itMaps[i].getIntermediateAtrs());
                }

                // A null source is not an XmlElement, so createTargetObject returns a fresh
                // instance of the data map's intermediate class. Both branches below compare
                // intermediate attributes through this object.
                Object tmpObj = createTargetObject(null, dm);

                if (fromSide == Side.bizCN)
                {
                    ValueMap.apply(fromObj, tmpObj, Direction.bizToIntermediateCN, itMaps);

                    // allowNull is false on this path. A candidate with a null iterator attribute
                    // therefore matches only when the translated value is null too.
                    for (Iterator it = targetObjs.iterator(); it.hasNext();)
                    {
                        Object intObj = it.next();
                        if (equalByAttrs(intObj, tmpObj, attrs, false))
                        {
                            return intObj;
                        }
                    }
                }
                else
                {

                    // Each biz candidate is translated into the same temporary intermediate object
                    // and compared with the source XmlElement on the intermediate attributes. The
                    // first equal candidate is returned.
                    for (Iterator it = targetObjs.iterator(); it.hasNext();)
                    {
                        Object obj = it.next();

                        ValueMap.apply(obj, tmpObj, Direction.bizToIntermediateCN, itMaps);

                        if (equalByAttrs(fromObj, tmpObj, attrs, false))
                        {
                            return obj;
                        }
                    }
                }
            }
            else
            {
                // Constraint maps are read for the source side. Each one is applied from the
                // source into a temporary object of the opposite side, using the mapping
                // direction.
                ValueMap[] constraints = dm.getConstraintMaps(fromSide);

                if (constraints.length > 0)
                {
                    // createTemporaryObject gets the opposite class from dm.getClass. Business
                    // classes become temporary cache objects instead of plain instances.
                    Object toTempObj = createTemporaryObject(fromObj, dm, fromSide);
                    List attrs = new ArrayList();

                    // do the mapping (translation)
                    if (fromSide == Side.bizCN)
                    {
                        // A biz source fills an intermediate temporary object, so intermediate
                        // attributes are compared. The other branch fills a biz object and
                        // compares biz attributes.
                        for (int j = 0; j < constraints.length; j++)
                        {
                            ((XmlValueMap)constraints[j]).applyNoArgChk(fromObj, toTempObj, dir);

                            attrs.add(constraints[j].getIntermediateAtrs());
                        }
                    }
                    else
                    {
                        for (int j = 0; j < constraints.length; j++)
                        {
                            ((XmlValueMap)constraints[j]).applyNoArgChk(fromObj, toTempObj, dir);

                            attrs.add(constraints[j].getBizAtrs());
                        }
                    }

                    // allowNull is false here, unlike in the single-object overload. The AllowNull
                    // settings therefore never relax collection matching.
                    for (Iterator it = targetObjs.iterator(); it.hasNext();)
                    {
                        Object toObj = it.next();
                        if (equalByAttrs(toObj, toTempObj, attrs, false))
                        {
                            return toObj;
                        }
                    }
                }
                else return createTargetObject(fromObj, dm);
            }

        }
        else // if primary keys exist on both sides, and equal - then return object. else match fails.
        {
            // This branch follows the direction, not fromSide. For biz to intermediate the source
            // must be a BusinessObject, or the cast throws ClassCastException.
            if (dir == Direction.bizToIntermediateCN)
            {
                Serializable bizPk = ((BusinessObject)fromObj).getPrimaryKey();
                // A source without a primary key never matches. A new target is returned here even
                // when replaceWithNew is false.
                if (bizPk == null)
                {
                    return createTargetObject(fromObj, dm);
                }

                // Candidate keys are calculated with the intermediate side's key map. Without one
                // there is nothing to compare, and a new target is returned, again regardless of
                // replaceWithNew.
                pkMap = dm.getPKMap(Side.intermediateCN);

                if (pkMap == null)
                {
                    return createTargetObject(fromObj, dm);
                }

                for (Iterator it = targetObjs.iterator(); it.hasNext();)
                {
                    Object targetObj = it.next();
                    // Example: a biz key 42 matches the first candidate whose calculated
                    // intermediate key equals 42. A null calculated key never equals a non-null
                    // biz key, so that candidate is passed over.
                    Serializable pkFromInt = dm.calculatePrimaryKey(targetObj, Side.intermediateCN, pkMap);

                    if (bizPk.equals(pkFromInt))
                    {
                        return targetObj;
                    }
                }
            }
            else // get the pk for the object calculated from active pk map in map object
            {
                // For intermediate to biz every candidate must be a BusinessObject. A null key
                // calculated from the source skips the search and falls through to the
                // replaceWithNew decision. Candidates whose own key is null are passed over.
                Serializable pkFromInt = dm.calculatePrimaryKey(fromObj, Side.intermediateCN, pkMap);

                if (pkFromInt != null)
                {
                    for (Iterator it = targetObjs.iterator(); it.hasNext();)
                    {
                        BusinessObject bizObj = (BusinessObject)it.next();
                        Serializable bizPk = bizObj.getPrimaryKey();

                        if (bizPk != null && bizPk.equals(pkFromInt))
                        {
                            return bizObj;
                        }
                    }
                }

            }
        }

        // Reached only after a search found nothing. With replaceWithNew false the caller gets
        // null and must handle it, as bizsToXml and the symbolic methods do.
        if (replaceWithNew)
        {
            return createTargetObject(fromObj, dm);
        }
        else return null;
    }

    /**
    This private method will check whether the given target object is equal to the given
    source object by primary keys or constraint attributes.
    @param fromObj - the source object
    @param dm - data map container for comparing the objects
    @param targetObj - the target object
    @param dir - the direction of the mapping
    @param fromSide - which side the object belongs.
    @return Object targetObj if it matches; otherwise a new target object if replaceWithNew is set, else null.
    */
    protected Object getEqualOrCreate(Object fromObj, Object targetObj, DataMap dm, Direction dir, Side fromSide, boolean replaceWithNew)
    throws DataMapException
    {
        // Checks one existing target. It returns targetObj on a match, otherwise a new target or
        // null depending on replaceWithNew. A null targetObj always yields a new target, even when
        // replaceWithNew is false.
        if (targetObj == null)
        {
            return createTargetObject(fromObj, dm);
        }

        ValueMap pkMap = dm.getPKMap(fromSide);

        if (pkMap == null)
        {
            // With no constraint maps on the source side, the existing target is accepted without
            // any comparison.
            ValueMap[] constraints = dm.getConstraintMaps(fromSide);

            if (constraints.length > 0)
            {
                Object toTempObj = createTemporaryObject(fromObj, dm, fromSide);
                List attrs = new ArrayList();
                // allowNull comes from the opposite side's setting. A biz source compares
                // intermediate attributes and uses AllowNullIntermediateConstraint. An
                // intermediate source compares biz attributes and uses AllowNullDomainConstraint.
                // When the setting is on, a null attribute on the existing target counts as a
                // match.
                boolean allowNull;

                if (fromSide == Side.bizCN)
                {
                    for (int j = 0; j < constraints.length; j++)
                    {
                        ((XmlValueMap)constraints[j]).applyNoArgChk(fromObj, toTempObj, dir);

                        attrs.add(constraints[j].getIntermediateAtrs());
                    }
                    allowNull = setIfIntConstraintIsNull;
                }
                else
                {
                    for (int j = 0; j < constraints.length; j++)
                    {
                        ((XmlValueMap)constraints[j]).applyNoArgChk(fromObj, toTempObj, dir);

                        attrs.add(constraints[j].getBizAtrs());
                    }
                    allowNull = setIfDmnConstraintIsNull;
                }

                if (equalByAttrs(targetObj, toTempObj, attrs, allowNull))
                {
                    return targetObj;
                }
            }
            else return targetObj;
        }
        else // if primary keys exist on both sides, and equal - then return object. else match fails.
        {
            // The key below is always calculated from the intermediate object, so a
            // non-intermediate source switches to the intermediate key map. If there is no
            // intermediate key map, the target is accepted unchecked.
            if (fromSide != Side.intermediateCN)
            {
                pkMap = dm.getPKMap(Side.intermediateCN);

                if (pkMap == null)
                {
                    return targetObj;
                }
            }

            Serializable bizPk = null;
            Object intObj = null;
            // The direction decides which object is the BusinessObject: the source for biz to
            // intermediate, the target otherwise. The other object is treated as the intermediate
            // one.
            if (dir == Direction.bizToIntermediateCN)
            {
                bizPk = ((BusinessObject)fromObj).getPrimaryKey();
                intObj = targetObj;
            }
            else // get the pk for the object calculated from active pk map in map object
            {
                bizPk = ((BusinessObject)targetObj).getPrimaryKey();
                intObj = fromObj;
            }

            // Example: biz key 7 and intermediate key 7 match. Biz key 7 and a null intermediate
            // key match only with AllowNullIntermediateConstraint set. A null biz key matches only
            // with AllowNullDomainConstraint set, and the intermediate key is then not examined.
            if (bizPk != null)
            {
                Serializable pkFromInt = dm.calculatePrimaryKey(intObj, Side.intermediateCN, pkMap);
                if (bizPk.equals(pkFromInt) || (pkFromInt == null && setIfIntConstraintIsNull))
                {
                    return targetObj;
                }
            }
            else if (setIfDmnConstraintIsNull)
            {
                return targetObj;
            }
        }

        if (replaceWithNew)
        {
            return createTargetObject(fromObj, dm);
        }
        else return null;
    }

    /**
    This utility method compares using the attributes collections of the given objects.
    Checks for null values to determine the appropriate matching result.
    @param targetObj the target object on the opposite side of object to compare
    @param tempObj the obj to compare to.
    @param attrsList the list of attribute lists, which are compared to test equality.
    @param allowNull whether null should be allowed in the lookup or not.
    @returns boolean true if same and false otherwise
    **/
    protected boolean equalByAttrs(Object targetObj, Object tempObj, List attrsList, boolean allowNull) throws DataMapException
    {
        // Every attribute in every list must agree, and an empty list compares as equal. Null
        // tolerance applies only to targetObj. A null there passes when allowNull is set or the
        // temp value is null as well. A non-null target value must equal the temp value. Example:
        // target null and temp "A" match only with allowNull; target "A" and temp null never
        // match.
        for (int i = 0, n = attrsList.size(); i < n; i++)
        {
            Attribute[] attrs = (Attribute[])attrsList.get(i);

            for (int j = 0; j < attrs.length; j++)
            {
                // The same accessor reads both objects, so targetObj and tempObj must both carry
                // these attributes.
                AttributeAccessor acc = attrs[j].getAccessor();

                Object o = acc.get(targetObj), c = acc.get(tempObj);

                if (o == null)
                {
                    if (allowNull || c == null)
                    {
                        continue;
                    }
                    else return false;
                }
                else if (!o.equals(c))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Log a warning if the intermediate root object contains extra attributes.
     * @param intRootObj
     */
    private void checkForExtraAttrs(XmlElement intRootObj)
    {
        Collection extraAtrs = intRootObj.getExtraAttributes();
        if (!extraAtrs.isEmpty())
        {
        	// The message is assembled only when warnings are logged.
        	if (log.canLogWarning())
        	{
        		StringBuffer buf = new StringBuffer();
        		for (Iterator it = extraAtrs.iterator(); it.hasNext();)
        		{
        			XmlAttribute extAtr = (XmlAttribute)it.next();
        			buf.append(Msg.def.get(0, extAtr.getName(), extAtr.getValue()));
        		}

        		log.warning(Msg.def.get(38,intRootObj.getClass().getName(), buf.toString()));
        	}
        }
    }

    public void initXmlDataStore(XmlDataStore xmlDs) throws ManagementException
    {
        // Registration order fixes the scan order of the name lookups and which map
        // getFirstDataMap returns for a class.
        dataStores.add(xmlDs);

        XmlConverterManager converter = xmlDs.getConverter();
        // A converter shared by several data stores is listed once, compared with equals.
        if (!converters.contains(converter))
        {
            converters.add(converter);
        }

        initValueMaps(xmlDs);

    }

    protected void addMapSearch(DataMap dm) throws ManagementException
    {
        // Each map is registered under its biz class and again under that class's superclass, so
        // lookups by the superclass find it too. The superclass entry can replace a map registered
        // earlier for that class.
        Class augDmCls = dm.getBizClass(), intCls = dm.getIntermediateClass();
        addSearchByClass(augDmCls, intCls, dm);

        Class bizCls = augDmCls.getSuperclass();
        addSearchByClass(bizCls, intCls, dm);
    }

    protected void addSearchByClass(Class bizCls, Class intCls, DataMap dm) throws ManagementException
    {
        // The direction decides the lookup keys. biz-to-intermediate registers under the biz
        // class, intermediate-to-biz under the intermediate class, and bothCN under both. A map
        // without a direction aborts the whole data store initialisation.
        Direction dir = dm.getDirection();
        if (dir == null)
        {
            throw new ManagementException(Msg.def.get(31, dm.getName()));
        }

        if (dir == Direction.bizToIntermediateCN || dir == Direction.bothCN)
        {
        	List fromCls = (List)fromClassMaps.get(bizCls);
        	if (fromCls == null)
        	{
                    fromCls = new ArrayList();
                    fromClassMaps.put(bizCls, fromCls);
        	}

        	// fromClassMaps keeps every map in registration order, and getFirstDataMap returns the
        	// head of that list. classMaps keeps a single map per class pair.
        	fromCls.add(dm);

        	Map allClsMap = (Map)classMaps.get(bizCls);
        	if (allClsMap == null)
        	{
                    allClsMap = new HashMap();
                    classMaps.put(bizCls, allClsMap);
        	}

                // A second map for the same class pair replaces the first in classMaps, while both
                // stay in the fromClassMaps list.
                if (allClsMap.put(intCls, dm) != null && log.canLogWarning())
        	{
                    log.warning(Msg.def.get(37, bizCls.getName(), intCls.getName()));
        	}
        	else if (log.canLogDebug())
        	{
                    log.debug("Add DataMap search from DMN - " + bizCls.getName() +
                                    " to INT - " + intCls.getName());
        	}
        }

        if (dir == Direction.intermediateToBizCN || dir == Direction.bothCN)
        {
        	List fromCls = (List)fromClassMaps.get(intCls);
        	if (fromCls == null)
        	{
            	fromCls = new ArrayList();
            	fromClassMaps.put(intCls, fromCls);
        	}

        	fromCls.add(dm);

        	Map allClsMap = (Map)classMaps.get(intCls);
        	if (allClsMap == null)
        	{
            	allClsMap = new HashMap();
            	classMaps.put(intCls, allClsMap);
        	}

        	if (allClsMap.put(bizCls, dm) != null && log.canLogWarning())
        	{
                    log.warning(Msg.def.get(37, bizCls.getName(), intCls.getName()));
        	}
        	else if (log.canLogDebug())
        	{
                log.debug("Add DataMap search from INT - " + intCls.getName() +
                                " to DMN - " + bizCls.getName());
        	}
        }
    }

   /**
   This method gets a clone of persistent grammar and sets grammar root property.
   The resulting object grammar is used by generator to produce XML string for this object.
   @param   rootElement -- root object
   @return  user grammar object
   */
   protected Grammar getUserGrammar(XmlElement rootElement ) throws DataStoreException
   {
   		final Class cls = rootElement.getClass();
   		Grammar gr = (Grammar)custGrammars.get(cls);

   		if (gr == null)
   		{
            try
            {
        	    final Grammar origGr = rootElement.getGrammar();
        	    if (origGr == null)
        	    {
                            // A missing grammar is not cached, so the element's grammar is asked
                            // for again on every call.
                            return null;
        	    }

                // Working on a clone keeps setRoot and setEncoding from changing the element's own
                // grammar.
                gr = (Grammar)origGr.clone();
            }
            catch (Exception ex)
            {
                throw new DataStoreException(ex.getMessage(), ex);
            }

            if (!gr.setRoot(rootElement))
            {
                throw new DataStoreException(Msg.def.get(21, "Grammar.setRoot( " + cls.getName() + ")"));
            }

            gr.setEncoding(encoding);
            custGrammars.put(cls, gr);

            return gr;
        }
        else return gr;
   }

   /**
    * Returns a user grammar clone based on the provided persistent grammar
    * @param origGrammar
    * @return A user grammar instance
    * @throws DataStoreException
    */
   protected Grammar getUserGrammar(Grammar origGrammar) throws DataStoreException
   {
	   if (origGrammar==null)
		   return null;
	  // Keyed by the original grammar object. Unlike the class-keyed variant, no root is set on
	  // the clone. A null grammar returns null, and generation then runs without a grammar.
	  Grammar gr = (Grammar)custGrammars.get(origGrammar);
	  if (gr == null)
	  {
		  try
		  {
			  gr = (Grammar) origGrammar.clone();
		  }
		  catch (Exception ex)
		  {
			  throw new DataStoreException(ex.getMessage(), ex);
		  }
		  gr.setEncoding(encoding);
		  custGrammars.put(origGrammar, gr);
	  }
	  return gr;
   }

   /**
    *
    * @param location The URL location to be used in the generated XML
    * @param element A root element of the XML
    * @return The user grammar instance
    * @throws DataStoreException
    */
   protected Grammar getUserGrammar(String location, XmlElement element ) throws DataStoreException
   {
  	 Grammar origGrammar;

	   try
       {
		   origGrammar = element.getGrammar();
		   if (origGrammar == null)
		   {
			   return null;
		   }
       }
       catch (Exception ex)
       {
           throw new DataStoreException(ex.getMessage(), ex);
       }

       // One nested map per location. Within it each original grammar gets its own clone carrying
       // that location, so one grammar written for two locations yields two clones.
       Map grs = (Map)custGrammars.get(location);
       if (grs == null)
       {
    	   grs = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    	   custGrammars.put(location, grs);
       }
       else
       {
    	   Grammar gr = (Grammar)grs.get(origGrammar);
    	   if (gr != null) return gr;
           }

       Grammar gr;

	   try
       {
		   gr = (Grammar)origGrammar.clone();
       }
       catch (Exception ex)
       {
    	   throw new DataStoreException(ex.getMessage(), ex);
       }

	   gr.setEncoding(encoding);
	   gr.setLocation(location);
       grs.put(origGrammar, gr);

       return gr;
   }

    private void initValueMaps( XmlDataStore ds ) throws ManagementException
    {
        XmlConverterManager converter = ds.getConverter();
        final DataMap[] maps = ds.getDataMaps();

        for (int i = 0; i < maps.length; i++)
        {
            DataMap dm = maps[i];
            ValueMap valueMaps[] = dm.getAllValueMaps();

            for (int j = 0; j < valueMaps.length; j++)
            {
                XmlValueMap xvm = (XmlValueMap)valueMaps[j];
                // A value map that already has a converter keeps it, so one shared with an earlier
                // data store stays bound to that store's converter. Every value map must be an
                // XmlValueMap, or the cast fails.
                if (xvm.getConverter() == null)
                {
                    xvm.init(converter);
                }
            }

            // Each data map becomes searchable only after its value maps are initialised.
            addMapSearch(dm);
        }
    }

	/**
     *  Same as calling readXml(xml, true, side) that will use
     *  validation -- equivalent to calling readXml(xml, true, true, side).
	 */
	public Object readXml (String xml, Side side) throws DataStoreException
	{
		return readXml(xml, true, true, side);
	}

	/** Same as calling readXml(xml, justXmlData, true, side) */
	public Object readXml (String xml, boolean justXmlData, Side side) throws DataStoreException
	{
		return readXml(xml, justXmlData, true, side);
	}

	/**
     *  @param justXmlData flag - true means that parsed xml does not contain workspace info.
     *  @param validation -- flag - true if XML has to be validated, false for thin parsing.
     */
	public Object readXml(String xml, boolean justXmlData, boolean validation, Side side) throws DataStoreException
	{
	    if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
		}

		XmlElement intRootObj = parse(xml, justXmlData, validation);

		// Any side other than bizCN returns the parsed XmlElement without mapping. For bizCN, the
		// first map registered for the root element's class supplies the biz root.
		if (side == Side.bizCN)
        {
			return _map(intRootObj, null, null, Direction.intermediateToBizCN);
		}
        else return intRootObj;
	}

	/**
 	 * Same as calling readXml(xml, justXmlData, bizRootCls, true) that
	 * will use validation for this given XML.
	 */
	public Object readXml (String xml, boolean justXmlData, Class bizRootCls) throws DataStoreException
	{
		return readXml(xml, justXmlData, bizRootCls, true);
	}

	/**
 	 * The xml string parsed by the default resolution mechanisms and
	 * the associated root element is mapped to a business object of the given class.
  	 *
   	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   -- bizRootCls -- new business root object class.
	 * @param   -- validation -- if true, XML has to be validated, false for thin parsing.
	 * @return pointer to populated return root object
	**/
	public Object readXml(String xml, boolean justXmlData, Class bizRootCls, boolean validation)
    throws DataStoreException
	{
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

  		if (bizRootCls == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootCls"));
       	}

  	    XmlElement intRootObj = parse(xml, justXmlData, validation);
		return _map(intRootObj, null, bizRootCls, Direction.intermediateToBizCN);
	}

	/**
 	 * Same as calling readXml(xml, justXmlData, bizRootObj, true) that
	 * will use validation for this given XML.
	 */
	public Object readXml(String xml, boolean justXmlData, Object bizRootObj) throws DataStoreException
	{
		return readXml(xml, justXmlData, bizRootObj, true);
	}

	/**
 	 * The xml string parsed by the default resolution mechanisms and
	 * the associated root element is mapped to the given business object
     * <P>
   	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   -- bizRootObj -- new business root  object..
	 * @param   -- validation -- if true, XML has to be validated, false for thin parsing.
     * @return pointer to populated return root object
	**/
	public Object readXml(String xml, boolean justXmlData, Object bizRootObj, boolean validation)
    throws DataStoreException
	{
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

  		if (bizRootObj == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootObj"));
       	}

  	    XmlElement intRootObj = parse(xml, justXmlData, validation);
		return _map(intRootObj, bizRootObj, null, Direction.intermediateToBizCN);
	}

	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
	 * Same as calling readInterface(xml, justXmlData, xmlInterface, true)
	 */
	public Collection readInterface(String xml, boolean justXmlData, XmlInterface xmlInterface) throws DataStoreException
	{
		return readInterface(xml, justXmlData, xmlInterface, true);
	}


	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
 	 *
 	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   xmlInterface - interface object containing the default mapping.
	 * @param   validation -- if true, XML has to be validated, false for thin parsing.
 	 * @return   collection of parsed objects.
	**/
	public Collection readInterface(String xml, boolean justXmlData, XmlInterface xmlInterface, boolean validation)
	throws DataStoreException
	{
		Collection col = new ArrayList();
		readInterface(xml, justXmlData, xmlInterface, validation, col);
		return col;
	}

	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
 	 *
 	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   xmlInterface - interface object containing the default mapping.
	 * @param   validation -- if true, XML has to be validated, false for thin parsing.
	 * @param   last parameter - biz objects collection which will be populated.
	**/
	public void readInterface(String xml, boolean justXmlData, XmlInterface xmlInterface,
						boolean validation, Collection bizObjs) throws DataStoreException
	{
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

  		if (xmlInterface == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlInterface"));
       	}

  		if (bizObjs == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizObjs"));
       	}

  	    XmlElementCls intRootObj = (XmlElementCls)parse(xml, justXmlData, validation);
    	XmlInterfaceNode node = xmlInterface.getInterfaceRoot();
		XmlInterfaceNode lastNode = node.getLast();

        String lastInterfaceName = lastNode.getTagName(), tagName;

        try
        {
			// Walks down a single-child chain from the parsed root until a child's tag equals the
			// tag of the interface's last node, and keeps that child. Example: with last tag C and
			// a root holding B, which holds C, the loop descends through B and stops on C. A level
			// with zero or several children fails.
			while (intRootObj != null)
        	{
				Collection elements = intRootObj.getElements().values();
            	if (elements.size() != 1)
            	{
                    // This exception is caught by the handler below and rewrapped.
                    throw new DataStoreException(Msg.def.get(2, xml, xmlInterface.toString()));
            	}

                final NameValuePair vp = (NameValuePair)elements.iterator().next();
                tagName = vp.getName();
                intRootObj = (XmlElementCls)vp.getValue();
                if (lastInterfaceName.equals(tagName))
                {
                    break;
                }
        	}
        }
        catch(Exception ex)
        {
        	throw new DataStoreException(Msg.def.get(25, ex.getMessage()), ex);
        }

        // Reached when the chain ended before the last interface tag appeared.
        if (intRootObj == null)
        {
	    	throw new DataStoreException(Msg.def.get(9, lastInterfaceName, xmlInterface.toString()));
    	}

    	readInterface(intRootObj, xmlInterface, bizObjs);
	}

   /**
    * Maps given XML string via given interface object to collection of biz objects.
    * Validation flag is already taken into account and should not be used again.
	* @param   -- rootInterface -- the root interface.
	* @param   -- xmlInterface - interface object containing the default mapping.
	* @param   -- bizObjs -- biz objects collection which will be populated..
   */
	public void readInterface( XmlElement rootInterface,
							   XmlInterface xmlInterface, Collection bizObjs) throws DataStoreException
    {
		Collection elements;
		try
		{
            elements = rootInterface.getElements().values();
        }
        catch (IllegalValueException ivex)
        {
            throw new DataStoreException(Msg.def.get(19, rootInterface.toString()), ivex);
        }

        Object intObj, newBiz = null;
        // A snapshot of the caller's objects. Matching runs only against these, never against biz
        // objects created during this call.
        final List givenBizs = new ArrayList(bizObjs);
        for (Iterator it = elements.iterator(); it.hasNext();)
        {
            final NameValuePair vp = (NameValuePair)it.next();
            intObj = vp.getValue();
        	// A collection value contributes one biz object per member. Any other value is treated
        	// as a single element.
        	if (intObj instanceof TypedCollection)
        	{
            	TypedCollection intermediates = (TypedCollection)intObj;

        		for (Iterator j = intermediates.iterator(); j.hasNext();)
                {
            		newBiz = findOrCreate(j.next(), givenBizs, Side.intermediateCN);
            		// contains uses equals, so an existing biz object that was matched and updated
            		// is not added a second time.
            		if (!bizObjs.contains(newBiz))
            		{
                        bizObjs.add(newBiz);
            		}
        		}
        	}
        	else
        	{
				newBiz = findOrCreate(intObj, givenBizs, Side.intermediateCN);
	            if (!bizObjs.contains(newBiz))
	            {
        			bizObjs.add(newBiz);
            	}
        	}
    	}
	}

	private XmlElement parse(String xml, boolean justXmlData, boolean validation) throws DataStoreException
	{
          // An empty string is rejected the same way as null.
          if (xml == null || xml.length() == 0)
          {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
          }

          Processor xmlProcessor = new Processor(validation);

          // Add workspace resolve stuff
          xmlProcessor.setEntityResolver(resolver);

          XmlElement intRootObj;

          try
          {
              if (justXmlData)
              {
          	    	InputSource src = new InputSource(new StringReader(xml));
          	    	// With justXmlData, the text is read through a reader whose system id is
          	    	// "file:/", which gives the resolver a base for relative entity references.
          	    	// Otherwise the Processor reads the text itself.
          	    	src.setSystemId(fileCN);
          	    	intRootObj = (XmlElementCls)xmlProcessor.process(src);
              }
              else intRootObj = (XmlElementCls)xmlProcessor.process(new StringBuffer(xml));
          }
          catch (Throwable t)
          {
        		// Any Throwable, parser Errors included, becomes a DataStoreException carrying the
        		// input text.
        		throw new DataStoreException(Msg.def.get(23, xml), t);
          }

          return intRootObj;
	}

	/**
     * Maps the given object to a new object via the first data map registered for its class.
	 */
	public Object map (Object fromObj, Direction whichWay)
	throws DataStoreException
    {
		if (fromObj == null)
                {
                     throw new EpiIllegalArgumentException(Msg.def.get(21,"fromObj"));
                }

		return _map(fromObj, null, null, whichWay);
	}

	public Object map (Object fromObj, Class toClass, Direction whichWay)
	throws DataStoreException
    {
		if (fromObj == null)
                {
                     throw new EpiIllegalArgumentException(Msg.def.get(21,"fromObj"));
                }

		return _map(fromObj, null, toClass, whichWay);
	}


	public void map (Object fromObj, Object toObj, Direction whichWay)
	throws DataStoreException
    {
		if (fromObj == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"fromObj"));
       	}

		if (toObj == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"toObj"));
       	}

		_map(fromObj, toObj, null, whichWay);
	}

	/**
    Simply generates a string representation of the xml data tree starting at this object
    using the appropriate mellano.epi.xml.Generator and Grammar
    @param   justXmlData     true if no namespace specification is required.
    @data requires appropriate Grammar store records
    */
    public String writeXml(XmlElement xmlObj, boolean justXmlData) throws DataStoreException
    {
        return writeXmlInternal(xmlObj, justXmlData, null);
    }

    /**
    Simply generates a string representation of the xml data tree starting at this object
    using the appropriate mellano.epi.xml.Generator and Grammar
    @param   justXmlData     true if no namespace specification is required.
    @param   ignoreEmptyString -- set true if empty string should be ignored.
    @data requires appropriate Grammar store records
    */
    public String writeXml(XmlElement xmlObj, boolean justXmlData, boolean ignoreEmptyString) throws DataStoreException
    {
        if (ignoreEmptyString)
        {
            return writeXmlInternal(xmlObj, justXmlData, Boolean.TRUE);
        }
        else return writeXmlInternal(xmlObj, justXmlData, Boolean.FALSE);
    }

    protected String writeXmlInternal(XmlElement xmlObj, boolean justXmlData, Boolean ignoreEmptyString)
    throws DataStoreException
    {
        if (xmlObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlObj"));
        }

        StringWriter stringWriter = new StringWriter();
        try
        {
    	    Grammar xmlGrm = getUserGrammar(xmlObj.getGrammar());
    	    Generator generator = new Generator();
    	    generator.setJustXmlData(justXmlData);
    	    generator.setEmptyStringPolicy(ignoreEmptyString);
            PrintWriter printWriter = new PrintWriter(stringWriter);
    	if (xmlGrm == null)
    	{
                generator.generate(xmlObj, printWriter);
    	}
    	else
    	{
                generator.generate(xmlObj, xmlGrm, printWriter);
    	}
        }
        catch (Exception e)
        {
    	    throw new DataMapException(Msg.def.get(5, e.getMessage()), e);
        }
        return stringWriter.toString();
    }


    /**
    Simply generates a string representation of the xml data tree starting at this object
    using the grammar based at the provide location via DTD resolution mechanisms.
    @param   location
    @data requires resolvable DTD, e.g. with an entity resolver.
    */
   public String writeXml(XmlElement xmlObj, String location) throws DataStoreException
   {
       return writeXmlInternal(xmlObj, location, null);
   }

    /**
    Simply generates a string representation of the xml data tree starting at this object
    using the grammar based at the provide location via DTD resolution mechanisms.
    @param   location
    @param   ignoreEmptyString -- set true if empty string should be ignored.
    @data requires resolvable DTD, e.g. with an entity resolver.
    */
    public String writeXml(XmlElement xmlObj, String location, boolean ignoreEmptyString) throws DataStoreException
    {
        if (ignoreEmptyString)
        {
            return writeXmlInternal(xmlObj, location, Boolean.TRUE);
        }
        else return writeXmlInternal(xmlObj, location, Boolean.FALSE);
    }

	/**
    Simply generates a string representation of the xml data tree starting at this object
    using the grammar based at the provide location via DTD resolution mechanisms.
    @param   location
    @param   ignoreEmptyString -- set true if empty string should be ignored.
    */
    protected String writeXmlInternal(XmlElement xmlObj, String location, Boolean ignoreEmptyString)
    throws DataStoreException
    {
    	if (xmlObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlObj"));
        }

    	if (location == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"location"));
        }

        Grammar xmlGrm = getUserGrammar(location, xmlObj);
    	Generator generator = new Generator();
        // justXmlData is fixed to false for location-based output.
        generator.setJustXmlData(false);
    	generator.setEmptyStringPolicy(ignoreEmptyString);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        try
    	{
    		if (xmlGrm == null)
            {
                generator.generate(xmlObj, printWriter);
    		}
            else
    		{
                generator.generate(xmlObj, xmlGrm, printWriter);
    		}
        }
    	catch (Exception e)
        {
            throw new DataMapException(Msg.def.get(5, e.getMessage()), e);
    	}

    	return stringWriter.toString();
    }

	/**
 	 * This method generates a string representation of the biz root object
	 * or for each of its embedded objects.
	 * @param   rootObj -- root object
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
   	 * @param  side -- side from which to generate XML (biz or int side)
 	 * @return String -- string generated from the xml object
	**/
	public String writeXml(Object rootObj, boolean justXmlData, Side side)
	throws DataStoreException
	{
		return writeXml(rootObj, null, justXmlData, side);
	}

	/**
 	 * This method generates a string representation of the biz root object
	 * or for each of its embedded objects.
	 * @param   rootObj -- root object
   	 * @param   location - location of grammar for which to generate the XML
   	 * @param   side -- side from which to generate XML (biz or int side)
 	 * @return String -- string generated from the xml object
	**/
	public String writeXml(Object rootObj, String location, Side side) throws DataStoreException
	{
		return writeXml(rootObj, null, location, side);
	}

	/**
 	 * This method generates a string representation of the biz root object
	 * or for each of its embedded objects.
	 * @param   rootObj -- root object
	 * @param   intRootCls -- int root class.
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
   	 * @param   side -- side from which to generate XML (biz or int side)
 	 * @return String -- string generated from the xml object
	**/
	public String writeXml(Object rootObj, Class intRootCls, boolean justXmlData, Side side)
	throws DataStoreException
	{
    	XmlElement intRootObj;

    	// Only bizCN is mapped first. On any other side rootObj must already be an XmlElement, or
    	// the cast fails. A null intRootCls selects the first registered map.
    	if (side == Side.bizCN)
    	{
	        intRootObj = (XmlElement)map(rootObj, intRootCls, Direction.bizToIntermediateCN);
        }
        else intRootObj = (XmlElement)rootObj;

        return writeXml(intRootObj, justXmlData);
    }

	/**
 	 * This method generates a string representation of the biz root object
	 * or for each of its embedded objects.
	 * @param   rootObj -- root object
	 * @param   intRootCls -- int root class.
   	 * @param   location - location of grammar for which to generate the XML
   	 * @param   side -- side from which to generate XML (biz or int side)
 	 * @return String -- string generated from the xml object
	**/
	public String writeXml(Object rootObj, Class intRootCls, String location, Side side)
	throws DataStoreException
	{
    	XmlElement intRootObj;

    	if (side == Side.bizCN)
    	{
	        intRootObj = (XmlElement)map(rootObj, intRootCls, Direction.bizToIntermediateCN);
        }
        else intRootObj = (XmlElement)rootObj;

        return writeXml(intRootObj, location);
    }

	/**
 	 * This method generates a string representation of the biz root object
	 * or for each of its embedded object collections. For collections,
	 * only the first collection is used for generation as the root object.
	 * @param   bizObjs -- biz objects collection which is generated using the interface
	 * @param   interfaceObj - valid interface object containing the dtd information for generation.
 	 * @return String -- string generated from the xml object
	**/
	public String writeInterface(Collection bizObjs, XmlInterface interfaceObj) throws DataStoreException
    {
        final XmlElement rootObj = (XmlElement)mapInterface(bizObjs, interfaceObj);
    	return writeXml(rootObj, false);
	}

	/**
 	 * This method maps the given biz objects to collection of corresponding xml objects.
	 * For collections, only the first collection is used for generation as
	 * the root object.
	 *
	 * @param  -- fromObjs -- biz objects collection which is generated using the interface
	 * @param  -- xmlInterface - interface object containing the default mapping.
 	 * @return Object -- root xml interface object containing the component xml objects
						 from the given biz components.
	**/
	public Object mapInterface(Collection fromObjs, XmlInterface xmlInterface)
	throws DataStoreException
	{
		if (xmlInterface == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlInterface"));
       	}

		XmlInterfaceNode root = xmlInterface.getInterfaceRoot();
		XmlElementCls interfaceObj, upperObj;

		try
		{
			// Builds an empty skeleton with one element per interface node, each stored under its
			// node's tag in the element above it. The biz objects are then mapped into the
			// innermost element, and the outermost is returned. A null or empty collection returns
			// just the skeleton.
			interfaceObj = (XmlElementCls)root.getElementClass().newInstance();

			XmlInterfaceNode node = root.getSubElement();

			upperObj = interfaceObj;
			while (node != null)
			{
				XmlElementCls xmlObj = (XmlElementCls)node.getElementClass().newInstance();
				upperObj.putElement(node.getTagName(), xmlObj);
				upperObj = xmlObj;
				node = node.getSubElement();
    		}
    	}
    	catch(Exception ex)
    	{
        	throw new DataStoreException(Msg.def.get(8, xmlInterface.toString()), ex);
    	}

        if (fromObjs != null && !fromObjs.isEmpty())
        {
            _mapToIntermediate(fromObjs, upperObj);
        }

		return interfaceObj;
    }

    public Collection map( Collection fromObjs, Collection toObjs, Class bizClass, Direction whichWay )
    throws DataStoreException
    {
        // A null or empty source returns null before any argument is checked.
        if (fromObjs != null && !fromObjs.isEmpty())
        {
            if (bizClass == null)
            {
                throw new EpiIllegalArgumentException(Msg.def.get(21,"bizClass"));
            }

            // For biz to intermediate, toObjs must be a non-null TypedCollection, since its
            // content type names the target class. bizClass is still required, although only the
            // other direction uses it.
            if (whichWay == Direction.bizToIntermediateCN)
        	{
            	TypedCollection typedCol = (TypedCollection)toObjs;
            	Class toClass = typedCol.getContentType();
            	return _bizsToXmls(fromObjs, typedCol, toClass);
        	}
        	else return _xmlsToBizs((TypedCollection)fromObjs, toObjs, bizClass);
        }
        else return null;
    }

    public Collection map( Collection fromObjs, Class toClass, Direction whichWay )
    throws DataStoreException
    {
        if (fromObjs != null && !fromObjs.isEmpty())
        {
            if (toClass == null)
            {
                throw new EpiIllegalArgumentException(Msg.def.get(21,"toClass"));
            }

        	if (whichWay == Direction.bizToIntermediateCN)
        	{
            	return _bizsToXmls(fromObjs, null, toClass);
        	}
        	else return _xmlsToBizs((TypedCollection)fromObjs, null, toClass);
        }
        else return null;
    }

    protected Object findOrCreate(Object fromObj, Collection objs, Side fromSide) throws DataStoreException
    {
    	Object obj = null;
    	DataMap dm = null;
        Class fromCls = fromObj.getClass();
    	boolean isFound = false;


    	// Candidates are tried in order, and the first whose class has a map from the source class
    	// and matches is used. If none qualifies, a new object is created with the source class's
    	// first registered map.
    	for (Iterator it = objs.iterator(); it.hasNext();)
    	{
        	obj = it.next();

        	dm = getDataMap(fromCls, obj.getClass());
        	if (dm == null) continue;

        	// obj is typed Object, so the single-object getEqualOrCreate runs against each
        	// candidate.
        	obj = getEqualOrCreate(fromObj, obj, dm, Direction.intermediateToBizCN, fromSide, false);
        	if (obj != null)
        	{
            	isFound = true;
            	break;
        	}
    	}

    	if (!isFound)
    	{
        	dm = getFirstDataMap(fromCls);
        	if (dm == null)
        	{
            	throw new DataStoreException(Msg.def.get(17, fromCls.getName()));
        	}

			obj = createTargetObject(fromObj, dm);
    	}

		// The argument order follows fromSide, because mapNoCheck expects the biz object first.
		if (fromSide == Side.bizCN)
		{
        	mapNoCheck(fromObj, obj, Direction.bizToIntermediateCN, dm);
    	}
		else mapNoCheck(obj, fromObj, Direction.intermediateToBizCN, dm);

    	return obj;
    }

	private Object _map (Object fromObj, Object toObj, Class toCls, Direction whichWay)
    throws DataStoreException
	{
		Class fromCls = fromObj.getClass();
		DataMap dm;

		// Without a target object, toCls narrows the lookup. With neither, the first map
		// registered for the source class decides the target type.
		if (toObj == null)
       	{
            if (toCls == null)
            {
                dm = getFirstDataMap(fromCls);
                if (dm == null)
        	    {
            	    throw new DataStoreException(Msg.def.get(17, fromCls.getName()));
        	    }
            }
            else
            {
                dm = getDataMap(fromCls, toCls);
                if (dm == null)
        	    {
                            String sideName;
                            if (whichWay == Direction.bizToIntermediateCN)
                            {
                                sideName = Side.bizCN.toString();
                            }
                            else sideName = Side.intermediateCN.toString();
                            throw new DataStoreException(Msg.def.get(16, fromCls.getName(), toCls.getName(), sideName));
        	    }
            }

			toObj = createTargetObject(fromObj, dm);
       	}
		else
   		{
        	dm = getDataMap(fromCls, toObj.getClass());
        	if (dm == null)
        	{
                    String sideName;
                    if (whichWay == Direction.bizToIntermediateCN)
                    {
                        sideName = Side.bizCN.toString();
                    }
                    else sideName = Side.intermediateCN.toString();
                    throw new DataStoreException(Msg.def.get(16, fromCls.getName(), toObj.getClass().getName(), sideName));
            }
	   	}

		// mapNoCheck takes the biz object first, so for intermediate to biz the target and the
		// source swap places.
		if (whichWay == Direction.bizToIntermediateCN)
		{
            mapNoCheck(fromObj, toObj, whichWay, dm);
		}
		else
		{
            mapNoCheck(toObj, fromObj, whichWay, dm);
		}

		return toObj;
	}

	private void _mapToIntermediate(Collection bizObjs, XmlElement intRootObj)
	throws DataStoreException
	{
  		if (intRootObj == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intRootObj"));
       	}

  		if (bizObjs == null || bizObjs.isEmpty())
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizObjs"));
       	}

  		// Collects the root's child slots keyed by element class. These are single XmlElement
  		// attributes, plus TypedCollection attributes whose current content type is an XmlElement.
  		// Each element class may occupy only one slot, because a biz object's slot is found by
  		// class alone.
  		Class intRootCls = intRootObj.getClass();
  		Collection attrs = AttributeAccessor.findAttributes(intRootCls);
		Map intSingleObjs = new HashMap();

        Map intCollections = new HashMap();
        for (Iterator it = attrs.iterator(); it.hasNext();)
        {
        	AttributeAccessor access = (AttributeAccessor)it.next();

        	// if the single object attribute is declared in XmlElement class, then it does not count
        	if(access.getDeclaringClass() == XmlElementCls.class)
        	{
        	    continue;
        	}

        	Class attrCls = access.getType();
        	if (XmlElement.class.isAssignableFrom(attrCls))
        	{
                if (!intSingleObjs.containsKey(attrCls) && !intCollections.containsKey(attrCls))
                {
                    intSingleObjs.put(attrCls, access);
                }
                else
                {
                    throw new DataStoreException(Msg.def.get(26, intRootCls.getName(), attrCls.getName()));
                }
        	}
        	else if (TypedCollection.class.isAssignableFrom(attrCls))
        	{
				// The content type is read from the collection currently held. Every collection
				// attribute must therefore already hold a TypedCollection, and a null one aborts
				// the whole mapping. A collection whose content type is not an XmlElement is
				// ignored.
				TypedCollection attrCol = (TypedCollection)access.get(intRootObj);
				if (attrCol != null)
				{
					attrCls = attrCol.getContentType();
					if (XmlElement.class.isAssignableFrom(attrCls))
					{
						if (!intSingleObjs.containsKey(attrCls) && !intCollections.containsKey(attrCls))
						{
				            intCollections.put(attrCls, access);
						}
						else
						{
							throw new DataStoreException(Msg.def.get(26, intRootCls.getName(), attrCls.getName()));
                        }
                	}
            	}
            	else throw new DataStoreException(Msg.def.get(28, access.toString(), intRootCls.getName()));
        	}
		}

        // The session's mapping context may queue further biz objects during mapping. When there
        // is none, the no-op context ends the loop after a single pass.
        MappingContext mapContext = EpiSessionContext.getCurrentSession().getXmlMappingContext();

        if (mapContext == null)
        {
        	mapContext = noopMappingContextCN;
        }

		// The root is set before any mapping so that mapping code can reach it through the
		// context.
		mapContext.setRootElement(intRootObj);

        Class bizCls, intCls;
        DataMap dm;
        Persistent bizObj;
        boolean isMapped;
        Collection intSingleCls = intSingleObjs.keySet(), intCollCls = intCollections.keySet();
        // A copy, so that it.remove() below never changes the caller's collection.
        Collection objs = new ArrayList(bizObjs);

        while (!objs.isEmpty())
        {
        	for (Iterator it = objs.iterator(); it.hasNext();)
            {
            	bizObj = (Persistent)it.next();
            	if (bizObj == null)
               	{
            		it.remove();
            		continue;
            	}

            	bizCls = bizObj.getClass();
            	isMapped = false;

				// Single slots are tried before collection slots. Within each group the first
				// class with a registered data map wins, in HashMap key order.
				for (Iterator j = intSingleCls.iterator(); j.hasNext();)
                {
 	           		intCls = (Class)j.next();
        	     	dm = getDataMap(bizCls, intCls);

           			if (dm == null) continue;

          			final AttributeAccessor attrAcc = (AttributeAccessor)intSingleObjs.get(intCls);
            		final Object targetObj = getTargetObject(intRootObj, attrAcc);
            		// replaceWithNew is false, so an existing single child that does not match the
            		// biz object is an error rather than being replaced. A child created for an
            		// empty slot is stored just below.
            		final XmlElement intObj =(XmlElement)getEqualOrCreate(bizObj, targetObj, dm, Direction.bizToIntermediateCN, Side.bizCN, false);
		        	if (intObj == null)
        			{
            			throw new DataMapException(Msg.def.get(27, bizObj.toString(), attrAcc.getName(),
            										  ((targetObj==null)? "null" : targetObj.toString())));
        			}

            		mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
            		if (targetObj == null) attrAcc.set(intRootObj, intObj);

            		isMapped = true;
                    break;
        		}

				if (!isMapped)
				{
                    for (Iterator j = intCollCls.iterator(); j.hasNext();)
                    {
                        intCls = (Class)j.next();
                        dm = getDataMap(bizCls, intCls);

                        if (dm == null) continue;

                        final AttributeAccessor attrAcc = (AttributeAccessor)intCollections.get(intCls);
                        final TypedCollection intObjs = ((TypedCollection)getTargetObject(intRootObj,attrAcc));

                        // Collection slots take a matching member or a new one. A new member is
                        // added by replacing the attribute with a fresh TypedList holding the old
                        // members and then the new one.
                        XmlElement intObj =(XmlElement)getEqualOrCreate(bizObj, intObjs, dm,
                                                                        Direction.bizToIntermediateCN,
                                                                        Side.bizCN, true);
                        mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
                        isMapped = true;

						if (intObjs == null || !intObjs.contains(intObj))
						{
                            TypedCollection newObjs = new TypedList(intCls);
                            if (intObjs != null) newObjs.addAll(intObjs);
                            newObjs.add(intObj);
                            attrAcc.set(intRootObj, newObjs);
						}

						break;
                    }
                }

                // Every biz object must find a slot. The first unmappable one aborts, and the
                // objects mapped before it stay mapped.
                if (isMapped) it.remove();
                else throw new DataStoreException(Msg.def.get(32, bizCls.getName()));
			}

            // Objects queued with addExtraObject during this pass become the next pass. The loop
            // ends when the context returns an empty collection.
            objs = mapContext.removeExtraObjects();
		}

        // done runs only after all passes succeed and is skipped when an exception escapes.
        mapContext.done();
	}

    private TypedCollection _bizsToXmls(Collection bizs, TypedCollection intObjs, Class intCls)
    throws DataMapException
    {
    	// Returns null when every biz object matched an existing member. Otherwise it returns a
    	// new TypedList with the existing members followed by the new ones. Example: with intObjs
    	// [x1], b1 matching x1 and b2 matching nothing, the result is [x1, x2]. intObjs itself is
    	// not modified.
    	TypedCollection newObjs = null;
   		for (Iterator it=bizs.iterator(); it.hasNext();)
   		{
    		Object bizObj = it.next();
    		// The map is looked up per object, so a mixed collection of biz classes works as long
    		// as each class has a map to intCls.
    		DataMap dm = getDataMap(bizObj.getClass(), intCls);
        	if (dm == null)
        	{
        		throw new DataMapException(Msg.def.get(16, bizObj.getClass().getName(), intCls.getName(), Side.bizCN.toString()));
        	}

    		Object intObj =
    		getEqualOrCreate(bizObj, intObjs, dm, Direction.bizToIntermediateCN, Side.bizCN, true);
    		mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);

        	if (intObjs != null)
        	{
            	if (intObjs.contains(intObj))
            	{
                	continue;
            	}
        	}

    		if (newObjs==null)
    		{
        		newObjs = new TypedList(intCls);
                if (intObjs != null) newObjs.addAll(intObjs);
    		}

    		newObjs.add(intObj);
   		}
   		return newObjs;
    }

    private Collection _xmlsToBizs(TypedCollection intObjs, Collection bizObjs, Class bizCls)
    throws DataMapException
	{
		Class intCls = intObjs.getContentType();
        DataMap dm = getDataMap(intCls, bizCls);
        if (dm == null)
        {
        	throw new DataMapException(Msg.def.get(16, bizCls.getName(), intCls.getName(), Side.intermediateCN.toString()));
    	}

    	Collection newObjs = null;
    	for (Iterator it=intObjs.iterator(); it.hasNext();)
    	{
            XmlElement intObj = (XmlElement)it.next();
            Object bizObj = getEqualOrCreate(intObj, bizObjs, dm,
                                             Direction.intermediateToBizCN, Side.intermediateCN, true);
            mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

        	if (bizObjs != null)
        	{
            	if (bizObjs.contains(bizObj))
            	{
                	continue;
            	}
        	}

        	if (newObjs==null)
        	{
        		// The new collection follows the existing one's runtime class through
        		// createCollectionByType. With no existing collection, an ArrayList is used.
        		if (bizObjs != null)
        		{
            	newObjs = createCollectionByType(bizObjs.getClass());
            	newObjs.addAll(bizObjs);
        		}
        		else
        		{
            	newObjs = new ArrayList();
        		}
        	}

        	newObjs.add(bizObj);
    	}

       return newObjs;
	}


    /**
    Parses the given xml string into its root XmlElement, with validation.
    @param   xml             the xml string for parsing.
    @param   justXmlData     true if no namespace specification is required.
    */
    public XmlElement parseXml(String xml, boolean justXmlData) throws DataStoreException
    {
        return parseXml(xml, justXmlData, true);
    }

    /**
        Parses the given xml string into its root XmlElement. The flag below controls
        whether default namespace information is to be used in the resolution startup
        mechanism of the mellano.epi.xml.Processor.
        @param   xml             the xml string for parsing.
        @param   justXmlData     true if no namespace specification is required.
        @param   validation -- if true, XML has to be validated, false for thin parsing.
    */
    public XmlElement parseXml(String xml,
                  boolean justXmlData,
                  boolean validation)
    throws DataStoreException
    {
          Processor xmlProcessor = null;
          if (xml == null || xml.length() == 0) {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
          }
          xmlProcessor = new Processor(validation);
          // Add workspace resolve stuff
          xmlProcessor.setEntityResolver(resolver);

          XmlElement intRootObj;
          try {
              if (justXmlData) {
                  InputSource src = new InputSource(new StringReader(xml));
                  src.setSystemId(fileCN);
                intRootObj = (XmlElementCls)xmlProcessor.process(src);
              }
              else
              {
                intRootObj = (XmlElementCls)xmlProcessor.process(xml);
              }
          }
          catch (Throwable t)
          {
            throw new DataStoreException(Msg.def.get(23, xml), t);
          }
          return intRootObj;
    }

    public Persistent processXml(String xml, boolean justXmlData)
    throws DataStoreException
    {
        return processXml(xml, justXmlData, true);
    }

    public Persistent processXml(String xml, boolean justXmlData, boolean validation)
    throws DataStoreException
    {
        if (xml == null)
          {
          throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
          }

        XmlElement intRootObj = parseXml(xml, justXmlData, validation);

        return intermediateToBiz(intRootObj);
    }


    public Persistent processXml(String xml, boolean justXmlData, Class bizRootCls)
    throws DataStoreException
    {
        return processXml(xml, justXmlData, bizRootCls, true);
    }

    /**
    Converts the string using the default DataMap from the root XmlElement
    into the biz context, using the parameter class as the biz object's
    root element.
   	@param   xml             the xml string for parsing.
    @param   justXmlData     true if no namespace specification is required.
    @param   bizRootCls         the Class representing the core business object
    @returns Object          the converted core business root object.
     */
    public Persistent processXml(String xml,
                  boolean justXmlData,
                  Class bizRootCls,
                  boolean validation)
    throws DataStoreException
    {
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

        if (bizRootCls == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootCls"));
        }

        XmlElement intRootObj = parseXml(xml, justXmlData, validation);

        return intermediateToBiz(intRootObj, bizRootCls, null);
    }


    public Persistent processXml(String xml, boolean justXmlData, Persistent bizRootObj)
    throws DataStoreException
    {
        return processXml(xml, justXmlData, bizRootObj, true);
    }


    /**
    Converts the string using the DataMap from the root XmlElement
    into the biz context, using the parameter object as the biz object's
    root element.
   	@param   xml             the xml string for parsing.
    @param   justXmlData     true if no namespace specification is required.
    @param   bizRootObj      the Persistent representing the core business object.
    @returns Object          the converted core business root object.
    **/
   public Persistent processXml(String xml, boolean justXmlData,
                                 Persistent bizRootObj, boolean validation)
   throws DataStoreException
    {
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

        if (bizRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootObj"));
        }

        XmlElement intRootObj = parseXml(xml, justXmlData, validation);

        return intermediateToBiz(intRootObj, bizRootObj);
    }


	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
	 * Same as calling processXml(xml, justXmlData, xmlInterface, true).
	 */
	public Collection processXml(String xml, boolean justXmlData, XmlInterface xmlInterface)
    throws DataStoreException
    {
		return processXml(xml, justXmlData, xmlInterface, true);
	}

	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
 	 *
 	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   xmlInterface - interface object containing the default mapping.
	 * @param   validation -- if true, XML has to be validated, false for thin parsing.
 	 * @return   collection of parsed objects.
	**/
	public Collection processXml(String xml, boolean justXmlData, XmlInterface xmlInterface, boolean validation)
	throws DataStoreException
	{
		Collection col = new ArrayList();
		processXml(xml, justXmlData, xmlInterface, validation, col);
		return col;
	}


	/**
 	 * Maps given XML string via given interface object to collection of biz objects.
 	 *
 	 * @param   xmlSt -- string containing the xml
	 * @param   justXmlData -- workspace parsing control argument, if true,
     *                         no default resolution mechanism is in place -
     *                         otherwise, adds the resolver mechanism and resolves
     *                         local DTDs.
	 * @param   xmlInterface - interface object containing the default mapping.
	 * @param   validation -- if true, XML has to be validated, false for thin parsing.
	 * @param   last parameter - biz objects collection which will be populated.
	**/
	public void processXml(String xml, boolean justXmlData, XmlInterface xmlInterface,
						boolean validation, Collection bizObjs) throws DataStoreException
	{
        if (xml == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xml"));
        }

  		if (xmlInterface == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlInterface"));
       	}

  		if (bizObjs == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizObjs"));
       	}

  	    XmlElementCls intRootObj = (XmlElementCls)parseXml(xml, justXmlData, validation);
    	XmlInterfaceNode node = xmlInterface.getInterfaceRoot();
		XmlInterfaceNode lastNode = node.getLast();

        String lastInterfaceName = lastNode.getTagName(), tagName;

        try
        {
			while (intRootObj != null)
        	{
				Collection elements = intRootObj.getElements().values();
            	if (elements.size() != 1)
            	{
                    throw new DataStoreException(Msg.def.get(2, xml, xmlInterface.toString()));
            	}

                final NameValuePair vp = (NameValuePair)elements.iterator().next();
                tagName = vp.getName();
                intRootObj = (XmlElementCls)vp.getValue();
                if (lastInterfaceName.equals(tagName))
                {
                    break;
                }
        	}
        }
        catch(Exception ex)
        {
        	throw new DataStoreException(Msg.def.get(25, ex.getMessage()), ex);
        }

        if (intRootObj == null)
        {
	    	throw new DataStoreException(Msg.def.get(9, lastInterfaceName, xmlInterface.toString()));
    	}

    	interfaceToBizs(intRootObj, xmlInterface, bizObjs);
	}


   public Persistent fillPersistent(XmlElement intRootObj)
   throws DataStoreException
    {
        if (intRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intRootObj"));
        }

        return intermediateToBiz(intRootObj);
    }


    public Persistent fillPersistent(XmlElement intRootObj, Class bizRootCls)
    throws DataStoreException
    {
        if (intRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intRootObj"));
        }

        if (bizRootCls == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootCls"));
        }

        return intermediateToBiz(intRootObj, bizRootCls, null);
    }


    public void fillPersistent(XmlElement intRootObj, Persistent bizRootObj)
    throws DataStoreException
    {
        if (intRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intRootObj"));
        }

        if (bizRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootObj"));
        }

        intermediateToBiz(intRootObj, bizRootObj);
    }


   /**
    * Simply generates a string representation of the xml data tree starting at this object
    * using the appropriate mellano.epi.xml.Generator and Grammar
    * @param justXmlData     true if no namespace specification is required.
    * @data requires appropriate Grammar store records **/
    public String generateXml(XmlElement xmlObj, boolean justXmlData) throws DataStoreException
    {
    	if (xmlObj == null)
    	{
        throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlObj"));
    	}

    	Grammar xmlGrm;

    	try
    	{
    		xmlGrm = getUserGrammar(xmlObj.getGrammar());
    	}
    	catch(Exception ex)
    	{
    		throw new DataStoreException(ex.getMessage(), ex);
    	}

        // Unlike writeXmlInternal, no empty-string policy is set on the generator here.
        Generator generator = new Generator();
    	generator.setJustXmlData(justXmlData);
    	StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

    	try
    	{
    		if (xmlGrm == null)
    		{
                generator.generate(xmlObj, printWriter);
    		}
    		else
    		{
                generator.generate(xmlObj, xmlGrm, printWriter);
    		}
    	}
    	catch (Exception e)
    	{
        	throw new DataMapException(Msg.def.get(5, e.getMessage()), e);
    	}

    	return stringWriter.toString();
    }


   /**
    * Simply generates a string representation of the xml data tree starting at this object
    * using the grammar based at the provide location via DTD resolution mechanisms.
    * @param   location **/
    public String generateXml(XmlElement xmlObj, String location) throws DataStoreException
    {
    	if (xmlObj == null)
    	{
        throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlObj"));
    	}
    	if (location == null)
    	{
        throw new EpiIllegalArgumentException(Msg.def.get(21,"location"));
    	}

        Grammar xmlGrm = getUserGrammar(location, xmlObj);
    	Generator generator = new Generator();
        generator.setJustXmlData(false);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

    	try
    	{
    		if (xmlGrm == null)
    		{
                generator.generate(xmlObj, printWriter);
    		}
    		else
    		{
                generator.generate(xmlObj, xmlGrm, printWriter);
    		}
    	}
    	catch (Exception e)
    	{
        	throw new DataMapException(Msg.def.get(5, e.getMessage()), e);
    	}

    	return stringWriter.toString();
    }


    public String generateXml(Persistent bizRootObj, boolean justXmlData)
    throws DataStoreException
    {
        return generateXml(bizRootObj, (Class)null, justXmlData);
    }


    public String generateXml(Persistent bizRootObj, String location) throws DataStoreException
    {
        return generateXml(bizRootObj, (Class)null, location);
    }


    public String generateXml(Persistent bizRootObj, Class intRootCls, boolean justXmlData)
    throws DataStoreException
    {
        XmlElement intRootObj = fillXmlElement(bizRootObj, intRootCls);

        return generateXml(intRootObj, justXmlData);
    }


    public String generateXml(Persistent bizRootObj, Class intRootCls, String location)
    throws DataStoreException
    {
        XmlElement intRootObj = fillXmlElement(bizRootObj, intRootCls);

        return generateXml(intRootObj, location);
    }


    /**
	 * This method generates a string representation of the biz root object
	 * or for each of its embedded object collections. For collections,
	 * only the first collection is used for generation as the root object.
	 * @param   bizObjs -- biz objects collection which is generated using the interface
	 * @param   interfaceObj - valid interface object containing the dtd information for generation.
 	 * @return String -- string generated from the xml object
	**/
	public String generateXml(Collection bizObjs, XmlInterface interfaceObj) throws DataStoreException
    {
    	final XmlElement rootObj = fillXmlElement(bizObjs, interfaceObj);

        return generateXml(rootObj, false);
	}


    public XmlElement fillXmlElement(Persistent bizRootObj) throws DataStoreException
    {
        if (bizRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootObj"));
        }

        return bizToIntermediate(bizRootObj, null);
    }


    public void fillXmlElement(Persistent bizRootObj, XmlElement xmlObj) throws DataStoreException
    {
        map(bizRootObj, xmlObj, Direction.bizToIntermediateCN);
    }


    /**
     * Utility method for looking up the registered DataMap that
     * fulfills the core business object to int mapping. Once mapped,
     * the iteration over subelements can be done.
  	 *
   	 * @param   bizRootObj -- core business object that is to be mapped to the
   	 *          first possible int object.
 	 * @return IntElement -- resultant root int object.
     */
    public XmlElement fillXmlElement (Persistent bizRootObj, Class intRootCls) throws DataStoreException
    {
        if (bizRootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizRootObj"));
        }

        return bizToIntermediate(bizRootObj, intRootCls);
    }


	/**
 	 * This method maps the given biz objects to collection of corresponding xml objects.
	 * For collections, only the first collection is used for generation as
	 * the root object.
	 *
	 * @param  -- bizObjs -- biz objects collection which is generated using the interface
	 * @param  -- xmlInterface - interface object containing the default mapping.
 	 * @return Object -- root xml interface object containing the component xml objects
						 from the given biz components.
	**/
    public XmlElement fillXmlElement(Collection bizObjs, XmlInterface xmlInterface)
	throws DataStoreException
	{
		if (xmlInterface == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"xmlInterface"));
       	}

		XmlInterfaceNode root = xmlInterface.getInterfaceRoot();
		XmlElementCls interfaceObj, upperObj;

		try
		{
			interfaceObj = (XmlElementCls)root.getElementClass().newInstance();

			XmlInterfaceNode node = root.getSubElement();

			upperObj = interfaceObj;
			while (node != null)
			{
				XmlElementCls xmlObj = (XmlElementCls)node.getElementClass().newInstance();
				upperObj.putElement(node.getTagName(), xmlObj);
				upperObj = xmlObj;
				node = node.getSubElement();
    		}
    	}
    	catch(Exception ex)
    	{
        	throw new DataStoreException(Msg.def.get(8, xmlInterface.toString()), ex);
    	}

        if (bizObjs != null && !bizObjs.isEmpty())
        {
            fillXmlElement(bizObjs, upperObj);
        }

		return interfaceObj;
    }


	/**
	 * This method performs the biz to xml mapping for the given
	 * collection of biz objects.
     *
     * @return Object -- the given root object, if each of the biz objects maps to the
     *         given root object, otherwise, exception is generated.
	 */
    public XmlElement fillXmlElement(Collection bizObjs, XmlElement rootObj)
	throws DataStoreException
	{
        if (rootObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"rootObj"));
        }

  		if (bizObjs == null || bizObjs.isEmpty())
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizObjs"));
       	}

  		Class intRootCls = rootObj.getClass();
  		Collection attrs = AttributeAccessor.findAttributes(intRootCls);
		Map intSingleObjs = new HashMap();

        Map intCollections = new HashMap();
        for (Iterator it = attrs.iterator(); it.hasNext();)
        {
        	AttributeAccessor access = (AttributeAccessor)it.next();

        	// if the single object attribute is declared in XmlElement class, then it does not count
        	if(access.getDeclaringClass() == XmlElementCls.class)
        	{
        	    continue;
        	}

        	Class attrCls = access.getType();
        	if (XmlElement.class.isAssignableFrom(attrCls))
        	{
                if (!intSingleObjs.containsKey(attrCls) && !intCollections.containsKey(attrCls))
                {
                    intSingleObjs.put(attrCls, access);
                }
                else
                {
                    throw new DataStoreException(Msg.def.get(26, intRootCls.getName(), attrCls.getName()));
                }
        	}
        	else if (TypedCollection.class.isAssignableFrom(attrCls))
        	{
				TypedCollection attrCol = (TypedCollection)access.get(rootObj);
				if (attrCol != null)
				{
					attrCls = attrCol.getContentType();
					if (XmlElement.class.isAssignableFrom(attrCls))
					{
						if (!intSingleObjs.containsKey(attrCls) && !intCollections.containsKey(attrCls))
						{
				            intCollections.put(attrCls, access);
						}
						else
						{
							throw new DataStoreException(Msg.def.get(26, intRootCls.getName(), attrCls.getName()));
                        }
                	}
            	}
            	else throw new DataStoreException(Msg.def.get(28, access.toString(), intRootCls.getName()));
        	}
		}

        // Same slot collection and multi-pass loop as _mapToIntermediate, but driven by the
        // session's XmlMappingContext, and the root is returned.
        XmlMappingContext mapContext = EpiSessionContext.getCurrentSession().getMappingContext();

        if (mapContext == null)
        {
        	mapContext = deprecatedMappingContextCN;
        }

		mapContext.setRootElement(rootObj);

        Class bizCls, intCls;
        DataMap dm;
        Persistent bizObj;
        boolean isMapped;
        Collection intSingleCls = intSingleObjs.keySet(), intCollCls = intCollections.keySet();
        Collection objs = new ArrayList(bizObjs);

        while (!objs.isEmpty())
        {
        	for (Iterator it = objs.iterator(); it.hasNext();)
            {
            	bizObj = (Persistent)it.next();
            	if (bizObj == null)
               	{
            		it.remove();
            		continue;
            	}

            	bizCls = bizObj.getClass();
            	isMapped = false;

				for (Iterator j = intSingleCls.iterator(); j.hasNext();)
                {
 	           		intCls = (Class)j.next();
        	     	dm = getDataMap(bizCls, intCls);

           			if (dm == null) continue;

          			final AttributeAccessor attrAcc = (AttributeAccessor)intSingleObjs.get(intCls);
            		final Object targetObj = getTargetObject(rootObj, attrAcc);
            		// As in _mapToIntermediate, a non-matching existing single child is an error;
            		// an empty slot receives the created child.
            		final XmlElement intObj =(XmlElement)getEqualOrCreate(bizObj, targetObj, dm, Direction.bizToIntermediateCN, Side.bizCN, false);
		        	if (intObj == null)
        			{
            			throw new DataMapException(Msg.def.get(27, bizObj.toString(), attrAcc.getName(),
            										  ((targetObj==null)? "null" : targetObj.toString())));
        			}

            		mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
            		if (targetObj == null) attrAcc.set(rootObj, intObj);

            		isMapped = true;
                    break;
        		}

				if (!isMapped)
				{
                    for (Iterator j = intCollCls.iterator(); j.hasNext();)
                    {
                        intCls = (Class)j.next();
                        dm = getDataMap(bizCls, intCls);

                        if (dm == null) continue;

                        final AttributeAccessor attrAcc = (AttributeAccessor)intCollections.get(intCls);
                        final TypedCollection intObjs = ((TypedCollection)getTargetObject(rootObj,attrAcc));

                        XmlElement intObj =(XmlElement)getEqualOrCreate(bizObj, intObjs, dm,
                                                                        Direction.bizToIntermediateCN,
                                                                        Side.bizCN, true);
                        mapNoCheck(bizObj, intObj, Direction.bizToIntermediateCN, dm);
                        isMapped = true;

						if (intObjs == null || !intObjs.contains(intObj))
						{
                            TypedCollection newObjs = new TypedList(intCls);
                            if (intObjs != null) newObjs.addAll(intObjs);
                            newObjs.add(intObj);
                            attrAcc.set(rootObj, newObjs);
						}

						break;
                    }
                }

                if (isMapped) it.remove();
                else throw new DataStoreException(Msg.def.get(32,bizCls.getName()));
			}

            objs = mapContext.removeExtraObjects();
		}

        mapContext.done();

        return rootObj;
    }


   /**
    *
	* Special event-driven method which will create int objects in the parameter
	* substructure container for the provided biz objects whose type is listed
	* in the typed collection value.
    *
	*/
    public TypedCollection fillXmlElements(Collection bizObjs, TypedCollection intObjs)
	throws DataStoreException
    {
  		// A null or empty source returns null before intObjs is checked.
  		if (bizObjs == null || bizObjs.isEmpty())
       	{
            return null;
       	}

       	if (intObjs == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intObjs"));
   		}

    	final Class intCls = intObjs.getContentType();
        return _bizsToXmls(bizObjs, intObjs, intCls);
    }


   /**
    *
	* Special event-driven method which will create int objects in the parameter
	* substructure container for the provided biz objects.
    *
	*/
    public TypedCollection fillXmlElements(Collection bizObjs, Class intClass)
	throws DataStoreException
    {
  		if (bizObjs == null || bizObjs.isEmpty())
       	{
            return null;
       	}

       	if (intClass == null)
       	{
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intClass"));
       	}

        return _bizsToXmls(bizObjs, null, intClass);
    }


    public void map(Persistent bizObj, XmlElement intObj, Direction dir)
    throws DataMapException
    {
        if (bizObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"bizObj"));
        }

        if (intObj == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intObj"));
        }

        if (dir == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"dir"));
        }

        // A null creatorDm makes mapNoCheck pick the registered map from the runtime classes. Only
        // bizToIntermediateCN maps biz to intermediate; every other direction maps back.
        mapNoCheck(bizObj,intObj, dir, null);	
    }


   	protected void interfaceToBizs(XmlElementCls interfaceObj, XmlInterface xmlInterface,
								   Collection bizObjs) throws DataStoreException
	{
		Collection elements;
		try
		{
        	elements = interfaceObj.getElements().values();
        }
        catch (IllegalValueException ivex)
        {
            throw new DataStoreException(Msg.def.get(19, interfaceObj.toString()), ivex);
        }

        Object intObj;
        Class intCls = null;
        Persistent newBiz = null;
        XmlElement element = null;
        final List givenBizs = new ArrayList(bizObjs);
        for (Iterator it = elements.iterator(); it.hasNext();)
        {
        	final NameValuePair vp = (NameValuePair)it.next();
            intObj = vp.getValue();
        	if (intObj instanceof TypedCollection)
        	{
            	TypedCollection intermediates = (TypedCollection)intObj;
            	intCls = intermediates.getContentType();

        		for (Iterator j = intermediates.iterator(); j.hasNext();)
        		{
            		element = (XmlElement)j.next();
            		newBiz = findTargetInCollection(element, intCls, givenBizs);
            		if (!bizObjs.contains(newBiz))
            		{
                        bizObjs.add(newBiz);
            		}
        		}
        	}
        	else
        	{
        		// Non-collection values must be XmlElements; anything else aborts.
        		if (!(intObj instanceof XmlElement))
        		{
            		throw new DataStoreException(Msg.def.get(34, intObj.toString(), intObj.getClass().getName()));
        		}

				element = (XmlElement)intObj;
				intCls = intObj.getClass();
        		newBiz = findTargetInCollection(element, intCls, givenBizs);
	            if (!bizObjs.contains(newBiz))
	            {
        			bizObjs.add(newBiz);
            	}
        	}
    	}
	}


	protected Persistent findTargetInCollection(XmlElement intObj, Class intCls, List bizObjs)
    throws DataStoreException
	{
		Persistent bizObj = null;
		DataMap dm = null;
		int n = bizObjs.size();
		// The first given biz object that has a map from intCls and matches is updated and
		// returned. Without a match, a new one is created from intCls's first registered map.
		for (int i = 0; i < n; i++)
		{
			bizObj = (Persistent)bizObjs.get(i);

        	dm = getDataMap(intCls, bizObj.getClass());
        	if (dm == null) continue;

        	bizObj = (Persistent)getEqualOrCreate(intObj, bizObj, dm,
                                                  Direction.intermediateToBizCN,
                                                  Side.intermediateCN, false);
        	if (bizObj != null)
        	{
            	mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

            	return bizObj;
        	}
		}

        dm = getFirstDataMap(intCls);
        if (dm == null)
        {
            throw new DataStoreException(Msg.def.get(17, intCls.getName()));
        }

		bizObj = (Persistent)createTargetObject(intObj, dm);
        mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

		return bizObj;
	}


	protected Persistent intermediateToBiz(XmlElement intRootObj)  throws DataStoreException
	{
		return intermediateToBiz(intRootObj, null, null);
	}


	protected Persistent intermediateToBiz(XmlElement intRootObj, Persistent bizRootObj)
	throws DataStoreException
	{
		Class bizRootCls = bizRootObj.getClass();
		return intermediateToBiz(intRootObj, bizRootCls, bizRootObj);
	}


	protected Persistent intermediateToBiz(XmlElement intRootObj, Class bizRootCls, Persistent bizRootObj)
	throws DataStoreException
	{
		if (intRootObj == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(21,"intRootObj"));
		}

		// Extra XML attributes on the root are only logged as a warning, and mapping proceeds.
		checkForExtraAttrs(intRootObj);

		DataMap dm;
		final Class intRootCls = intRootObj.getClass();

		if (bizRootCls == null)
		{
	        dm = getFirstDataMap(intRootCls);
            if (dm == null)
            {
                throw new DataStoreException(Msg.def.get(17, intRootCls.getName()));
            }
		}
		else
		{
           	dm = getDataMap(intRootCls, bizRootCls);
            if (dm == null)
            {
            	throw new DataStoreException(Msg.def.get(16, bizRootCls.getName(), intRootCls.getName(),
            								Side.intermediateCN.toString()));
            }
		}

		// A supplied biz root is filled in place. Otherwise the data map supplies one.
		if (bizRootObj == null)
		{
			bizRootObj = (Persistent)createTargetObject(intRootObj, dm);
		}

		mapNoCheck(bizRootObj, intRootObj, Direction.intermediateToBizCN, dm);

		return bizRootObj;
	}


    protected Collection intermediatesToBizs(TypedCollection intermediates)
    throws DataStoreException
    {
        if (intermediates == null)
        {
            throw new EpiIllegalArgumentException(Msg.def.get(21,"intermediates"));
        }

        if (intermediates.isEmpty())
        {
            // An empty input yields a new empty list rather than null.
            return new ArrayList();
        }

        List bizObjs = new ArrayList(intermediates.size());
        Class intCls = intermediates.getContentType();

        DataMap dm = getFirstDataMap(intCls);
        if (dm == null)
        {
            throw new DataStoreException(Msg.def.get(17, intCls.getName()));
        }

        // Every element gets a new biz object. No matching against existing objects happens here.
        for (Iterator it = intermediates.iterator(); it.hasNext();)
        {
			XmlElement intObj = (XmlElement)it.next();
			Object bizObj = createTargetObject(intObj,dm);
            mapNoCheck(bizObj, intObj, Direction.intermediateToBizCN, dm);

            bizObjs.add(bizObj);
        }

        return bizObjs;
    }


	protected XmlElementCls bizToIntermediate(Object bizRootObj, Class intRootCls)
    throws DataStoreException
    {
        Class bizRootCls = bizRootObj.getClass();
        DataMap dm;

        if (intRootCls == null)
        {
            dm = getFirstDataMap(bizRootCls);
            if (dm == null)
            {
            	throw new DataStoreException(Msg.def.get(17, bizRootCls.getName()));
            }
        }
        else
        {
            dm = getDataMap(bizRootCls, intRootCls);
            if (dm == null)
            {
                throw new DataStoreException(Msg.def.get(16, bizRootCls.getName(), intRootCls.getName(),
                											Side.bizCN.toString()));
            }
        }

        // The created root must be an XmlElementCls, or the cast fails.
        XmlElementCls intRootObj = (XmlElementCls)createTargetObject(bizRootObj, dm);

		mapNoCheck(bizRootObj, intRootObj, Direction.bizToIntermediateCN, dm);

		return intRootObj;
    }


    /**
     * The XmlMappingContext counterpart of NoopMappingContext. fillXmlElement(Collection,
     * XmlElement) uses it when the session has none, so its loop makes one pass.
     */
    private static class DeprecatedMappingContext implements XmlMappingContext
    {
        private static final Collection emptyCollCN = new ArrayList();

        @Override
        public XmlElement setRootElement(final XmlElement rootObj)
        {
        	return null;
        }

        @Override
        public XmlElement getRootElement()
        {
        	return null;
        }

        @Override
        public boolean addExtraObject(final Persistent obj)
        {
        	return false;
        }

        @Override
        public Collection removeExtraObjects()
        {
        	return emptyCollCN;
        }

        @Override
        public void done() throws DataMapException
        {
        }
    }

    protected static final XmlMappingContext deprecatedMappingContextCN = new DeprecatedMappingContext();

    /**
    Same as equalByAttrs.
    */
    protected boolean egualByAttrs(Object targetObj, Object tempObj, List attrsList, boolean allowNull) throws DataMapException
    {
    	return equalByAttrs(targetObj, tempObj, attrsList, allowNull);
    }

}
