package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * XML compliant normalizedString type
 *
 * @epi.doc 
 */
public class XmlNormalizedString extends XmlString
	{
	/**
	 * Try to construct a new XmlNormalizedString
	 */
	public XmlNormalizedString()
		{
		super();
		}
	/**
	 * Try to construct a new XmlNormalizedString
	 * @param len the length facet
	 */
	public XmlNormalizedString(int len)
		{
		super();
		setLength(len);
		}
	/**
	 * Try to construct a new XmlNormalizedString
	 * @param min the minLength facet
	 * @param max the maxLength facet
	 */
	public XmlNormalizedString(int min, int max)
		{
		super();
		setMinLength(min);
		setMaxLength(max);
		}
	/**
	 * Try to construct a new XmlNormalizedString
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlNormalizedString(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}
	
	
    /**
     * Rejects tab, line feed and carriage return. Ordinary spaces, including runs of them, are
     * allowed.
     */
    private boolean checkString( String value )
    	{
     	if( value.indexOf('\t') != -1 ) return false;
		if( value.indexOf('\n') != -1 ) return false;
		if( value.indexOf('\r') != -1 ) return false;
		return true;		
    	}
	
	
	/**
 	 * Used to validate the a data object applies to the Type constraints
	 * @param obj data to be checked
	 * @return true if the parmiter equals or applies to the type constraints<br>. false otherwise
	 */
	public boolean validate( Object obj)
		{
		// Null counts as valid; non-String values fail.
		if( obj == null ) return true;
		if( obj instanceof String )
			{
			if( checkString((String)obj) )
				{
				// XmlString facets are applied only after the character check passes.
				return super.validate(obj);
				}
			}
		return false;
		}
	
	
	/**
	 * convert String to normalizedString
	 *
	 * @param str input
	 * @return the input unchanged
* @epi.export
	 * @epi.doc 
	 */
	public static String toNormalizedString( String str )
		{
		// Returns the input as given: tabs and newlines are not replaced, and null stays null.
		return str;
		}


	/**
	 * Convert object to NormalizeString ,
	 * @param value value to be converted 
	 * @return String value of <i>value</i>
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
 	 * @epi.doc 
	 */
	public static String toNormalizedStringObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// Goes through toString without the character check, so a value holding a newline keeps
		// it.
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
		// Maps exactly as XmlString does. XmlNMTOKEN, XmlNOTATION and XmlName reach XmlString
		// through here.
		return XmlString.toObject(str);
		}

	/**
	 * Return singelton instance of this datatype
	 */
	public static DataType getInstance()
		{
		return singelton;
		}
	
	/**
	 * One facet-free instance shared by every getInstance caller.
	 */
	private static final XmlNormalizedString singelton = new XmlNormalizedString();
	}
