package mellano.epi.reflect;

import mellano.epi.datamanager.DataManagerException;
import mellano.epi.lock.util.MutableLong;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides global cache services.
 */
public final class GlobalCacheInfo extends CacheInfo
{
  /**
   * Constructor
   * @param c Actual cache where object to be stored this object's type
   * @param obj Factory for storing/getting objects from the database
   */
  GlobalCacheInfo(InternalObjectCache c, ObjectFactory obj)
  {
    super(c, obj);
  }

  /**
   * Maps key to a MutableLong time. A negative time marks a deletion and its magnitude is the
   * time. Guarded by this.
   */
  private final Map invalidObjs = new HashMap();

  /**
   * Find Object with specified key. 
   * If object is not in the cache, return null and 
   * record its invalidation time in the invalidObject's map
   * @param pk Primary key of BO to be returned
   * @param tm Time of invalidation
   * @param isDeleted whether the object was deleted
   */
  synchronized Object findInvalidObject( Object pk, long tm, boolean isDeleted )
  {
    Object obj = cache.find(pk );
    if( obj == null )
    {
      MutableLong invLongTm = (MutableLong)invalidObjs.get(pk);
      if( invLongTm == null )
        invalidObjs.put(pk, new MutableLong(isDeleted ? -tm : tm) );
      else
      {
        long invTm = invLongTm.longValue();
        if( invTm < 0 ) invTm = -invTm;
        // Only a newer time replaces the entry, with its sign taken from isDeleted. Example:
        // stored -100 and tm 150 not deleted gives 150.
        if( invTm < tm )
        {
          if( isDeleted )
            invLongTm.setLongValue(-tm);
          else
            invLongTm.setLongValue(tm);

        }
      }
    }
    return( obj );
  }

  /**
   * Remove Entries from Invalid object's map when older than the
   * cache cleanup time counting from now
   */
  void purgeNotFoundKeys()
  {
    // Computed before taking the lock. Entries whose time magnitude is older than now minus the
    // cleanup time are dropped.
    long deleteFromTm = 
      System.currentTimeMillis()-CacheUtilityManager.getCacheUtilityManager().getCacheCleanupTime();

    synchronized (this)
    {
      Set keys = invalidObjs.keySet();
      Iterator iterator =  keys.iterator();

      while( iterator.hasNext() )
      {
        Object key = iterator.next();
        long invTm = ((MutableLong)invalidObjs.get(key)).longValue();
        if( invTm < 0 ) invTm = -invTm;
        if( invTm < deleteFromTm )
          iterator.remove();
      }
    }
  }

  /**
   * remove 'this' object from the cache
   * @param pk HK to be removed
   * @param deletionTime Time when object was removed 
   */
  synchronized void removeFromCache(Serializable pk, long deletionTime)
  {
    cache.remove(pk);
    MutableLong tm = new MutableLong( -deletionTime );
    invalidObjs.put( pk, tm );
  }

  /**
   * Find an Object for query time purpose. The lookup is done while
   * synchronized; onLoad of a newly created object is called outside
   * the synchronized block.
   * @param pk HK of the object
   * @param queryTime time of the query
   */
  BusinessObject findForQuery(Serializable pk, long queryTime) throws DataManagerException
  {
    Object obj = null;
    boolean callOnLoad = false;
    
    synchronized(this) 
    {
      obj = cache.findForQuery(pk);
      if( obj == null )
      {
        obj = createFromQuery(pk, queryTime);
        callOnLoad = true;
      }
    }
    // onLoad runs after the lock is released, so callback code never runs while holding this
    // monitor.
    if( callOnLoad && OnLoad.class.isInstance(obj) )
      ((OnLoad) obj).onLoad();
    
    return( (BusinessObject)obj );
  }

  private Object createFromQuery(Serializable pk, long queryTime) throws DataManagerException
  {
    // Removes the entry and must run under the lock held by findForQuery. The entry is put back
    // only when the query is rejected.
    MutableLong tm = (MutableLong) invalidObjs.remove(pk);
    long invTm = 0;
    if( tm != null )
    {
      invTm = tm.longValue();
      if( invTm < 0 )
      {
        // For deletion at 500, a query at 400 predates it and throws, keeping the entry. A query
        // at 600 creates normally.
        if( queryTime < -invTm )
        {
          invalidObjs.put(pk, tm);
          throw new
            DataManagerException(mellano.epi.datamanager.Msg.def.get(mellano.epi.datamanager.Msg.expCacheDeletedObjectCN,pk.toString()));
        }
        invTm = 0;
      }
      else if( queryTime > invTm )
        invTm = 0;
    }
    Object obj = factory.create( pk );
    // Assumes the factory's objects implement PersistentQuery whenever an invalidation is pending.
    if( invTm > 0 )
      ((PersistentQuery)obj).invalidate(false,invTm);

    return( obj );
  }

}
