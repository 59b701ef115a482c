package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

/**
 * XML compliant Name type
 *
 * @epi.doc 
 */
public class XmlName extends XmlNMTOKEN
	{
	/**
	 * Try to construct a new XmlName
	 */
	public XmlName()
		{
		super();
		}
	/**
	 * Try to construct a new XmlName
	 * @param len the length facet
	 */
	public XmlName(int len)
		{
		super();
		setLength(len);
		}
	/**
	 * Try to construct a new XmlName
	 * @param min the minLength facet
	 * @param max the maxLength facet
	 */
	public XmlName(int min, int max)
		{
		super();
		setMinLength(min);
		setMaxLength(max);
		}
	/**
	 * Try to construct a new XmlName
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlName(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}
	
	
	/**
	 * Trims first, so leading or trailing whitespace passes this check; XmlNMTOKEN.validate
	 * rejects any space later. The first character must be a letter, '_' or ':', so "9a" and "-x" fail. An
	 * empty string passes because the loop never runs.
	 */
	private boolean checkString( String str )
	    {
	    //every character must be a letter, digit or one of _ - : .
		char[] value = str.trim().toCharArray();
		for( int ndx=0; ndx<value.length; ndx++ )
		    {
			if( ndx == 0 && !(Character.isLetter(value[0]) || value[0] == '_' || value[0] == ':') ) return false; //illegal first character
			// Character.isLetterOrDigit covers Unicode, so letters such as é are accepted.
			if( Character.isLetterOrDigit(value[ndx]) ) continue; //Unicode letter or digit
			else if( Character.isWhitespace(value[ndx]) ) return false; //illegal value
			else if( value[ndx] == '_' || value[ndx] == '-' || value[ndx] == ':' || value[ndx] == '.' ) continue; //allowed punctuation
			else return false;
		    }
		return true;
	    }
	
	
	/**
     * Used to validate the a data object applies to the Type constraints
     * @param obj data to be checked
     * @return true if the parmiter equals or applies to the type constraints<br>. false otherwise
     */
	public boolean validate(Object obj)
		{
		// Null is valid here, as in XmlNMTOKEN. A non-String fails.
		if( obj == null ) return true;
		if( obj instanceof java.lang.String )
			{
			if( checkString((String)obj) )
				{
				// The parent checks still apply: XmlNMTOKEN rejects spaces, then XmlToken applies
				// its facets.
				return super.validate(obj);
				}
			}
		return false;
		}

	
	
    /**
     * convert String to Name
     *
     * @param str input
     * @return the input unchanged
    * @epi.export
     * @epi.doc 
     */
	public static String toName( String str )
		throws IllegalValueException
		{
		// No Name check is made, and null stays null.
		return str;
		}


	/**
	 * Convert object to Name 
	 * @param value value to be converted 
	 * @return String value of <i>value</i>
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
     * @epi.doc 
	 */
	public static String toNameObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		return value.toString();
		}

	/**
	 * Convert a String (XML format) to internal representation (Java type) of the value 
	 * @param str String whos sequence of characters represents the external XML value of the object 
	 * @return Java resprentaion of the data according to the type mapping 
	* @epi.export
     * @epi.doc 
	 */
	static public Object toObject(String str)
		{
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
	 * One facet-free instance shared by all getInstance callers, so facets set on it are seen by
	 * all of them.
	 */
	private static final XmlName singelton = new XmlName();
    
    /**
     * Checks whether the value is null
     */
	public static boolean isNull(Object data)
	    {
	    if( data == null ) return true;
	    return false;
	    }
	
	}
