package mellano.epi.xml.internal.datatypes;

import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 * This class represents the W3C Schema unsignedShort data type, and provides
 * simple and intuitive facet support to control the lengthes, formats, and value ranges.
 *
 */
public class XmlUnsignedShort extends XmlInteger
{    
    /**
     * Held as a long so the same bound works with the long setters; values are Integers because
     * 65535 exceeds a short's 32767.
     */
    private static final long maxUnsignedShort = 0xFFFF; // 0xFFFF == 65535
    private static final XmlUnsignedShort singleton = new XmlUnsignedShort(); 
	/**
	 * Gets the sinleton instance of this data type.
	 */

	public static DataType getInstance()
	{
		return singleton;
	}

	/**
	 * Construct a new instance of this data type.
	 */

	public XmlUnsignedShort() { }

	/**
	 * Construct a new instance of this data type, and set the totalDigits facet.
	 */

	public XmlUnsignedShort(int total) { setTotalDigits( total ); }


	public XmlUnsignedShort(String pat) throws IllegalValueException { setPattern( pat ); }

	/**
	 * Construct a new instance of this data type, and set the min and max value range.
	 */

	public XmlUnsignedShort(long min , long max, RangeType type)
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
        // Bounds outside 0..65535 clear the facet rather than throw; 65536 leaves that bound
        // unset.
        if(len < 0 || len > maxUnsignedShort)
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
        if(len < 0 || len > maxUnsignedShort)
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
        if(len < 0 || len > maxUnsignedShort)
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
        if(len < 0 || len > maxUnsignedShort)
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
		// Only an Integer passes; a Short or Long of the same value returns false.
		if(obj instanceof Integer)
		{
			Integer val = (Integer) obj;
			if(val < 0 || val > maxUnsignedShort)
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

	public static int toUnsignedShort(String value)
		throws IllegalValueException
	{				
        return toInteger(value);
	}
	
	
	public static Integer toUnsignedShortObject(Object value)
		throws IllegalValueException
	{        
        // Any object is read through its string form, so Long 42 becomes "42"; a null value throws
        // NullPointerException here.
        return XmlInteger.toIntegerObject(value.toString());
	}

	/**
	 * Converts an unsignedShort to a java.lang.String
	 */
	public static Object toObject(short value)
	{
		return XmlInteger.toObject(value);		
	}    
	
	
	/**
     * Converts a byte to unsignedShort
     */
	public static Object toObject(byte value)
	{
		Byte val = JdkCompatibilityHelperFactory.get().makeByte(value);        
		// A byte widens with its sign, so (byte)0xFF gives -1, not 255.
		return XmlInteger.toObject(val.shortValue());
	}
    
	/**
     * Converts a long to unsignedShort
     */
	public static Object toObject(long value)
	{
        Long val = JdkCompatibilityHelperFactory.get().makeLong(value);        
		// intValue keeps the low 32 bits: 70000L gives 70000 and 40000L gives 40000, so values
		// above 32767 stay positive.
		return XmlInteger.toObject(val.intValue());
	}
    
    /**
     * Converts an float to unsignedShort
     */
	public static Object toObject(float value)
	{
		Float val = JdkCompatibilityHelperFactory.get().makeFloat(value);        
		// The float is truncated to an int: 3.9f gives 3 and 70000.5f gives
		// 70000.
		return XmlInteger.toObject(val.intValue());
	}
    
    /**
     * Converts an double to unsignedShort
     */
	public static Object toObject(double value)
	{
		Double val = JdkCompatibilityHelperFactory.get().makeDouble(value);        
		return XmlInteger.toObject(val.intValue());
	}
	
	
    /**
     * Test if unsigned short value is equal to the null value.
     */
    public static boolean isNull(short val){
        // Takes a short and uses the XmlInteger null test.
        return XmlInteger.isNull(val);
    }
    
}
