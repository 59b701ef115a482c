/*
 * Checks Integer objects against optional facets: inclusive and exclusive bounds, a total digit
 * count and a regular-expression pattern. Each facet has a sentinel value that makes its setter
 * clear the flag instead of storing a limit, and validate consults only flagged facets. setFacet
 * and getFacets map the same facets to and from generic Facet and value pairs. The static to* and
 * toObject helpers parse text or box numbers through JdkCompatibilityHelperFactory, and subclasses
 * such as XmlInt and XmlLong reuse them.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Collection;

public class XmlInteger extends DataType {

    /* *** STATIC SECTION *** */
    private static final XmlInteger singelton = new XmlInteger();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    private int totalDigits = 18;
    /**
     * Bounds are long so that subclasses such as XmlLong can hold 64-bit limits; Long.MIN_VALUE
     * and Long.MAX_VALUE double as the unset markers.
     */
    private long minInclusive = Long.MIN_VALUE;
    private long minExclusive = Long.MIN_VALUE;
    private long maxInclusive = Long.MAX_VALUE;
    private long maxExclusive = Long.MAX_VALUE;
    /**
     * Stays null until setPattern receives a non-null pattern, and getPattern dereferences it, so
     * a pattern must be set before getPattern is called.
     */
    protected Regexp pattern = null;
    
    /* *** C'TORS *** */
    public XmlInteger() {
    }
    public XmlInteger(int total) {
        setTotalDigits(total);
    }
    public XmlInteger(String pat) throws IllegalValueException {
        setPattern(pat);
    }
    public XmlInteger(long min, long max, RangeType type) {
        if (type == RangeType.InclusiveCN) {
            setMinInclusive(min);
            setMaxInclusive(max);
        } else {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }
    
    /* *** VALIDATION *** */

    private boolean checkFacets(int val) {
        // The int is widened to long for each comparison; e.g. minExclusive 0 rejects 0 and
        // accepts 1, while minInclusive 0 accepts 0.
        if  (getFacetFlag(Facet.minInclusiveCN) && (val < getMinInclusive()))
            return false;
        if  (getFacetFlag(Facet.maxInclusiveCN) && (val > getMaxInclusive()))
            return false;
        if  (getFacetFlag(Facet.minExclusiveCN) && (val <= getMinExclusive()))
            return false;
        if  (getFacetFlag(Facet.maxExclusiveCN) && (val >= getMaxExclusive()))
            return false;
        // The pattern is matched against the decimal text, so -42 is tested as "-42".
        if  (getFacetFlag(Facet.patternCN) && !pattern.match(String.valueOf(val)))
            return false;
        return true;
    }

    public boolean validate(Object obj) {
        // Only Integer instances qualify; a Long, a numeric String or null returns false.
        if (!(obj instanceof Integer)) return false;
        Integer val = (Integer)obj;
        // The digit count is the string length, which includes a minus sign: with totalDigits 3,
        // 123 passes but -123 (four characters) fails.
        if  (getFacetFlag(Facet.totalDigitsCN) && (val.toString().length() > getTotalDigits()))
            return false;
        if  (getFacetFlag(Facet.patternCN) && !pattern.match(obj.toString()))
            return false;
        return checkFacets(val.intValue());
    }
    
    public long getMinInclusive() {
        return minInclusive;
    }
    public void setMinInclusive(long bound) {
        // Long.MIN_VALUE clears the facet rather than setting a bound; the old stored bound
        // remains but is no longer checked.
        if (bound == Long.MIN_VALUE)
            clearFacetFlag(Facet.minInclusiveCN);
        else {
            setFacetFlag(Facet.minInclusiveCN, true);
            minInclusive = bound;
        }
    }
    
    public long getMinExclusive() {
        return minExclusive;
    }
    public void setMinExclusive(long bound) {
        if (bound == Long.MIN_VALUE)
            clearFacetFlag(Facet.minExclusiveCN);
        else {
            setFacetFlag(Facet.minExclusiveCN, true);
            minExclusive = bound;
        }
    }
    
    public long getMaxInclusive() {
        return maxInclusive;
    }
    public void setMaxInclusive(long bound) {
        if (bound == Long.MAX_VALUE)
            clearFacetFlag(Facet.maxInclusiveCN);
        else {
            setFacetFlag(Facet.maxInclusiveCN, true);
            maxInclusive = bound;
        }
    }

    public long getMaxExclusive() {
        return maxExclusive;
    }
    public void setMaxExclusive(long bound) {
        if (bound == Long.MAX_VALUE)
            clearFacetFlag(Facet.maxExclusiveCN);
        else {
            setFacetFlag(Facet.maxExclusiveCN, true);
            maxExclusive = bound;
        }
    }
    
    public int getTotalDigits() {
        return totalDigits;
    }
    public void setTotalDigits(int digits) {
        // Integer.MAX_VALUE, not the default of 18, is the sentinel that switches the digit check
        // off.
        if (digits == Integer.MAX_VALUE)
            clearFacetFlag(Facet.totalDigitsCN);
        else {
            setFacetFlag(Facet.totalDigitsCN, true);
            totalDigits = digits;
        }
    }
    
    public String getPattern() {
        return pattern.getPattern();
    }
    public void setPattern(String pat) throws IllegalValueException {
        // null clears the flag but keeps the previous Regexp object in the field.
        if (pat == null)
            clearFacetFlag(Facet.patternCN);
        else {
            // The Regexp is built before the flag is set, so if construction throws, both the
            // previous pattern and its flag stay as they were.
            pattern = new Regexp(pat);
            setFacetFlag(Facet.patternCN, true);
        }
    }
    
    /* *** CONVERSION *** */
    public Object valueOf(String text) throws IllegalValueException {
        if (text == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        // Parses through toInteger; valueOf boxes with Integer.valueOf, while convert boxes
        // through JdkCompatibilityHelperFactory.
        return Integer.valueOf(toInteger(text));
    }
    public static int toInteger(String text) throws IllegalValueException {
        if (text == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        try {
            // NumberFormatException is wrapped in IllegalValueException with the cause kept, e.g.
            // for "12a" or for "2147483648", which is beyond int range.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, text, "Integer"), e);
        }
    }
    public static Integer toIntegerObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        // Other types are parsed from their toString: a Long 5 gives "5" and becomes 5, but a
        // Double 5.0 gives "5.0" and throws IllegalValueException.
        if (value instanceof Integer)
            return (Integer)value;
        else
            return JdkCompatibilityHelperFactory.get().makeInteger(toInteger(value.toString()));
    }
    
    public Object convert(String text) throws IllegalValueException {
        return JdkCompatibilityHelperFactory.get().makeInteger(toInteger(text));
    }
    public static Object toObject(int number) {
        return JdkCompatibilityHelperFactory.get().makeInteger(number);
    }
    public static Object toObject(long number) {
        Long val = JdkCompatibilityHelperFactory.get().makeLong(number);
        // intValue keeps only the low 32 bits, so 4294967297L yields 1.
        return toObject(val.intValue());
    }
    public static Object toObject(short number) {
        Short val = JdkCompatibilityHelperFactory.get().makeShort(number);
        return toObject(val.intValue());
    }
    public static Object toObject(float number) {
        Float val = JdkCompatibilityHelperFactory.get().makeFloat(number);
        // float and double are truncated toward zero: 2.9 yields 2 and -2.9 yields -2.
        return toObject(val.intValue());
    }
    public static Object toObject(double number) {
        Double val = JdkCompatibilityHelperFactory.get().makeDouble(number);
        return toObject(val.intValue());
    }
    
    /* *** SPECIFIC METHODS *** */
    
    public static Collection getPossibleFacets() {
        // Builds a new list on each call, so callers may change it freely.
        ArrayList rtn = new ArrayList();
        rtn.add(Facet.minInclusiveCN);
        rtn.add(Facet.maxInclusiveCN);
        rtn.add(Facet.minExclusiveCN);
        rtn.add(Facet.maxExclusiveCN);
        rtn.add(Facet.totalDigitsCN);
        rtn.add(Facet.patternCN);
        return rtn;
    }
    
    public boolean hasData(Object obj) {
        if (obj != null)
            return true;
        else
            return false;
    }

    public static boolean isNull(int val) {
        if ((val <= Integer.MAX_VALUE) && (val >= Integer.MIN_VALUE))
            return false;
        else
            return true;
    }

    public Collection getFacets() {
        ArrayList rtn = new ArrayList();
        // Only flagged facets are reported, in the order max inclusive, min inclusive, min
        // exclusive, max exclusive, totalDigits, pattern; bounds are boxed as Long and the digit
        // count as Integer.
        if  (getFacetFlag(Facet.maxInclusiveCN))
            rtn.add(new Constraint(Facet.maxInclusiveCN, JdkCompatibilityHelperFactory.get().makeLong(getMaxInclusive())));
        if  (getFacetFlag(Facet.minInclusiveCN))
            rtn.add(new Constraint(Facet.minInclusiveCN, JdkCompatibilityHelperFactory.get().makeLong(getMinInclusive())));
        if  (getFacetFlag(Facet.minExclusiveCN))
            rtn.add(new Constraint(Facet.minExclusiveCN, JdkCompatibilityHelperFactory.get().makeLong(getMinExclusive())));
        if  (getFacetFlag(Facet.maxExclusiveCN))
            rtn.add(new Constraint(Facet.maxExclusiveCN, JdkCompatibilityHelperFactory.get().makeLong(getMaxExclusive())));
        if  (getFacetFlag(Facet.totalDigitsCN))
            rtn.add(new Constraint(Facet.totalDigitsCN, JdkCompatibilityHelperFactory.get().makeInteger(getTotalDigits())));
        if  (getFacetFlag(Facet.patternCN))
            rtn.add(new Constraint(Facet.patternCN, getPattern()));
        return rtn;
    }

    public void setFacet(Facet facet, Object value) throws IllegalValueException {
        // The numeric facets accept any Number; bounds use longValue and totalDigits uses
        // intValue, so 2.5 becomes 2. The pattern needs a String, and any other facet and value
        // pair throws IllegalValueException.
        if ((facet == Facet.minInclusiveCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMinInclusive(tmp.longValue());
        }
        else if ((facet == Facet.maxInclusiveCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMaxInclusive(tmp.longValue());
        }
        else if ((facet == Facet.minExclusiveCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMinExclusive(tmp.longValue());
        }
        else if ((facet == Facet.maxExclusiveCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMaxExclusive(tmp.longValue());
        }
        else if ((facet == Facet.totalDigitsCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setTotalDigits(tmp.intValue());
        }
        else if ((facet == Facet.patternCN) && (value instanceof String))
            setPattern((String)value);
        else throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, facet.toString(), getClass().getName()));
    }
}
