/*
 * Cache bookkeeping for the session cache: it reports no invalid objects and purges nothing.
 * Removal just drops the key. On a cache miss, findForQuery builds the object through the factory.
 */
package mellano.epi.reflect;

import mellano.epi.datamanager.DataManagerException;

import java.io.Serializable;

/**
 * Cache manager for session cache. This class handles loading business objects
 * to the session cache.
 */
public final class SessionCacheInfo extends CacheInfo
{

    SessionCacheInfo(InternalObjectCache cache, ObjectFactory factory)
    {
        super(cache, factory);
    }

    Object findInvalidObject(Object pk, long time, boolean isDeleted)
    {
        return null;
    }

    void purgeNotFoundKeys()
    {
        // nothing to purge
    }

    /**
     * deletionTime is ignored; the entry is simply removed.
     */
    void removeFromCache(Serializable pk, long deletionTime)
    {
        cache.remove(pk);
    }

    BusinessObject findForQuery(Serializable pk, long queryTime)
            throws DataManagerException
    {

        Object obj = cache.findForQuery(pk);
        if (obj == null)
        {
            obj = factory.create(pk);
            // onLoad runs only for objects just made by the factory, not for cache hits.
            if (OnLoad.class.isInstance(obj))
            {
                ((OnLoad) obj).onLoad();
            }
        }
        return (BusinessObject) obj;
    }

}
