/*
 * Defines two shared instances, success with value 0 and failure with value 1, and lets callers
 * turn names, localized text or integers back into them. The objects table, filled once at class
 * load, backs the string lookups and getObjects, while valueOf(int) switches on the int constants.
 * readResolve routes deserialization through valueOf(int), so each stream yields one of the same
 * two instances.
 */
package mellano.epi.util;

import mellano.epi.reflect.LocalizedEnum;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The outcome of an operation. It can either be success or failure.
 * @note the data values of this class must start with 0.
 **/
public final class Outcome implements Serializable, LocalizedEnum {

    public static final Outcome successCN = new Outcome( "success", 0 );
    public static final Outcome failureCN = new Outcome( "failure", 1 );

    public static final int successEnumValCN = 0;
    public static final int failureEnumValCN = 1;

    static final long serialVersionUID = 744386936754288839L;

    private static final Outcome[] objects = new Outcome[2];

    public final int value;
    private final String name;

    static {
        // Static initializers run in textual order, so this runs after the fields above are set;
        // placed before the objects declaration, it would find that array still null.
        init();
    }

    private static void init() {
        int i = -1;
        
        // Each instance sits at the index equal to its value, which keeps objects and the int
        // constants in step.
        objects[++i] = successCN;
        objects[++i] = failureCN;
    }

    private Outcome( String name, int value ) {
        this.value = value;
        this.name = name;
    }

    public String toString() {
        return name;
    }


    /**
     * Locale aware version of <code>toString</code> method.
     * Falls back to <code>toString()</code> if no localized text is found.
     *
     * @param l locale to use.
     * @return localized
     * string representation of this object.
     *
    */
    public String toString(Locale l) {
        String packageName = "mellano.epi.util";
        // Looks up, for example, "Outcome_failure" in this package's strings; a null or empty
        // result falls back to the plain name.
        String key = "Outcome_" + name;
        final String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
        if (retval==null || retval.equals("")) {            
            if (System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l);
            }
            return toString();
        }
        return retval;
    }

    public static Outcome valueOf( String s )
    {
        for( int i = 0, num = objects.length; i < num; i++ ) {
            if( objects[i].name.equals( s ) )
                return objects[i];
        }
        throw new NoSuchElementException( "Outcome.valueOf " + s );
    }

    public static Outcome valueOf( String s, Locale l )
    {
        for( int i = 0, num = objects.length; i < num; i++ ) {
            // Compares against each instance's text for the given locale, so a string matching
            // neither throws, as does the plain name when the locale translates it.
            if( objects[i].toString(l).equals( s ) ) {
                return objects[i];
            }
        }
        throw new NoSuchElementException( "Outcome.valueOf " + s );
    }
    
    
    public static Outcome valueOf( int val )
    {
        switch( val ) {
        case successEnumValCN:
            return successCN;
        case failureEnumValCN:
            return failureCN;

        default:
            throw new NoSuchElementException( "Outcome.valueOf " + val );
        }
    }

    public static final Outcome[] getObjects()
    {
        Outcome[] retVal = new Outcome[objects.length];
        for( int i = 0; i < objects.length; i++ ) {
            retVal[i] = objects[i];
        }
        return retVal;
    }
    
    public int getValue()
    {
        return value;
    }

    private Object readResolve()
            throws ObjectStreamException
        {
            // Returns the shared constant for the stored value, so deserialized outcomes compare
            // equal with ==; an unknown value makes valueOf throw NoSuchElementException.
            return valueOf( value );
        }
}
