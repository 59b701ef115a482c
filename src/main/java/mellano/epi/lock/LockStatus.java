/*
 * Defines a closed set of ten lock statuses as shared instances, each pairing a name with an int
 * value from 0 to 9. The static block copies them into a lookup array that the name-based valueOf
 * methods and getObjects scan, while valueOf(int) maps the int constants through a switch.
 * readResolve routes deserialized copies back through valueOf(int), so the shared instances stay
 * the only ones and can be compared by identity.
 */
package mellano.epi.lock;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumeration of lock statuses.
 */
public final class LockStatus implements Serializable, LocalizedEnum {
    //------------------------------------------------------------------------

    static final long serialVersionUID = 1979645906851210919L;

    /**
     * integer (enum) value of this status
     */
    public final int value;
    /**
     * Plain name, which is also the suffix of the localization key and what valueOf(String)
     * matches against.
     */
    private final String name;

    /**
     * Declared before the objects array and static block so they are already built when init
     * copies them; moving them below would store nulls.
     */
    public static final LockStatus nullCN = new LockStatus("null", 0);
    public static final LockStatus grantedCN = new LockStatus("granted", 1);
    public static final LockStatus lockedCN = new LockStatus("locked", 2);
    public static final LockStatus waitingCN = new LockStatus("waiting", 3);
    public static final LockStatus unlockedErrorCN = new LockStatus("unlockedError", 4);
    public static final LockStatus inconsistencyCN = new LockStatus("inconsistency", 5);
    public static final LockStatus unknownErrorCN = new LockStatus("unknownError", 6);
    public static final LockStatus waitErrorCN = new LockStatus("waitError", 7);
    public static final LockStatus deadlockCN = new LockStatus("deadlock", 8);
    public static final LockStatus expiredRequestCN = new LockStatus("expiredRequest", 9);

    /**
     * Int mirrors of the instance values, usable as switch case labels; each must equal the value
     * passed to the matching constructor above, or valueOf(int) and readResolve return the wrong
     * status.
     */
    public static final int nullEnumValCN = 0;
    public static final int grantedEnumValCN = 1;
    public static final int lockedEnumValCN = 2;
    public static final int waitingEnumValCN = 3;
    public static final int unlockedErrorEnumValCN = 4;
    public static final int inconsistencyEnumValCN = 5;
    public static final int unknownErrorEnumValCN = 6;
    public static final int waitErrorEnumValCN = 7;
    public static final int deadlockEnumValCN = 8;
    public static final int expiredRequestEnumValCN = 9;

    /**
     * Sized for exactly the ten statuses; init fills every slot.
     */
    private static final LockStatus objects[] =
            new LockStatus[10];

    static {
        init();
    }

    private static void init() {
        // Pre-increment from -1 puts each status at the index equal to its value, nullCN at 0
        // through expiredRequestCN at 9.
        int i = -1;
        objects[++i] = nullCN;
        objects[++i] = grantedCN;
        objects[++i] = lockedCN;
        objects[++i] = waitingCN;
        objects[++i] = unlockedErrorCN;
        objects[++i] = inconsistencyCN;
        objects[++i] = unknownErrorCN;
        objects[++i] = waitErrorCN;
        objects[++i] = deadlockCN;
        objects[++i] = expiredRequestCN;
    }

    //------------------------------------------------------------------------

    /**
     * constructor
     *
     * @param name name
     * @param val  val
     */
    private LockStatus(String name, int val) {
        this.value = val;
        this.name = name;
    }

    //------------------------------------------------------------------------

    public String toString() {
        return name;
    }

    /**
     * Looks up key LockStatus_<name> in the package's localized strings; a null or empty result
     * falls back to the plain name, with a console notice only when the mellano.epi.DEVEL system
     * property is set.
     */
    public String toString(Locale l) {
        String packageName = "mellano.epi.lock";
        String key = "LockStatus_" + name;
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            }
            retval = toString();
        }
        return retval;
    }

    public static LockStatus valueOf(String x) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].name.equals(x)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("LockStatus.valueOf " + x);
    }

    /**
     * Matches against each status's localized text; because a missing translation falls back to
     * the plain name, a name such as locked still matches in that case.
     */
    public static LockStatus valueOf(String x, Locale l) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].toString(l).equals(x)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("LockStatus.valueOf " + x);
    }

    /**
     * Example: 8 returns deadlockCN; anything outside 0 to 9 throws NoSuchElementException.
     */
    public static LockStatus valueOf(int x) {
        switch (x) {
            case nullEnumValCN:
                return nullCN;
            case grantedEnumValCN:
                return grantedCN;
            case lockedEnumValCN:
                return lockedCN;
            case waitingEnumValCN:
                return waitingCN;
            case unlockedErrorEnumValCN:
                return unlockedErrorCN;
            case inconsistencyEnumValCN:
                return inconsistencyCN;
            case unknownErrorEnumValCN:
                return unknownErrorCN;
            case waitErrorEnumValCN:
                return waitErrorCN;
            case deadlockEnumValCN:
                return deadlockCN;
            case expiredRequestEnumValCN:
                return expiredRequestCN;
            default:
                throw new NoSuchElementException("LockStatus.valueOf " + x);
        }
    }

    /**
     * Returns a copy of all values.
     *
     * @return LockStatus[]
     */
    public final static LockStatus[] getObjects() {
        // A fresh array, so callers cannot replace entries in the shared lookup table.
        LockStatus retVal[] = new LockStatus[objects.length];
        for (int ii = 0; ii < objects.length; ii++) {
            retVal[ii] = objects[ii];
        }
        return retVal;
    }

    public int getValue() { return value; }

    /**
     * Swaps the freshly deserialized object for the shared instance with the same value, keeping
     * identity comparison valid; an unknown value throws NoSuchElementException.
     */
    private Object readResolve() throws ObjectStreamException {
        return LockStatus.valueOf(value);
    }

    //------------------------------------------------------------------------
}
