/*
 * Integer datatype that reuses XmlInteger unchanged. Its constructors set the same facets, and
 * each static conversion helper forwards to the XmlInteger method of the same name, so validation
 * still accepts only Integer objects.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

public class XmlInt extends XmlInteger {

    /* *** STATIC SECTION *** */
    private static final XmlInt singelton = new XmlInt();
    public static DataType getInstance() {
        return singelton;
    }
    
    /* *** NON STATIC SECTION *** */
    
    /* *** C'TORS *** */
    public XmlInt() {
    }
    public XmlInt(int total) {
        setTotalDigits(total);
    }
    public XmlInt(String pat) throws IllegalValueException {
        setPattern(pat);
    }
    /**
     * InclusiveCN sets both bounds as inclusive; any other RangeType sets both as exclusive, e.g.
     * min 1 and max 5 exclusive accept 2 through 4.
     */
    public XmlInt(long min, long max, RangeType type) {
        if (type == RangeType.InclusiveCN) {
            setMinInclusive(min);
            setMaxInclusive(max);
        } else {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }

    /* *** CONVERSION *** */
    public static int toInt(String text) throws IllegalValueException {
        return XmlInteger.toInteger(text);
    }
    public static Integer toIntObject(Object value) throws IllegalValueException {
        return XmlInteger.toIntegerObject(value);
    }
    public static Object toObject(int number) {
        return XmlInteger.toObject(number);
    }
    public static Object toObject(long number) {
        return XmlInteger.toObject(number);
    }
    public static Object toObject(short number) {
        return XmlInteger.toObject(number);
    }
    public static Object toObject(float number) {
        // float and double go through XmlInteger.toObject, which truncates toward zero, so 2.9f
        // becomes 2.
        return XmlInteger.toObject(number);
    }
    public static Object toObject(double number) {
        return XmlInteger.toObject(number);
    }
    public static boolean isNull(int data) {
        return XmlInteger.isNull(data);
    }
}
