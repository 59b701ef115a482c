/*
 * Parses and formats XML time-of-day values as java.util.Date. The zone comes from the
 * TimeZonePolicy that XmlGrammarManagerFactory supplies, read again on each call. Parsing branches
 * on whether the text carries a '+' or '-' offset. Formatting chooses its pattern and zone by
 * policy, and only the visible-zone policy writes an offset. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between calls. The range constructors pass straight
 * to XmlDateTime.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TimeManagerFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.TimeZonePolicy;
import mellano.epi.xml.XmlGrammarManagerFactory;
import mellano.epi.xml.internal.DataType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * XML Time Data Type.
 */
public class XmlTime extends XmlDateTime {
    private static final XmlTime singelton = new XmlTime();

    public static DataType getInstance() { return singelton; }

    public XmlTime() {}
    
    public XmlTime(String pat) throws IllegalValueException {
        super(pat);
    }

    public XmlTime(Calendar min, Calendar max, RangeType type) {
        super(min, max, type);
    }

    public XmlTime(Date min, Date max, RangeType type) {
        super(min, max, type);
    }

    /**
     * The method dispatches by runtime type. Anything other than a Date or Calendar, including
     * null, throws EpiIllegalArgumentException.
     */
    public String toString(Object obj) {
        if (obj != null) {
            if (obj instanceof Date) {
                return toString((Date) obj);
            } else if (obj instanceof Calendar) {
                return toString((Calendar) obj);
            }
        }
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    }

    /**
     * The null check runs first because toTime has none; without it, str.indexOf inside toTime
     * would fail on null.
     */
    public Object valueOf(String str) throws IllegalValueException {
        if (str == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        }
        return toTime(str);
    }

    public static Date toTime(String str) throws IllegalValueException {
        DateFormat df = null;

        try {
            // With no '+' or '-' there is no numeric offset, so the zone comes from the time zone
            // policy, unless a trailing 'Z' marks the time as UTC:
            // 0 is UTC, 1 is the JVM default zone and 2 is the TimeManager zone. Any other value
            // leaves the formatter on its own default zone. The result is a time on the epoch day
            // in that zone.
            if (str.indexOf("+") < 0 && str.indexOf("-") < 0) {
                // 00:00:00
                df = new SimpleDateFormat("HH:mm:ss");
                TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
                TimeZone tz = null;
                switch (policy.value) {
                    case TimeZonePolicy.UTCTimeZoneEnumValCN:
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        break;

                    case TimeZonePolicy.TimeZoneVisibleEnumValCN:
                        df.setTimeZone(Calendar.getInstance().getTimeZone());
                        break;

                    case TimeZonePolicy.ManagedTimeZoneEnumValCN:
                        df.setTimeZone(TimeManagerFactory.get().getTimeZone());
                        break;

                    default:
                        break;
                }
                // A trailing 'Z' overrides whatever zone the policy chose. parseObject stops at
                // the end of "HH:mm:ss" and ignores the rest of the text, so "12:30:00Z" is read
                // as 12:30:00 UTC.
                if (str.endsWith("Z"))
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                // 00:00:00-00:00
                StringBuffer buf = new StringBuffer(str);
                // Removes the colon from the offset so that the RFC 822 'Z' pattern can read it:
                // "10:15:00-05:00" becomes "10:15:00-0500".
                if (buf.length() >= 3 && buf.charAt(buf.length() - 3) == ':')
                    buf.deleteCharAt(buf.length() - 3);
                // str is reassigned here, so an error message after this point shows the text
                // without the colon.
                str = buf.toString();
                df = new SimpleDateFormat("HH:mm:ssZ");
            }
            // The parsed Date carries no date fields, so it falls on the epoch day in the chosen
            // zone.
            return (Date) df.parseObject(str);
        } catch (NumberFormatException nfe) {
            throw new IllegalValueException(Msg.def.get(Msg.errInvalidTimeCN, str), nfe);
        } catch (ParseException e) {
            throw new IllegalValueException(Msg.def.get(Msg.errInvalidTimeCN, str), e);
        }
    }

    /**
     * A Date is returned unchanged; any other value is converted through its toString text and
     * parsed by toTime.
     */
    public static Date toTimeObject(Object value) throws IllegalValueException {
        if (value == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
        else if (value instanceof Date)
            return (Date) value;
        else
            return toTime(value.toString());
    }

    public static String toString(Date date) {
        if (date == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "cal"));
        }

        SimpleDateFormat df = null;
        // The policy is read on each call, so a change to it takes effect on the next format.
        TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
        switch (policy.value) {
            case TimeZonePolicy.UTCTimeZoneEnumValCN:
                // 00:00:00
                df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.format(date);

            case TimeZonePolicy.TimeZoneVisibleEnumValCN: {
                // 00:00:00-00:00
                df = new SimpleDateFormat("HH:mm:ssZ");
                df.setTimeZone(Calendar.getInstance().getTimeZone());
                StringBuffer buf = new StringBuffer(df.format(date));
                // Inserts a colon before the last two characters of the offset, so "14:00:00+0530"
                // becomes "14:00:00+05:30".
                buf.insert(buf.length() - 2, ':');
                return buf.toString();
            }

            case TimeZonePolicy.ManagedTimeZoneEnumValCN:
                // time zone is set in TimeManagerFactory
                df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeManagerFactory.get().getTimeZone());
                return df.format(date);

            case TimeZonePolicy.NoTimeZoneEnumValCN:
                // time zone is NOT specified
                df = new SimpleDateFormat("HH:mm:ss");
                // No zone is set here, so the formatter uses the JVM default zone.
                return  df.format(date);

            default:
                // An unknown policy value throws here, while toTime falls through to its default
                // branch for the same value.
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "TimeZonePolicy"));
        }
    }

    /**
     * The Calendar's own zone is ignored because only cal.getTime() is formatted, under the zone
     * the policy picks.
     */
    public static String toString(Calendar cal) {
        if (cal == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "cal"));
        }

        SimpleDateFormat df = null;
        TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
        switch (policy.value) {
            case TimeZonePolicy.UTCTimeZoneEnumValCN:
                // 00:00:00
                df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.format(cal.getTime());

            case TimeZonePolicy.TimeZoneVisibleEnumValCN: {
                // 00:00:00-00:00
                df = new SimpleDateFormat("HH:mm:ssZ");
                df.setTimeZone(Calendar.getInstance().getTimeZone());
                StringBuffer buf = new StringBuffer(df.format(cal.getTime()));
                buf.insert(buf.length() - 2, ':');
                return buf.toString();
            }

            case TimeZonePolicy.ManagedTimeZoneEnumValCN:
                // time zone is set in TimeManagerFactory
                df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeManagerFactory.get().getTimeZone());
                return df.format(cal.getTime());

            case TimeZonePolicy.NoTimeZoneEnumValCN:
                // time zone is NOT specified
                df = new SimpleDateFormat("HH:mm:ss");
                return  df.format(cal.getTime());

            default:
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "TimeZonePolicy"));
        }
    }

    public static boolean isNull(Object data) {
        if (data == null)
            return true;
        else
            return false;
    }

    public static boolean isNull(long data) {
        // The long check is delegated to XmlLong.isNull.
        return XmlLong.isNull(data);
    }

    /**
     * convert passes the text to toTime directly, without the null check that valueOf performs.
     */
    public Object convert(String str) throws IllegalValueException {
        return toTime(str);
    }
}
