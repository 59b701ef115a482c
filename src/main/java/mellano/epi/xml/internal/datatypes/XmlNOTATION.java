package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * XML compliant NOTATION type
 *
 * @epi.doc 
 */
public class XmlNOTATION extends XmlQName
	{
	/**
	 * Try to construct a new XmlNOTATION
	 */
	public XmlNOTATION()
		{
		// There is no validate override: values are checked by XmlQName.validate.
		super();
		}
	/**
	 * Try to construct a new XmlNOTATION
	 * @param len the length facet
	 */
	public XmlNOTATION(int len)
		{
		super();
		setLength(len);
		}
	/**
	 * Try to construct a new XmlNOTATION
	 * @param min the minLength facet
	 * @param max the maxLength facet
	 */
	public XmlNOTATION(int min, int max)
		{
		super();
		setMinLength(min);
		setMaxLength(max);
		}
	/**
	 * Try to construct a new XmlNOTATION
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlNOTATION(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}
	
	
	
    /**
     * convert String to NOTATION
     *
     * @param str input
     * @return the input unchanged
    * @epi.export
     * @epi.doc 
     */
	public static String toNOTATION( String str )
		throws IllegalValueException
		{
		// Returns the input as given: null passes through and no QName check is made.
		return str;
		}

	/**
	 * Convert object to NOTATION 
	 * @param value value to be converted 
	 * @return String value of <i>value</i>
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
     * @epi.doc 
	 */
	public static String toNOTATIONObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// Uses toString directly. The result equals going through toNOTATION, since that returns
		// its argument.
		return value.toString();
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
		// Mapped through XmlNormalizedString, so the result follows the normalizedString mapping.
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
	 * Shared facet-free instance built at class load. Facets set on it affect every getInstance
	 * caller.
	 */
	private static final XmlNOTATION singelton = new XmlNOTATION();
    
    /**
     * Checks whether the value is null
     */
	public static boolean isNull(Object data)
	    {
	    if( data == null ) return true;
	    return false;
	    }
	
	}
