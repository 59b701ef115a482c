/*
 * Name datatype that forbids colons. validate rejects any value containing ':' and otherwise
 * defers to XmlName. The conversion helpers return the text or its toString unchanged.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

public class XmlNCName extends XmlName {

    /* *** STATIC SECTION *** */
    private static final XmlNCName singelton = new XmlNCName();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    
    /* *** C'TORS *** */
    public XmlNCName() {
    }
    public XmlNCName(int len) {
        setLength(len);
    }
    public XmlNCName(int min, int max) {
        setMinLength(min);
        setMaxLength(max);
    }
    public XmlNCName(String pat) throws IllegalValueException {
        setPattern(pat);
    }
    
    /* *** SPECIFIC METHODS *** */
    
    public boolean validate(Object obj) {
        // null counts as valid here, unlike XmlLanguage, which throws on null.
        if (obj == null) return true;
        String value;
        if (obj instanceof String)
            value = (String)obj;
        else
            value = obj.toString();
        // Non-String values are checked through toString, so "a:b" fails before the XmlName checks
        // run; super still receives the original object, not the string.
        if (value.indexOf(':') != -1) return false;
        return super.validate(obj);
    }
    
    /* *** CONVERSION *** */
    public static Object toNCName(String text) throws IllegalValueException {
        // No check is made here, so text containing colons is returned as is.
        return text;
    }
    public static String toNCNameObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        return value.toString();
    }
    public static Object toObject(String text) {
        return XmlNormalizedString.toObject(text);
    }
    public static boolean isNull(Object data) {
        if (data != null)
            return false;
        else
            return true;
    }
}
