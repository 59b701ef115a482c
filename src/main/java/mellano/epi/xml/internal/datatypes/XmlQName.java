/*
 * Checks QName values by requiring a colon in their text form and then handing the original object
 * to the parent name type's checks. Text and object conversions pass values through or take their
 * toString text, and null is treated as an empty value.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * XML QName Data Type
 */
public class XmlQName extends XmlName {

    private static final XmlQName singelton = new XmlQName();

    public static DataType getInstance() { return singelton; }

    public XmlQName() {}
    
    public XmlQName(int len) {
        setLength(len);
    }

    public XmlQName(int min, int max) {
        setMinLength(min);
        setMaxLength(max);
    }

    public XmlQName(String pat) throws IllegalValueException {
        setPattern(pat);
    }
    //
    // DataType abstract methods implementation
    //
    public boolean validate(Object obj) {
        // A null value counts as valid, so an absent value passes.
        if (obj == null)
            return true;
        String value;
        if (obj instanceof String)
            value = (String) obj;
        else
            value = obj.toString();

        // Text without a colon fails before the parent checks run, so "item" is rejected while
        // "ns:item" goes on to super.validate, which receives the original object rather than its
        // text.
        if ( value.indexOf( ':' ) == -1 ) {
            return false;
        }
        return super.validate(obj);
    }

    public static String toQName(String str) throws IllegalValueException {
        return str;
    }

    public static String toQNameObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else
            return value.toString();
    }

    public static Object toObject(String str) {
        // Object conversion is delegated to XmlNormalizedString.toObject.
        return XmlNormalizedString.toObject(str);
    }

    public static boolean isNull(Object data) {
        if (data == null)
            return true;
        else
            return false;
    }
}
