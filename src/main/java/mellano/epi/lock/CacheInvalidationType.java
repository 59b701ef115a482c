package mellano.epi.lock;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Type safe enumeration interface declaration, which defines the valid algorithms for 
 * invalidating locked components.
 * <p>The following values can be selected:
 * <ul>
 *
 * <li><CODE>none</CODE>
 *      <br>no cache invalidation
 *      <br>use 'none' when the component is used in a true stateless object mode;
 *          data is fetched from DB except when the same transaction is continued 
 *          (read from local cache is performed)
 * <li><CODE>global</CODE>
 *      <br>broadcast invalidate to all other JVMs
 *      <br>use 'global' when the data is shared between several objects which cannot 
 *          be associated with a dedicated cacheKey (see ManagerData, below)
 * <li><CODE>independentDedicated</CODE>
 *      <br>broadcast invalidate to all other JVMs, using a cacheKey which independent 
 *          of the EPI locking mechanism (must see ManagerData)
 *      <br>use 'independentDedicated' when the data has a dedicated cacheKey value which
 *          is independent of the EPI locking mechanism (note that this value is returned
 *          in objects of type <CODE>ManagerData</CODE>)
 * <li><CODE>integratedDedicated</CODE>
 *      <br>broadcast invalidate to all other JVMs when a object is locked, using its
 *          PKey as the cacheKey
 *      <br>unlock operation (only in the locking host, when created via
 *          WorkingVersion) invalidates only the local cache
 *      <br>not valid when the 'cars' are created directly via WorkingVersion 
 *          (that is, not via a manager data object), because as no cache key 
 *          (13 digit) is available (only a 6 digit PKey)
 *      <br>use 'integratedDedicated' when the entity is managed using the EPI locking 
 *          but you still want to bypass DB read and skip DB write when possible.  this 
 *          type cannot be used directly when creating entities via the WorkingVersion 
 *          class (but rather via some manager data object)
 * </ul>
 * <p>Note that it is possible to bypass DB read and write operations only for the same
 * transaction which can be verified by the application code.  The 'same transaction
 * can be determined by the parameter $.common.server.Plugin.getCallTransactionId()
 * <p><CODE> none </CODE>, through <CODE> integratedDedicatedWithTime </CODE>are used for
 *    describing the caching algorithm for optimised use of locked data.
 * <p>The values of the enumeration prefixed <CODE>..withTime</CODE> deal with setting the 
 * invalidate time when caching data.
 * <p>Class <CODE>LocalizedStringMap</CODE> describes the localisation policy.
 *
 * @see LocalizedStringMap
 */
