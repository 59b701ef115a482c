package mellano.epi.xml.internal.datatypes;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;

/**
 * This class represents the W3C Schema unsignedByte data type, and provides
 * simple and intuitive facet support to control the lengthes, formats, and value ranges.
 *
 */
public class XmlUnsignedByte extends XmlShort
{
	/**
	 * maxUnsignedByte is a compile-time constant, so the singleton built before its declaration
	 * still sees 255.
	 */
	private static final XmlUnsignedByte singleton = new XmlUnsignedByte();
    private static final long maxUnsignedByte = 255;
    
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

	public XmlUnsignedByte() { }

	/**
	 * Construct a new instance of this data type, and set the totalDigits facet.
	 */

	public XmlUnsignedByte(int total) { setTotalDigits( total ); }

	
	public XmlUnsignedByte(String pat) throws IllegalValueException { setPattern( pat ); }

	/**
	 * Construct a new instance of this data type, and set the min and max value range.
	 */

	public XmlUnsignedByte(long min , long max,RangeType type)
		throws IllegalValueException
	{
		// Any type other than InclusiveCN, null included, takes the exclusive path, so both bounds
		// are always of the same kind.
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
        // A bound outside 0..255 does not throw. It clears the facet, so no bound of that kind
        // applies: 0 and 255 are kept, while -1 and 256 clear it.
        if(len < 0 || len > maxUnsignedByte)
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
        if(len < 0 || len > maxUnsignedByte)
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
        if(len < 0 || len > maxUnsignedByte)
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
        if(len < 0 || len > maxUnsignedByte)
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
		// Only a Short passes; an Integer or Byte of the same value returns false. The 0..255
		// check runs before the inherited facets.
		if(obj instanceof Short)
		{
			Short val = ((Short) obj);
			
			if(val < 0 || val > maxUnsignedByte)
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

	public static short toUnsignedByte(final String value)
		throws IllegalValueException
	{
		// Parses as a short only; the 0..255 range is checked in validate, not here.
		return toShort(value);				
	}
	
	public static Short toUnsignedByteObject(Object value)
		throws IllegalValueException
	{
		return XmlShort.toShortObject(value);
	}

	/**
	 * Converts an unsignedByte to a java.lang.String
	 */
	public static Object toObject(short value)
	{
		return java.lang.Short.toString(value);		
	}
    
    /**
     * Test if unsigned byte value is equal to the null value.
     */
    public static boolean isNull(short val){
        return XmlShort.isNull(val);
    }
    
}
