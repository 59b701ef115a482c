package mellano.epi.lock.recovery;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * 
 * The unique status for all entities we may recover.
 * 
 * 
 */

public final class LockClientStatus implements Serializable, LocalizedEnum {
        /**
         * Fixed so that serialized statuses stay readable; changing it breaks deserialization of
         * existing streams.
         */
        static final long serialVersionUID = -7489409005297492578L;
/** The integer value of this status. */
    public final int value;
    //The name we give to this particular LockClientStatus value.
    private final String name;
/** The active client status. */
    public static final LockClientStatus activeCN = new LockClientStatus("active", 0);
/** The dead client status. */
    public static final LockClientStatus deadCN = new LockClientStatus("dead", 1);
/** Defines the lockClientStatus active. */
    public static final int activeEnumValCN = 0;
/** Defines the lockClientStatus dead. */
    public static final int deadEnumValCN = 1;
    /**
     * Array size must equal the number of constants. Its order sets the search order of valueOf
     * and the order returned by getObjects.
     */
    private static final LockClientStatus[] objects = new LockClientStatus[2];
    static {
        // Static initializers run in textual order, so init must stay below the constant
        // declarations or it would store nulls.
        init();
    }
    private static void init() {
        int i = -1;
        objects[++i] = activeCN;
        objects[++i] = deadCN;
    }
/** Creates a status with the given name and value. */
    private LockClientStatus(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return name;
    }
    public String toString(Locale l) {
        String packageName = "mellano.epi.lock.recovery";
        String key = "LockClientStatus_" + name;
        String retval =  LocalizedStringMap.findString(l,packageName, key,ArrayUtil.emptyStringArrayCN);
        // A missing or empty localization falls back to the plain name.
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " +packageName + ":" +key + " in Locale "+l);
            }
            retval = toString();
        }
        return retval;
    }
    /**
     * This method returns the LockClientStatus whose name is the string passed in as a parameter.
     *
     * @param s The string value of the LockClientStatus object name.
     *
     */
    public static LockClientStatus valueOf(String s) {
        // The match is exact and case-sensitive; a null or unknown name throws
        // NoSuchElementException.
        int num = objects.length;
        for (int i=0; i < num; i++) {
          if (objects[i].name.equals(s)) {
            return objects[i];
          }
        }
        throw new NoSuchElementException("LockClientStatus.valueOf "+ s);
    }
    /**
     * This method returns the LockClientStatus whose localized name is the string passed in
     * as a parameter.
     *
     * @param s The string value of the LockClientStatus object.
     *
     * @param l the locale in which the <code>String</code> is expressed.
     */
    public static LockClientStatus valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i=0; i < num; i++) {
            // Each entry is localized on every call before comparing.
            if (objects[i].toString(l).equals(s)) {
            return objects[i];
          }
        }
        throw new NoSuchElementException("LockClientStatus.valueOf "+ s);
    }
   /**
     * This method returns the LockClientStatus whose value is the integer passed in as a parameter.
     *
     * @param val The integer value of the LockClientStatus object.
     *
     */
    public static LockClientStatus valueOf(int val) {
        // These cases must match the value fields of the constants and activeEnumValCN /
        // deadEnumValCN.
        switch (val) {
            case activeEnumValCN :
                return activeCN;
            case deadEnumValCN :
                return deadCN;
            default :
            throw new NoSuchElementException("LockClientStatus.valueOf "+ val);
        }
     }
   /**
    * This method returns an array of all the well defined instances of type <code>LockClientStatus</code>.
    */
    public static final LockClientStatus[] getObjects() {
        // Returns a copy, so callers cannot change the internal table.
        LockClientStatus[] retVal = new LockClientStatus[objects.length];
        for (int i=0; i<objects.length; i++) {
        retVal[i] = objects[i];
        }
        return retVal;
    }
   /**
     * This method returns the value of the object.
     *
     */
    public int getValue() {
        return value;
    }
    /**
     * Maps a deserialized copy back to the shared constant, so comparisons with == keep working.
     * An unknown value throws NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(value);
    }
}
