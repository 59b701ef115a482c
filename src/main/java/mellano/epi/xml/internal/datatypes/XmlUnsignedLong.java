package mellano.epi.xml.internal.datatypes;

import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 * This class represents the W3C Schema unsignedLong data type, and provides
 * simple and intuitive facet support to control the lengthes, formats, and value ranges.
 *
 */
public class XmlUnsignedLong extends XmlLong
{    
    private static final XmlUnsignedLong singleton = new XmlUnsignedLong();

	/**
	 * Gets the signleton instance of this data type.
	 */

	public static DataType getInstance()
	{
		return singleton;
	}

	/**
	 * Construct a new instance of this data type.
	 */

	public XmlUnsignedLong() { }

	/**
	 * Construct a new instance of this data type, and set the totalDigits facet.
	 */

	public XmlUnsignedLong(int total) { setTotalDigits( total ); }


	public XmlUnsignedLong(String pat) throws IllegalValueException { setPattern( pat ); }

	/**
	 * Construct a new instance of this data type, and set the min and max value range.
	 */

	public XmlUnsignedLong(long min , long max, RangeType type)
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
        // There is no upper check because a long cannot exceed 9223372036854775807, so only
        // negative bounds are cleared instead of applied.
        if(len < 0)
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
        if(len < 0)        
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
        if(len < 0)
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
        if(len < 0)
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
		// Only a Long passes; any other type returns false. Negative values are refused before the
		// inherited facets run.
		if(obj instanceof Long)
		{
			Long val = (Long) obj;
			
			if(val < 0)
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

	public static long toUnsignedLong(String value) 
		throws IllegalValueException
	{				
        // Only parses as a long; the sign check is left to validate.
        return toLong(value);        
		
	}

	public static Long toUnsignedLongObject(Object value)
		throws IllegalValueException
	{
		return XmlLong.toLongObject(value);
	}
	
	/**
	 * Converts an unsignedLong to a java.lang.String
	 */
	public static Object toObject(long value)
	{
		return XmlLong.toObject(value);
	}
    
    
    /**
     * Converts an integer to unsignedLong
     */
	public static Object toObject(int value)
	{
        // The int widens unchanged, so -5 becomes "-5"; no sign check is made here.
        Integer val = JdkCompatibilityHelperFactory.get().makeInteger(value);        
		return XmlLong.toObject(val.longValue());
	}
    
    /**
     * Converts a byte to unsignedLong
     */
	public static Object toObject(byte value)
	{
		Byte val = JdkCompatibilityHelperFactory.get().makeByte(value);        
		// A byte widens with its sign, so (byte)0xFF gives -1, not 255.
		return XmlLong.toObject(val.longValue());
	}
    
	
	/**
     * Converts a float to unsignedLong
     */
	public static Object toObject(float value)
	{
		Float val = JdkCompatibilityHelperFactory.get().makeFloat(value);        
		// longValue truncates toward zero: 3.9f gives 3, NaN gives 0, and values past the long
		// range clamp to its limits.
		return XmlLong.toObject(val.longValue());
	}
	
	/**
     * Converts a double to unsignedLong
     */
	public static Object toObject(double value)
	{
		Double val = JdkCompatibilityHelperFactory.get().makeDouble(value);        
		// Same truncation as the float overload: 2.7 gives 2 and -0.5 gives 0.
		return XmlLong.toObject(val.longValue());
	}
    
    /**
     * Test if unsigned long value is equal to the null value.
     */
    public static boolean isNull(int val){
        // Takes an int and uses the XmlLong null test.
        return XmlLong.isNull(val);
    }

    
}
