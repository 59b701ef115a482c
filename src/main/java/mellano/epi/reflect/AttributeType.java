package mellano.epi.reflect;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Auxilary class containing primitive logic for Attributes.
 */
public class AttributeType {
  /**
   * Only static helpers here; no instances are created.
   */
  private AttributeType(){}
  
  /**
   * Returns true is the class is a primitive type.
   * @param c the class to test
   * @return true is the class is a primitive type.
   */
  public static boolean isPrimitive(Class c)  {
    return c.isPrimitive() ;
  }
  
  /**
   * Returns true is the class is a primitive EPI type, which is 
   * isPrimtive or String type.
   * @param c the class to test
   * @return true is the class is a primitive EPI type.
   */
  public static boolean isEpiPrimitive(Class c)  {
    // String counts as an EPI primitive, but boxed types such as Integer do not.
    return (isPrimitive(c) || (c == String.class)) ; 
  }
  
  /**
   * Returns true is the class is an Array type.
   * @param c the class to test
   * @return true is the class is an Array type.
   */
  public static boolean isArray(Class c)  {
    return c.isArray() ;
  }
  
  /**
   * Returns true is the class is a Collection type.
   * @param c the class to test
   * @return true is the class is a Collection type.
   */
  public static boolean isCollection(Class c)  {
    // optimization
    if (c == Collection.class) return true ;      
    // Only a Collection that is neither a List nor a Set passes, such as a Queue implementation.
    if (!Collection.class.isAssignableFrom(c)) return false ;
    // to have a regular collection the class must not be a List or Set.
    if (List.class.isAssignableFrom(c))  return false ;
    if (Set.class.isAssignableFrom(c)) return false ;
    return true ;
  }

  /**
   * Returns true is the class is a Set type.
   * @param c the class to test
   * @return true is the class is a Set type.
   */
  public static boolean isSet(Class c)  { 
    // optimization
    if (c == Set.class) return true ;      
    // Any Set subtype, sorted or not, counts.
    if (Set.class.isAssignableFrom(c)) return true ;
    return false ;
  }
  
  /**
   * Returns true is the class is a List type.
   * @param c the class to test
   * @return true is the class is a List type.
   */
  public static boolean isList(Class c)  {
    // optimization
    if (c == List.class) return true ;      
    if (List.class.isAssignableFrom(c)) return true ;
    return false ;
  }
  
  /**
   * Returns true is the class is an enum type.
   * @param c the class to test
   * @return true is the class is an enum type.
   */  
  public static boolean isEnum(Class c)  {
    // Every enum class extends Enum, so all enum types match.
    if (Enum.class.isAssignableFrom(c)) return true ;
    return false ;
  }
  
  /**
   * Returns true is the class is a Map type.
   * @param c the class to test
   * @return true is the class is a Map type.
   */
  public static boolean isMap(Class c)  {
    // optimization
    if (c == Map.class) return true ;      
    if (Map.class.isAssignableFrom(c)) return true ;
    return false ;
  }
  
  /**
   * Returns true is the class is a BO Object type.
   * @param c the class to test
   * @return true is the class is a BO Object type.
   */
  public static boolean isObject(Class c)  {
    // Lists, Sets, Maps, arrays and primitives also return true here; only plain Collection types
    // and enums are excluded.
    if (isCollection(c) || isEnum(c)) return false ;
    return true ;
  }
  
  /**
   * Returns true is the class is registered as a domain primitive.
   * @param c the class to test
   * @return true is the class is registered as a domain primitive.
   */
  public static boolean isDomainPrimitive(Class c) {
    // Matched by class name, so classes with the same name from different class loaders are
    // treated alike.
    if (domainSet.contains(c.getName())) return true ;
    return false ;
  }
  
  /**
   * adds a class to the known domain primitive classes.
   * @param c the class to add
   */
  public static void addDomainPrimitive(Class c) {
    domainSet.add(c.getName()) ;
  }
  
  /**
   * removes a class from the domain primitive classes.
   * @param c the class to remove
   */
  public static void removeDomainPrimitive(Class c) {
    domainSet.remove(c.getName()) ;
  }

  /**
   * Holds class names, not Class objects, and is shared by every caller of this class.
   */
  private static HashSet domainSet = new HashSet() ;
}
