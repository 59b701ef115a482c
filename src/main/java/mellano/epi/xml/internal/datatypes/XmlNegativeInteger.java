package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

	/**
	 * XML compliant NegativeInteger type
	 *
	 * @epi.doc 
	 */
	public class XmlNegativeInteger extends XmlInteger
	{
	/**
	 * Try to construct a new XmlNegativeInteger
	 */
	public XmlNegativeInteger()
		{
		super();
		}
	/**
	 * Try to construct a new XmlNegativeInteger
	 * @param total the totalDigits facet
	 */
	public XmlNegativeInteger(int total)
		{
		super();
		setTotalDigits(total);
		}
	/**
	 * Try to construct a new XmlNegativeInteger
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlNegativeInteger(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}

    /**
     * Try to construct a new XmlNegativeInteger
     * @param min the minimum value facet
     * @param max the maximum value facet
     * @param type RangeType (inclusive/exclusive)
     */
	public XmlNegativeInteger(long min, long max, RangeType type)
		{
		super();
		// Any type other than InclusiveCN, null included, selects the exclusive setters. Both
		// bounds always share one kind.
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
	 * Only Integer instances can pass. Null, Long and String values all return false. The accepted
	 * range is Integer.MIN_VALUE to -1, so 0 fails.
	 */
	public boolean validate( Object obj )
		{
		if( obj instanceof java.lang.Integer )
			{
			java.lang.Integer val = (java.lang.Integer)obj;
			if( val.intValue () > -1 ) return false;
			// XmlInteger facets run only for values that are already negative.
			return super.validate(obj);
			}
		return false;
		}
	

	/**
	 * convert String to NegativeInteger
	 *
	 * @param str input
	 * @return converted NegativeInteger
	 * @throws IllegalValueException if the argument is not an integer
	* @epi.export
	 * @epi.doc 
	 */
	public static int toNegativeInteger( String str )
		throws IllegalValueException
		{
		if( str == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "str") );
		try
		    {
			// Parses any int, positive ones too; the negative rule is left to validate. parseInt
			// does not trim, so " -5" throws.
			return Integer.parseInt(str);
		    }
		catch( NumberFormatException ex )
		    {
		    // The NumberFormatException is kept as the cause.
		    throw new IllegalValueException( Msg.def.get(Msg.errConvertCN, str, "NegativeInteger"), ex);
		    }
		}

	/**
	 * Convert object to NegativeInteger ,
	 * Object may be an Integer or String representation of a number
	 * @param value value to be converted 
	 * @return Integer value of <i>value</i>
	 * @exception IllegalValueException if the String value of <i>value</i> is not an integer
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
 	 * @epi.doc 
	 */
	public static java.lang.Integer toNegativeIntegerObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// An Integer is returned as is, with no sign check.
		if( value instanceof java.lang.Integer ) return (java.lang.Integer)value;
		// Other types go through toString. A Long -7 gives -7, but a Double -5.0 gives "-5.0",
		// which parseInt rejects.
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger(toNegativeInteger(value.toString()));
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
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger( toNegativeInteger(str) );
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
	 * @param str of type long to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	public static Object toObject(long str)
		{
		Long val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeLong(str);
		// Long.intValue keeps the low 32 bits: 4294967297L becomes 1.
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
	 * @param str of type float to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	static public Object toObject(float str)
		{
		Float val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeFloat(str);
		// Float.intValue truncates toward zero: -1.7f becomes -1, NaN becomes 0, and out-of-range
		// values clamp to the int limits.
		return toObject(val.intValue());
		}
	
	/**
	 * Convert a native Java representation of this type to its JAva object presentation 
	 * @param str of type double to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	static public Object toObject(double str)
		{
		Double val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeDouble(str);
		// Same narrowing as the float overload: -0.5 becomes 0.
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
	private static final XmlNegativeInteger singelton = new XmlNegativeInteger();
    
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
