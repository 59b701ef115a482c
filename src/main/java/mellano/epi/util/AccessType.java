/*
 * Two-value serializable enumeration, readOnly with code 0 and modify with code 1. A constant is
 * looked up by name, localized text or code through the valueOf overloads. readResolve maps a
 * deserialized copy back onto the shared constant.
 */
package mellano.epi.util;

public final class AccessType implements java.io.Serializable, mellano.epi.reflect.LocalizedEnum {
	/** Object serialVersionUID */
	static final long serialVersionUID = 1;
	public final int value;
	private final String name;

	public static final AccessType readOnlyCN
									= new AccessType("readOnly", 0);
	public static final AccessType modifyCN
									= new AccessType("modify", 1);

	static public final int readOnlyEnumValCN = 0;
	static public final int modifyEnumValCN = 1;

	private static final AccessType[] objects
									= new AccessType[2];

	static { init(); } //so first usage would auto-initialize.
	/**
	 * Follows the constant fields in the source, so both constants exist when the table is filled;
	 * the table order, readOnly then modify, is what getObjects returns.
	 */
	private static void init(){
	    int i = -1;
		objects[++i] = readOnlyCN;
		objects[++i] = modifyCN;
	}
	private AccessType(String name, int value) {
		this.value = value;
		this.name = name;
	}
	public String toString() {
	    return name;
	} 
	/**
	 * The key is "AccessType_" plus the name, e.g. "AccessType_modify", looked up under package
	 * mellano.epi.util. A null or empty result prints a note only when mellano.epi.DEVEL is set
	 * and then returns the plain name.
	 */
	public String toString(java.util.Locale l) {
	    String packageName = "mellano.epi.util";
	    String key = "AccessType_" + name;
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

	public static AccessType valueOf(String s) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].name.equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("AccessType.valueOf " + s);
	}
	public static AccessType valueOf(String s, java.util.Locale l) {
	    int num = objects.length;
	    for (int i=0; i< num; i++) {
		if (objects[i].toString(l).equals(s)) return objects[i];
	    }
	    throw new java.util.NoSuchElementException("AccessType.valueOf " + s);
	}
	/**
	 * Cases must match readOnlyEnumValCN and modifyEnumValCN; e.g. 1 returns modifyCN, while 2
	 * throws NoSuchElementException.
	 */
	public static AccessType valueOf(int val) {
	    switch(val) {
                case readOnlyEnumValCN: return readOnlyCN;
                case modifyEnumValCN: return modifyCN;
                    default: throw new java.util.NoSuchElementException("AccessType.valueOf " + val);
            }
	}
    	public static final AccessType[] getObjects(){
		AccessType[] retVal = new AccessType[objects.length];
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
