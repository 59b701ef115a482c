/*
 * 64-bit integer datatype that inherits XmlInteger's facet storage and setters but validates Long
 * objects with its own long-based checks. Bounds, totalDigits and pattern are configured exactly
 * as in XmlInteger. The conversions parse with Long.parseLong and box through
 * JdkCompatibilityHelperFactory, and each toObject overload widens or truncates its argument to
 * long.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

public class XmlLong extends XmlInteger {

    /* *** STATIC SECTION *** */
    private static final XmlLong singelton = new XmlLong();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    
    /* *** C'TORS *** */
    public XmlLong() {
    }
    public XmlLong(int total) {
        setTotalDigits(total);
    }
    public XmlLong(String pat) throws IllegalValueException {
        setPattern(pat);
    }
    public XmlLong(long min, long max, RangeType type) {
        if (type == RangeType.InclusiveCN) {
            setMinInclusive(min);
            setMaxInclusive(max);
        } else {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }
    
    /* *** VALIDATION *** */

    private boolean checkFacets(long val) {
        if  (getFacetFlag(Facet.minInclusiveCN) && (val < getMinInclusive()))
            return false;
        if  (getFacetFlag(Facet.maxInclusiveCN) && (val > getMaxInclusive()))
            return false;
        if  (getFacetFlag(Facet.minExclusiveCN) && (val <= getMinExclusive()))
            return false;
        if  (getFacetFlag(Facet.maxExclusiveCN) && (val >= getMaxExclusive()))
            return false;
        if  (getFacetFlag(Facet.patternCN) && !pattern.match(String.valueOf(val)))
            return false;
        return true;
    }

    public boolean validate(Object obj) {
        // Only Long instances qualify; an Integer or null returns false.
        if (!(obj instanceof Long)) return false;
        Long val = (Long)obj;
        // String length includes a minus sign, so with totalDigits 3, -123 fails.
        if  (getFacetFlag(Facet.totalDigitsCN) && (val.toString().length() > getTotalDigits()))
            return false;
        return checkFacets(val.longValue());
    }
    
    /* *** CONVERSION *** */
    public boolean hasData(Object obj) {
        if (obj != null)
            return true;
        else
            return false;
    }
    public Object valueOf(String text) throws IllegalValueException {
        // valueOf and convert produce the same result, both going through toLong.
        return JdkCompatibilityHelperFactory.get().makeLong(toLong(text));
    }
    public static long toLong(String text) throws IllegalValueException {
        if (text == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        try {
            // Overflow also fails: "9223372036854775808" exceeds Long.MAX_VALUE and becomes an
            // IllegalValueException that keeps the cause.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, text, "Long"), e);
        }
    }
    public static Long toLongObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        // Other types are parsed from their toString: an Integer 5 becomes 5L, but a Double 5.0
        // gives "5.0" and throws.
        if (value instanceof Long)
            return (Long)value;
        else
            return JdkCompatibilityHelperFactory.get().makeLong(toLong(value.toString()));
    }
    
    public Object convert(String text) throws IllegalValueException {
        return JdkCompatibilityHelperFactory.get().makeLong(toLong(text));
    }
    public static Object toObject(long number) {
        return JdkCompatibilityHelperFactory.get().makeLong(number);
    }
    public static Object toObject(int number) {
        Integer val = JdkCompatibilityHelperFactory.get().makeInteger(number);
        return toObject(val.longValue());
    }
    public static Object toObject(byte number) {
        Byte val = JdkCompatibilityHelperFactory.get().makeByte(number);
        return toObject(val.longValue());
    }
    public static Object toObject(float number) {
        Float val = JdkCompatibilityHelperFactory.get().makeFloat(number);
        // float and double truncate toward zero, and values beyond long range clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE under Java's narrowing rules; NaN becomes 0.
        return toObject(val.longValue());
    }
    public static Object toObject(double number) {
        Double val = JdkCompatibilityHelperFactory.get().makeDouble(number);
        return toObject(val.longValue());
    }
    public static Object toObject(short number) {
        Short val = JdkCompatibilityHelperFactory.get().makeShort(number);
        return toObject(val.longValue());
    }
    public static boolean isNull(long data) {
        if ((Long.MAX_VALUE >= data) && (data >= Long.MIN_VALUE))
            return false;
        else
            return true;
    }
}
