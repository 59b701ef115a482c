/*
 * Language-code datatype built on XmlToken. A value passes only if the token checks pass and its
 * text begins with one of the ISO 639 language codes from Locale.getISOLanguages. The conversion
 * helpers return text unchanged, or the language part of a Locale.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

import java.util.Locale;

public class XmlLanguage extends XmlToken {

    /* *** STATIC SECTION *** */
    private static final XmlLanguage singelton = new XmlLanguage();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    
    /* *** C'TORS *** */
    public XmlLanguage() {
    }
    public XmlLanguage(int len) {
        setLength(len);
    }
    public XmlLanguage(int min, int max) {
        setMinLength(min);
        setMaxLength(max);
    }
    public XmlLanguage(String pat)throws IllegalValueException {
        setPattern(pat);
    }
    
    /* *** SPECIFIC METHODS *** */
    
    private boolean checkLanguage(String text) {
        // This is a prefix test, not an exact match: "en-US" passes through "en", and so does any
        // text that merely starts with a code, such as "english".
        String[] langs = Locale.getISOLanguages();
        for (int ndx = 0 ; ndx < langs.length ; ndx++) {
            if  (text.startsWith(langs[ndx]))
                return true;
        }
        return false;
    }
    
    public boolean validate(Object obj) {
        // null throws instead of returning false. checkLanguage runs only after super.validate
        // accepts, and it casts the value to String.
        if (obj == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
        boolean rtn = super.validate(obj);
        if  (rtn)
            rtn = checkLanguage((String)obj);
        return rtn;
    }
    
    /* *** CONVERSION *** */
    public static String toLanguage(String text) throws IllegalValueException {
        return text;
    }
    public static String toLanguageObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        return value.toString();
    }
    public static Object toObject(String text) {
        return XmlNormalizedString.toObject(text);
    }
    public static Object toObject(Locale locale) {
        // Returns only the language part, e.g. Locale.GERMANY gives "de".
        return locale.getLanguage();
    }
    public static boolean isNull(Object data) {
        if (data != null)
            return false;
        else
            return true;
    }
}
