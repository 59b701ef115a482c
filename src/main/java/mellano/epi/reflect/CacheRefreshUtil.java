package mellano.epi.reflect;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class contains methods for refreshing and invalidating ObjectCache's.
 * <br>
 * <b>Refresh</b> is a way of emptying the cache.
 * <br>
 * <br>
 * <b>Invalidate</b> marks that the data in the cache should be set as non-valid, while
 * the cache isn't cleared.
 * <br>
 * <br>
 * 
 */
public class CacheRefreshUtil {
  
  private static final Log log = LogManagerFactory.get().find(CacheRefreshUtil.class);
  
  /**
   * Calls the refresh method of all the ObjectCache-s.
   */  
  public static void refreshAll() {
    Set objCaches;		
    // Keys are caches and values are Sets of the classes that share each cache, so a shared cache
    // is refreshed once, not once per class.
    Map allCaches = CacheUtility.getObjectCaches();
    objCaches = allCaches.keySet();		
    for (Iterator it = objCaches.iterator(); it.hasNext();) {
      ObjectCache objCache = (ObjectCache)it.next();			
      // Null keys are skipped rather than failing the whole refresh.
      if (objCache != null) {
        objCache.refresh();				
        // The class set is read only for debug logging; with debug off, each cache is refreshed
        // without touching it.
        if (log.canLogDebug()) {
          Set cacheClss = (Set)allCaches.get(objCache);
          for (Iterator j = cacheClss.iterator(); j.hasNext(); ) {
            Class cls = (Class)j.next();
            log.debug(Msg.def.get(Msg.infoObjRefreshCN, cls.getName()));
          }
        }
      }
    }
  }
  
  /**
   * Calls the ObjectCache refresh method for the cache associated with the given class.
   * 
   * @param cls - associated class for the desired ObjectCache
   * @return <code>true</code> if the ObjectCache was found and refreshed, <code>false</code>
   * if there is no ObjectCache associated with the given class.
   */
  public static boolean refresh(Class cls) {
    CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
    if (cacheInfo != null) {
      // Empties the whole cache, including entries of any other classes mapped to the same cache.
      cacheInfo.getCache().refresh();		      
      if (log.canLogDebug()) {
        log.debug(Msg.def.get(Msg.infoObjRefreshCN, cls.getName()));
      }
      return true;    
    } else {
      if (log.canLogWarning()) {
        log.warning(Msg.def.get(Msg.infoObjFailedRefreshCN, cls.getName()));
      }
      return false;
    }
  }

  /**
   * Marks all the objects in all the ObjectCaches with a time stamp of now.
   * 
   * @return number of the invalidated objects.
   */  
  public static int invalidateAll() {
    // Stamps with the current wall-clock time in milliseconds.
    return invalidateAll(System.currentTimeMillis());
  }
  
  /**
   * Marks all the objects in all the ObjectCaches with a time stamp.
   *
   * @param invalidationTime - the time stamp in which the objects marks.
   * @return number of the invalidated objects.
   */
  public static int invalidateAll(long invalidationTime) {
    int c;
    Set objCaches;		
    Map allCaches = CacheUtility.getObjectCaches();
    int invCounter = 0;
    objCaches = allCaches.keySet();		
    for (Iterator it = objCaches.iterator(); it.hasNext();) {
      ObjectCache objCache = (ObjectCache)it.next();
      // Only AbstractObjectCache instances can be invalidated; other caches are skipped and add
      // nothing to the total.
      if (objCache instanceof AbstractObjectCache) {			
        c = ((AbstractObjectCache)objCache).invalidate(invalidationTime);
        // Caches that invalidated nothing are neither logged nor counted.
        if (c > 0) {
          if (log.canLogDebug()) {
            Set cacheClss = (Set)allCaches.get(objCache);
            for (Iterator j = cacheClss.iterator(); j.hasNext(); ) {
              Class cls = (Class)j.next();
              log.debug(Msg.def.get(Msg.infoClassInvalidationCN, String.valueOf(c), cls.getName()));
            }
          }
          invCounter += c;
        }
      }
    }

    return invCounter;
  }
  
  /**
   * Marks all the objects in the ObjectCache of the given class with a time stamp of now.
   * 
   * @param cls - associated class for the desired ObjectCache.
   * @return 0 (zero) if there is no ObjectCache assiciated with the given class, or how 
   * much objects were invalidated otherwise.
   */
  public static int invalidate(Class cls) {
    return invalidate(cls, System.currentTimeMillis());
  }
  
  /**
   * Marks the objects in the ObjectCache of the given class with a time stamp.
   * 
   * @param cls - associated class for the desired ObjectCache.
   * @param invalidationTime - the time stamp for invalidating the objects.
   * @return 0 (zero) if there is no ObjectCache assiciated with the given class, or how 
   * much objects were invalidated otherwise.
   */
  public static int invalidate(Class cls, long invalidationTime) {
    int c;
    CacheInfo cacheInfo = CacheUtility.findCacheInfo(cls);
    AbstractObjectCache invCache = null;
    if (cacheInfo != null) {
      ObjectCache cache = cacheInfo.getCache();
      if (cache instanceof AbstractObjectCache) {
        c = ((AbstractObjectCache)cache).invalidate(invalidationTime);
        // A count of zero falls through to the warning below, like a missing cache or a cache that
        // is not an AbstractObjectCache, so the warning does not always mean the class has no
        // cache.
        if (c > 0) {
          if (log.canLogDebug()) {
            log.debug(Msg.def.get(Msg.infoClassInvalidationCN, String.valueOf(c), cls.getName()));
          }
          return c;
        }
      }
    }
    
    if (log.canLogWarning()) {
      log.warning(Msg.def.get(Msg.infoObjFailedInvalidationCN, cls.getName()));
    }		
    return 0;
  }
  
}
