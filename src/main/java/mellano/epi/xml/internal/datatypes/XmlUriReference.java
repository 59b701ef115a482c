package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

import java.net.URL;

/**
 * This class represents the W3C Schema uriReference data type, and provides
 * simple and intuitive facet support to control the lengthes, formats, and value ranges.
 *
 */

public class XmlUriReference extends XmlAnyURI
{
	private static final XmlUriReference singleton = new XmlUriReference();
	
	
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

	public XmlUriReference() { }

	/** 
	 * Construct a new instance of this data type, and set the length facet.
	 */

	public XmlUriReference(int len) { setLength( len ); }


	/**
	 * Construct a new instance of this data type, and set the minLength and maxLength facets.
	 */

	public XmlUriReference(int min,int max)
	{
		setMinLength( min );
		setMaxLength( max );
	}

	public XmlUriReference(String pat)
	throws IllegalValueException
	{
		setPattern( pat );
	}	

	
	public static String toUriReference(String value)
		throws IllegalValueException
	{
		// Same conversion and checks as anyURI.
		return toAnyURI(value);
	}
	
	
	public static String toUriReferenceObject(Object value) throws IllegalValueException 
	{
		if(value == null)
		{
			// Null is refused with EpiIllegalArgumentException before toString is called.
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN,"value"));
		}
		
		// Any object is checked through its string form, under the anyURI rules.
		return XmlAnyURI.toAnyURI(value.toString());		
	}

	
	public static Object toObject(String value)
	{
		return XmlAnyURI.toObject(value);
	}
	
	public static Object toObject(URL value)
	{
		// The URL's string form goes through XmlString, not XmlAnyURI; a null URL throws
		// NullPointerException.
		return XmlString.toObject(value.toString());
	}
	
    /**
     * Test if URI reference value is equal to the null value.
     */
    public static boolean isNull(Object data){
        return XmlAnyURI.isNull(data);
    }
    
	
}
