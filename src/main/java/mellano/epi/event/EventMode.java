package mellano.epi.event;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * A typesafe enum tying the event to its consumers.
 * The possible modes are:
 * <li>immediate - the event is delivered immediately to the consumer.</li>
 * <li>deferrable - delivered immediately unless the session is deferred, then at the last undefer.</li>
 * <li>async - delivered asynchronously; if the session is deferred, only after the last undefer.</li>
 */
public final class EventMode implements Serializable, LocalizedEnum {
    static final long serialVersionUID=2548088638405315831L;

    private final String name;
    public final int value;

    // Static fields must be initialized before init() is called in the static block below.
    public static final EventMode immediateCN = new EventMode("immediate", 0);
    public static final EventMode deferrableCN = new EventMode("deferrable", 1);
    public static final EventMode asyncCN = new EventMode("async", 2);
    public static final int immediateEnumValCN = 0;
    public static final int deferrableEnumValCN = 1;
    public static final int asyncEnumValCN = 2;

    /**
     * The array is filled by init() after the constants exist; its order and length 3 match the
     * values 0 to 2.
     */
    private static final EventMode objects[] = new EventMode[3];

    static {
        init();
    } // End of static constructor

    private static void init() {
        int i=-1;

        objects[++i] = immediateCN;
        objects[++i] = deferrableCN;
        objects[++i] = asyncCN;
    }

    private EventMode(String name, int value) {
        this.value = value;
        this.name = name;
    }


    public String toString() {
        return name;
    }


    public String toString(Locale l) {
        String packageName = "mellano.epi.event";
        String key = "EventMode_"+name;
        String retval =  LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        // A missing or empty translation falls back to the plain name.
        if (retval == null || retval.equals("")) {
        	if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize "+packageName+":"+key+" in Locale "+l);
            retval = toString();
        }
        return retval;
    }


    public static EventMode valueOf(String s)
    {
        int num = objects.length;
        for (int i=0; i<num; i++)
        {
            if (objects[i].name.equals(s))
                return objects[i];
        }
        throw new NoSuchElementException("EventMode.valueOf "+s);

    }

    /**
     * This matches the localized text exactly, so the result depends on the locale's resources.
     */
    public static EventMode valueOf(String s, Locale l)
    {
        int num = objects.length;
        for (int i=0; i<num; i++)
        {
            if (objects[i].toString(l).equals(s))
                return objects[i];
        }
        throw new NoSuchElementException("EventMode.valueOf "+s);

    }

    public static EventMode valueOf(int val)
    {
        switch (val){
            case immediateEnumValCN : return immediateCN;
            case deferrableEnumValCN : return deferrableCN;
            case asyncEnumValCN : return asyncCN;

        }
        throw new NoSuchElementException("EventMode.valueOf "+val);

    }

    /**
     * A copy is returned so callers cannot change the internal array.
     */
    public static final EventMode [] getObjects()
    {
        EventMode [] retVal = new EventMode[objects.length];
        for (int i=0 ; i < objects.length; i++)
            retVal[i] = objects[i];

        return retVal;
    }

    public int getValue(){
        return value;
    }

    /**
     * Replaces a deserialized instance by the canonical constant with the same value.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // This keeps one instance per mode after deserialization, so == comparisons stay valid.
        return valueOf(value);
    }
}
