package mellano.epi.datamanager.query;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * <code>
 * This class represents a QueryOperator that is
 * used to compare the value from a query with the
 * value of a data record.
 * NOTE:  INTERNATIONALIZATION SUPPORT IS ENABLED IN THIS CLASS.
 * </code>
 */
public final class QueryOperator implements Serializable, LocalizedEnum {
    
    /**
     * Equals the matching EnumValCN constant and this instance's index in objects.
     */
    public  final int value;
    private final String name; // used by toString()
	/**
	 * Keep this unchanged so previously serialized instances can still be read.
	 */
	static final long serialVersionUID = 1647289564650183826L;
	/**
	 * A QueryOperator enumeration specifying the not operator to be used
	*/
    public static final QueryOperator notCN = new QueryOperator( "not", 0);
	/**
	 * A QueryOperator enumeration specifying the equal operator to be used
	*/
    public static final QueryOperator equalCN = new QueryOperator( "equal", 1);
	/**
	 * A QueryOperator enumeration specifying the not equal operator to be used
	*/
    public static final QueryOperator notequalCN = new QueryOperator( "notequal", 2);
	/**
	 * A QueryOperator enumeration specifying the less than or equal operator to be used
	*/
    public static final QueryOperator ltequalCN = new QueryOperator( "ltequal", 3);
	/**
	 * A QueryOperator enumeration specifying the greater than or equal operator to be used
	*/
    public static final QueryOperator gtequalCN = new QueryOperator( "gtequal", 4);
	/**
	 * A QueryOperator enumeration specifying the less than operator to be used
	*/
    public static final QueryOperator ltCN = new QueryOperator( "lt", 5);
	/**
	 * A QueryOperator enumeration specifying the greater than operator to be used
	*/
    public static final QueryOperator gtCN = new QueryOperator( "gt", 6);
	/**
	 * A QueryOperator enumeration specifying the "and" operator to be used
	*/
    public static final QueryOperator andCN = new QueryOperator( "and", 7);
	/**
	 * A QueryOperator enumeration specifying the "or" operator to be used
	*/
    public static final QueryOperator orCN = new QueryOperator( "or", 8);

	/**
	 * The int value of the not operator
	*/
    public static final int notEnumValCN = 0;
	/**
	 * The int value of the equal operator
	*/
    public static final int equalEnumValCN = 1;
	/**
	 * The int value of the not equal operator
	*/
    public static final int notequalEnumValCN = 2;
	/**
	 * The int value of the less than or equal operator
	*/
    public static final int ltequalEnumValCN = 3;
	/**
	 * The int value of the greater than or equal operator
	*/
    public static final int gtequalEnumValCN = 4;
	/**
	 * The int value of the less than operator
	*/
    public static final int ltEnumValCN = 5;
	/**
	 * The int value of the greater than operator
	*/
    public static final int gtEnumValCN = 6;
	/**
	 * The int value of the "and" operator
	*/
    public static final int andEnumValCN = 7;
	/**
	 * The int value of the "or" operator
	*/
    public static final int orEnumValCN = 8;

    // all the different enumerated objects are stored in this array
    private static final QueryOperator [] objects
        = new QueryOperator [9];

    static {
        // Static initializers run in textual order, so the constants above already exist here.
        // Moving the constants below this block would fill objects with nulls.
        init();
    };

    private static void init() {

	    // Starting at -1 with pre-increment stores each operator at the index equal to its value,
	    // e.g. andCN at 7.
	    int i = -1;

	    objects[++i] = notCN;
	    objects[++i] = equalCN;
	    objects[++i] = notequalCN;
	    objects[++i] = ltequalCN;
	    objects[++i] = gtequalCN;
	    objects[++i] = ltCN;
	    objects[++i] = gtCN;
	    objects[++i] = andCN;
	    objects[++i] = orCN;
	}

    private QueryOperator( String name, int value ) {

        this.value = value;
        this.name  = name;
   }


   /**
    * Retrieve the (non-localized) name representing this object
    */
    @Override
    public String toString() {

		return name;
    }


    @Override
    public String toString(Locale l) {    

        String packageName = "mellano.epi.datamanager.query";
        // For example, equalCN looks up the key QueryOperator_equal.
        String key         = "QueryOperator_" + name;
        String retval        = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);

        // check if we returned a valid localized string from the resource bundle
        if (retval == null || retval.equals("")) {
            // The warning is printed only when the mellano.epi.DEVEL system property is set.
            if (System.getProperty("mellano.epi.DEVEL") != null)
	            System.out.println("Failed to localize " + packageName + ":"+key+" in Locale "+l);
			// A missing or empty translation falls back to the plain name, so the result is never
			// null or empty.
			retval = toString();
        }

		return retval;
    }

   /**
    * Retrieve the QueryOperator object given its String value (e.g., as returned by toString())
    * Throws a NoSuchElementException if not found.
    */
    public static QueryOperator valueOf(String s) {

        int num = objects.length;

        for (int i = 0; i < num; i++) {
            // Exact, case-sensitive match on the plain name. A null argument matches nothing and
            // throws.
            if ((objects[i].name).equals(s)) return objects[i];
        }
        throw new NoSuchElementException("QueryOperator.valueOf "+s);
    }


   /**
    * Retrieve the QueryOperator object given its String value (e.g., as returned by toString(Locale))
    * Throws a NoSuchElementException if not found.
    */
    public static QueryOperator valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i = 0; i < num; i++) {
            // Looks up each operator's translation in turn. Untranslated operators match by their
            // plain name because of the fallback.
            if ( objects[i].toString( l ).equals( s )) {
                return objects[i];
            }
        }
        throw new NoSuchElementException( "QueryOperator.valueOf "+s);
    }


    /**
     * Retrieve the QueryOperator object given its int value
     * Throws a NoSuchElementException if not found.
     */
    public static QueryOperator valueOf(int val) {

	// Maps by the int constants, not by array position.
	switch (val) {

		case notEnumValCN : return
		notCN;
		case equalEnumValCN : return
		equalCN;
		case notequalEnumValCN : return
		notequalCN;
		case ltequalEnumValCN : return
		ltequalCN;
		case gtequalEnumValCN : return
		gtequalCN;
		case ltEnumValCN : return
		ltCN;
		case gtEnumValCN : return
		gtCN;
		case andEnumValCN : return
		andCN;
		case orEnumValCN : return
		orCN;
		default:
			throw new NoSuchElementException( "QueryOperator.valueOf "+val);
	    }
	}


    /**
     * Retrieve the entire array of QueryOperator objects
     */
    public static final QueryOperator [] getObjects() {

	// Returns a copy so callers cannot change the shared array.
	QueryOperator [] retVal = new QueryOperator [objects.length];
	for (int i=0; i<objects.length; i++) retVal[i] = objects[i];

	return retVal;
    }


    /**
     * Retrieve the int value of this object.
     */
    @Override
    public int getValue() {

	return value;
    }



    /**
     * this takes care of replacing a deserialized instance of this object with the local singleton
     * @see Serializable
     */
    private Object readResolve() throws ObjectStreamException {

	// Swaps a deserialized instance for the shared constant so identity comparisons keep working.
	// An unknown value makes deserialization throw NoSuchElementException.
	return valueOf( value );
    }

}
