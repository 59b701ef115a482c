/*
 * Typesafe enumeration of three queue kinds, direct, indirect and systemPool, each holding a
 * display name and an int value used for fast comparison. Constants can be found by name, by
 * localized text or by value. readResolve maps a deserialized copy back to the constant with the
 * same value, so == stays reliable.
 */
package mellano.epi.lock.util;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class TaskQueueType
        implements Serializable,
             LocalizedEnum {

    static final long serialVersionUID = -7285872139957451879L;

 public final int value;
    // value - used internally for quick comparison

    private final String name;
    // name - exposed to the user
    public static final TaskQueueType directCN = new TaskQueueType ("direct", 0);
    public static final TaskQueueType indirectCN = new TaskQueueType ("indirect", 1);
    public static final TaskQueueType systemPoolCN = new TaskQueueType ("systemPool", 2);
    /**
     * These must mirror the constructor values above, because valueOf(int) switches on them: 2
     * yields systemPoolCN and 3 throws NoSuchElementException.
     */
    public static final int directEnumValCN = 0;
    public static final int indirectEnumValCN = 1;
    public static final int systemPoolEnumValCN = 2;

    /**
     * Sized for exactly three constants; adding a constant means growing this array and extending
     * init.
     */
    private static final TaskQueueType [] objects = new TaskQueueType [ 3 ];
    static {
        // Static initializers run top to bottom, so the three constants already exist when init
        // copies them.
        init ();
    }

    private static void init () {
        int i = -1;
        objects[ ++i ] = directCN;
        objects[ ++i ] = indirectCN;
        objects[ ++i ] = systemPoolCN;
    }

    private TaskQueueType (String name, int value) {
        this.value = value;
        this.name = name;
    }

    public String toString () {
        return name;
    }

    public String toString (Locale l) {
        String packageName = "mellano.epi.lock.util";
        String key = "TaskQueueType_" + name;
        // Looks up a key such as TaskQueueType_direct; a missing or empty translation falls back
        // to the raw name, with a console note only when the DEVEL system property is set.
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

    public static TaskQueueType valueOf (String s) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].name.equals (s))
                return objects[i];
        }
        throw new NoSuchElementException ("TaskQueueType.valueOf " + s);
    }

    public static TaskQueueType valueOf (String s, Locale l) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].toString (l).equals (s))
                return objects[i];
        }
        throw new NoSuchElementException ("TaskQueueType.valueOf " + s);
    }

    public static TaskQueueType valueOf (int val) {
        switch (val) {
            case directEnumValCN:
                return directCN;
            case indirectEnumValCN:
                return indirectCN;
            case systemPoolEnumValCN:
                return systemPoolCN;
            default:
                throw new NoSuchElementException ("TaskQueueType.valueOf " + val);
        }
    }

    public static final TaskQueueType[] getObjects () {
        // Copies the array so the shared one behind the lookups is never handed out.
        TaskQueueType[] retVal = new TaskQueueType[objects.length];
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
