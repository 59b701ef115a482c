package mellano.epi.reflect;

import mellano.epi.datamanager.DataManagerException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.lock.util.MutableInteger;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The manager of <code>BusinessObject</code> caches.
 * It allows an access to the caches through a unique class which is associated
 * with a business object class during the EPI start-up phase.
 */
public class CacheUtility
{
    /**
     * The augmented classes suffix constant for routines, which access the classes names
     */
    static final String augmentedClassSuffixCN = "Aug";

    private static final Log log = LogManagerCls.findLog(CacheUtility.class);

    /**
     * This map goes from a business object class to its CacheInfo. One CacheInfo can be mapped
     * under several classes: a class, its superclass, and classes bound by substitute.
     */
    private static final Map cacheInfoMap = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    /**
     * This map goes from an InternalObjectCache to the name-ordered set of classes that use it.
     */
    private static final Map objectCaches = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    private static boolean hasPerSessionCache = false;

    //used for performance tuning
    static boolean detailedStatistics = false;
    /**
     * These two maps go from a class to its MutableInteger counter of invalidated or absent
     * results of findInvalidObject.
     */
    private static final Map invalidatedClss = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
    private static final Map absentClss = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

    /**
     * Sole private constructor to prevent unneeded instantiations of the class.
     */
    private CacheUtility()
    {
        // Do nothing
    }

    /**
     * Returns class-to-CacheInfo map.
     * @return The map.
     */
    static Map getCacheInfoMap()
    {
        return cacheInfoMap;
    }

    /**
     * Returns ObjectCache-to-Set map.
     * @return The map.
     */
    static Map getObjectCaches()
    {
        return objectCaches;
    }

    /**
     * Returns a set of classes associated with ObjectCache.
     * @param objCache An ObjectCache
     * @return The set.
     */
    static Set getCacheClasses(ObjectCache objCache)
    {
        return (Set) objectCaches.get(objCache);
    }

