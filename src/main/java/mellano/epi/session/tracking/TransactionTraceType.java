/*
 * Fixed set of three serializable enumeration constants, TS, TC and TR, with codes 201, 202 and
 * 203, used as transaction trace kinds. A constant is found by name, by localized text or by code
 * through the valueOf overloads, and each overload throws NoSuchElementException when nothing
 * matches. The private objects table, filled once by the static initializer, backs the name
 * searches and getObjects. readResolve maps a deserialized copy back onto the shared constant.
 */
package mellano.epi.session.tracking;

import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

public final class TransactionTraceType implements java.io.Serializable, mellano.epi.reflect.LocalizedEnum {
	/** Object serialVersionUID */
	static final long serialVersionUID = 0;
	public final int value;
	private final String name;

	public static final TransactionTraceType TSCN
									= new TransactionTraceType("TS", 201);
	public static final TransactionTraceType TCCN
									= new TransactionTraceType("TC", 202);
	public static final TransactionTraceType TRCN
									= new TransactionTraceType("TR", 203);

	static public final int TSEnumValCN = 201;
	static public final int TCEnumValCN = 202;
	static public final int TREnumValCN = 203;

	/**
	 * The table size must equal the number of assignments in init, or init runs past the end of
	 * the array; its order is the order getObjects returns.
	 */
	private static final TransactionTraceType[] objects
									= new TransactionTraceType[3];

	static { init(); } //so first usage would auto-initialize.
	/**
	 * Runs from the static block, which follows the constant fields in the source, so TSCN, TCCN
	 * and TRCN are already built; if placed earlier, the table would hold nulls.
	 */
	private static void init(){
	    int i = -1;
		objects[++i] = TSCN;
		objects[++i] = TCCN;
		objects[++i] = TRCN;
	}
	private TransactionTraceType(String name, int value) {
		this.value = value;
		this.name = name;
	}
	public String toString() {
	    return name;
	} 
	/**
	 * Looks up "TransactionTraceType_" plus the name, e.g. "TransactionTraceType_TS", in this
	 * package's string map. A null or empty result falls back to the plain name.
	 */
	public String toString(java.util.Locale l) {
	    String packageName = "mellano.epi.session.tracking";
	    String key = "TransactionTraceType_" + name;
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

	public static TransactionTraceType valueOf(String s) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].name.equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("TransactionTraceType.valueOf " + s);
	}
	public static TransactionTraceType valueOf(String s, java.util.Locale l) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].toString(l).equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("TransactionTraceType.valueOf " + s);
	}
	public static TransactionTraceType valueOf(int val) {
	    switch(val) {
                case TSEnumValCN: return TSCN;
                case TCEnumValCN: return TCCN;
                case TREnumValCN: return TRCN;
                    default: throw new java.util.NoSuchElementException("TransactionTraceType.valueOf " + val);
            }
	}
    	public static final TransactionTraceType[] getObjects(){
		TransactionTraceType[] retVal = new TransactionTraceType[objects.length];
		for(int i = 0; i < objects.length; i++){
			retVal[i] = objects[i];
		}
		return retVal;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Returning the shared constant for the stored code keeps == comparisons valid after
	 * deserialization.
	 */
	private java.lang.Object readResolve() throws java.io.ObjectStreamException {
	  return valueOf(value);
	}
}
