/*
 * Implements a two-valued type-safe enum, strict (0) and relaxed (1), as fixed singleton
 * constants. A static table lists both constants and backs lookup by plain name, by localized name
 * and by int value. readResolve maps deserialized copies back onto the constants, so they can be
 * compared with ==.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class UpdateStrictness implements Serializable, LocalizedEnum {
	static final long serialVersionUID = -7591591237546464161L;
	public final int value;
	private final String name;
	public static final UpdateStrictness
		strictCN = new UpdateStrictness (
		"strict", 0),
		relaxedCN = new UpdateStrictness (
		"relaxed", 1);
	/**
	 * These ints must equal the value fields of the constants above, because valueOf(int) switches
	 * on them.
	 */
	public static final int
		strictEnumValCN = 0,
			relaxedEnumValCN = 1;
			/**
			 * This table is declared after the constants, so the static block runs once both
			 * constants exist; its size of 2 must match the number of constants.
			 */
			private static final UpdateStrictness objects[];
			static {
				objects = new UpdateStrictness[2];
				init();
			}
			private static void init() {
				int i = -1;
				// The order of filling sets the search order of valueOf and the order of the array
				// that getObjects returns.
				objects[++i] = strictCN;
				objects[++i] = relaxedCN;
			}

		    /**
		     * The constructor is private, so the two constants above are the only instances
		     * outside deserialization.
		     */
		    private UpdateStrictness(String name, int value){
		    	this.value = value;
		    	this.name = name;
		    }
		    public String toString(){
		    	return name;
		    }
		    /**
		     * The lookup key is e.g. "UpdateStrictness_strict". A null or empty result falls back
		     * to the plain name. With the mellano.epi.DEVEL property set, the miss is printed to
		     * stdout.
		     */
		    public String toString(Locale l) {
		        String packageName = "mellano.epi.datamanager";
		        String key = "UpdateStrictness_" + name;
		        String retval =
		                LocalizedStringMap
		                        .findString(
		                                l,
		                                packageName,
		                                key,
		                                ArrayUtil.emptyStringArrayCN);
		        if (retval == null || retval.equals("")) {
		            if (System.getProperty("mellano.epi.DEVEL") != null) {
		                System.out
		                        .println(
		                                "Failed to localize "
		                                        + packageName
		                                        + ":"
		                                        + key
		                                        + " in Locale "
		                                        + l);
		            }
		            retval = toString();
		        }
		        return retval;
		    }
		    /**
		     * Matching is exact and case-sensitive against the plain names "strict" and "relaxed";
		     * any other string, or null, throws NoSuchElementException.
		     */
		    public static UpdateStrictness valueOf(String s)  {
				for (int i = 0, num = objects.length; i < num; ++i)
					if (objects[i].name.equals(s))
						return objects[i];
				throw new
				java.util.NoSuchElementException("UpdateStrictness.valueOf " + s);
			}
		    /**
		     * Matches against the name as localized for the locale. A constant with no translation
		     * falls back to its plain name, so "strict" still matches in a locale that has no
		     * entry for it.
		     */
		    public static UpdateStrictness valueOf(String s, Locale l)  {
				for (int i = 0, num = objects.length; i < num; ++i)
					if (objects[i].toString(l).equals(s))
						return objects[i];
				throw new
				java.util.NoSuchElementException("UpdateStrictness.valueOf " + s);
			}
		    /**
		     * Any value other than 0 or 1 throws NoSuchElementException.
		     */
		    public static UpdateStrictness valueOf(int val)  {
		        switch(val) {
		           case strictEnumValCN:
		        	    return strictCN;
		           case relaxedEnumValCN:
		        	    return relaxedCN;
		           default:
				       throw new  java.util.NoSuchElementException("UpdateStrictness.valueOf " + val);
		      }
			}
		    public final static UpdateStrictness[] getObjects(){
		    	// Returns a copy, so callers can rearrange the result without changing the lookup
		    	// table.
		    	UpdateStrictness[] retVal = new UpdateStrictness[objects.length];
				for (int i = 0; i < objects.length; ++i)
					retVal[i] = objects[i];
				return retVal;
		    }
		    public int getValue() {
		    	return value;
		    }
		    // Keeps deserialized instances identical to the constants
		    private Object readResolve() throws java.io.ObjectStreamException{
		    	// A stream holding any value other than 0 or 1 makes deserialization fail with
		    	// NoSuchElementException.
		    	return valueOf(value);
		    }
}
