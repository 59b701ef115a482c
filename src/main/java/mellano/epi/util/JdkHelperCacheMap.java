package mellano.epi.util;

import java.util.Map;

/**
 * JdkHelperCacheMap is the class that contains the Map interface and the atomic updating 
 * remove method available in JDK 5 ConcurrentHashMap class.  This interface adds
 * support for null values.
 * 
 */
public interface JdkHelperCacheMap extends Map {

  /**
   * Removes the key, value pair only if it equals the given value.
   * @param key key to associate with the given value
   * @param value value to associate with the given key
   * @throws UnsupportedOperationException - if remove operation is not supported by this map
   * @throws NullPointerException - if the specified key, value, or both key and value
   *          are null, and this map does not permit null keys or values, 
   *          or the specified key or value is non-null and this map does not
   *          permit non-null keys or values.
   * @return {@code true} if the key,value pair is removed, {@code false} otherwise.
   */
  public boolean remove(Object key, Object value);
}
