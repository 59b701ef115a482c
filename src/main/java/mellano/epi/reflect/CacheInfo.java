/*
 * Pairs an internal object cache with an object factory, leaving lookup, purging and removal to
 * subclasses; CacheRefreshUtil reaches the cache through getCache() to refresh or invalidate it.
 */
package mellano.epi.reflect;

import mellano.epi.datamanager.DataManagerException;

import java.io.Serializable;

public abstract class CacheInfo {
  
  InternalObjectCache cache ;
  ObjectFactory factory ;
  
  /**
   * Package-private, so only classes in this package can create or subclass it.
   */
  CacheInfo(InternalObjectCache cache,ObjectFactory factory) {
    this.cache = cache ;
    this.factory = factory ;
  }
  
  InternalObjectCache getCache() {
    return cache ;
  }

  ObjectFactory getFactory() {
    return factory ;
  }

  abstract Object findInvalidObject(Object key, long time, boolean doAnyChange) ;
  abstract void purgeNotFoundKeys() ;
  abstract void removeFromCache (Serializable key, long ver) ;
  abstract BusinessObject findForQuery(Serializable key, long ver) throws DataManagerException ;
}
