/*
 * Fixed set of nine serializable enumeration constants used as unlock trace kinds, each pairing a
 * short name with a numeric code from 312 to 352. A constant is found by name, by localized text
 * or by code through the valueOf overloads, and each overload throws NoSuchElementException when
 * nothing matches. A private table filled by the static initializer backs the name searches and
 * getObjects. readResolve swaps a deserialized copy for the shared constant.
 */
package mellano.epi.session.tracking;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

public final class UnlockTraceType implements java.io.Serializable, mellano.epi.reflect.LocalizedEnum {
	/** Object serialVersionUID */
	static final long serialVersionUID = 0;
	public final int value;
	private final String name;

	public static final UnlockTraceType EUCN
									= new UnlockTraceType("EU", 312);
	public static final UnlockTraceType EUCCN
									= new UnlockTraceType("EUC", 317);
	public static final UnlockTraceType EUACN
									= new UnlockTraceType("EUA", 322);
	public static final UnlockTraceType IUCN
									= new UnlockTraceType("IU", 327);
	public static final UnlockTraceType IUCCN
									= new UnlockTraceType("IUC", 332);
	public static final UnlockTraceType IUACN
									= new UnlockTraceType("IUA", 337);
	public static final UnlockTraceType SUCN
									= new UnlockTraceType("SU", 342);
	public static final UnlockTraceType SUCCN
									= new UnlockTraceType("SUC", 347);
	public static final UnlockTraceType SUACN
									= new UnlockTraceType("SUA", 352);

	/**
	 * These int copies of the codes exist so valueOf(int) can switch on them. Each must equal the
	 * code given to its constant above, or lookups by code would disagree with getValue and
	 * readResolve.
	 */
	static public final int EUEnumValCN = 312;
	static public final int EUCEnumValCN = 317;
	static public final int EUAEnumValCN = 322;
	static public final int IUEnumValCN = 327;
	static public final int IUCEnumValCN = 332;
	static public final int IUAEnumValCN = 337;
	static public final int SUEnumValCN = 342;
	static public final int SUCEnumValCN = 347;
	static public final int SUAEnumValCN = 352;

	private static final UnlockTraceType[] objects
									= new UnlockTraceType[9];

	static { init(); } //so first usage would auto-initialize.
	/**
	 * Runs after all nine constants are built because the static block follows them in the source.
	 * The assignment order here is the order getObjects returns and the order the name searches
	 * scan.
	 */
	private static void init(){
	    int i = -1;
		objects[++i] = EUCN;
		objects[++i] = EUCCN;
		objects[++i] = EUACN;
		objects[++i] = IUCN;
		objects[++i] = IUCCN;
		objects[++i] = IUACN;
		objects[++i] = SUCN;
		objects[++i] = SUCCN;
		objects[++i] = SUACN;
	}
	private UnlockTraceType(String name, int value) {
		this.value = value;
		this.name = name;
	}
	public String toString() {
	    return name;
	} 
	/**
	 * Key is "UnlockTraceType_" plus the name, e.g. "UnlockTraceType_EUC"; a missing or empty
	 * translation falls back to the name, with a console note only when mellano.epi.DEVEL is set.
	 */
	public String toString(java.util.Locale l) {
	    String packageName = "mellano.epi.session.tracking";
	    String key = "UnlockTraceType_" + name;
	    String retval = LocalizedStringMap.findString(l, packageName, key, 
		    ArrayUtil.emptyStringArrayCN);
	    if (retval == null || retval.equals("")) {
		if (System.getProperty("mellano.epi.DEVEL") != null) {
		    System.out.println("Failed to localize " 
			    +packageName+":"+key+" in Locale "+l);
		}

		retval = toString();
	    }
	    return retval;
	}

	/**
	 * Exact, case-sensitive match on the short name, e.g. "EUC" gives EUCCN; a null s matches
	 * nothing and ends in the exception.
	 */
	public static UnlockTraceType valueOf(String s) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].name.equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("UnlockTraceType.valueOf " + s);
	}
	/**
	 * Compares s with each constant's toString(l), so one call may consult the string map up to
	 * nine times; where a translation is missing, the short name itself matches.
	 */
	public static UnlockTraceType valueOf(String s, java.util.Locale l) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].toString(l).equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("UnlockTraceType.valueOf " + s);
	}
	/**
	 * Example: 317 hits EUCEnumValCN and returns EUCCN; a code outside the nine, such as 313,
	 * throws.
	 */
	public static UnlockTraceType valueOf(int val) {
	    switch(val) {
                case EUEnumValCN: return EUCN;
                case EUCEnumValCN: return EUCCN;
                case EUAEnumValCN: return EUACN;
                case IUEnumValCN: return IUCN;
                case IUCEnumValCN: return IUCCN;
                case IUAEnumValCN: return IUACN;
                case SUEnumValCN: return SUCN;
                case SUCEnumValCN: return SUCCN;
                case SUAEnumValCN: return SUACN;
                    default: throw new java.util.NoSuchElementException("UnlockTraceType.valueOf " + val);
            }
	}
    	/**
    	 * Builds a new array on each call so callers cannot reorder or replace entries in the
    	 * private table.
    	 */
    	public static final UnlockTraceType[] getObjects(){
		UnlockTraceType[] retVal = new UnlockTraceType[objects.length];
		for(int i = 0; i < objects.length; i++){
			retVal[i] = objects[i];
		}
		return retVal;
	}
	public int getValue() {
		return value;
	}
	private java.lang.Object readResolve() throws java.io.ObjectStreamException {
	  return valueOf(value);
	}
}
