/*
 * Validates and converts 16-bit integer values. The digit-count, range and pattern facets are
 * stored in the XmlInteger parent. validate accepts only Short objects; it checks totalDigits
 * against the decimal text and then passes the value to checkFacets, where the first enabled facet
 * that fails returns false. Text is parsed with Short.parseShort, and a NumberFormatException is
 * wrapped in IllegalValueException. Results are boxed through JdkCompatibilityHelperFactory, and
 * the toObject overloads narrow other numeric types to short and return the decimal text.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 * XML Short Data Type
 */
public class XmlShort extends XmlInteger {
    private static final XmlShort singelton = new XmlShort();

    public static DataType getInstance() { return singelton; }

    public XmlShort() {}
    
    public XmlShort(int total) {
        setTotalDigits(total);
    }

    public XmlShort(String pat) throws IllegalValueException {
        setPattern(pat);
    }

    /**
     * InclusiveCN sets inclusive bounds and any other range type sets exclusive ones, so (1, 10,
     * exclusive) admits only 2 through 9.
     */
    public XmlShort(long min, long max, RangeType type) {
        if (type == RangeType.InclusiveCN) {
            setMinInclusive(min);
            setMaxInclusive(max);
        }
        else {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }

    //
    // Local
    //
    private boolean checkFacets(short val) {
        // Each bound applies only when its facet flag is set. Exclusive bounds reject equality, so
        // with minExclusive 5 the value 5 fails while 6 passes.
        if (getFacetFlag(Facet.minInclusiveCN)) {
            if (val < getMinInclusive()) {
                return false;
            }
        }

        if (getFacetFlag(Facet.maxInclusiveCN)) {
            if ( val > getMaxInclusive()) {
                return false;
            }
        }

        if (getFacetFlag(Facet.minExclusiveCN)) {
            if ( val <= getMinExclusive()) {
                return false;
            }
        }

        if (getFacetFlag(Facet.maxExclusiveCN)) {
            if (val >= getMaxExclusive()) {
                return false;
            }
        }

        if (getFacetFlag(Facet.patternCN)) {
            // The pattern is matched against the decimal text, so -12 is tested as "-12".
            if ( !pattern.match(String.valueOf(val)) ) {
                return false;
            }
        }
        return true;
    }

    //
    // DataType abstract methods implementation
    //
    public boolean validate(Object obj) {
        if (obj instanceof java.lang.Short) {
            java.lang.Short val = (java.lang.Short) obj;
            if (getFacetFlag(Facet.totalDigitsCN)) {
                // The length of the toString text includes a minus sign, so -123 counts as 4
                // characters against totalDigits.
                if ( val.toString().length() > getTotalDigits() ) {
                    return false;
                }
            }
            return checkFacets(val.shortValue());
        }
        // Any object that is not a Short fails, and that includes null.
        return false;
    }

    public boolean hasData(Object obj) {
        if (obj != null)
            return true;
        else
            return false;
    }

    public Object valueOf(String str) throws IllegalValueException {
        return JdkCompatibilityHelperFactory.get().makeShort(toShort(str));
    }

    public static short toShort(String str) throws IllegalValueException {
        if (str == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        }
        try {
            // Text outside -32768..32767, such as "40000", makes parseShort throw, and the
            // exception is wrapped as IllegalValueException.
            return Short.parseShort(str);
        }
        catch (NumberFormatException e) {
            throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "Short"), e);
        }
    }

    /**
     * A Short is returned unchanged. Any other value is parsed from its toString text, so Integer
     * 7 becomes "7" and then short 7.
     */
    public static java.lang.Short toShortObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else if (value instanceof java.lang.Short)
            return (java.lang.Short) value;
        else
            return JdkCompatibilityHelperFactory.get().makeShort(toShort(value.toString()));
    }

    public Object convert(String str) throws IllegalValueException {
        return JdkCompatibilityHelperFactory.get().makeShort(toShort(str));
    }

    /**
     * The result is the decimal String, not a boxed Short.
     */
    public static Object toObject(short str) {
        return String.valueOf(str);
    }

    public static Object toObject(byte str) {
        java.lang.Byte val = JdkCompatibilityHelperFactory.get().makeByte(str);
        return toObject(val.shortValue());
    }

    /**
     * The narrowing through shortValue keeps only the low 16 bits, so 40000L becomes -25536. For
     * float and double the fraction is dropped first, so 1.9 becomes 1.
     */
    public static Object toObject(long str) {
        java.lang.Long val = JdkCompatibilityHelperFactory.get().makeLong(str);
        return toObject( val.shortValue() );
    }

    public static Object toObject(float str) {
        java.lang.Float val = JdkCompatibilityHelperFactory.get().makeFloat(str);
        return toObject( val.shortValue() );
    }

    public static Object toObject(double str) {
        java.lang.Double val = JdkCompatibilityHelperFactory.get().makeDouble(str);
        return toObject( val.shortValue() );
    }

    public static boolean isNull(short val) {
        // Every short lies within MIN_VALUE..MAX_VALUE, so this returns false for any argument.
        if (val >= Short.MIN_VALUE && val <= Short.MAX_VALUE)
            return false;
        else
            return true;
    }
}
