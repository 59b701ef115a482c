/*
 * Byte datatype layered on the integer datatype: text is parsed with Byte.parseByte and boxed
 * through JdkCompatibilityHelperFactory. Values are checked against range, total-digit and pattern
 * facets, whose values and flags live in the superclasses. convert, valueOf and toByteObject all
 * route through toByte, so malformed or out-of-range text surfaces as IllegalValueException.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

public class XmlByte extends XmlInteger
{
	private static final XmlByte singelton = new XmlByte();

	public static DataType getInstance()
	{
		return singelton;
	}
	
    
    public XmlByte()
    {
        super();
    }
    /**
     * Construct with a given number of digits per value
     * @param total number of digits
     */
    public XmlByte(int total)
    {
    	setTotalDigits(total);
    }
    /**
     * Construct with a pattern
     * @param pat pattern
     */
    public XmlByte(String pat) throws IllegalValueException
    {
        setPattern(pat);
    }
    /**
     * Construct with a range
     * @param min minimum value
     * @param max maximum value
     * @param type inclusive or exclusive
     */
    public XmlByte(long min, long max, RangeType type)
    {
        // Any type other than InclusiveCN sets the exclusive pair, so both bounds from one
        // constructor call are of the same kind.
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

    private boolean checkFacets(byte val)
    {
        if (getFacetFlag(Facet.minInclusiveCN)) { if (val < getMinInclusive ()) { return false; } }
        if (getFacetFlag(Facet.maxInclusiveCN)) { if (val > getMaxInclusive ()) { return false; } }
        // Exclusive bounds reject equality: with minExclusive 0 the value 0 fails, while
        // minInclusive 0 lets it pass.
        if (getFacetFlag(Facet.minExclusiveCN)) { if (val <= getMinExclusive ()) { return false; } }
        if (getFacetFlag(Facet.maxExclusiveCN)) { if (val >= getMaxExclusive ()) { return false; } }
        if (getFacetFlag(Facet.patternCN)) { if (!pattern.match(String.valueOf(val))) { return false; } }
        return true;
    }
    /**
     * {@inheritDoc}
     */
    public boolean validate(Object obj)
    {
        if (!(obj instanceof Byte)) return false;
        Byte val = (Byte)obj;
        if (getFacetFlag(Facet.totalDigitsCN))
        {
            // The length of the decimal text counts a minus sign, so with totalDigits 2 the value
            // 12 passes and -12, three characters, fails.
            String str = val.toString();
            if (str.length() > getTotalDigits()) return false;
        }
        return checkFacets(val.byteValue());
    }
    public boolean hasData(Object obj)
    { 
    	if (obj == null) return false;
    	return true;
    }
    /**
     * {@inheritDoc}
     */
    public Object valueOf(String str) throws IllegalValueException
    {
         if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
         // Text out of range or not numeric, such as "128", is reported by toByte as an
         // IllegalValueException.
         return JdkCompatibilityHelperFactory.get().makeByte(toByte(str));
    }
    /**
     * @param str string containing data
     * @return parsed data
     * @throws IllegalValueException if there is a problem
     */
    public static byte toByte(String str) throws IllegalValueException
    {

    	if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        try
        {
            // Parses in radix 10, so "128" or "-129" fall outside the byte range and land in the
            // catch just like non-numeric text.
            return Byte.parseByte(str);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "byte"), e);
        }
    }
    
    public static Byte toByteObject(Object value) throws IllegalValueException
	{
    	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    	// A Byte is returned as given. Other objects go through their toString, so Integer 100
    	// becomes 100 and Integer 300 raises IllegalValueException.
    	if (value instanceof Byte) return (Byte)value;
    	return JdkCompatibilityHelperFactory.get().makeByte(toByte(value.toString()));
	}
    /**
     * {@inheritDoc}
     */
    public Object convert(String str) throws IllegalValueException
    {
    	// A null str reaches toByte and raises EpiIllegalArgumentException, while malformed text
    	// raises IllegalValueException.
    	return JdkCompatibilityHelperFactory.get().makeByte(toByte(str));
    }
    
    public static Object toObject(byte value)
    {
    	return JdkCompatibilityHelperFactory.get().makeByte(value);
    }
    
    public static boolean isNull(byte data)
    {
    	// Every byte lies between Byte.MIN_VALUE and Byte.MAX_VALUE, so this test holds for every
    	// input and the method returns false.
    	if (Byte.MAX_VALUE >= data && data >= Byte.MIN_VALUE) return false;
    	return true; 
    }
    
}
