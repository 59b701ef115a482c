package mellano.epi.reflect;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

import java.util.Collection;
import java.util.Map;

/**
 * This class implements the ObjectCache Interface as a proxy to the real
 * ObjectCache implementation held by the current session, which relieves the
 * user from having to deal with multiple cache objects.
 */
public final class SessionObjectCache implements InternalObjectCache,
        CacheHandler
{
    private static final Log log = LogManagerFactory.get().find(
            CacheUtilityManager.class);

    /**
     * Every method looks up the real cache from the current session on each call. The proxy itself
     * holds no per-session entries.
     */
    private final Class realObjectCacheCls;

    /**
     * Construct new <code>SessionObjectCache</code>.
     * 
     * @param objCacheClass
     *            The real ObjectCache class.
     */
    public SessionObjectCache(Class objCacheClass)
    {

        this.realObjectCacheCls = objCacheClass;
    }

    /**
     * Return the real <code>ObjectCache</code>'s class.
     * 
     * @return The class of the real <code>ObjectCache</code>.
     */
    public Class getObjectCacheClass()
    {
        return this.realObjectCacheCls;
    }

    /**
     * Add a <code>Object</code>.
     * 
     * @param pk The <code>Object</code> to be added.
     */
    public void add(Object pk)
    {
        // A current session is required, because its result is used without a null check.
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.add(pk);
    }

    /** {@inheritDoc} */
    public boolean addNew(Object pk, Transactional obj)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);
        // Prefers the real cache's own addNew. Otherwise it checks and then sets, returning false
        // and leaving any existing entry unchanged.
        if (objCache instanceof InternalObjectCache)
        {
            return ((InternalObjectCache) objCache).addNew(pk, obj);
        }

        if (objCache.exists(pk))
        {
            return false;
        }
        objCache.set(pk, obj);
        return true;
    }

    /**
     * Remove a <code>BusinessObject</code> from the <code>ObjectCache</code>.
     * 
     * @param pk The <code>Object</code> to remove.
     */
    public void remove(Object pk)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.remove(pk);
    }
    
    /**
     * Get a count of the number of items stored in this <code>ObjectCache</code>
     * 
     * @return a count of the number of objects stored in this cache.
     */
    public int size()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);
        // Counts only the current session's entries.
        return objCache.size();
    }
    
    /**
     * Clear this cache and re-initialize. All previous entries are discarded.
     */
    public void refresh()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.refresh();
    }

    /**
     * retrieve total number of objects removed via remove().
     * 
     * @return an integer value represents total number of removed objects.
     */
    public int getTotalRemovedObject()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        return objCache.getTotalRemovedObject();
    }

    /**
     * Is there an object corresponding to a <code>pk</code> in this cache?
     * 
     * @param pk The key to find.
     * @return <code>true</code> id the object is in the cache,
     *         <code>false</code> otherwise.
     */
    public boolean exists(Object pk)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        return objCache.exists(pk);
    }

    /**
     * Get <code>Collection</code> of all objects of specified <code>Class</code>.
     * 
     * @param cls The <code>Class</code> to get all objects of.
     * @param objs All objects (if any) of the specified <code>Class</code>.
     */
    public void getClassObjects(Class cls, Collection objs)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.getClassObjects(cls, objs);
    }

    /**
     * Find the <code>Object</code> within the cache given its key.
     * 
     * @param pk The of the <code>Object</code> to find.
     * @return The <code>Object</code> from the cache that matched, or
     *         <code>null</code> (if no <code>Object</code> was found).
     * 
     */
    public Object find(Object pk)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        return objCache.find(pk);
    }

    /**
     * Find for query business object. Delegates to the real cache's
     * <code>findForQuery</code> when available, otherwise to <code>find</code>.
     * 
     * @param pk -
     *            primary key of desired object
     * 
     * @return the found or null if not found
     */
    public Object findForQuery(Object pk)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        // Caches without findForQuery fall back to a plain find.
        if (objCache instanceof InternalObjectCache)
        {
            return ((InternalObjectCache) objCache).findForQuery(pk);
        }
        else
        {
            return objCache.find(pk);
        }
    }

    /**
     * Find business object for usage in XA environment. Delegates to the real
     * cache's <code>findForXA</code> when available, otherwise to
     * <code>find</code>.
     * 
     * @param pk -
     *            primary key of desired object
     * 
     * @return the found or null if not found
     */
    public Object findForXA(Object pk)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        // Caches without findForXA fall back to a plain find.
        if (objCache instanceof InternalObjectCache)
        {
            return ((InternalObjectCache) objCache).findForXA(pk);
        }
        else
        {
            return objCache.find(pk);
        }
    }

    /**
     * Set an <code>Object</code> into the cache.
     * 
     * @param pk The primary key of the <code>Object</code> to set.
     * @param obj The <code>Object</code> to set.
     */
    public void set(Object pk, Object obj)
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.set(pk, obj);
    }

    /**
     * Purge the cache
     * 
     * @return the value returned by the real cache's purge
     */
    public int purge()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        return objCache.purge();
    }

    /** Clear the cache of <code>Object</code> objects. */
    public void clear()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        objCache.clear();
    }

    /**
     * Implements the CacheHandler interface, which allows generic access to the
     * real cache's Map.
     * 
     * @return Returns the map of the real cache, or <code>null</code>
     *             if it is not a <code>CacheHandler</code>.
     */
    public Map getCacheMap()
    {
        EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
        ObjectCache objCache = gsc.getOrCreateCache(this);

        // Returns null when the real cache exposes no map.
        if (objCache instanceof CacheHandler)
        {
            return ((CacheHandler) objCache).getCacheMap();
        }

        return null;
    }
}
