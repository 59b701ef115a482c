/*
 * Type-safe enumeration of the kinds of node a parsed query expression can hold. Each instance
 * pairs a name with an int code, and that code also exists as a plain EnumValCN constant for use
 * in switch statements. The instances are fixed singletons kept in an ordered table. Lookups go by
 * name, by localized name or by code, and deserialization is routed through readResolve back to
 * the same singletons.
 */
package mellano.epi.datamanager.query;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class QueryExpressionType implements Serializable, LocalizedEnum {

	static final long serialVersionUID = 3097489151591597395L;
	
    public final int value;
    private final String name;
    
    private QueryExpressionType(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return name;
    }
    public String toString(Locale l) {
        String packageName = "mellano.epi.datamanager.query";
        // The resource key is the type name prefixed with QueryExpressionType_, looked up in this
        // package.
        String key = "QueryExpressionType_" + name;
        String retval;

		// If the key is missing, the plain name is returned; a diagnostic is printed only when the
		// mellano.epi.DEVEL property is set.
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

    public static final QueryExpressionType operatorCN =
			new QueryExpressionType("operator", 0);
    public static final QueryExpressionType methodCN =
			new QueryExpressionType("method", 1);
    public static final QueryExpressionType fieldCN =
			new QueryExpressionType("field", 2);
    public static final QueryExpressionType pk_valueCN =
			new QueryExpressionType("pk_value", 3);
    public static final QueryExpressionType constantCN =
			new QueryExpressionType("constant", 4);
    public static final QueryExpressionType stringCN =
			new QueryExpressionType("string", 5);
    public static final QueryExpressionType dateCN =
			new QueryExpressionType("date", 6);
    /**
     * These ints must match the values passed to the constructors above, since valueOf(int) and
     * the parser's switches use them interchangeably.
     */
    public static final int operatorEnumValCN = 0;
    public static final int methodEnumValCN = 1;
    public static final int fieldEnumValCN = 2;
    public static final int pk_valueEnumValCN = 3;
    public static final int constantEnumValCN = 4;
    public static final int stringEnumValCN = 5;
    public static final int dateEnumValCN = 6;
    /**
     * Declared after the instance constants and before the static block, so init fills the table
     * with instances already built. Moving it below the block, or the constants below it, would
     * store nulls.
     */
    private static final QueryExpressionType[] objects =
														new QueryExpressionType[7];

    static {
		init();
    }

	private static void init() {
		int i = -1;
        objects[++i] = operatorCN;
		objects[++i] = methodCN;
		objects[++i] = fieldCN;
		objects[++i] = pk_valueCN;
		objects[++i] = constantCN;
		objects[++i] = stringCN;
		objects[++i] = dateCN;

	}
    /**
     * Exact, case-sensitive match on the internal name; a miss throws NoSuchElementException.
     */
    public static QueryExpressionType valueOf(String s){
		int num = objects.length;
        for (int i = 0; i < num; i++){
            if (objects[i].name.equals(s)){
                return objects[i];
            }
        }
        throw new NoSuchElementException("QueryExpressionType.valueOf " + s);
    }
    /**
     * Compares against each instance's localized text, so each call may do one resource lookup per
     * type.
     */
    public static QueryExpressionType valueOf(String s, Locale l){
    		int num = objects.length;
        for (int i = 0; i < num; i++){
            if (objects[i].toString(l).equals(s)){
                return objects[i];
            }
        }
        throw new NoSuchElementException("QueryExpressionType.valueOf " + s);
    }
    public static QueryExpressionType valueOf(int val){
        switch (val){
            case operatorEnumValCN:
                return operatorCN;
            case methodEnumValCN:
                return methodCN;
            case fieldEnumValCN:
                return fieldCN;
            case pk_valueEnumValCN:
                return pk_valueCN;
            case constantEnumValCN:
                return constantCN;
            case stringEnumValCN:
                return stringCN;
            case dateEnumValCN:
                return dateCN;
            default:
                throw new NoSuchElementException("QueryExpressionType.valueOf " + val);
        }
    }
    /**
     * Returns a copy, so callers can't replace entries in the shared table.
     */
    public static final QueryExpressionType[] getObjects() {
        QueryExpressionType[] retVal = new QueryExpressionType[objects.length];
        for(int i = 0; i < objects.length; i++) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    public int getValue() {
        return value;
    }
    /**
     * Replaces a freshly deserialized object with the singleton of the same code, so identity
     * comparisons still hold. An unknown code makes valueOf throw.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(value);
    }

}
