package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

	/**
	 * XML compliant NonPositiveInteger type
	 *
	 * @epi.doc 
	 */
	public class XmlNonPositiveInteger extends XmlInteger
	{
	/**
	 * Try to construct a new XmlNonPositiveInteger
	 */
	public XmlNonPositiveInteger()
		{
		super();
		}
	/**
	 * Try to construct a new XmlNonPositiveInteger
	 * @param total the totalDigits facet
	 */
	public XmlNonPositiveInteger(int total)
		{
		super();
		setTotalDigits(total);
		}
	/**
	 * Try to construct a new XmlNonPositiveInteger
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlNonPositiveInteger(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}

    /**
     * Try to construct a new XmlNonPositiveInteger
     * @param min the minimum value facet
     * @param max the maximum value facet
     * @param type RangeType (inclusive/exclusive)
     */
	public XmlNonPositiveInteger(long min, long max, RangeType type)
		{
		super();
		// Any type other than InclusiveCN, null included, selects the exclusive setters.
		if( type == RangeType.InclusiveCN )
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
	

	/**
	 * Only Integer instances can pass; null, Long and String return false. The accepted range is
	 * Integer.MIN_VALUE to 0, so 0 is valid and 1 fails.
	 */
	public boolean validate( Object obj )
		{
		if( obj instanceof Integer )
			{
			Integer val = (Integer)obj;
			if( val.intValue () > 0 ) return false;
			// XmlInteger facets run only after the sign test passes.
			return super.validate(obj);
			}
		return false;
		}
	

	/**
	 * convert String to NonPositiveInteger
	 *
	 * @param str input
	 * @return converted NonPositiveInteger
	 * @throws IllegalValueException if the argument is not an integer
	* @epi.export
	 * @epi.doc 
	 */
	public static int toNonPositiveInteger( String str )
		throws IllegalValueException
		{
		if( str == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "str") );
		try
		    {
			// Parses any int, positive ones too; the sign rule is left to validate. Surrounding
			// spaces make parseInt throw.
			return Integer.parseInt(str);
		    }
		catch( NumberFormatException ex )
		    {
		    // The NumberFormatException is kept as the cause.
		    throw new IllegalValueException( Msg.def.get(Msg.errConvertCN, str, "NonPositiveInteger"), ex);
		    }
		}

	/**
	 * Convert object to NonPositiveInteger ,
	 * Object may be an Integer or String representation of a number
	 * @param value value to be converted 
	 * @return Integer value of <i>value</i>
	 * @exception IllegalValueException if the String value of <i>value</i> is not an integer
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
 	 * @epi.doc 
	 */
	public static Integer toNonPositiveIntegerObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// An Integer is returned as is, with no sign check.
		if( value instanceof Integer ) return (Integer)value;
		// Other types go through toString. A Long -3 gives -3, while a Double gives text with a
		// decimal point, which parseInt rejects.
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger(toNonPositiveInteger(value.toString()));
		}

	/**
	 * Convert a String (XML format) to internal representation (Java type) of the value 
	 * @param str String whos sequence of characters represents the external XML value of the object 
	 * @return Java resprentaion as Integer of the data according to the type mapping 
	 * @exception IllegalValueException if <i>str</i> is not an integer 
	* @epi.export
	 * @epi.doc 
	 */
	public Object convert( String str )
		throws IllegalValueException
		{
		// Parses only and never calls validate, so facets are not applied.
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger( toNonPositiveInteger(str) );
		}

	/**
	 * Convert a native Java representation of this type to its JAva object presentation 
	 * @param str of type int to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	public static Object toObject(int str)
		{
		return mellano.epi.util.JdkCompatibilityHelperFactory.get()
				.makeInteger( str ) ;
		}
		
		/**
		 * Convert a native Java representation of this type to its JAva object presentation 
		 * @param str of type short to be converted 
		 * @return Object that holds semantic and mapped to the paramiters 
		* @epi.export
		 * @epi.doc 
		 */
	public static Object toObject(short str)
		{
		Short val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeShort(str);
		// Widening a short to int keeps the value.
		return toObject(val.intValue());
		}
	
	/**
	 * Convert a native Java representation of this type to its JAva object presentation 
	 * @param str of type byte to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	static public Object toObject(byte str)
		{
		Byte val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeByte(str);
		return toObject(val.intValue());
		}
	
	/**
	 * Convert a native Java representation of this type to its JAva object presentation 
	 * @param str of type long to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	public static Object toObject(long str)
		{
		Long val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeLong(str);
		// Long.intValue keeps the low 32 bits: -4294967296L becomes 0.
		return toObject(val.intValue());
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
	private static final XmlNonPositiveInteger singelton = new XmlNonPositiveInteger();
    
    /**
     * Checks whether the value is the null value of the type
     * @epi.export
     * @epi.doc 
     */
	public static boolean isNull(int data)
	    {
	    // Uses the XmlInteger null test, shared by all of these integer types.
	    return XmlInteger.isNull(data);
	    }

	}
