package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Delegator for an object cache.
 * This wraps the given object cache and keeps a separate cache of objects
 * that are in XA.
 */
public final class ObjectCacheDelegator implements InternalObjectCache {

    /**
     * Log to use.
     */
    private static final Log log =
        LogManagerFactory.get().find(CacheUtilityManager.class);

    /**
     * Real cache object.
     */
    private final ObjectCache realOldCache;

    /**
     * Cache of objects by pk if they are in XA.
     */
    private final Map xaCache = Collections.synchronizedMap(new HashMap());

    /**
     * Classload version of the object cache.
     * @param objCacheClass Actual object cache implementation.
     */
    public ObjectCacheDelegator(Class objCacheClass) {
        // Needs a public no-argument constructor. Any failure, including a null class, becomes
        // EpiIllegalArgumentException naming the class.
        try {
            realOldCache = (ObjectCache) objCacheClass.newInstance();
        } catch (Exception err) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidArgsCN, "" + objCacheClass), err);
        }
    }

    @Override
    public void add(Object pk) {
        realOldCache.add(pk);
    }

    /**
     * Adds the PK object pair to the XA cache.
     * @param pk the pk to map to the xa object.
     * @param obj the xa transactional object.
     * @return true if this was a new object, false if the object exists already.
     */
    @Override
    public boolean addNew(Object pk, Transactional obj) {
        // A key already in the real cache is left alone and the object is not recorded. Otherwise
        // the key goes into the real cache and the object waits in the XA map until set() stores a
        // Transactional under that key.
        if (realOldCache.exists(pk)) {
            return false;
        } else {
            realOldCache.add(pk);
            xaCache.put(pk, obj);
            return true;
        }
    }

    @Override
    public void remove(Object pk)
    {
        realOldCache.remove(pk);
        xaCache.remove(pk);
    }

    @Override
    public int size() {
        return realOldCache.size();
    }

    @Override
    public void refresh() {

        // Only the real cache is refreshed; purge likewise. XA entries stay until removed,
        // replaced by set, or cleared.
        realOldCache.refresh();
    }

    @Override
    public int getTotalRemovedObject() {
        return realOldCache.getTotalRemovedObject();
    }

    @Override
    public boolean exists( Object pk ) {
        return realOldCache.exists(pk);
    }

    @Override
    public void getClassObjects(Class cls, Collection objs) {
        realOldCache.getClassObjects(cls, objs);
    }

    @Override
    public Object find( Object pk ) {
        return realOldCache.find(pk);
    }

    /**
     * Locate an object in the cache using its primary key.
     * If the object is not in regular old cache, the XA cache is consulted.
     * @param pk The primary key
     * @return The object or null
     */
    @Override
    public Object findForQuery( Object pk ) {
        Object obj = realOldCache.find(pk);
        if (obj == null) {
            // Falls back to XA objects whichever transaction owns them.
            obj = xaCache.get(pk);
        }
        return obj;
    }

    @Override
    public Object findForXA( Object pk ) {
        Object obj = realOldCache.find(pk);
        if (obj == null) {
            Transactional xaObj = (Transactional) xaCache.get(pk);
            // An XA object is returned only to the transaction that owns it.
            if (xaObj != null && xaObj.verifyTransactionOwnership()) {
                obj = xaObj;
            }
        }
        return obj;
    }

    /**
     * Adds or replaces the given object into the old object cache.
     * If it is found in the XA cache, it is yanked out.
     * @param pk The key
     * @param obj The object
     */
    @Override
    public void set(Object pk, Object obj) {
        // Only a Transactional value clears the XA entry; storing any other object leaves it in
        // place.
        realOldCache.set(pk, obj);
        if (obj instanceof Transactional) {
            xaCache.remove(pk);
        }
    }

    @Override
    public int purge()
    {
        return realOldCache.purge();
    }

    @Override
    public void clear()
    {
        // The XA map belongs to this delegator, so this drops only XA entries added through this
        // instance.
        realOldCache.clear();
        xaCache.clear();
    }
}
