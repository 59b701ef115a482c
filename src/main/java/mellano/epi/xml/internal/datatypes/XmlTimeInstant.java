/*
 * Time instant type that inherits validation, formatting and parsing from XmlTime. Its static
 * helpers add a null check and then call XmlTime.toTime, so instants are parsed under the same
 * TimeZonePolicy rules as plain times.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

import java.util.Calendar;
import java.util.Date;

/**
 * XML Time Instant Data Type.
 */
public class XmlTimeInstant extends XmlTime {

    private static final XmlTimeInstant singelton = new XmlTimeInstant();

    public static DataType getInstance() { return singelton; }

    public XmlTimeInstant() {}
    
    public XmlTimeInstant(String pat) throws IllegalValueException {
        super(pat);
    }

    public XmlTimeInstant(Calendar min, Calendar max, RangeType type) {
        super(min, max, type);
    }

    public XmlTimeInstant(Date min, Date max, RangeType type) {
        super(min, max, type);
    }

    public static Date toTimeInstant(String str) throws IllegalValueException {
        // Null is rejected here because XmlTime.toTime has no null check of its own.
        if (str == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        }
        return XmlTime.toTime(str);
    }

    public static Date toTimeInstantObject(Object value) throws IllegalValueException {
        // A Date is returned as is; any other value is converted through its toString text and then parsed by toTime.
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else if (value instanceof Date)
            return (Date) value;
        else
            return toTimeInstant(value.toString());
    }

    public static boolean isNull(Object data) {
        // The null check is delegated to XmlTime.isNull.
        return XmlTime.isNull(data);
    }

    public static boolean isNull(long data) {
        // The long overload is delegated through XmlTime to XmlLong.isNull.
        return XmlTime.isNull(data);
    }

}
