/*
 * Validates a list-valued datatype whose items are XmlID values. The value can be a Java array or
 * a Collection, and it is checked against optional minLength and maxLength facets before
 * ListType's own validation runs. Each bound applies only while its facet flag is set. The setters
 * turn the flag on for a real value and off for the sentinel Integer.MIN_VALUE or
 * Integer.MAX_VALUE. getFacets and setFacet expose the same two bounds as Constraint objects and
 * Number values, and the static helpers parse text into lists through ListType.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

public class XmlIDREFS extends ListType {

    /* *** STATIC SECTION *** */
    private static final XmlIDREFS singelton = new XmlIDREFS();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    
    private int minLength = Integer.MIN_VALUE, maxLength = Integer.MAX_VALUE;
    
    public XmlIDREFS() {
        // Every constructor installs XmlID as the item type before touching any length facet.
        setType(new XmlID());
    }
    public XmlIDREFS(int length) {
        setType(new XmlID());
        setLength(length);
    }
    public XmlIDREFS(int min, int max) {
        setType(new XmlID());
        setMinLength(min);
        setMaxLength(max);
    }

    
    /**
     * Length is read through reflection, so primitive and object arrays both work; e.g. with
     * minLength 2, a one-element array fails before ListType sees its items.
     */
    private boolean checkArray(Object array) {
        if (getFacetFlag(Facet.minLengthCN) && Array.getLength(array) < getMinLength())
            return false;
        if (getFacetFlag(Facet.maxLengthCN) && Array.getLength(array) > getMaxLength())
            return false;
        return true;
    }
    
    private boolean checkCollection(Collection collection) {
        if (getFacetFlag(Facet.minLengthCN) && collection.size() < getMinLength())
            return false;
        if (getFacetFlag(Facet.maxLengthCN) && collection.size() > getMaxLength())
            return false;
        return true;
    }

    /**
     * obj must be non-null, because its class is read first. Anything that is neither an array nor
     * a Collection is rejected outright, and a size failure returns false without calling
     * ListType.validate.
     */
    public boolean validate(Object obj) {
        boolean rtn = false;
        Class cls = java.util.Collection.class;
        if (obj.getClass().isArray())
            rtn = checkArray(obj);
        else {
            if (cls.isAssignableFrom(obj.getClass()))
                rtn = checkCollection((Collection)obj);
            else rtn = false;
        }
        if (!rtn) return rtn;
        return super.validate(obj);
    }

    public int getMinLength() {
        return minLength;
    }
    /**
     * Integer.MIN_VALUE clears the flag but leaves the stored minLength unchanged, so getMinLength
     * may still report an earlier number.
     */
    public void setMinLength(int length) {
        if (length == Integer.MIN_VALUE)
            clearFacetFlag(Facet.minLengthCN);
        else {
            setFacetFlag(Facet.minLengthCN, true);
            minLength = length;
        }
    }
    public int getMaxLength() {
        return maxLength;
    }
    /**
     * Integer.MAX_VALUE clears the flag the same way, keeping the old stored maxLength.
     */
    public void setMaxLength(int length) {
        if (length == Integer.MAX_VALUE)
            clearFacetFlag(Facet.maxLengthCN);
        else {
            setFacetFlag(Facet.maxLengthCN, true);
            maxLength = length;
        }
    }

    /* *** SPECIFIC METHODS *** */
    
    public static Collection getPossibleFacets() {
        // Builds a new list on each call, so callers may change it without affecting later calls.
        ArrayList rtn = new ArrayList();
        rtn.add(Facet.minLengthCN);
        rtn.add(Facet.maxLengthCN);
        return rtn;
    }

    /* *** CONVERSION *** */
    public static java.util.ArrayList toIDREFS(String text) throws IllegalValueException {
        return ListType.toListType(text);
    }
    public static java.util.ArrayList toIDREFSObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        // Any non-null value is turned into text with toString and parsed as that text, so it is
        // accepted exactly when its string form parses.
        return ListType.toListType(value.toString());
    }
    public Object convert(String text) throws IllegalValueException {
        return toIDREFS(text);
    }
    public static Object toObject(Object value) {
        return ListType.toObject(value);
    }
    public static boolean isNull(Object data) {
        if (data != null)
            return false;
        else
            return true;
    }

    public Collection getFacets() {
        ArrayList rtn = new ArrayList();
        // Only flagged bounds are reported, maxLength first, each boxed as an Integer.
        if  (getFacetFlag(Facet.maxLengthCN))
            rtn.add(new Constraint(Facet.maxLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMaxLength())));
        if  (getFacetFlag(Facet.minLengthCN))
            rtn.add(new Constraint(Facet.minLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMinLength())));
        return rtn;
    }

    public void setFacet(Facet facet, Object value) throws IllegalValueException {
        // Number values are truncated by intValue, e.g. 3.7 becomes a minLength of 3; any other
        // facet, or a non-Number value, throws IllegalValueException.
        if ((facet == Facet.minLengthCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMinLength(tmp.intValue());
        }
        else if ((facet == Facet.maxLengthCN) && (value instanceof Number)) {
            Number tmp = (Number)value;
            setMaxLength(tmp.intValue());
        } else throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN,facet.toString(),getClass().getName()));
    }
}
