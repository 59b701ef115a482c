package mellano.epi.xml.internal.datatypes;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 * This class represents the W3C Schema unsignedInt data type, and provides
 * simple and intuitive facet support to control the lengthes, formats, and value ranges.
 *
 */
public class XmlUnsignedInt extends XmlLong
{
    /**
     * 4294967295 is the largest 32-bit unsigned value and does not fit an int, hence the long
     * constant with the L suffix. Being a compile-time constant, it is set before the singleton is
     * built.
     */
    private static final long maxUnsignedInt  = 0xffffffffL;    
    private static final XmlUnsignedInt singleton = new XmlUnsignedInt();

	/**
	 * Gets the singleton instance of this data type.
	 */

	public static DataType getInstance()
	{
		return singleton;
	}

	/**
	 * Construct a new instance of this data type.
	 */

	public XmlUnsignedInt() { }

	/**
	 * Construct a new instance of this data type, and set the totalDigits facet.
	 */

	public XmlUnsignedInt(int total) { setTotalDigits( total ); }


	public XmlUnsignedInt(String pat) throws IllegalValueException { setPattern( pat ); }

	/**
	 * Construct a new instance of this data type, and set the min and max value range.
	 */

	public XmlUnsignedInt(long min,long max,RangeType type)
	{
		if (type==RangeType.InclusiveCN) {
			setMinInclusive( min );
			setMaxInclusive( max );
		} else {
			setMinExclusive( min );
			setMaxExclusive( max );
		}
		
	}

     /**
     * {@inheritDoc}
     */    
    public void setMinInclusive(long len)
    {
        // Bounds outside 0..4294967295 clear the facet instead of throwing; -1 or 4294967296
        // leaves that bound unset.
        if(len < 0 || len > maxUnsignedInt)
        {
            clearFacetFlag(Facet.minInclusiveCN);
        }
        else
        {
            super.setMinInclusive(len);
        }        
    }

    /**
     * {@inheritDoc}
     */
    public void setMinExclusive(long len)
    {
        if(len < 0 || len > maxUnsignedInt)
        {
            clearFacetFlag(Facet.minExclusiveCN);
        }
        else
        {
            super.setMinExclusive(len);
        }        
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxInclusive(long len)
    {
        if(len < 0 || len > maxUnsignedInt)
        {
            clearFacetFlag(Facet.maxInclusiveCN);
        }
        else
        {
            super.setMaxInclusive(len);
        }        
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxExclusive(long len)
    {
        if(len < 0 || len > maxUnsignedInt)
        {
            clearFacetFlag(Facet.maxExclusiveCN);
        }
        else
        {
            super.setMaxExclusive(len);
        }        
    }

    /**
     * {@inheritDoc}
     */
	public boolean validate(Object obj)
	{
		// Only a Long passes; an Integer such as 5 returns false even though it is in range.
		if(obj instanceof Long)
		{
			Long val = (Long) obj;
			
			if(val < 0 ||val > maxUnsignedInt)
			{
				return false;
			}
			else
			{
				return super.validate(obj);
			}
		}
		
		return false;
			
	}
	
	public static long toUnsignedInt(String value)
		throws IllegalValueException
	{				
        // Parses as a long; the 0..4294967295 range is left to validate.
        return toLong(value);
	}
	
	public static Long toUnsignedIntObject(Object value)
		throws IllegalValueException
	{
        return XmlLong.toLongObject(value);
	}

	/**
	 * Converts an unsignedInt to a java.lang.String
	 */
	public static Object toObject(int value)
	{
		// An int reaches only 2147483647, so values in the upper half of the range need the long
		// overload.
		return XmlLong.toObject(value);
	}
    
	/**
	 * Converts an unsignedInt to a java.lang.String
	 */
	public static Object toObject(long value)
	{
		return XmlLong.toObject(value);
	}
	
	/**
	 * Converts a short to a java.lang.String
	 */
	public static Object toObject(short value)
	{
		return XmlLong.toObject(value);
	}
	
	/**
	 * Converts a float to a java.lang.String
	 */
	public static Object toObject(float value)
	{
		return XmlLong.toObject(value);
	}
		
	/**
	 * Converts a double to a java.lang.String
	 */
	public static Object toObject(double value)
	{
		return XmlLong.toObject(value);
	}

    /**
     * Test if unsigned int value is equal to the null value.
     */
    public static boolean isNull(int val){
        // Takes an int and uses the XmlLong null test.
        return XmlLong.isNull(val);
    }
    
}
