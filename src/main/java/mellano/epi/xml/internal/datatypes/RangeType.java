/*
 * Defines a closed two-member enumeration of range bound kinds as fixed instances: Inclusive with
 * value 0 and Exclusive with value 1. The objects table backs lookup by name, by localized name,
 * and the copy from getObjects, while valueOf(int) maps the int codes. readResolve goes through
 * valueOf(int), so deserialization yields the same two instances and identity comparison stays
 * valid.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class RangeType implements  Serializable,LocalizedEnum {

	static final long serialVersionUID = -4020840061436867801L;

	public final static RangeType InclusiveCN =  new RangeType("Inclusive",0);
	public final static RangeType ExclusiveCN =  new RangeType("Exclusive",1);

	public final static int InclusiveEnumValCN = 0;
	public final static int ExclusiveEnumValCN = 1;

	public final  int value;
	private final String name;
	private static final RangeType[] objects = new RangeType[2];
	static { init(); }

	/**
	 * Runs after both instances are created because the static block follows their declarations;
	 * moved above them, it would store nulls.
	 */
	private static void init () {
		int i = -1;
		objects[++i] = InclusiveCN;
		objects[++i] = ExclusiveCN;
	}

	private RangeType (String name, int value) {
		this.value=value;this.name=name;
	}

	public String toString() {
		return name;
	}
	/**
	 * Looks up the key RangeType_ plus the name, e.g. RangeType_Exclusive; a null or empty result
	 * falls back to the plain name.
	 */
	public String toString(Locale l) {
		final String packageName="mellano.epi.xml.internal.datatypes";
		final String key="RangeType_"+name;
		String retval = LocalizedStringMap.findString (l, packageName, key, ArrayUtil.emptyStringArrayCN);
		if (retval == null || retval.equals("")) {
			if (System.getProperty("mellano.epi.DEVEL") != null) {
				System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
			}
			retval = toString();
		}
		return retval;
	}
	public static RangeType valueOf (String s) {
		int num = objects.length;
		for (int i=0;i<num;i++) {
			if (objects[i].name.equals (s))
				return objects[i];
		}
		throw new NoSuchElementException("RangeType.valueOf " + s);
	}
	/**
	 * Compares against each member's localized name in l, and if none matches, throws
	 * NoSuchElementException.
	 */
	public static RangeType valueOf (String s, Locale l) {
		int num = objects.length;
		for (int i=0;i<num;i++) {
			if (objects[i].toString(l).equals (s))
				return objects[i];
		}
		throw new NoSuchElementException("RangeType.valueOf " + s);
	}
	public static RangeType valueOf (int val) {
		switch (val) {
			case InclusiveEnumValCN: return InclusiveCN;
			case ExclusiveEnumValCN: return ExclusiveCN;
		}
		throw new NoSuchElementException("RangeType.valueOf " + val);
	}

	/**
	 * Returns a new array each call, so callers cannot replace entries in the shared table.
	 */
	public static final RangeType[] getObjects() {
		RangeType [] retVal = new RangeType [objects.length];
		for (int i=0;i<objects.length;i++) {
			retVal[i]=objects[i];
		}
		return retVal;
	}
    /**
     * The integer value returned for this member of the enumeration.
     * @return integer representing this member
     */
	public int getValue() {return value;}

	private Object readResolve () throws ObjectStreamException{
		return valueOf(value);
	}
}
