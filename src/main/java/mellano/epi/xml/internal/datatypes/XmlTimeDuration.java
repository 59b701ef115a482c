/*
 * Time duration type that reuses XmlDuration for parsing, object conversion and null checks. It
 * adds only range constructors and static helpers under its own names.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.datatypes.Duration;
import mellano.epi.xml.internal.DataType;

/**
 * XML Time Duration Data Type.
 */
public class XmlTimeDuration extends XmlDuration {
    private static final XmlTimeDuration singelton = new XmlTimeDuration();

    public static DataType getInstance() { return singelton; }

    public XmlTimeDuration() {}
    
    public XmlTimeDuration(String pat) throws IllegalValueException {
        setPattern(pat);
    }

    public XmlTimeDuration(Duration min, Duration max, RangeType type) {
        // InclusiveCN sets inclusive bounds and any other range type sets exclusive ones.
        if (type == RangeType.InclusiveCN) {
            setMinInclusive(min);
            setMaxInclusive(max);
        }
        else {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }

    public static Duration toTimDuration(String str) throws IllegalValueException {
        return XmlDuration.toDuration(str);
    }

    /**
     * Null throws EpiIllegalArgumentException. Any other value, including a Duration, is reparsed
     * from its toString text through XmlDuration.toDuration.
     */
    public static Duration toTimDurationObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else
            return XmlDuration.toDuration(value.toString());
    }

    /**
     * The conversion is delegated to XmlDuration.toObject.
     */
    public static Object toObject(Duration str) {
        return XmlDuration.toObject(str);
    }

    public static boolean isNull(Object data) {
        return XmlDuration.isNull(data);
    }

}
