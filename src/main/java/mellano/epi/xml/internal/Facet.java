package mellano.epi.xml.internal;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Type-safe enumeration of the schema facets. Every instance is one of the eleven constants below,
 * so identity comparison works, and readResolve keeps it working after deserialization.
 */
public final class Facet implements Serializable, LocalizedEnum {
    static final long serialVersionUID=6106340832418622468l;
    /** The int that corresponds to this Facet. */ 
    public final int value;
    private final String name;

    /** static instances of this Facet. */
    public static final Facet totalDigitsCN = new Facet("totalDigits", 0);
    public static final Facet fractionDigitsCN = new Facet("fractionDigits", 1);
    public static final Facet patternCN = new Facet("pattern", 2);
    public static final Facet minInclusiveCN = new Facet("minInclusive", 3);
    public static final Facet maxInclusiveCN = new Facet("maxInclusive", 4);
    public static final Facet minExclusiveCN = new Facet("minExclusive", 5);
    public static final Facet maxExclusiveCN = new Facet("maxExclusive", 6);
    public static final Facet minLengthCN = new Facet("minLength", 7);
    public static final Facet maxLengthCN = new Facet("maxLength", 8);
    public static final Facet lengthCN = new Facet("length", 9);
    public static final Facet whiteSpaceCN = new Facet("whiteSpace", 10);


    /** static int keys for this Facet. */
    public static final int totalDigitsEnumValCN = 0;
    public static final int fractionDigitsEnumValCN = 1;
    public static final int patternEnumValCN = 2;
    public static final int minInclusiveEnumValCN = 3;
    public static final int maxInclusiveEnumValCN = 4;
    public static final int minExclusiveEnumValCN = 5;
    public static final int maxExclusiveEnumValCN = 6;
    public static final int minLengthEnumValCN = 7;
    public static final int maxLengthEnumValCN = 8;
    public static final int lengthEnumValCN = 9;
    public static final int whiteSpaceEnumValCN = 10;


    /** Private objects to provide value and key lookups. */
    private final static Facet[] objects = new Facet[11];

    static {
        // Static initializers run in textual order. This block comes after the constants, so init
        // sees them constructed. Placed above them, it would fill the table with nulls.
        init();
    }

    /** 
    * Initialize all object arrays.
    */
    private static void init() {
        // Each Facet must sit at the index equal to its value, e.g. patternCN (2) at objects[2].
        // Adding a facet means growing the array of 11, adding an int key and a case in
        // valueOf(int), all in the same order.
        int num=-1;
        objects[++num] = totalDigitsCN;
        objects[++num] = fractionDigitsCN;
        objects[++num] = patternCN;
        objects[++num] = minInclusiveCN;
        objects[++num] = maxInclusiveCN;
        objects[++num] = minExclusiveCN;
        objects[++num] = maxExclusiveCN;
        objects[++num] = minLengthCN;
        objects[++num] = maxLengthCN;
        objects[++num] = lengthCN;
        objects[++num] = whiteSpaceCN;
    }

    /**
         * Create a new Facet object. 
         * @param name - the name of the Facet.
         * @param value - the int value of the Facet.
         */
    private Facet( String name, int value) {
    	this.value = value;
    	this.name = name;
    }

    
    public String toString() {
    	return name;
    }

    /** Returns the string representing this Facet in the given Locale.
     * If a localized string cannot be found,
     * the method returns the non-localized name. 
     */
    public String toString(Locale loc) {
        String packageName = "mellano.epi.xml.internal";
        String key = "Facet_"+name;
        String retval = null;
        retval = LocalizedStringMap.findString(loc, packageName,
                                                        key, ArrayUtil.emptyStringArrayCN);
        // An empty localized string is treated the same as a missing one.
        if((retval == null) || retval.equals("")) {
            // The diagnostic prints whenever the mellano.epi.DEVEL property is set, whatever its
            // value.
            if(System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize "+packageName+":"+key+
                                   " in Locale "+loc);
            }
            retval = toString();
        }                                                   
        return retval;
    }
    

    /** Returns the Facet named by s.
     *
     * @param  s - a String containing the name of a Facet.
     * @return A Facet corresponding to the name s.
     * @exception NoSuchElementException when s doesn't name a Facet.
     */
    public static Facet valueOf(String s) {
    	// Case-sensitive linear match on the plain name. A null or unknown s ends in
    	// NoSuchElementException, not null.
    	int num=objects.length;
    	for (int i=0; i<num; i++) {
    		if (objects[i].name.equals(s)) {
    			return objects[i];
    		}
    	}
    	throw new NoSuchElementException("Facet.valueOf " + s);
    }

    /** Returns the Facet named by s in the given Locale.
     * Each Facet is compared by its localized name, see toString(Locale).
     *
     * @param  s - a String containing a localized name of a Facet.
     * @return Facet corresponding to the localized name s.
     * @exception NoSuchElementException - when s doesn't name a Facet.
     */
    public static Facet valueOf(String s, Locale loc) {
        int num=objects.length;
        for(int i=0; i<num; i++) {
            // Every comparison performs a localization lookup. A facet with no localized text
            // falls back to its plain name, so that name also matches here.
            if(objects[i].toString(loc).equals(s)) {
                return objects[i];
            }
        }
        throw new NoSuchElementException("Facet.valueOf " + s);
    }
    
    /** Returns the Facet corresponding to the int key val.
    *
    * @param  val - the key of a Facet.
    * @return Facet corresponding to the key val.
    */
    public static Facet valueOf( int val) {
    	// These cases must stay in step with the EnumValCN constants and the order of the objects
    	// table.
    	switch(val) {
            case totalDigitsEnumValCN : return totalDigitsCN;
            case fractionDigitsEnumValCN : return fractionDigitsCN;
            case patternEnumValCN : return patternCN;
            case minInclusiveEnumValCN : return minInclusiveCN;
            case maxInclusiveEnumValCN : return maxInclusiveCN;
            case minExclusiveEnumValCN : return minExclusiveCN;
            case maxExclusiveEnumValCN : return maxExclusiveCN;
            case minLengthEnumValCN : return minLengthCN;
            case maxLengthEnumValCN : return maxLengthCN;
            case lengthEnumValCN : return lengthCN;
            case whiteSpaceEnumValCN : return whiteSpaceCN;
            default:
                    throw new NoSuchElementException("Facet.valueOf "+val);
    	}
    }

    public final static Facet[] getObjects() {
    	// Returns a fresh copy, so callers cannot rearrange the lookup table.
    	Facet[] retVal=new Facet[objects.length];
    	for (int i=0; i<objects.length; i++) {
    		retVal[i] = objects[i];
    	}
        return retVal;
    }

    /**
     * @return the int key corresponding to this object.
     */
    public int getValue() {
        return value;
    }

    /**
     * Replaces the deserialized object with the canonical constant of the same value. An unknown
     * value throws NoSuchElementException while reading the stream.
     */
    private Object readResolve() throws ObjectStreamException {
    	return valueOf(value);
    }
}
