/*
 * Defines a closed set of three encoding constants (ISO8859, UTF16 and UTF8) as a type-safe
 * enumeration, each with an int value and a name. Only the private constructor creates instances,
 * and it is called only from the static fields. The objects array, filled by init() in declaration
 * order, backs the name lookups, the localized-name lookups and getObjects. valueOf(int) instead
 * switches on the paired int constants. readResolve maps a deserialized copy back to the shared
 * constant by value, so == comparisons keep working after serialization.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class EncodingType implements Serializable, LocalizedEnum {
static final long serialVersionUID = 6711988032612953913L;

	/**
	 * Private, so the three static fields below are the only instances.
	 */
	private EncodingType(String name, int value) {
		this.value = value;
		this.name = name;
	}

	public final String toString() 	{
		return name;
	}
	
	/**
	 * The key is EncodingType_ followed by the name, so UTF8CN looks up EncodingType_UTF8 in this
	 * package's localized strings.
	 */
	public String toString(Locale l) {
		String retval;
		String pkgName = "mellano.epi.datamanager.xmldatastore";
		String textID = "EncodingType_" + name;
		retval = LocalizedStringMap.findString(l, pkgName, textID,
				                               ArrayUtil.emptyStringArrayCN);
		// A null or empty localization falls back to the plain name. The diagnostic line prints
		// only when the mellano.epi.DEVEL system property is set.
		if (retval == null || retval.equals("")) {
			if (System.getProperty("mellano.epi.DEVEL") != null) {
				System.out.println("Failed to localize " + pkgName + ":" + textID + " in Locale " + l);        	
			}
			retval = toString();
		}
		return retval;
	}
	
	/**
	 * Exact, case-sensitive match on the unlocalized name. A null or unknown s matches no entry
	 * and ends in NoSuchElementException.
	 */
	public static EncodingType valueOf(String s) {
		int num = objects.length;
		for ( int i = 0 ; i < num ; ++i ) {
			if (objects[i].name.equals(s))
				return objects[i];
		}
		throw new NoSuchElementException("EncodingType.valueOf "+s);
	}

	/**
	 * Localizes each constant in turn and compares the result with s, so the same text can match
	 * in one locale and fail in another. Each miss costs a string-map lookup.
	 */
	public static EncodingType valueOf(String s, Locale l) {
		int num = objects.length;
		for ( int i = 0 ; i < num ; ++i ) {
			if (objects[i].toString(l).equals(s))
				return objects[i];
		}
		throw new NoSuchElementException("EncodingType.valueOf "+s);
	}

	/**
	 * Case labels must be compile-time constants, which is why the int EnumValCN fields exist.
	 * Each must equal the value passed to its constant's constructor.
	 */
	public static EncodingType valueOf(int val) {
	    switch(val) {
	        case ISO8859EnumValCN: 
		return ISO8859CN;
 
	        case UTF16EnumValCN: 
		return UTF16CN;
 
	        case UTF8EnumValCN: 
		return UTF8CN;
 
		default:
			throw new
			NoSuchElementException
				("EncodingType.valueOf " + val);
		}
	}
	
	/**
	 * Copies element by element, so callers cannot replace or reorder entries in objects.
	 */
	public static final EncodingType[] getObjects() {
	    EncodingType[] retVal = new EncodingType[objects.length];
	    for (int i = 0; i < objects.length; i++ ) {
	       retVal[i] = objects[i];
	    }
	    return retVal;
	}
	
    public int getValue() {
        return value;
    }
	
	// pre-defined values
	public final static EncodingType ISO8859CN = new EncodingType("ISO8859", 0);
    public final static int ISO8859EnumValCN = 0; 

	public final static EncodingType UTF16CN = new EncodingType("UTF16", 1);
    public final static int UTF16EnumValCN = 1; 

	public final static EncodingType UTF8CN = new EncodingType("UTF8", 2);
    public final static int UTF8EnumValCN = 2; 

	/**
	 * Must come after the three constants, because static initializers run in text order and
	 * init() would otherwise store nulls.
	 */
	private static final EncodingType[] objects =
		new EncodingType[3];
	static {
		init();
	}
	
	private static void init() {
		int i = -1;
		objects[++i] = ISO8859CN;
		objects[++i] = UTF16CN;
		objects[++i] = UTF8CN;
	}

	public final int value;
	
	private final String name;
	
	/**
	 * Serialization hook that swaps the deserialized instance for the shared constant with the
	 * same value. An unknown value throws NoSuchElementException from valueOf(int).
	 */
	private Object readResolve() throws ObjectStreamException {
		return valueOf(value);
	}
			
	
}
