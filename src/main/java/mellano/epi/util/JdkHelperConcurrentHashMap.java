package mellano.epi.util;

import java.util.Enumeration;
import java.util.Map;

/**
 * JdkHelperConcurrentHashMap is the class that contains the Map interface and 
 * imports in some JDK5 methods from the ConcurrentHashMap class to work with 
 * legacy JDK 1.4 collections.
 * 
 * 
 */
public interface JdkHelperConcurrentHashMap extends Map
{

  /**
   * Returns an enumeration of the values in this table.
   * @return an enumeration of the values in this table
   */
  public Enumeration elements();

}
