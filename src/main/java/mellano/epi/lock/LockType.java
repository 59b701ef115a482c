/*
 * Defines the two lock modes, read (0) and write (1), as shared instances with the same lookup
 * scheme as the status enumeration: by plain name, localized name or int value, with readResolve
 * replacing deserialized copies by the shared instance.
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
 * Enumeration of lock types.
 */
public final class LockType implements Serializable, LocalizedEnum {
    //------------------------------------------------------------------------

    static final long serialVersionUID = -7285872139957451879L;

    /**
     * integer (enum) value of this lock type
     */
    public final int value;
    private final String name;

    /**
     * Declared ahead of the objects array and static block so init copies built instances, not
     * nulls.
     */
    public static final LockType readCN = new LockType("read", 0);
    public static final LockType writeCN = new LockType("write", 1);

    /**
     * Case labels for valueOf(int); each must equal the value passed to the matching constructor.
     */
    public static final int readEnumValCN = 0;
    public static final int writeEnumValCN = 1;

    private static final LockType objects[] =
            new LockType[2];

    static {
        init();
    }

    /**
     * Fills index 0 with readCN and index 1 with writeCN, so each index equals its value.
     */
    private static void init() {
        int i = -1;
        objects[++i] = readCN;
        objects[++i] = writeCN;
    }

    //------------------------------------------------------------------------

    private LockType(String name, int val) {
        this.value = val;
        this.name = name;
    }

    //------------------------------------------------------------------------

    public String toString() {
        return name;
    }

    /**
     * Key is LockType_<name>; a null or empty lookup falls back to read or write, logging to the
     * console only when mellano.epi.DEVEL is set.
     */
    public String toString(Locale l) {
        String packageName = "mellano.epi.lock";
        String key = "LockType_" + name;
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            }
            retval = toString();
        }
        return retval;
    }

    public static LockType valueOf(String x) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].name.equals(x)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("LockType.valueOf " + x);
    }

    /**
     * Compares localized text, so an unknown string throws NoSuchElementException rather than
     * returning null.
     */
    public static LockType valueOf(String x, Locale l) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].toString(l).equals(x)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("LockType.valueOf " + x);
    }

    /**
     * Example: 1 gives writeCN; 2 or any other value throws NoSuchElementException.
     */
    public static LockType valueOf(int x) {
        switch (x) {
            case readEnumValCN:
                return readCN;
            case writeEnumValCN:
                return writeCN;
            default:
                throw new NoSuchElementException("LockType.valueOf " + x);
        }
    }

    /**
     * Returns a copy of all values.
     *
     * @return LockType[]
     */
    public final static LockType[] getObjects() {
        LockType retVal[] = new LockType[objects.length];
        for (int ii = 0; ii < objects.length; ii++) {
            retVal[ii] = objects[ii];
        }
        return retVal;
    }

    public int getValue() { return value; }

    /**
     * Keeps a single instance per lock mode after deserialization, so == checks between types
     * still hold.
     */
    private Object readResolve() throws ObjectStreamException {
        return LockType.valueOf(value);
    }

    //------------------------------------------------------------------------
}
