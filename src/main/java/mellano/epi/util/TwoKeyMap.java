package mellano.epi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a simple map that handles two keys. 
 * Both the keys are associated with a single value.
 * This is simply a HashMap of HashMaps, with some minimal 
 * work to create the inner HashMap.
 */
public class TwoKeyMap 
{
  private Map key1Map = new HashMap();
  
  public Object get(Object key1, Object key2)
  {
    // A missing first key and a stored null value both return null.
    Map key2Map = (Map) key1Map.get(key1);
    if (key2Map == null)
    {
      return null;
    }
    else
    {
      return key2Map.get(key2);
    }
  }

  public Object put(Object key1, Object key2, Object value)
  {
    Map key2Map = (Map) key1Map.get(key1);
    if (key2Map == null)
    {
      // Each inner map is created on the first put for its key1 and is never removed.
      key2Map = new HashMap();
      key1Map.put(key1, key2Map);
    }
    // Returns the previous value for this key pair, or null.
    return key2Map.put(key2, value);
  }
}
