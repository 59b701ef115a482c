package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.Regexp;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * XmlGDay <br /> <br /> Description:<br /> 
 * Provides XML representation of xs:gDay.  
 * This class makes use of java.util.Date and java.util.Calendar classes
 * in order to represent day in the standard date format. 
 */
public class XmlGDay
    extends DataType
{
    /**
     * The default instance for the class.
     */
    private static final XmlGDay singelton = new XmlGDay();
    /**
     * Get the default instance of the class.
     */
    public static DataType getInstance() { return singelton; }
    
    /**
     * Integer.MIN_VALUE and Integer.MAX_VALUE are only initial values. A bound counts in
     * checkFacets only while its facet flag is set, so clearing a facet leaves the old number here
     * but stops it being checked.
     */
    private int minInclusive = Integer.MIN_VALUE;
    private int minExclusive = Integer.MIN_VALUE;
    private int maxInclusive = Integer.MAX_VALUE;
    private int maxExclusive = Integer.MAX_VALUE;
    private Regexp pattern = null;

    /* ------------------------------------------------------------ */
    /** Constructor.
     * Instantiate an instance of the class with no constraings.
     */
    public XmlGDay() {}

    /* ------------------------------------------------------------ */
    /** Constructor.
     * Instantiate an instance of the class.
     * @param pat The regular expression string.
     * @throws IllegalValueException Thrown if pat is not a valid pattern.
     */
    public XmlGDay(String pat)
	throws IllegalValueException
    {
	this.setPattern(pat);
    }

    /* ------------------------------------------------------------ */
    /** Constructor.
     * Instantiate an instance of the class.
     * @param min The minimum value.
     * @param max The maximum value.
     * @param type The type of range (i.e. inclusive, exclusive).
     * @throws IllegalValueException Thrown if min or max is not a valid
     * value.
     */
    public XmlGDay(int min, int max, RangeType type)
	throws IllegalValueException
    {
	// Any RangeType other than InclusiveCN gives exclusive bounds. Each setter checks its own
	// argument and throws before the next setter runs.
	if (type == RangeType.InclusiveCN)
	{
	    this.setMinInclusive(min);
	    this.setMaxInclusive(max);
	}
	else
	{
	    this.setMinExclusive(min);
	    this.setMaxExclusive(max);
	}
    }

    /* ------------------------------------------------------------ */
    /** Represent an object as a string.
     * Return the object in XML format.
     * @return string.
     */
    public String toString(Object obj)
    {
	// The "00" pattern pads to at least two digits. For example, 5 becomes "---05" and 31 becomes
	// "---31". A value of 123 is not cut and gives "---123".
	final DecimalFormat df = new DecimalFormat("00");
	final StringBuffer buf = new StringBuffer("---");
	
	if (obj == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"obj"}));
	// DecimalFormat.format(Object) accepts only Number values. Any other non-null object makes it
	// throw IllegalArgumentException.
	buf.append(df.format(obj));
	
	return buf.toString();
    }

    /* ------------------------------------------------------------ */
    /** Write string to an output stream.
     * Writes an object to the output stream <code>stream</code> in XML format.
     * The method is used to write data nodes.
     * @param stream The stream to write to.
     * @param obj The object to write.
     * @param enc The encoding of the stream.
     * @throws IllegalValueException Thrown if the object cannot be written.
     */
    public void marshall(OutputSource stream, Object obj, XmlEncoding enc)
	throws IllegalValueException
    {
	if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"stream"}));
	stream.print(this.toString(obj));
    }

    /* ------------------------------------------------------------ */
    /** Write string to a PrintStream.
     * Writes an object to the output stream <code>stream</code> in XML format.
     * The method is used to write data nodes.
     * @param stream The stream to write to.
     * @param obj The object to write.
     * @param enc The encoding of the stream.
     * @throws IllegalValueException Thrown if the object cannot be written.
     */
    public void marshall(PrintStream stream, Object obj, XmlEncoding enc)
	throws IllegalValueException
    {
	if (stream == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"stream"}));
	stream.print(this.toString(obj));
    }

    
    /* ------------------------------------------------------------ */
    private boolean checkFacets(int val)
    {
	// The fixed range check runs first, so no facet or pattern is looked at for values outside
	// 1..31.
	if (val < 1 || val > 31) return false;
	if (this.getFacetFlag(Facet.minInclusiveCN)  && val < this.getMinInclusive()) return false;
	if (this.getFacetFlag(Facet.maxInclusiveCN)  && val > this.getMaxInclusive()) return false;
	if (this.getFacetFlag(Facet.minExclusiveCN)  && val <= this.getMinExclusive()) return false;
	if (this.getFacetFlag(Facet.maxExclusiveCN)  && val >= this.getMaxExclusive()) return false;
	if (this.getFacetFlag(Facet.patternCN))
	{
	    final DecimalFormat df = new DecimalFormat("00");
	    final StringBuffer buf = new StringBuffer("---");
	    
	    buf.append(df.format(Integer.valueOf(val)));
	    // The pattern passes if it matches either the lexical form or the bare number. With val 5,
	    // both "---05" and "5" are tried.
	    if (!pattern.match(buf.toString()) &&
		!pattern.match(String.valueOf(val)))
		return false;
	}
	return true;
    }
    
    /* ------------------------------------------------------------ */
    /**
     * Validate an object.
     * @param obj The object to validate.
     * @return True if the object is valid.
     */
    public boolean validate(Object obj)
    {
	// Only Integer values pass. A Long or a String holding a valid day still returns false, so
	// callers must go through toGDayObject or valueOf first.
	if (!(obj instanceof Integer)) return false;
	Integer val = (Integer)obj;
	return this.checkFacets(val.intValue());
    }


    // Facets
    // - minInclusive
    public int getMinInclusive()
    { return minInclusive; }
    public void setMinInclusive(int min)
	throws IllegalValueException
    {
	// Integer.MIN_VALUE means "remove this facet" and is not a real bound. Any other value must
	// lie in 1..31, or the call throws and the flag and field are left unchanged. The other three
	// bound setters follow the same rule with their own sentinel.
	if (min == Integer.MIN_VALUE)
	    this.clearFacetFlag(Facet.minInclusiveCN);
	else if ( min <= 0 || min >= 32 )
	    throw new IllegalValueException(Msg.def.get(Msg.errNotDayCN,new String [] {Integer.toString(min)}));
	else
	{
	    this.setFacetFlag(Facet.minInclusiveCN, true);
	    minInclusive = min;
	}
    }

    // - minExclusive
    public int getMinExclusive()
    { return minExclusive; }
    public void setMinExclusive(int min)
	throws IllegalValueException
    {
	if (min == Integer.MIN_VALUE)
	    this.clearFacetFlag(Facet.minExclusiveCN);
	
	else if ( min <= 0 || min >= 32)
	    throw new IllegalValueException(Msg.def.get(Msg.errNotDayCN,new String [] {Integer.toString(min)}));
	
	else
	{
	    this.setFacetFlag(Facet.minExclusiveCN, true);
	    minExclusive = min;
	}
    }

    // - maxInclusive
    public int getMaxInclusive()
    { return maxInclusive; }
    public void setMaxInclusive(int max)
	throws IllegalValueException
    {
	if (max == Integer.MAX_VALUE)
	    this.clearFacetFlag(Facet.maxInclusiveCN);

	else if ( max <= 0 || max >= 32)
	    throw new IllegalValueException(Msg.def.get(Msg.errNotDayCN,new String [] {Integer.toString(max)}));
	
	else
	{
	    this.setFacetFlag(Facet.maxInclusiveCN, true);
	    maxInclusive = max;
	}
    }
	
    // - maxExclusive
    public int getMaxExclusive()
    { return maxExclusive; }
    public void setMaxExclusive(int max)
	throws IllegalValueException
    {
	if (max ==  Integer.MAX_VALUE)
	    this.clearFacetFlag(Facet.maxExclusiveCN);

	else if ( max <= 0 || max >= 32)
	    throw new IllegalValueException(Msg.def.get(Msg.errNotDayCN,new String [] {Integer.toString(max)}));
	
	else
	{
	    this.setFacetFlag(Facet.maxExclusiveCN, true);
	    maxExclusive = max;
	}
    }
	
    // - length
    // Does not make sense in this context.

    // - maxLength
    // Does not make sense in this context.
    
    // - minLength
    // Does not make sense in this context.
    
    // - patern
    public String getPattern()
    { return pattern.getPattern();}
    /**
     * A null pattern only clears the flag. Any other string is compiled by Regexp, which may throw
     * before the field is replaced or the flag is set.
     */
    public void setPattern(String pat)
	throws IllegalValueException
    {
	if (pat == null)
	    this.clearFacetFlag(Facet.patternCN);
	else
	{
	    pattern = new Regexp(pat);
	    this.setFacetFlag(Facet.patternCN, true);
	}
    }

    // - totalDigits
    // Does not make sense in this context.
    
    // - fractionDigits
    // Does not make sense in this context.
    
    // - whitespace
    // Does not make sense in this context.
    

    /* ------------------------------------------------------------ */
    /** Convert a string to a day object
     * Parse the string <code>str</code> and create an object
     * @param str The string to parse.
     * @throws IllegalValueException on error.
     * @return The object value.
     */
    public Object valueOf(String str)
	throws IllegalValueException
    {
	if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"str"}));
	
	return this.convert(str);
    }

    /* ------------------------------------------------------------ */
    /** Convert string of gDay to int.
     * The day is the part after the last '-'.
     * @param str The gDay string.
     * @throws IllegalValueException on error.
     */
    public static int toGDay(String str)
	throws IllegalValueException
    {
	if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"str"}));
	
	int ndx = 0;
	
	try
	{
	    // With no '-' present, ndx is -1, so the whole string is parsed. For example, "7" gives 7
	    // and "---05" gives 5.
	    ndx = str.lastIndexOf("-");
	    // Only a NumberFormatException from here is wrapped as IllegalValueException. An empty
	    // text after the last '-', as in "---", fails this way.
	    return Integer.parseInt(str.substring(ndx + 1)); 
	}
	
	catch (NumberFormatException e) { throw new IllegalValueException(Msg.def.get(Msg.errConvertCN,new String[] {str,"GDay"}),e); }
    }

    /* ------------------------------------------------------------ */
    /** Convert an object to a day object
     * Return the value if it is an Integer, otherwise parse its string form.
     * @param value The value to convert.
     * @throws IllegalValueException on error.
     * @return The object value.
     */
    public static Integer toGDayObject(Object value)
	throws IllegalValueException
    {
	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,new String[] {"value"}));
	// An Integer is returned as it is, with no range check. Anything else is parsed from its
	// toString, so a Long 5 becomes "5" and then 5.
	if (value instanceof Integer) return (Integer)value;
	return JdkCompatibilityHelperFactory.get().makeInteger(toGDay(value.toString()));
    }

    public Object convert(String str)
	throws IllegalValueException
    {
	return JdkCompatibilityHelperFactory.get().makeInteger(toGDay(str));
    }

    public static Object toObject(int val)
    {
        return JdkCompatibilityHelperFactory.get().makeInteger(val);
    }    

    public static Object toObject(long val)
    {
        // intValue keeps only the low 32 bits, so long values outside the int range wrap.
        Long b = JdkCompatibilityHelperFactory.get().makeLong(val);
        return toObject(b.intValue());
    }    
    
    public static Object toObject(short val)
    {
        Short b = JdkCompatibilityHelperFactory.get().makeShort(val);
        return toObject(b.intValue());
    }    
    
    public static Object toObject(byte val)
    {
        Byte b = JdkCompatibilityHelperFactory.get().makeByte(val);
        return toObject(b.intValue());
    }    
    
    public static Object toObject(double val)
    {
        // intValue truncates toward zero, so 12.9 gives 12 and -0.5 gives 0.
        Double b = JdkCompatibilityHelperFactory.get().makeDouble(val);
        return toObject(b.intValue());
    }    

    public static Object toObject(float val)
    {
        Float b = JdkCompatibilityHelperFactory.get().makeFloat(val);
        return toObject(b.intValue());
    }    
    
    public static Object toObject(Date date)
    {
        // Calendar.getInstance uses the default time zone, so the day of month taken from a Date
        // depends on that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return toObject(cal.get(Calendar.DATE));
    }    
    
    public static Object toObject(Calendar calendar)
    {
        return toObject(calendar.get(Calendar.DATE));
    }    

    public static Collection getPossibleFacets()
    {
        ArrayList rtn = new ArrayList();
	rtn.add (Facet.minInclusiveCN);
	rtn.add (Facet.maxInclusiveCN);
	rtn.add (Facet.minExclusiveCN);
	rtn.add (Facet.maxExclusiveCN);
	rtn.add(Facet.patternCN);
	return rtn;
    }

    public static boolean isNull(int data)
    {
	if (Integer.MAX_VALUE >= data
	    && data >= Integer.MIN_VALUE)
	{
	    return false;
	}
	else
	{
	    return true;
	}
    }

    @Override
    public Collection getFacets()
    {
        // Constraints are listed as maxInclusive, minInclusive, minExclusive, maxExclusive, then
        // pattern. This order differs from the order in getPossibleFacets.
        ArrayList rtn = new ArrayList();
	if (this.getFacetFlag(Facet.maxInclusiveCN))
	{
	    Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMaxInclusive());
	    Constraint con = new Constraint(Facet.maxInclusiveCN, intObj);
	    rtn.add (con);
	}
	if (this.getFacetFlag(Facet.minInclusiveCN))
	{
	    Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMinInclusive());
	    Constraint con = new Constraint(Facet.minInclusiveCN, intObj);
	    rtn.add (con);
	}
	if (this.getFacetFlag(Facet.minExclusiveCN))
	{
	    Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMinExclusive());
	    Constraint con = new Constraint(Facet.minExclusiveCN, intObj);
	    rtn.add (con);
	}
	if (this.getFacetFlag(Facet.maxExclusiveCN))
	{
	    Integer intObj=JdkCompatibilityHelperFactory.get().makeInteger(this.getMaxExclusive());
	    Constraint con = new Constraint(Facet.maxExclusiveCN, intObj);
	    rtn.add (con);
	}
	if (this.getFacetFlag(Facet.patternCN))
	{
	    Constraint con = new Constraint(Facet.patternCN, getPattern());
	    rtn.add (con);
	}
	return rtn;
    }

    @Override
    public void setFacet(Facet fct, Object value)
	throws IllegalValueException
    {
	// Any Number is narrowed with intValue before the setter checks it. So 5.9 sets 5, and a Long
	// beyond the int range wraps first.
	if (fct == Facet.minInclusiveCN && value instanceof Number)
	{
	    Number tmp = (Number) value;
	    this.setMinInclusive(tmp.intValue());
	}
	else if (fct == Facet.maxInclusiveCN && value instanceof Number)
	{
	    Number tmp = (Number) value;
	    this.setMaxInclusive(tmp.intValue());
	}
	else if (fct == Facet.minExclusiveCN && value instanceof Number)
	{
	    Number tmp = (Number) value;
	    this.setMinExclusive(tmp.intValue());
	}
	else if (fct == Facet.maxExclusiveCN && value instanceof Number)
	{
	    Number tmp = (Number) value;
	    this.setMaxExclusive(tmp.intValue());
	}
	else if (fct == Facet.patternCN && value instanceof String)
	{
	    this.setPattern((String) value);
	}
	else
	{
	    // This is reached both for facets this type does not support and for a supported facet
	    // given the wrong value type, such as a String for minInclusive.
	    throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, new String[] {fct.toString(), this.getClass().getName()}));
	}
    }
}
