package mellano.epi.session;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
* Defines a list of possible states of a running async method.
*/
public final class AsyncStatusType implements Serializable, LocalizedEnum {

    static final long serialVersionUID = -6434635926602236258L;

    /**
     * The int constants below and the switch in valueOf(int) repeat these values, so all three
     * must agree.
     */
    public final int value;
    private final String name;

    /** The method has not been started */
    public static final AsyncStatusType NotStartedCN = new AsyncStatusType("NotStarted", 0);

    /** The method is running */
    public static final AsyncStatusType RunningCN = new AsyncStatusType("Running", 1);

    /** The method completed successfully */
    public static final AsyncStatusType CompletedCN = new AsyncStatusType("Completed", 2);

    /** The method failed. Caller can retrieve Exception */
    public static final AsyncStatusType FailedCN = new AsyncStatusType("Failed", 3);


    // constants used for enums in a switch statements. The compiler needs them to be constant
    /** The method has not been started */
    public static final int NotStartedEnumValCN = 0;

    /** The method is running */
    public static final int RunningEnumValCN = 1;

    /** The method completed successfully */
    public static final int CompletedEnumValCN = 2;

    /** The method failed. Caller can retrieve Exception */
    public static final int FailedEnumValCN = 3;

    
    /**
     * The size must equal the number of constants. init() fills it in declaration order, so index
     * equals value.
     */
    private static final AsyncStatusType[] objects = new AsyncStatusType[4];

    static {
        // This block must stay below the constant declarations; placed earlier, it would fill the
        // table with nulls.
        init();
    }

    private static void init() {
        int i = -1;
        objects[ ++i ] = NotStartedCN;
        objects[ ++i ] = RunningCN;
        objects[ ++i ] = CompletedCN;
        objects[ ++i ] = FailedCN;
    }

    /**
     * Private, so the four constants are the only instances; readResolve keeps it so after
     * deserialization.
     */
    private AsyncStatusType(String name, int value) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns the name of the enum value
     * @return enum value
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the name of the enum value
     * @param l Locale for getting the name
     * @return enum value
     */
    public String toString(java.util.Locale l) {
        String packageName = "mellano.epi.session";
        String key = "AsyncStatusType_" + name;

        String retval = LocalizedStringMap.findString(
                                l,
                                packageName,
                                key,
                                ArrayUtil.emptyStringArrayCN);
        // A missing or empty localized string falls back to the plain name. The message prints
        // only when mellano.epi.DEVEL is set, whatever its value.
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + packageName +
                                   ":" + key + " in Locale " + l);

            retval = this.toString(); // just use the normal one as a fall back
        }

        return retval;
    }

    /**
     * returns AsyncStatusType with a given name
     * @param s name of the enum value
     * @return enum value
     * @throws java.util.NoSuchElementException when
     *        no such value has been defined.
     */
    public static AsyncStatusType valueOf(String s) {
        // Exact, case-sensitive match. A null s matches nothing and ends in
        // NoSuchElementException.
        for (int i = 0; i < objects.length; i++)
            if (objects[i].name.equals(s))
                return objects[i];

        throw new java.util.NoSuchElementException("AsyncStatusType.valueOf " + s);
    }

    /**
     * returns AsyncStatusType with a given name in a given locale
     * @param s name of the enum value
     * @param l locale
     * @return enum value
     * @throws java.util.NoSuchElementException when
     *        no such value has been defined.
     */
    public static AsyncStatusType valueOf(String s, Locale l) {
        // Compares localized names. Because of the fallback, an unlocalized value matches its
        // plain name. If two values localize alike, the first wins.
        for (int i = 0; i < objects.length; i++)
            if (objects[i].toString(l).equals(s))
                return objects[i];

        throw new java.util.NoSuchElementException("AsyncStatusType.valueOf " + s);
    }

    /**
     * returns AsyncStatusType with a given value
     * @param val value returned by getValue()
     * @return enum value
     * @throws java.util.NoSuchElementException when
     *        no such value has been defined.
     */
    public static AsyncStatusType valueOf(int val) {
        switch (val) {
            case NotStartedEnumValCN:
              return NotStartedCN;
            case RunningEnumValCN:
              return RunningCN;
            case CompletedEnumValCN:
              return CompletedCN;
            case FailedEnumValCN:
              return FailedCN;
        }

        throw new java.util.NoSuchElementException("AsyncStatusType.valueOf " + val);
    }

    /**
     * returns an array of enum values
     * @return array of values
     */
    public static final AsyncStatusType[] getObjects() {
        // Returns a copy, so callers cannot alter the shared lookup table.
        AsyncStatusType[] retVal = new AsyncStatusType[objects.length];
        for (int i = 0; i < objects.length; i++)
            retVal[i] = objects[i];
        return retVal;
    }

    public int getValue() {
        return value;
    }

    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized object back to its shared constant so == comparisons keep working.
        // An unknown value throws the unchecked NoSuchElementException.
        return valueOf(value);
    }
}
