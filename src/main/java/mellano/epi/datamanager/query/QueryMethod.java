/*
 * Type-safe enumeration of the two query methods, known and unknown. It has the same singleton
 * table, name, localized-name and code lookups, and serialization handling as QueryExpressionType.
 * The parser tries valueOf(String) on every bare word and treats NoSuchElementException as a sign
 * the word is not a method. knownEnumValCN selects != rather than == when a method node is
 * rewritten into a null comparison.
 */
package mellano.epi.datamanager.query;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class QueryMethod implements Serializable, LocalizedEnum {

	static final long serialVersionUID = -5548275366147109472L;
	
    public final int value;
    private final String name;
    private QueryMethod(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return name;
    }

    /**
     * If the key is missing, the plain name is returned; a diagnostic is printed only when the
     * mellano.epi.DEVEL property is set.
     */
    public String toString(Locale l) {
        String packageName = "mellano.epi.datamanager.query";
        // The resource key is QueryMethod_ followed by the method name.
        String key = "QueryMethod_" + name;
        String retval;

		retval = LocalizedStringMap.findString(l, packageName, key,
		                        ArrayUtil.emptyStringArrayCN);

        // fall back to the plain name if key not found
        if (retval == null || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " +
                                               packageName + ":" +
                                               key + " in Locale " + l);
			}
            retval = toString();
        }
        return retval;
    }

    public static final QueryMethod knownCN = new QueryMethod("known", 0);
    public static final QueryMethod unknownCN = new QueryMethod("unknown", 1);
    /**
     * These must equal the values given to knownCN and unknownCN, because valueOf(int) and the
     * parser compare against them.
     */
    public static final int knownEnumValCN = 0;
    public static final int unknownEnumValCN = 1;
    /**
     * Filled by init, in declaration order, after both instances exist.
     */
    private static final QueryMethod[] objects = new QueryMethod[2];
    static {
		init();
    }

	private static void init() {
		int i = -1;
        objects[++i] = knownCN;
		objects[++i] = unknownCN;

	}
    /**
     * Exact, case-sensitive name match. A miss throws NoSuchElementException, which the parser
     * uses to move on to constants and fields.
     */
    public static QueryMethod valueOf(String s){
		int num = objects.length;
        for (int i = 0; i < num; i++){
            if (objects[i].name.equals(s)){
                return objects[i];
            }
        }
        throw new NoSuchElementException("QueryMethod.valueOf " + s);
    }

    public static QueryMethod valueOf(String s, Locale l){
    	int num = objects.length;
        for (int i = 0; i < num; i++){
            if (objects[i].toString(l).equals(s)){
                return objects[i];
            }
        }
        throw new NoSuchElementException("QueryMethod.valueOf " + s);
    }
    public static QueryMethod valueOf(int val){
        switch (val){
            case knownEnumValCN:
                return knownCN;
            case unknownEnumValCN:
                return unknownCN;
            default:
                throw new NoSuchElementException("QueryMethod.valueOf " + val);
        }
    }
    /**
     * Returns a copy, so callers can't replace entries in the shared table.
     */
    public static final QueryMethod[] getObjects() {
        QueryMethod[] retVal = new QueryMethod[objects.length];
        for(int i = 0; i < objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    public int getValue() {
        return value;
    }
    /**
     * Maps a deserialized object back to the singleton with the same code, so == comparisons still
     * work.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(value);
    }
}
