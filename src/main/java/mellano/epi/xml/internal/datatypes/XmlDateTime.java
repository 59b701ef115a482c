/*
 * Date-time datatype: values may be Date, Calendar or Long milliseconds, are written and read
 * through CalendarFormat, and are checked against optional inclusive and exclusive bounds and a
 * pattern. Each bound is a Date field paired with a facet flag kept by DataType. The setters raise
 * or clear that flag, and validate and getFacets test the flag rather than the field. getInstance
 * hands out one shared instance, so facets set on it apply to all its users. setFacet maps a
 * generic Facet and value onto the typed setters.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.format.CalendarFormat;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.Regexp;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class XmlDateTime extends DataType
{
    /**
     * Bound fields count only while their facet flag is set; clearing a bound with null leaves the
     * old Date here.
     */
    private Date minInclusive = null;
    private Date minExclusive = null;
    private Date maxInclusive = null;
    private Date maxExclusive = null;
    private Regexp pattern = null;

	private static final XmlDateTime singelton = new XmlDateTime();

	public static DataType getInstance()
	{
		return singelton;
	}
	
    /**
     * Construct with no facets set.
     */
    public XmlDateTime() { super(); }
    /**
     * Construct with a pattern
     * @param pat pattern
     */
    public XmlDateTime(String pat) throws IllegalValueException { setPattern(pat); }
    /**
     * Construct with a range
     * @param min minimum value
     * @param max maximum value
     * @param type inclusive or exclusive
     */
    public XmlDateTime(Date min, Date max, RangeType type)
    {
         // Any type other than InclusiveCN sets the exclusive bounds. A null Date clears its side,
         // so one end of the range can stay open.
         if (type == RangeType.InclusiveCN)
        {
            setMinInclusive(min);
            setMaxInclusive(max);
        }
        else
        {
            setMinExclusive(min);
            setMaxExclusive(max);
        }
    }
    /**
     * Construct with a range
     * @param min minimum value
     * @param max maximum value
     * @param type inclusive or exclusive
     */
    public XmlDateTime(Calendar min, Calendar max, RangeType type)
    {
         // getTime is called on both Calendars, so both must be non-null. Their instants are taken
         // as Dates now, so later changes to the Calendars are not seen.
         if (type == RangeType.InclusiveCN)
        {
            setMinInclusive(min.getTime());
            setMaxInclusive(max.getTime());
        }
        else
        {
            setMinExclusive(min.getTime());
            setMaxExclusive(max.getTime());
        }
    }
    public String toString(Object obj)
    {
    	if (obj == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,"obj"));
    	// A Long is read as milliseconds since the epoch, so 0L prints the epoch instant.
    	if (obj instanceof Long) return CalendarFormat.toString(new Date(((Long)obj).longValue()));
    	if (obj instanceof Date) return CalendarFormat.toString((Date)obj);
    	if (obj instanceof Calendar) return CalendarFormat.toString((Calendar)obj);
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,"obj"));
    }
    public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException
    {
    	// Both overloads write exactly what toString gives, so an unsupported object type raises
    	// EpiIllegalArgumentException before anything is printed.
    	if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));
    	stream.print(toString(obj));
    }
    public void marshall(PrintStream stream, Object obj, XmlEncoding encoding) throws IllegalValueException
    {
    	if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "stream"));
    	stream.print(toString(obj));
    }
    /**
     * {@inheritDoc}
     */
    public boolean validate(Object obj)
    {
    	// A null value passes validation; it is hasData that reports it as absent.
    	if (obj == null) return true;
    	Date val;
    	if (obj instanceof Date) val = (Date)obj;
    	else if (obj instanceof Calendar) val = ((Calendar)obj).getTime();
    	else if (obj instanceof Long) val = new Date(((Long)obj).longValue());
    	else return false;
        // Inclusive bounds use before and after, so the bound itself passes; exclusive bounds also
        // reject equality. With maxExclusive at noon, a value exactly at noon fails, while
        // maxInclusive at noon lets it pass.
        if (getFacetFlag(Facet.minInclusiveCN))  { if (val.before(getMinInclusive ())) { return false; } }
        if (getFacetFlag(Facet.maxInclusiveCN))  { if (val.after (getMaxInclusive ())) { return false; } }
        if (getFacetFlag(Facet.minExclusiveCN))  { if (val.before(getMinExclusive ()) || val.equals(getMinExclusive())) { return false; } }
        if (getFacetFlag(Facet.maxExclusiveCN))  { if (val.after (getMaxExclusive ()) || val.equals(getMaxExclusive())) { return false; } }
        // The pattern is matched against CalendarFormat's text for the value, whichever of the
        // three types it arrived as.
        if (getFacetFlag(Facet.patternCN))  { if (!pattern.match(CalendarFormat.toString(val))) { return false; } }
        return true;
    }
    public Date getMinInclusive () { return minInclusive; }
    public void setMinInclusive(Date min)
    {
        if (min == null)
        {
            clearFacetFlag(Facet.minInclusiveCN);
        }
        else
        {
            setFacetFlag(Facet.minInclusiveCN, true);
            minInclusive = min;
        }
    }
    public Date getMinExclusive () { return minExclusive; }
    public void setMinExclusive(Date min)
    {
        if (min == null)
        {
            clearFacetFlag(Facet.minExclusiveCN);
        }
        else
        {
            setFacetFlag(Facet.minExclusiveCN, true);
            minExclusive = min;
        }
    }
    public Date getMaxInclusive () { return maxInclusive; }
    public void setMaxInclusive(Date max)
    {
        if (max == null)
        {
            clearFacetFlag(Facet.maxInclusiveCN);
        }
        else
        {
            setFacetFlag(Facet.maxInclusiveCN, true);
            maxInclusive = max;
        }
    }
    public Date getMaxExclusive () { return maxExclusive; }
    public void setMaxExclusive(Date max)
    {
        if (max == null)
        {
            clearFacetFlag(Facet.maxExclusiveCN);
        }
        else
        {
            setFacetFlag(Facet.maxExclusiveCN, true);
            maxExclusive = max;
        }
    }
    public String getPattern() { return pattern.getPattern(); }
    
    public void setPattern(String pat) throws IllegalValueException
    {
        if (pat == null)
        {
            clearFacetFlag(Facet.patternCN);
        }
        else
        {
            pattern = new Regexp(pat);
            setFacetFlag(Facet.patternCN, true);
        }
    }
    /**
     * {@inheritDoc}
     */
    public Object valueOf(String str) throws IllegalValueException { return convert(str); }
    /**
     * @param str string containing data
     * @return parsed data
     * @throws IllegalValueException if there is a problem
     */
    public static Date toDateTime(String str) throws IllegalValueException
    {
    	// CalendarFormat does the parsing; convert and valueOf both reach it through here.
    	return CalendarFormat.toDate(str);
    }
    
    public static Date toDateTimeObject(Object value) throws IllegalValueException
	{
    	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    	// Only a Date passes through unchanged; a Calendar or Long is turned into text with
    	// toString and parsed.
    	if (value instanceof Date) return (Date)value;
    	return toDateTime(value.toString());
	}

    /**
     * {@inheritDoc}
     */
    public Object convert(String str) throws IllegalValueException
    {
        return toDateTime(str);
    }
    
    public static Object toObject(Calendar value)
    {
    	// A Calendar is kept as its instant only, so its time zone is not carried along.
    	return value.getTime();
    }
    
    public static Object toObject(long value)
    {
    	return new Date(value);
    }
    
    public static Object toObject(Date value)
    {
    	return value;
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasData(Object obj)
    {
        // Only null counts as no data; any other object counts, even one validate would reject.
        return !isNull(obj);
    }
    /**
     * Lists every facet setFacet accepts for this type, whether or not it is set.
     */
    public static Collection getPossibleFacets()
    {
        ArrayList rtn = new ArrayList();
        rtn.add(Facet.minInclusiveCN);
        rtn.add(Facet.maxInclusiveCN);
        rtn.add(Facet.minExclusiveCN);
        rtn.add(Facet.maxExclusiveCN);
        rtn.add(Facet.patternCN);
        return rtn;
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

    /**
     * Only facets whose flag is set are reported, each as a Constraint holding its current value.
     */
    public Collection getFacets()
    {
        ArrayList rtn = new ArrayList();
        if (getFacetFlag(Facet.maxInclusiveCN)) rtn.add(new Constraint(Facet.maxInclusiveCN, getMaxInclusive()));
        if (getFacetFlag(Facet.minInclusiveCN)) rtn.add(new Constraint(Facet.minInclusiveCN, getMinInclusive()));
        if (getFacetFlag(Facet.minExclusiveCN)) rtn.add(new Constraint(Facet.minExclusiveCN, getMinExclusive()));
        if (getFacetFlag(Facet.maxExclusiveCN)) rtn.add(new Constraint(Facet.maxExclusiveCN, getMaxExclusive()));
        if (getFacetFlag(Facet.patternCN)) rtn.add(new Constraint(Facet.patternCN, getPattern()));
        return rtn;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setFacet(Facet fct, Object value) throws IllegalValueException
    {
        // Bounds need a Date and the pattern a String. A Calendar, a Long or a null value falls
        // through to IllegalValueException, so a bound cannot be cleared through this method.
        if (fct == Facet.minInclusiveCN && value instanceof Date) setMinInclusive((Date)value);
        else if (fct == Facet.maxInclusiveCN && value instanceof Date) setMaxInclusive((Date)value);
        else if (fct == Facet.minExclusiveCN && value instanceof Date) setMinExclusive((Date)value);
        else if (fct == Facet.maxExclusiveCN && value instanceof Date) setMaxExclusive((Date)value);
        else if (fct == Facet.patternCN && value instanceof String) setPattern((String)value);
        else throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
    }
}
