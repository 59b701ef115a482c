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


public final class LockServerStatus implements Serializable, LocalizedEnum {
        /**
         * Fixed so that serialized statuses stay readable; changing it breaks existing streams.
         */
        static final long serialVersionUID = -6940535456403572065L;
/** The integer value of this status. */
    public final int value;
    //The name we give to this particular LockServerStatus value.
    private final String name;
/** The active server status. */
    public static final LockServerStatus activeCN = new LockServerStatus("active", 0);
/** The dead server status. */
    public static final LockServerStatus deadCN = new LockServerStatus("dead", 1);
/** The backup server status. */
    public static final LockServerStatus backupCN = new LockServerStatus("backup", 2);
/** Defines the lockServerStatus active. */
    public static final int activeEnumValCN = 0;
/** Defines the lockServerStatus dead. */
    public static final int deadEnumValCN = 1;
/** Defines the lockServerStatus backup. */
    public static final int backupEnumValCN = 2;
    /**
     * Size must equal the three constants. The fill order in init sets both the valueOf search
     * order and the getObjects order.
     */
    private static final LockServerStatus[] objects = new LockServerStatus[3];
    static {
        // Must stay after the constant declarations, because static initializers run top to bottom
        // and earlier placement would store nulls.
        init();
    }
    private static void init() {
        int i = -1;
        objects[++i] = activeCN;
        objects[++i] = deadCN;
        objects[++i] = backupCN;
    }
/** Creates a status with the given name and value. */
    private LockServerStatus(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return name;
    }
    public String toString(Locale l) {
        String packageName = "mellano.epi.lock.recovery";
        String key = "LockServerStatus_" + name;
        String retval =  LocalizedStringMap.findString(l,packageName, key,ArrayUtil.emptyStringArrayCN);
        // When no localization is found or it is empty, the unlocalized name is returned.
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " +packageName + ":" +key + " in Locale "+l);
            }
            retval = toString();
        }
        return retval;
    }
    /**
     * This method returns the LockServerStatus whose name is the string passed in as a parameter.
     *
     * @param s The string value of the LockServerStatus object name.
     *
     */
    public static LockServerStatus valueOf(String s) {
        int num = objects.length;
        for (int i=0; i < num; i++) {
          // The name must match exactly, case included; null or unknown input ends in
          // NoSuchElementException.
          if (objects[i].name.equals(s)) {
            return objects[i];
          }
        }
        throw new NoSuchElementException("LockServerStatus.valueOf "+ s);
    }
    /**
     * This method returns the LockServerStatus whose localized name is the string passed in
     * as a parameter.
     *
     * @param s The string value of the LockServerStatus object.
     *
     * @param l the locale in which the <code>String</code> is expressed.
     */
    public static LockServerStatus valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i=0; i < num; i++) {
            // Every entry is localized again on each call before comparison.
            if (objects[i].toString(l).equals(s)) {
            return objects[i];
          }
        }
        throw new NoSuchElementException("LockServerStatus.valueOf "+ s);
    }
   /**
     * This method returns the LockServerStatus whose value is the integer passed in as a parameter.
     *
     * @param val The integer value of the LockServerStatus object.
     *
     */
    public static LockServerStatus valueOf(int val) {
        // Case labels must stay in step with the value fields and activeEnumValCN, deadEnumValCN
        // and backupEnumValCN.
        switch (val) {
            case activeEnumValCN :
                return activeCN;
            case deadEnumValCN :
                return deadCN;
            case backupEnumValCN :
                return backupCN;
            default :
            throw new NoSuchElementException("LockServerStatus.valueOf "+ val);
        }
     }
   /**
    * This method returns an array of all the well defined instances of type <code>LockServerStatus</code>.
    */
    public static final LockServerStatus[] getObjects() {
        // A fresh copy each call keeps the internal array unmodifiable from outside.
        LockServerStatus[] retVal = new LockServerStatus[objects.length];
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
     * Replaces the deserialized object with the matching constant, so == identity holds. Values
     * outside 0 to 2 throw NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(value);
    }
}