public final class CacheInvalidationType
    implements Serializable, LocalizedEnum {

  /**
   * Each constant is the only instance for its value, so reference comparison works; readResolve
   * preserves this across deserialization.
   */
  public static final CacheInvalidationType noneCN =
                new CacheInvalidationType("none",0);

  public static final CacheInvalidationType globalCN =
                new CacheInvalidationType("global",1);

  public static final CacheInvalidationType independentDedicatedCN =
                new CacheInvalidationType("independentDedicated",2);

  public static final CacheInvalidationType integratedDedicatedCN =
                new CacheInvalidationType("integratedDedicated",3);

  public static final CacheInvalidationType globalWithTimeCN =
                new CacheInvalidationType("globalWithTime",4);

  public static final CacheInvalidationType independentDedicatedWithTimeCN =
                new CacheInvalidationType("independentDedicatedWithTime",5);

  public static final CacheInvalidationType integratedDedicatedWithTimeCN =
                new CacheInvalidationType("integratedDedicatedWithTime",6);

  static final long serialVersionUID = -7285872139957451879L;

  /**
   * The values of these enumerations are parallel to each other
   * @see #noneCN, in this module.
   */
  public static final int noneEnumValCN = 0;
  /**
   * Each int must equal the value passed to the matching constructor above and that constant's
   * index in objects; init and valueOf(int) both rely on it.
   */
  public static final int globalEnumValCN = 1;
  public static final int independentDedicatedEnumValCN = 2;
  public static final int integratedDedicatedEnumValCN = 3;
  public static final int globalWithTimeEnumValCN = 4;
  public static final int independentDedicatedWithTimeEnumValCN = 5;
  public static final int integratedDedicatedWithTimeEnumValCN = 6;

  /**
   * The size must equal the number of constants. A new constant needs a slot here, an init entry
   * and a switch case.
   */
  private static final CacheInvalidationType[] objects = new
                CacheInvalidationType[7];

  static { init(); }

  /**
   * Called from the static block, which follows the constant fields in the source, so the
   * constants already exist. Moving that block above them would store nulls.
   */
  private static void init()
  {
    int i=0;

    //parameters order has to be parallel to the enum val array
    objects[i++]= noneCN;
    objects[i++]= globalCN;
    objects[i++]= independentDedicatedCN;
    objects[i++]= integratedDedicatedCN;
    objects[i++]= globalWithTimeCN;
    objects[i++]= independentDedicatedWithTimeCN;
    objects[i++]= integratedDedicatedWithTimeCN;
  }

  private final String name;
  public final int value;

  private CacheInvalidationType(String name,int value) {
    this.value = value;
    this.name = name;
  }

  /**
   * Keeps the type safe enumeration uniqueness on deserialization.
   *
   * @return object of type 'Object'
   * @throws ObjectStreamException thrown by java.io.Serializable interface
   */
  private Object readResolve() throws ObjectStreamException {
    // The deserialized copy is replaced by the canonical instance with the same value, and the
    // streamed name is ignored. An unknown value throws NoSuchElementException.
    return CacheInvalidationType.valueOf(value);
  }

  /**
   * toString method: creates a String representation of this object
   *
   * @return String that represent the contents of this object.
   */
  public String toString() {
    // The plain name, which valueOf(String) accepts back.
    return name;
  }

  /**
   * Localized name of this value, or the plain name if none is found.
   */
  public String toString(Locale l) {
    final String packageName = "mellano.epi.lock";
    // For example globalCN looks up "CacheInvalidationType_global" in package mellano.epi.lock.
    final String key = "CacheInvalidationType_" + name;
    String retval = LocalizedStringMap.findString(l,packageName,key,
                                                  ArrayUtil.emptyStringArrayCN);
    // A missing or empty translation falls back to the plain name. Diagnostics print only when
    // mellano.epi.DEVEL is set, to any value.
    if(null == retval || retval.equals(""))
    {
      if ( System.getProperty("mellano.epi.DEVEL") != null )
        System.out.println("Failed to localize " + packageName + ":" + key + " in Locale "
                           +l);//Protect against recursion from remote print
      retval = toString();
    }
    return retval;
  }

  /**
   * Returns the enum val instance.
   *
   * @param s String representing the enum val object
   * @return the enum val object
   */
  public static CacheInvalidationType valueOf(String s)
  {

    // Linear, case-sensitive match on the plain name. A null or unknown string matches nothing and
    // throws.
    int num = objects.length;
    for( int i = 0; i < num; i++)
    if ( objects[i].name.equals(s))
      return objects[i];

    throw new NoSuchElementException(
                "CacheInvalidationType.valueOf " + s);
  }

  /**
   * Returns the enum val instance.
   *
   * @param s String representing the enum val object
   * @return the enum val object
   */
  public static CacheInvalidationType valueOf(String s, Locale l)
  {
    // Compares against localized text, so every constant is localized on each call. Where no
    // translation exists, the plain name matches.
    int num = objects.length;
    for( int i = 0; i < num; i++)
      if ( objects[i].toString(l).equals(s))
        return objects[i];
    throw new NoSuchElementException(
                "CacheInvalidationType.valueOf " + s);
  }

  /**
   * Returns the enum val instance.
   *
   * @param enumVal int value representing enumVal
   * @return the enum val object
   */
  public static CacheInvalidationType valueOf(final int enumVal)
  {
    CacheInvalidationType retVal;

    // The case labels work because the EnumValCN fields are compile-time constants. Any other int,
    // such as 7 or -1, throws.
    switch (enumVal) {
      case noneEnumValCN:
        retVal = noneCN;
        break;
      case globalEnumValCN:
        retVal = globalCN;
        break;
      case independentDedicatedEnumValCN:
        retVal = independentDedicatedCN;
        break;
      case integratedDedicatedEnumValCN:
        retVal = integratedDedicatedCN;
        break;
      case globalWithTimeEnumValCN:
        retVal = globalWithTimeCN;
        break;
      case  independentDedicatedWithTimeEnumValCN:
        retVal = independentDedicatedWithTimeCN;
        break;
      case  integratedDedicatedWithTimeEnumValCN:
        retVal = integratedDedicatedWithTimeCN;
        break;
      default:
        throw new NoSuchElementException(
                "CacheInvalidationType.valueOf " + enumVal);
   }

   return retVal;
 }

  /**
   * Returns a new array which is a copy of the internal array
   *
   * @return copy of the internal object array
   */
  public static final CacheInvalidationType[] getObjects()
  {
    // A copy, so callers cannot reorder or overwrite the internal table; the elements are the
    // shared instances.
    CacheInvalidationType[] retVal = new CacheInvalidationType[objects.length];
    for(int i=0;i<objects.length;i++)
      retVal[i] = objects[i];
    return retVal;
  }

  /**
   * Getter for the int contained within
   *
   * @return int value
   */
  public int getValue() {
    return value;
  }
}
