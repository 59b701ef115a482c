package mellano.epi.reflect;

import java.util.Map;

/**
 * Users can implement this interface to use their own cache type - i.e. a cache specific to the application.
 * This class can be used to create the cache once and setting it via the CacheUtility api for use by the framework,
 * or by creating specific factory classes or DataManagers that use a specific cache 
 *
 */
public interface CacheHandler {
  /**
   * The returned map serves as the cache storage; no key or value types are fixed here.
   */
  public Map getCacheMap();
}
