package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.JdkHelperCacheMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implements some common fuctionality for the object caches.
 *
 *
 */
public abstract class AbstractObjectCache
    implements InternalObjectCache, CacheHandler
{
    /** The logger */
    private static final Log log = LogManagerFactory.get().find(CacheUtilityManager.class);

    /** The cache itself */
    protected final JdkHelperCacheMap cache
         = JdkCompatibilityHelperFactory.get().createCacheMap();

    /**
     * Counts how many objects have been removed from cache to date
     */
    protected volatile int removedObjects = 0;


    protected AbstractObjectCache(){}


    /**
     * Find an object in the cache, or return <code>null</code> if not found.
     *
     * @param key the primary key of object in cache.
     *
     * @return the object in cache (not copy) or null
     */
    public abstract Object find(Object key);

    /**
     * Locates an object in the cache, and makes a copy of it,
     * so the client can freely modify it without changing the cache.
     *
     * @param key the primary key
     *
     * @return object copy in cache or null
     */
    public abstract Object findForQuery(Object key);

    /**
     * Locates an object in the cache, and makes a copy of it,
     * so the client can freely modify it without changing the cache
     * BUT another XA transaction must wait until the current
     * XA transaction has ended.
     *
     * @param key the primary key
     *
     * @return object copy in cache or null
     */
    public abstract Object findForXA(Object key);



    /**
     * Reserves pk with a null value, so exists() and size() already count it before any object is
     * stored.
     */
    public final void add(Object pk)
    {
        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN,
                "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        //reserve the entry with a null value
        cache.put(pk, null);
    }

    /**
     * Adds an object to the cache.
     *
     * @param key the object's primary key
     * @param obj the object to cache
     */
    public abstract void set(Object key, Object obj);


    /**
     * A null key is rejected rather than treated as absent. Removing a reserved or unknown key
     * leaves removedObjects unchanged.
     */
    public final void remove(Object pk)
    {
        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN, "pk");
            throw new EpiIllegalArgumentException(msg);
        }

        Object obj = cache.remove(pk);

        //count only entries that held a value
        if (obj != null)
            removedObjects++;
    }

    /**
     * Purges all the objects from the cache.
     * @return the number of object seccessfully purged.
     */
    public abstract int purge();

    /**
     * Returns the number of entries in the cache.
     * @return the cache size
     */
    public final int size()
    {
        // Includes keys reserved by add() that hold no object yet.
        return cache.size();
    }


    /**
     * Checks if an object is already in cache.
     * @param pk the object's primary key
     * @return true is object exists in cache, false else
     */
    public boolean exists(Object pk)
    {
        if (pk == null)
        {
            String msg = Msg.def.get(Msg.expNullArgCN, "pk");
            throw new EpiIllegalArgumentException(msg);
        }
        // Also true for a key reserved by add() whose value is still null.
        return cache.containsKey(pk);
    }


    /**
     * Cleans cache content, to prevent caching of stale data.
     */
    public abstract void clear();


    public void refresh()
    {
        // Works on a snapshot of the values, so entries added or removed while objects refresh do
        // not disturb the loop. Null values from reserved keys match neither type and are skipped.
        List cachedObjs = new ArrayList();
        cachedObjs.addAll(cache.values());

        long currTm = System.currentTimeMillis();
        int n = cachedObjs.size();
        for(int i = 0; i < n; i++)
        {
            Object obj = cachedObjs.get(i);
            if (obj instanceof PersistentQuery)
            {
                try
                {
                    ((PersistentQuery)obj).invalidate(false, currTm);
                }
                catch(Throwable ex)
                {
                    // A failure on one object is logged and the loop goes on with the rest. Errors
                    // are caught here too.
                    if (log.canLogInfo())
                    log.info(Msg.def.get(Msg.errObjRefreshCN,
                        obj.toString(), ex.getMessage()), ex);
                }
            }
            else if (obj instanceof AttributeStatus)
            {
                try
                {
                    ((AttributeStatus)obj).refresh(true);
                }
                catch(Throwable ex)
                {
                    if (log.canLogInfo())
                    log.info(Msg.def.get(Msg.errObjRefreshCN,
                        obj.toString(), ex.getMessage()), ex);
                }
            }
        }
    }

    public int invalidate(long invalidationTm)
    {
        List cachedObjs = new ArrayList();
        cachedObjs.addAll(cache.values());

        int c = 0;
        int n = cachedObjs.size();
        for(int i = 0; i < n; i++)
        {
            Object obj = cachedObjs.get(i);
            // NonTransactional queries are left untouched and are not counted.
            if (obj instanceof PersistentQuery && !(obj instanceof NonTransactional))
            {
                try
                {
                    ((PersistentQuery)obj).invalidate(false, invalidationTm);
                    // Counts only queries whose invalidate call returned normally.
                    c++;
                }
                catch(Exception ex)
                {
                    // Only Exceptions are caught here, so an Error stops the loop and propagates,
                    // unlike in refresh().
                    if (log.canLogWarning())
                    log.warning(Msg.def.get(Msg.errObjInvalidationCN,
                        obj.toString(), ex.getMessage()), ex);
                }
            }
        }

        return c;
    }



    public void getClassObjects(Class cls, Collection objs){}



    public final int getTotalRemovedObject()
    {
        return removedObjects;
    }

    public Map getCacheMap()
    {
        // Returns the live map itself. Changes made through it bypass the null-key checks and the
        // removal counter.
        return cache;
    }

    public abstract boolean addNew(Object obj, Transactional handler);
}
