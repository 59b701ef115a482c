/*
 * Holds the string facets length, minLength, maxLength and pattern, each paired with a facet flag
 * kept by DataType. A setter turns a facet on by storing the value and setting its flag. It turns
 * the facet off when given that facet's sentinel: Integer.MAX_VALUE for length and maxLength,
 * Integer.MIN_VALUE for minLength, and null for pattern. validate checks only the flagged facets.
 * getFacets reports the flagged facets as Constraint objects, and setFacet applies a facet by its
 * kind, so a facet list read from one instance can be applied to another.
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

/**
 * XML String Data Type
 */
public class XmlString extends DataType {

    /**
     * The defaults equal the clearing sentinels; a stored value has no effect until its flag is
     * set.
     */
    private int length = Integer.MAX_VALUE;
    private int minLength = Integer.MIN_VALUE;
    private int maxLength = Integer.MAX_VALUE;
    private Regexp pattern = null;

    private static final XmlString singelton = new XmlString();

    public static DataType getInstance() { return singelton; }

    public XmlString() {}
    
    public XmlString(int len) {
        setLength(len);
    }

    public XmlString(int min, int max) {
        setMinLength(min);
        setMaxLength(max);
    }

    public XmlString(String pat) throws IllegalValueException {
        setPattern(pat);
    }

    //
    // DataType abstract methods implementation
    //
    public boolean validate(Object obj) {
        // Every flagged facet is checked without stopping early, and any failure makes the result
        // false. Null is valid and a non-String is invalid.
        boolean rtn = true;
        if (obj == null) {
            return rtn;
        }
        if (obj instanceof String) {
            String str = (String) obj;
            // The length facet is exact, so with length 3 "abc" passes and "ab" fails.
            if (getFacetFlag(Facet.lengthCN)) {
                if (str.length() != getLength())
                    rtn = false;
            }
            if (getFacetFlag(Facet.minLengthCN)) {
                if (str.length() < getMinLength()) {
                    rtn = false;
                }
            }
            if (getFacetFlag(Facet.maxLengthCN)) {
                if (str.length() > getMaxLength())
                    rtn = false;
            }

            if (getFacetFlag(Facet.patternCN)) {
                if (!pattern.match(str))
                    rtn = false;
            }
        }
        else
            rtn = false;
        return rtn;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int len) {
        // Clearing removes only the flag and leaves the last stored length in place; the flag
        // alone decides whether the facet applies.
        if (len == Integer.MAX_VALUE)
            clearFacetFlag(Facet.lengthCN);
        else {
            setFacetFlag(Facet.lengthCN, true);
            length = len;
        }
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int len) {
        // The same rule holds here: the MIN_VALUE sentinel clears the flag but keeps the previous
        // minLength.
        if (len == Integer.MIN_VALUE)
            clearFacetFlag(Facet.minLengthCN);
        else {
            setFacetFlag(Facet.minLengthCN, true);
            minLength = len;
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int len) {
        if (len == Integer.MAX_VALUE)
            clearFacetFlag(Facet.maxLengthCN);
        else {
            setFacetFlag(Facet.maxLengthCN, true);
            maxLength = len;
        }
    }

    public String getPattern() {
        if (pattern != null)
            return pattern.getPattern();
        else
            return null;
    }

    public void setPattern(String pat) throws IllegalValueException {
        // A null pattern clears only the flag; the last Regexp stays in the field but is not
        // applied.
        if (pat == null)
            clearFacetFlag(Facet.patternCN);
        else {
            // The Regexp is built before the flag is set, so if construction throws, both the
            // field and the flag keep their previous state.
            pattern = new Regexp(pat);
            setFacetFlag(Facet.patternCN, true);
        }
    }

    /**
     * valueOf and convert both reject null and otherwise return the same string instance.
     */
    public Object valueOf(String str) throws IllegalValueException {
        if (str == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        }
        return str;
    }


    public Object convert(String str) throws IllegalValueException {
        if (str == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
         } 
        return str;
    }

    public static String toString(String str) {
        return str;
    }

    public static String toStringObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else
            return value.toString();
    }

    public static Object toObject(String str) {
        return str;
    }

    public boolean hasData(Object obj) {
        // hasData is the negation of isNull, so only null counts as having no data.
        return !isNull(obj);
    }

    public static boolean isNull(Object data) {
        if (data == null)
            return true;
        else
            return false;
    }

    //
    // Methods to support facets handelling
    //
    public static Collection getPossibleFacets() {
        // Lists the facet kinds this type accepts, whether or not they are set on any instance.
        ArrayList rtn = new ArrayList();
        rtn.add(Facet.minLengthCN);
        rtn.add(Facet.maxLengthCN);
        rtn.add(Facet.lengthCN);
        rtn.add(Facet.patternCN);
        return rtn;
    }

    public Collection getFacets() {
        // Only flagged facets are reported, in the order maxLength, minLength, length, pattern.
        // The numeric values are boxed as Integer through the helper.
        ArrayList rtn = new ArrayList();
        if (getFacetFlag(Facet.maxLengthCN))
            rtn.add(new Constraint(Facet.maxLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMaxLength())));
        if (getFacetFlag(Facet.minLengthCN))
            rtn.add(new Constraint(Facet.minLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMinLength())));
        if (getFacetFlag(Facet.lengthCN))
            rtn.add(new Constraint(Facet.lengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getLength())));
        if (getFacetFlag(Facet.patternCN))
            rtn.add(new Constraint(Facet.patternCN, getPattern()));

        return rtn;
    }

    public void setFacet(Facet fct, Object value) throws IllegalValueException {
        // Numeric values are narrowed with intValue, so Double 3.7 sets 3. A facet whose value has
        // the wrong type, such as a pattern given an Integer, or a facet kind not listed here
        // throws IllegalValueException.
        if (fct == Facet.minLengthCN && value instanceof Number) {
            Number tmp = (Number) value;
            setMinLength(tmp.intValue());
        } else if (fct == Facet.maxLengthCN && value instanceof Number) {
            Number tmp = (Number) value;
            setMaxLength(tmp.intValue());
        } else if (fct == Facet.lengthCN && value instanceof Number) {
            Number tmp = (Number) value;
            setLength(tmp.intValue());
        } else if (fct == Facet.patternCN && value instanceof String) {
            setPattern((String) value);
        } else
            throw new IllegalValueException( Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName() ));
    }
}