    /**
     * Returns <code>true</code> if and only if the given class is managed by per-session cache.
     * @param cls A class.
     * @return <code>true</code> if it is; and <code>false</code> otherwise.
     * @exception EpiIllegalArgumentException if the argument is wrong.
     */
    public static boolean isPerSessionCaching(Class cls)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }

        // This throws EpiIllegalStateException from findCacheInfo if the class is not registered.
        CacheInfo cacheInfo = findCacheInfo(cls);
        if (cacheInfo instanceof SessionCacheInfo)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if and only if there are per-session cached classes.
     * @return <code>true</code> if it is; and <code>false</code> otherwise.
     */
    public static boolean isPerSessionCaching()
    {
        return hasPerSessionCache;
    }

    /**
     * Associates the given <code>ObjectCache</code> with the given class.
     * Associates the given <code>ObjectCache</code> with
     * the superclass of the given class (if it <code>BusinessObject</code>).
     * @param cls The associated class.
     * @param objCache The associated cache.
     * @param factory The factory that will be used for preparing the cached objects.
     * @param isPerSessionCaching Is the objects of the given class
     * cached as session persistent objects.
     * @exception EpiIllegalArgumentException if any of the input parameters passed is error.
     */
    public static void register(Class cls, ObjectCache objCache, ObjectFactory factory,
        boolean isPerSessionCaching)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        // The instanceof test also rejects a null cache.
        if (! (objCache instanceof InternalObjectCache))
        {
            String msg = Msg.def.get(Msg.expInvalidArgsCN,
                String.valueOf(objCache));
            throw new EpiIllegalArgumentException(msg);
        }
        if (factory == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "factory");
            throw new EpiIllegalArgumentException(msg);
        }

        InternalObjectCache cache = (InternalObjectCache) objCache;
        CacheInfo cacheInfo = null;
        Class superCls = cls.getSuperclass();

        // The duplicate check, the map puts and the TreeSet changes must happen as one step. Every
        // structural change made here and in substitute is done while holding this lock.
        synchronized (cacheInfoMap)
        {
            // This also rejects a class that was mapped earlier only as the superclass of another
            // registered class.
            if (cacheInfoMap.containsKey(cls))
            {
                String msg = Msg.def.get(Msg.expClassAlreadyRegCN, cls.getName());
                throw new EpiIllegalStateException(msg);
            }

            if (isPerSessionCaching)
            {
                // This is set on the first per-session registration and is never reset.
                hasPerSessionCache = true;
                cacheInfo = new SessionCacheInfo(cache, factory);
            }
            else
            {
                cacheInfo = new GlobalCacheInfo(cache, factory);
            }
            cacheInfoMap.put(cls, cacheInfo);

            Set cachedClasses = (Set) objectCaches.get(cache);
            if (cachedClasses == null)
            {
                // Classes are ordered and deduplicated by name. Two Class objects with the same
                // name from different loaders count as one entry.
                cachedClasses = new TreeSet(
                    new Comparator()
                    {
                        public int compare(Object o1, Object o2)
                        {
                            Class cls1 = (Class) o1;
                            Class cls2 = (Class) o2;
                            return cls1.getName().compareTo(cls2.getName());
                        }
                    }
                );
                objectCaches.put(cache, cachedClasses);
            }
            cachedClasses.add(cls);

            // In case the superclass of cls is a BusinessObject that
            // is not registered separately, make sure it will be
            // associated with this objCache:
            if (BusinessObject.class.isAssignableFrom(superCls))
            {
                cachedClasses.add(superCls);
                cacheInfoMap.put(superCls, cacheInfo);
            }
        }

        if (log.canLogDebug())
        {
            log.debug("CacheManager: register "
                + cacheInfo.toString()
                + " ( per-session cache = "
                + isPerSessionCaching
                + ") for "
                + cls.getName()
                + " and "
                + superCls.getName()
                + " classes.");
        }
    }

    /**
     * Returns a business object of the given class and with the given primary key that is found in a cache
     * @param cls A cached class.
     * @param pk The primary key of an object of the class.
     * @return The object found, or <code>null</code> if it is not found.
     * @exception EpiIllegalArgumentException if any of the input parameters passed is error.
     */
    public static BusinessObject findByPrimaryKey(Class cls, Serializable pk)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "pk");
            throw new EpiIllegalArgumentException(msg);
        }

        if (log.canLogDebug())
        {
            log.debug("CacheManager.findByPrimaryKey("
                + cls.getName()
                + ","
                + pk + ")");
        }
        CacheInfo cacheInfo = findCacheInfo(cls);
        // This looks the key up in the cache only and does not load from the data source.
        Object obj = cacheInfo.getCache().findForXA(pk);
        return (BusinessObject) obj;
    }

    /**
     * Empties all the caches.
     */
    public static void clearCache()
    {
        if (log.canLogDebug())
        {
            log.debug("CacheManager.clearCache()");
        }
        // A cache shared by several classes is cleared once for each class mapped to it. A class
        // registered together with its superclass clears the same cache twice.
        Iterator it = cacheInfoMap.values().iterator();
        while (it.hasNext())
        {
            CacheInfo cacheInfo = (CacheInfo) it.next();
            cacheInfo.getCache().clear();
        }
    }

    /**
     * Empties the cache associated with the given class.
     * @param cls The class of objects contained in the cache.
     * @exception EpiIllegalArgumentException if the parameter is illegal
     */
    public static void clearCache(Class cls)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (log.canLogDebug())
        {
            log.debug("CacheManager.clearCache("
                + cls + ")");
        }
        CacheInfo cacheInfo = findCacheInfo(cls);
        cacheInfo.getCache().clear();
    }

    /**
     * Removes an object from the cache.
     * @param obj The object to remove. With the current time as the object's delete operation time stamp.
     * @exception EpiIllegalArgumentException if the parameter is illegal
     */
    public static void remove(BusinessObject obj)
    {
        remove(obj, System.currentTimeMillis());
    }

    /**
     * Removes an object from the cache with the explicitly given delete operation time stamp.
     * @param obj The object to remove.
     * @param deletionTime The object's delete operation time stamp.
     * @exception EpiIllegalArgumentException if the parameter is illegal
     */
    public static void remove(BusinessObject obj, long deletionTime)
    {
        if (obj == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN, "obj");
            throw new EpiIllegalArgumentException(msg);
        }
        if (log.canLogDebug())
        {
            log.debug("CacheManager.remove("
                + obj + ")");
        }
        CacheInfo cacheInfo = findCacheInfo(obj.getClass());
        // The deletion time is passed negated, so a deletion at 1000 reaches removeFromCache as
        // -1000; the current-time overload passes the negated clock value the same way.
        cacheInfo.removeFromCache(obj.getPrimaryKey(), - deletionTime);
    }

    /**
     * Creates an object with the given class and primary key by using
     * a factory associated with the class.
     * @param cls A factorable class.
     * @param pk The primary key of the future object.
     * @return The object created.
     * @exception EpiIllegalArgumentException if any of the input parameters passed is error.
     */
    public static BusinessObject create(Class cls, Serializable pk)
        throws DataManagerException
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        if (log.canLogDebug())
        {
            log.debug("CacheManager.create("
                + cls.getName()
                + ","
                + pk + ")");
        }
        CacheInfo cacheInfo = findCacheInfo(cls);
        return cacheInfo.getFactory().create(pk);
    }

    /**
     * Creates an object with the given class that will never be stored to data source
     * @param cls A factorable class.
     * @return The object created.
     * @exception EpiIllegalArgumentException if any of the input parameters passed is error.
     */
    public static BusinessObject createTemporary(Class cls)
        throws DataManagerException
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }
        if (log.canLogDebug())
        {
            log.debug("CacheManager.createTemporary("
                + cls.getName() + ")");
        }
        CacheInfo cacheInfo = findCacheInfo(cls);
        // The factory receives a null primary key for temporary objects.
        return cacheInfo.getFactory().create(null);
    }

    /**
     * Returns a business object of the given class and with the given primary key from the cache
     * and, if it is not found there, from the data source.
     * @param cls A cached class.
     * @param pk The primary key of an object.
     * @param queryTime The time of the query. This will be used for
     * preventing the use of objects that have been invalidated after the query time.
     * @return The object found, or <code>null</code> if it is not found.
     */
    public static BusinessObject findOrLoad(Class cls, Serializable pk, long queryTime)
        throws DataManagerException
    {
        // Arguments are not checked here. An unregistered class fails inside findCacheInfo.
        return findCacheInfo(cls).findForQuery(pk, queryTime);
    }

    /**
     * Will return a previously known object which has been invalidated (or deleted)
     * after the given invalidation time threshold. May provide unreliable results for
     * PersistentInv objects that were deleted after the time threshold and then restored.
     * May provide unreliable results for PersistentInv objects in GlobalCache.
     * @param cls A cached class.
     * @param pk The primary key of an object.
     * @param invalidationTime The minimum invalidation/deletion time stamp that
     * will make the known object to be returned.
     * @param isDeleted Is the object in question used as a deleted one.
     * @return The object or <code>null</code> if it is not known.
     */
    public static BusinessObject findInvalidObject(Class cls, Serializable pk, long invalidationTime, boolean isDeleted)
    {
        if (cls == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "cls");
            throw new EpiIllegalArgumentException(msg);
        }

        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "pk");
            throw new EpiIllegalArgumentException(msg);
        }

        if (log.canLogDebug())
        {
            log.debug("CacheManager.findInvalidObject("
                + cls.getName()
                + ", "
                + pk
                + ", "
                + invalidationTime
                + ")");
        }

        BusinessObject obj = (BusinessObject) findCacheInfo(cls).findInvalidObject(pk, invalidationTime, isDeleted);

        //used for performance tuning when detailed statistics is in use
        if (detailedStatistics)
        {
            MutableInteger counter;
            if (obj == null) //absent
            {
                counter = (MutableInteger)absentClss.get(cls);
                if (counter == null)
                {
                    counter = new MutableInteger();
                    absentClss.put(cls, counter);
                }
            }
            else //invalidated
            {
                counter = (MutableInteger)invalidatedClss.get(cls);
                if (counter == null)
                {
                    counter = new MutableInteger();
                    invalidatedClss.put(cls, counter);
                }
            }
            counter.inc();
        }

        return obj;
    }

    /**
     * Purges the not-found registry of all the caches.
     */
    public static void purgeNotFoundKeys()
    {
        // As with clearCache, a shared cache is purged once for each class that maps to it.
        Iterator it = cacheInfoMap.values().iterator();
        while (it.hasNext())
        {
            CacheInfo cacheInfo = (CacheInfo) it.next();
            cacheInfo.purgeNotFoundKeys();
        }
    }

	/**
	 * Refresh objects of the given persistent class.
	 * @param cls A persistent class.
	 */
	public static void refreshClass(Class cls)
	{
		if (Persistent.class.isAssignableFrom(cls))
		{
			CacheInfo cacheInfo = findCacheInfo(cls);
			//not for a persistent class that has lookup cache, because they are
			//	just fixed objects in memory
			if (cacheInfo != null)
			{
				cacheInfo.getCache().refresh();
			}
		}
		//do nothing for any other classes
	}

    /**
     * Gets objects of the given persistent class.
     * @param cls A persistent class.
     * @param objs An empty collection to which the objects will be added.
     */
    public static void getClassObjects(Class cls, Collection objs)
    {
        CacheInfo cacheInfo = findCacheInfo(cls);
        if (cacheInfo != null)
        {
            cacheInfo.getCache().getClassObjects(cls, objs);
        }
    }

    /**
     * Substitutes all the caches for a class and its augmented class with the given new class.
     * This method works asynchronously against the <code>CacheManager</code> method that
     * find the <code>CacheInfo</code> object by a class.
     * @param oldClass The class for which  the substitution will occur.
     * @param newClass The class that will substitute the old class.
     */
    public static void substitute(Class oldClass, Class newClass)
    {
        if (!BusinessObject.class.isAssignableFrom(oldClass))
        {
            String msg = Msg.def.get(Msg.expNotBizObjClassCN,
                oldClass.getName());
            throw new EpiIllegalArgumentException(msg);
        }

        if (!BusinessObject.class.isAssignableFrom(newClass))
        {
            String msg = Msg.def.get(Msg.expNotBizObjClassCN,
                newClass.getName());
            throw new EpiIllegalArgumentException(msg);
        }

        // This returns null when the augmented class cannot be loaded. The error is logged by
        // getAugmentedClass.
        Class augClass = getAugmentedClass(oldClass);

        // Both lookups happen before the lock is taken, and each throws if its class is not
        // registered.
        CacheInfo cacheInfo = findCacheInfo(newClass);
        Set newClasses = (Set) objectCaches.get(cacheInfo.getCache());

        CacheInfo oldCacheInfo = findCacheInfo(oldClass);
        Set oldClasses = (Set) objectCaches.get(oldCacheInfo.getCache());

        synchronized (cacheInfoMap)
        {
            // From here on, lookups for the old class and its augmented class return the new
            // class's CacheInfo. The objects already held in the old cache stay there.
            cacheInfoMap.put(oldClass, cacheInfo);
            if (augClass != null)
            {
                cacheInfoMap.put(augClass, cacheInfo);
            }

            if (oldClasses != null)
            {
                if (augClass != null)
                {
                    oldClasses.remove(augClass);
                }
                oldClasses.remove(oldClass);
                // The old cache's class set is dropped only when it has no classes left and no map
                // entry still points at the old CacheInfo. Another class may still share that
                // cache.
                if (oldClasses.isEmpty() && !cacheInfoMap.values().contains(oldCacheInfo))
                {
                    // keep the objectCache.size() consistent
                    objectCaches.remove(oldCacheInfo.getCache());
                    if (log.canLogDebug())
                    {
                        log.debug("CacheManager: unregister " + oldCacheInfo.toString());
                    }
                }
            }

            // The classes are added to the new cache's set only after they have been removed from
            // the old one, all under the same lock.
            if (augClass != null)
            {
                newClasses.add(augClass);
            }
            newClasses.add(oldClass);
        }

        if (log.canLogDebug())
        {
            log.debug("CacheManager: the Object Cache for "
                + oldClass.getName()
                + " and "
                + (augClass == null ? "null" : augClass.getName())
                + " classes has been replaced from "
                + oldCacheInfo.toString()
                + " to "
                + cacheInfo.toString());
        }
    }

    /**
     * Returns and resets the counter of invalidated or absent objects found by <code>findInvalidObject</code>.
     * @param cls The object class.
     * @param invalidated <code>true</code> for invalidated; <code>false</code> for absent objects.
     * @return the counter.
     */
    public static int getInvalidationStatistics(Class cls, boolean invalidated)
    {
        MutableInteger counter;
        if (invalidated)
        {
            // Removing the counter also resets it. After three misses the first call returns 3 and
            // the next returns 0.
            counter = (MutableInteger)invalidatedClss.remove(cls);
        }
        else
        {
            counter = (MutableInteger)absentClss.remove(cls);
        }
        // A class with no recorded lookups yields 0.
        if (counter == null)
        {
            return 0;
        }
        else
        {
            return counter.intValue();
        }
    }

    /**
     * Returns the augmented class that derives from the given business object class.
     * @param cls A business object class.
     * @return An augmented class, or <code>null</code> if not found.
     */
    private static Class getAugmentedClass(Class cls)
    {
        // The augmented name is the class name plus the suffix, for example com.x.Order gives
        // com.x.OrderAug.
        String augmentedClassName = cls.getName() + augmentedClassSuffixCN;
        if (log.canLogDebug())
        {
            log.debug("CacheManager: loading " + augmentedClassName);
        }
        try
        {
            return Class.forName(augmentedClassName);
        }
        catch (ClassNotFoundException e)
        {
            if (log.canLogError())
            {
               log.error(Msg.def.get(Msg.expClsLoadFailedCN, augmentedClassName), e);
            }
            return null;
        }
    }

    /**
     * Returns the cache information container associated with the given business object class.
     * @param cls The business object class.
     */
    protected static CacheInfo findCacheInfo(Class cls)
    {
        // On the fast path the exact Class object is the key, so a class loaded by another loader
        // misses here even when its name matches.
        CacheInfo cacheInfo = (CacheInfo) cacheInfoMap.get(cls);
        if (cacheInfo == null)
        {
            // the augmented has not been loaded yet ???
            // the class can be loaded by a location that is different than the class loader
            // that found the instance in the first place due to different class loading hierarchies.
            try
            {
                // This runs only on a miss. It looks the class up again by name through this
                // class's loader, because the instance's Class object may come from a different
                // loader than the registered key.
                cls = Class.forName(cls.getName());
            }
            catch (ClassNotFoundException ex)
            {
                throw new EpiIllegalStateException(Msg.def.get(
                    Msg.expClsLoadFailedCN,
                    cls.getName()), ex);
            }
            cacheInfo = (CacheInfo) cacheInfoMap.get(cls);
            if (cacheInfo == null)
            {
                // The returned class is ignored. Class.forName initializes the augmented class, so
                // its static initialization runs before the map is read a second time.
                getAugmentedClass(cls);
                cacheInfo = (CacheInfo) cacheInfoMap.get(cls);
                if (cacheInfo == null)
                {
                    // This is reached only when neither the given Class object nor the reloaded
                    // one is mapped. Callers therefore never get null from this method.
                    throw new EpiIllegalStateException(Msg.def.get(Msg.expNoCacheForClassCN, cls.getName()));
                }
            }
        }
        return cacheInfo;
    }

    /**
     * Returns a list of all loaded/cached classes that extend baseCls
     */
    public static List findCacheClasses(Class baseCls)
    {
		List classes = new ArrayList();
        // The result includes superclasses mapped implicitly by register and classes added by
        // substitute. It also includes baseCls itself when baseCls is a key.
        Set cacheClasses = cacheInfoMap.keySet();
		Iterator i = cacheClasses.iterator();
		while (i.hasNext())
		{
			Class cls = (Class)i.next();
			if (baseCls.isAssignableFrom(cls))
			{
				classes.add(cls);
			}
		}
		return classes;
    }

    /**
     * Adds a business objects to the current session cache.
     * No objects in general cache will be affected by this change.
     * @param pk The object's primary key.
     * @param obj The object we want to add.
     */
    public static void addUserObject(Serializable pk, BusinessObject obj)
    {
        // An entry in the session map is either a single object or a List of objects sharing the
        // same primary key. The entry becomes a List when a second object with that key is added.
        Map userCache = getUserCache();
        Object entry = userCache.get(pk);
        if (entry == null)
        {
            userCache.put(pk, obj);
        }
        else if (entry instanceof List)
        {
            List objs= (List)entry;
            objs.add(obj);
        }
        else
        {
            List objs = new ArrayList();
            // The existing single entry keeps first place in the new list.
            objs.add(entry);
            objs.add(obj);
            userCache.put(pk, objs);
        }
    }

    /**
     * Removes a business object from the current session cache.
     * @param obj The object that should be removed from the cache.
     */
    public static void removeUserObject(BusinessObject obj)
    {
        Map userCache = getUserCache();
        Serializable pk = obj.getPrimaryKey();
        Object entry = userCache.get(pk);
        if (entry != null)
        {
            if (entry instanceof List)
            {
                List objs= (List)entry;
                // List.remove drops the first element equal to obj. When one element is left it
                // stays wrapped in a List rather than being unwrapped.
                objs.remove(obj);
                if (objs.isEmpty())
                {
                    userCache.remove(pk);
                }
            }
            else
            {
                // A single entry is removed by key alone, without being compared to obj.
                userCache.remove(pk);
            }
        }
    }

    /**
     * Returns a business objects from the current session cache that has the specified
     * business object class with the specified primary key.
     * @param clsCache The reference for the cache information of the required
     * business object class.
     * @param pk The object's primary key.
     * @return An existing and active object or <code>null</code> indicating no object has been found.
     */
    static Object findUserObject(CacheInfo clsCache, Serializable pk)
    {
        Map userCache = getUserCache();
        Object entry = userCache.get(pk);
        if (entry != null)
        {
            Class entryCls = entry.getClass();
            // Both entry shapes written by addUserObject are handled: a List is scanned and a
            // single object is checked directly.
            if (List.class.isAssignableFrom(entryCls))
            {
                List objs = (List)entry;
                int n = objs.size();
                for (int i = 0; i < n; i++)
                {
                    Object obj = objs.get(i);
                    //If we search an object from a proxy inside proxied impl
                    //	or from an impl inside proxy, the respective augmented classes
                    //	are identical but the two classes are different, so we cannot
                    //	compare CacheInfo-s directly. Therefore, we need to compare
                    //	via their Caches.
                    CacheInfo objCache = (CacheInfo)cacheInfoMap.get(obj.getClass());
                    // Caches are compared by identity. A proxy class and its implementation class
                    // can have different CacheInfo objects that still share one cache.
                    if (clsCache.cache == objCache.cache)
                    {
                        //The same CacheInfo, so we have found the object
                        return obj;
                    }
                    //else searching wrong objects that may exist in the same list
                    //	of objects with the same key and different classes
                }
            }
            else
            {
                CacheInfo objCache = (CacheInfo)cacheInfoMap.get(entryCls);
                if (clsCache.cache == objCache.cache)
                {
                    //The same CacheInfo, so we have found the object
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the current session cache.
     * @return The current session cache.
     */
    private static Map getUserCache()
    {
        // The map belongs to the current session, so objects added here are not visible to other
        // sessions or to the global caches.
        return EpiSessionContext.getCurrentSession().getUserCache();
    }

    /**
     * Runs a simulated invalidation on all PersistentInv objects held in the object caches.
     */
    public static void simInvalidate()
    {
        // Objects are collected first and invalidated afterwards, so the cache maps are not
        // iterated while invalidation runs.
        List objs = new ArrayList();
        //Collect all PersistentInv-s objects from all AbstractObjectCache-s
        Set caches = objectCaches.keySet();
        Iterator it = caches.iterator();
        while (it.hasNext())
        {
            InternalObjectCache ioc = (InternalObjectCache)it.next();
            if (ioc instanceof AbstractObjectCache)
            {
                Map cacheMap = ((AbstractObjectCache)ioc).getCacheMap();
                Iterator valueIt = cacheMap.values().iterator();
                while (valueIt.hasNext())
                {
                    Object obj = valueIt.next();
                    // Only values held through a Reference are considered. A cleared reference
                    // yields null, which fails the instanceof test and is skipped. Values not
                    // wrapped in a Reference are ignored.
                    if (obj instanceof Reference)
                    {
                        obj = ((Reference)obj).get();
                        if (obj instanceof PersistentInv)
                        {
                            objs.add(obj);
                        }
                    }
                }
            }
        }

        // All collected objects are stamped with the same single time.
        long tm = System.currentTimeMillis();

        //Run simulated invalidation on all collected PersistentInv-s
        Iterator objIt = objs.iterator();
        while (objIt.hasNext())
        {
            PersistentInv obj = (PersistentInv)objIt.next();
            obj.simInvalidate_(tm);
        }
    }
}
