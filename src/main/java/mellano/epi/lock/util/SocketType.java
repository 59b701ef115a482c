/*
 * Typesafe enumeration with two fixed instances, normal and cacheInv, each pairing a user-facing
 * name with an int value. Constants can be found by name, by localized text or by value.
 * readResolve uses the value lookup so that a deserialized instance is replaced by the matching
 * constant, which keeps identity comparison valid.
 */
package mellano.epi.lock.util;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
Defines the SocketType enumerated type.
*/
public final class SocketType
        implements Serializable,
             LocalizedEnum {

    static final long serialVersionUID = 5569115988738630084L;

 public final int value;
    // value - used internally for quick comparison

    private final String name;
    // name - exposed to the user
    public static final SocketType normalCN = new SocketType ("normal", 0);
    public static final SocketType cacheInvCN = new SocketType ("cacheInv", 1);
    /**
     * These ints must equal the values passed to the constructors above, because valueOf(int)
     * switches on them; for example 1 resolves to cacheInvCN and 2 throws NoSuchElementException.
     */
    public static final int normalEnumValCN = 0;
    public static final int cacheInvEnumValCN = 1;

    /**
     * Length must match the number of constants, since init fills it in value order and both
     * string lookups scan it.
     */
    private static final SocketType [] objects = new SocketType [ 2 ];
    static {
        // Static initializers run in textual order, so both constants are already set when init
        // stores them.
        init ();
    }

    private static void init () {
        int i = -1;
        objects[ ++i ] = normalCN;
        objects[ ++i ] = cacheInvCN;
    }

    private SocketType (String name, int value) {
        this.value = value;
        this.name = name;
    }

    public String toString () {
        return name;
    }

    public String toString (Locale l) {
        String packageName = "mellano.epi.lock.util";
        String key = "SocketType_" + name;
        // The key is the prefix plus the plain name, e.g. SocketType_normal; a null or empty
        // result falls back to the plain name below.
        String retval = LocalizedStringMap.findString (l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if ((retval == null) || retval.equals ("")) {
            if (System.getProperty ("mellano.epi.DEVEL") != null) {
                System.out.println ("Failed to localize " + packageName + ":"
                                    + key + " in Locale " + l);
            }
            retval = toString ();
        }
        return retval;
    }

    public static SocketType valueOf (String s) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].name.equals (s))
                return objects[i];
        }
        throw new NoSuchElementException ("SocketType.valueOf " + s);
    }

    public static SocketType valueOf (String s, Locale l) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            // Matches against each constant's localized text, so when no translation exists the
            // plain name such as normal still matches.
            if (objects[i].toString (l).equals (s))
                return objects[i];
        }
        throw new NoSuchElementException ("SocketType.valueOf " + s);
    }

    public static SocketType valueOf (int val) {
        switch (val) {
            case normalEnumValCN:
                return normalCN;
            case cacheInvEnumValCN:
                return cacheInvCN;
            default:
                throw new NoSuchElementException ((("SocketType.valueOf " + val)));
        }
    }

    public static final SocketType[] getObjects () {
        // Returns a fresh array so callers cannot reorder or overwrite the shared lookup table.
        SocketType[] retVal = new SocketType[objects.length];
        for (int i = 0; i < objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }

    public int getValue () {
        return value;
    }

private Object readResolve() throws ObjectStreamException {
    return valueOf(value);
}
}
