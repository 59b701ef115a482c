package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * XML compliant NMTOKEN type
 *
 * @epi.doc 
 */
public class XmlNMTOKEN extends XmlToken
	{
	/**
	 * Try to construct a new XmlNMTOKEN
	 */
	public XmlNMTOKEN()
		{
		super();
		}
	/**
	 * Try to construct a new XmlNMTOKEN
	 * @param len the length facet
	 */
	public XmlNMTOKEN(int len)
		{
		super();
		setLength(len);
		}
	/**
	 * Try to construct a new XmlNMTOKEN
	 * @param min the minLength facet
	 * @param max the maxLength facet
	 */
	public XmlNMTOKEN(int min, int max)
		{
		super();
		setMinLength(min);
		setMaxLength(max);
		}
	/**
	 * Try to construct a new XmlNMTOKEN
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlNMTOKEN(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}
	
	
	
	/**
	 * A null value counts as valid. Any non-String fails without reaching the XmlToken checks.
	 */
	public boolean validate(Object obj)
		{
		if( obj == null ) return true;
		if( obj instanceof java.lang.String )
			{
			String value = (String)obj;
			// an NMTOKEN may not contain spaces
			if( value.indexOf((int)' ') != -1 ) return false;
			// Only the ordinary space is rejected above. Tabs and all other rules and facets are
			// left to XmlToken.validate.
			return super.validate(obj);
			}
		return false;
		}

	
	
    /**
     * convert String to NMTOKEN
     *
     * @param str input
     * @return the input unchanged
    * @epi.export
     * @epi.doc 
     */
	public static String toNMTOKEN( String str )
		throws IllegalValueException
		{
		// No validation or trimming is done: a value with spaces, or null, is returned unchanged.
		return str;
		}

	/**
	 * Convert object to NMTOKEN 
	 * @param value value to be converted 
	 * @return String value of <i>value</i>
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
     * @epi.doc 
	 */
	public static String toNMTOKENObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// The value goes through toString, so an Integer 42 yields "42".
		return toNMTOKEN(value.toString());
		}


	/**
	 * Convert a String (XML format) to internal representation (Java type) of the value 
	 * @param str String whos sequence of characters represents the external XML value of the object 
	 * @return Java resprentaion of the data according to the type mapping 
	* @epi.export
     * @epi.doc 
	 */
	public static Object toObject(String str)
		{
		// The mapping is the normalizedString one, which in turn delegates to XmlString.toObject.
		return XmlNormalizedString.toObject(str);
		}

	/**
	 * Return singelton instance of this datatype
	 */
	public static DataType getInstance()
		{
		return singelton;
		}
	
	/**
	 * Built once at class load with no facets. Every getInstance caller shares it, so facets set
	 * on it affect them all.
	 */
	private static final XmlNMTOKEN singelton = new XmlNMTOKEN();
    
    /**
     * Checks whether the value is null
     */
	public static boolean isNull(Object data)
	    {
	    if( data == null ) return true;
	    return false;
	    }
	
	}
