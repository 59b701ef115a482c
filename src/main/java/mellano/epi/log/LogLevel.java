package mellano.epi.log;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/** This class corresponds to the possible logging filter levels we support.
* Typesafe enum.
*/
public final class LogLevel implements Serializable, LocalizedEnum {
    /* SUID */

    static final long serialVersionUID = 7048856413849852943L;

    /** ctor of this Typesafe enum. */
    private LogLevel ( String name, int value ) {
        // The constructor is private, so the seven constants below are the only instances and
        // identity comparison with == is reliable.
        this.value = value;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Returns a localized String representation of this LogLevel. */
    public String toString( Locale l )
    {
        String packageName = "mellano.epi.log";
        String key = "LogLevel_"+name;
        // The lookup key is "LogLevel_" plus the name, e.g. "LogLevel_warning", looked up in
        // package mellano.epi.log.
        String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN );
        // A missing or empty translation falls back to the plain name. The diagnostic line is
        // printed only when the system property mellano.epi.DEVEL is set.
        if ( retval == null || retval.equals( "") )
        {
            if ( System.getProperty( "mellano.epi.DEVEL") != null )
                System.out.println( "Failed to localize "+packageName+":"+key+" in Locale "+l ) ;
            retval = toString();
        }
        return retval;
    }

    /** Returns the corresponding LogLevel, if any, based on its
    * name. This is similar to Java's valueOf.
    * @throws java.util.NoSuchElementException if there is none
    */
    public static LogLevel valueOf( String s ) {
        // This is an exact, case-sensitive match on the unlocalized name. A null or unknown name
        // ends in NoSuchElementException.
        int num = objects.length;
        for ( int i=0; i<num; i++ )
            if ( objects[i].name.equals(s) ) return objects[ i ];
        throw new NoSuchElementException( "LogLevel.valueOf "+s );
    }

    /** Returns the corresponding LogLevel, if any, based on a
    * textual string which is the localized name.
    * @throws java.util.NoSuchElementException if there is none
    */
    public static LogLevel valueOf( String s, Locale l )
    {
        // Each level is localized on every call, so the same text can match in one locale and fail
        // in another. Untranslated levels match their plain name.
        int num = objects.length;
        for ( int i=0; i<num; i++ )
            if ( objects[i].toString(l).equals(s)) return objects[i];
        throw new NoSuchElementException( "LogLevel.valueOf "+s );
    }

    /** Returns the corresponding LogLevel, if any, based on the enum
    * value.
    * @throws java.util.NoSuchElementException if there is none
    */
    public static LogLevel valueOf( int val )
    {
        // These cases must agree with the values passed to the constructors below. For example, 20
        // yields infoCN. readResolve depends on this mapping.
        switch ( val )
        {
            case performanceEnumValCN: return performanceCN ;
            case verboseEnumValCN: return verboseCN ;
            case debugEnumValCN: return debugCN ;
            case infoEnumValCN: return infoCN ;
            case warningEnumValCN: return warningCN ;
            case errorEnumValCN: return errorCN ;
            case fatalEnumValCN: return fatalCN ;
            default: throw new NoSuchElementException( "LogLevel.valueOf "+val );
        }
    }

    /** Returns all objects as an array. Each array member is of this type. */
    public static final LogLevel[] getObjects() {
        // This returns a fresh copy in ascending order, so callers cannot reorder or replace
        // entries of the internal array.
        LogLevel[] retVal = new LogLevel[ objects.length ];
        for ( int i=0; i<objects.length; i++ ) retVal[i] = objects[i] ;
        return retVal;
    }

    /** Name of this level, also used as the localization key suffix. */
    private final String name;

    /** Numeric value of this level. */
    public final int value;

    public int getValue() {
        return value;
    }

    /** Performance. */
    public static final LogLevel performanceCN = new LogLevel( "performance", 5 );
    /** Verbose. */
    public static final LogLevel verboseCN = new LogLevel( "verbose", 8 );


    /** Debug. */
    public static final LogLevel debugCN = new LogLevel( "debug", 10 );

    /** Info. Similar to java.util.logging.Level.INFO. */
    public static final LogLevel infoCN = new LogLevel( "info", 20 );

    /** Warning. Similar to java.util.logging.Level.WARNING. */
    public static final LogLevel warningCN = new LogLevel( "warning", 30 );

    /** Error. Similar to java.util.logging.Level.SEVERE. */
    public static final LogLevel errorCN = new LogLevel( "error", 40 );

    /** Fatal. Similar to java.util.logging.Level.SEVERE. */
    public static final LogLevel fatalCN = new LogLevel( "fatal", 50 );

    /** Numeric value of performanceCN. */
    public static final int performanceEnumValCN = 5;

    /** Numeric value of verboseCN. */
    public static final int verboseEnumValCN = 8;

    /** Numeric value of debugCN. */
    public static final int debugEnumValCN = 10;

    /** Numeric value of infoCN. */
    public static final int infoEnumValCN = 20;

    /** Numeric value of warningCN. */
    public static final int warningEnumValCN = 30;

    /** Numeric value of errorCN. */
    public static final int errorEnumValCN = 40;

    /** Numeric value of fatalCN. */
    public static final int fatalEnumValCN = 50;

    /* PRIVATE */

    /* The following is a list of all objects of this typesafe enum.
    */
    private static final LogLevel[] objects = new LogLevel[7];

    /* Static init. Just a dummy to auto-invoke static init.
    */
    static {
        // Static initializers run in textual order, so this block must stay below the constant
        // fields. If it moved above them, objects would be filled with nulls.
        init();
    }

    /** initializes the static enum objects. */
    private static void init() {
        int i = -1;
        // Fill order follows ascending value. Both getObjects and the name lookups return levels
        // in this order.
        objects[++i] = performanceCN;
        objects[++i] = verboseCN;
        objects[++i] = debugCN;
        objects[++i] = infoCN;
        objects[++i] = warningCN;
        objects[++i] = errorCN;
        objects[++i] = fatalCN;
    }

    /* ************************************************************************** */
    /** Like Java readResolve(). Resolves to one of the existing objects based on enum value.
    * Prevents duplicate objects of same value.
    */
    private Object readResolve() throws ObjectStreamException {
        // A deserialized level is replaced by the existing constant with the same value, which
        // keeps == comparisons valid. An unknown value throws NoSuchElementException.
        return valueOf( value );
    } // readResolve
}
