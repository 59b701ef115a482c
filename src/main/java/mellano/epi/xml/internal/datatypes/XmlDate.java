/*
 * Date-only datatype built on XmlDateTime, reusing its range and pattern facets but writing and
 * reading the yyyy-MM-dd form. Both directions read the TimeZonePolicy from
 * XmlGrammarManagerFactory on each call, so the zone applied follows the policy current at that
 * moment. toDate retries the text through a cascade of rewrites that turn shortened offsets into
 * the four-digit form. A new SimpleDateFormat is made per call, so no formatter state is shared
 * between callers.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TimeManagerFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.TimeZonePolicy;
import mellano.epi.xml.XmlGrammarManagerFactory;
import mellano.epi.xml.internal.DataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class XmlDate extends XmlDateTime
{
	private static final XmlDate singelton = new XmlDate();

	public static DataType getInstance()
	{
		return singelton;
	}
	
    /**
     * Construct with no facets set.
     */

    public XmlDate() { super(); }
    /**
     * Construct with a pattern
     * @param pat pattern
     */
    public XmlDate(String pat) throws IllegalValueException { super(pat); }
    /**
     * Construct with a range
     * @param min minimum value
     * @param max maximum value
     * @param type inclusive or exclusive
     */
    public XmlDate(Date min, Date max, RangeType type) { super(min, max, type); }
    /**
     * Construct with a range
     * @param min minimum value
     * @param max maximum value
     * @param type inclusive or exclusive
     */
    public XmlDate(Calendar min, Calendar max, RangeType type) { super(min, max, type); }

    public String toString(Object obj)
    {
    	Date date = null;
    	// A Long is taken as milliseconds since the epoch; null and other types raise
    	// EpiIllegalArgumentException.
    	if (obj instanceof Long) date = new Date(((Long)obj).longValue());
    	else if (obj instanceof Date) date = (Date)obj;
    	else if (obj instanceof Calendar) date = ((Calendar)obj).getTime();
    	else throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
        TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
        SimpleDateFormat df = null;
        switch (policy.value)
        {
            case TimeZonePolicy.UTCTimeZoneEnumValCN: { df = new SimpleDateFormat("yyyy-MM-dd"); df.setTimeZone(TimeZone.getTimeZone("UTC")); return df.format(date); }
            // The Z pattern letter formats the offset as +hhmm, and inserting ':' two characters
            // from the end turns 2020-01-01+0100 into 2020-01-01+01:00.
            case TimeZonePolicy.TimeZoneVisibleEnumValCN: { df = new SimpleDateFormat("yyyy-MM-ddZ"); df.setTimeZone(Calendar.getInstance().getTimeZone()); StringBuffer buf = new StringBuffer(df.format(date)); buf.insert(buf.length() - 2, ':'); return buf.toString(); }
            case TimeZonePolicy.ManagedTimeZoneEnumValCN: { df = new SimpleDateFormat("yyyy-MM-dd"); df.setTimeZone(TimeManagerFactory.get().getTimeZone()); return df.format(date); }
            // No zone is set, so the formatter uses the JVM default zone.
            case TimeZonePolicy.NoTimeZoneEnumValCN: { df = new SimpleDateFormat("yyyy-MM-dd"); return df.format(date); }
            default: throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,"TimeZonePolicy"));
        }
    }
    /**
     * {@inheritDoc}
     */
    public Object valueOf(String str) throws IllegalValueException { return convert(str); }
    /**
     * @param data string containing data
     * @return parsed data
     * @throws IllegalValueException if there is a problem
     */
    public static Date toDate(String data) throws IllegalValueException
    {
    	if (data == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "data"));
        TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
        SimpleDateFormat df = new SimpleDateFormat();
        // Lenient parsing lets out-of-range fields roll over, so 2020-02-30 is read as a March
        // date instead of failing.
        df.setLenient(true);
        int len = data.length();
        // Text of up to 10 characters, or 11 ending in 'Z', carries no numeric offset, so its zone
        // comes from the policy; under policies 0 to 2 a 'Z' makes it UTC.
        if (len < 11 || (len == 11 && data.charAt(10) == 'Z'))
        {
            switch (policy.value)
            {
                case TimeZonePolicy.UTCTimeZoneEnumValCN: { df.setTimeZone(TimeZone.getTimeZone("UTC"));                 break; }
                case TimeZonePolicy.TimeZoneVisibleEnumValCN: {   df.setTimeZone(Calendar.getInstance().getTimeZone());        break; }
                case TimeZonePolicy.ManagedTimeZoneEnumValCN: {   df.setTimeZone(TimeManagerFactory.get().getTimeZone());               break; }
                // Any other policy parses the date part at once in the JVM default zone and
                // returns, skipping the offset cascade. A trailing Z is ignored because parsing
                // stops after the date.
                default: {
                	df.applyPattern("yyyy-MM-dd");
                    try
                    {
                        return df.parse(data);
                    }
                    catch (ParseException ex)
                    {
                        throw new IllegalValueException(ex.getMessage(), ex);
                    }
                }
            }
            if (len == 11) df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        Date date = null;
        String data2;
        // try the offset form first, then progressively repaired variants of it
        try
        {
            df.applyPattern("yyyy-MM-ddZ");
            date = df.parse(data);
        }
        catch (ParseException pe1)
        {
            try
            {
                // Appends minutes to an hour-only offset, so 2020-01-01+01 is retried as
                // 2020-01-01+0100.
                date = df.parse(data + "00");
            }
            catch (ParseException pe2)
            {
                try
                {
                    // A 16-character value with a colon at index 13 has an hh:mm offset, and
                    // dropping the colon turns 2020-01-01+01:00 into 2020-01-01+0100. Other
                    // lengths lose their last four characters and gain 00; Math.max keeps the
                    // index from going negative on short text.
                    if (len == 16 && data.charAt(13) == ':') data2 = data.substring(0, 13) + String.valueOf(data.substring(14));
                    else data2 = data.substring(0, Math.max(0, len - 4)) + "00";
                    date = df.parse(data2);
                }
                catch (ParseException pe3)
                {
                    try
                    {
                        // A 12-character value has a one-digit hour, so 2020-01-01+1 becomes
                        // 2020-01-01+0100. Other values have their last three characters replaced
                        // by 00.
                        if (len == 12) data2 = data.substring(0, 11) + "0" + String.valueOf(data.substring(11) + "00");
                        else data2 = data.substring(0, Math.max(0, len - 3)) + "00";
                        date = df.parse(data2);
                    }
                    catch (ParseException pe4)
                    {
                        try
                        {
                            // Last resort parses only the date. DateFormat.parse ignores text
                            // after the match, so any trailing offset is dropped and the
                            // formatter's zone applies.
                            df.applyPattern("yyyy-MM-dd");
                            date = df.parse(data);
                        }
                        catch (ParseException pe5)
                        {
                            // The reported cause is the fourth attempt's exception, not this last
                            // one.
                            throw new IllegalValueException(Msg.def.get(Msg.errInvalidDateCN, pe4.getMessage()), pe4);
                        }
                    }
                }
            }
        }
        return date;
    }
    
    public static Date toDateObject(Object value) throws IllegalValueException
	{
    	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    	if (value instanceof Date) return (Date)value;
    	// Only a Date passes through; a Calendar, Long or any other object is turned to text and
    	// parsed like a string.
    	return toDate(value.toString());
	}

    /**
     * {@inheritDoc}
     */
    public Object convert(String str) throws IllegalValueException
    {
        return toDate(str);
    }
    public static boolean isNull(Object data)
    {
    	if (data == null) return true; 
    	return false;
    }
    public static boolean isNull(long data)
    {
    	return XmlLong.isNull(data);
    }
}
