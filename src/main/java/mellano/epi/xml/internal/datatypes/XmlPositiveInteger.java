package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.DataType;

	/**
	 * XML compliant PositiveInteger type
	 *
	 * @epi.doc 
	 */
	public class XmlPositiveInteger extends XmlInteger
	{
	/**
	 * Try to construct a new XmlPositiveInteger
	 */
	public XmlPositiveInteger()
		{
		super();
		}
	/**
	 * Try to construct a new XmlPositiveInteger
	 * @param total the totalDigits facet
	 */
	public XmlPositiveInteger(int total)
		{
		super();
		setTotalDigits(total);
		}
	/**
	 * Try to construct a new XmlPositiveInteger
	 * @param pat the <b>pattern</b> constraint facet
	 * @exception mellano.epi.xml.IllegalValueException pattern cannot be compiled
	 */
	public XmlPositiveInteger(String pat)
		throws IllegalValueException
		{
		super();
		setPattern(pat);
		}

    /**
     * Try to construct a new XmlPositiveInteger
     * @param min the minimum value facet
     * @param max the maximum value facet
     * @param type RangeType (inclusive/exclusive)
     */
	public XmlPositiveInteger(long min, long max, RangeType type)
		{
		super();
		// Any type other than InclusiveCN, null included, selects the exclusive setters. Both
		// bounds share one kind.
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
	

	public boolean validate( Object obj )
		{
		// Only Integer instances can pass; null, Long and String return false. The accepted range
		// is 1 to Integer.MAX_VALUE, so 0 fails.
		if( obj instanceof java.lang.Integer )
			{
			java.lang.Integer val = (java.lang.Integer)obj;
			if( val.intValue() < 1 ) return false;
			// XmlInteger facets run only after the sign test passes.
			return super.validate(obj);
			}
		return false;
		}
	

	/**
	 * convert String to PositiveInteger
	 *
	 * @param str input
	 * @return converted PositiveInteger
	 * @throws IllegalValueException if the argument is not an integer
	* @epi.export
	 * @epi.doc 
	 */
	public static int toPositiveInteger( String str )
		throws IllegalValueException
		{
		if( str == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "str") );
		try
		    {
			// Parses any int, 0 and negatives too; the positive rule is left to validate. parseInt
			// does not trim, so " 5" throws.
			return Integer.parseInt(str);
		    }
		catch( NumberFormatException ex )
		    {
		    // The NumberFormatException is kept as the cause.
		    throw new IllegalValueException( Msg.def.get(Msg.errConvertCN, str, "PositiveInteger"), ex);
		    }
		}

	/**
	 * Convert object to PositiveInteger ,
	 * Object may be an Integer or String representation of a number
	 * @param value value to be converted 
	 * @return Integer value of <i>value</i>
	 * @exception IllegalValueException if the String value of <i>value</i> is not an integer
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
 	 * @epi.doc 
	 */
	public static java.lang.Integer toPositiveIntegerObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		// An Integer is returned as is, with no sign check.
		if( value instanceof java.lang.Integer ) return (java.lang.Integer)value;
		// Other types go through toString. A Long 7 gives 7, but a Double 7.0 gives "7.0", which
		// parseInt rejects.
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger(toPositiveInteger(value.toString()));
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
		return mellano.epi.util.JdkCompatibilityHelperFactory.get().makeInteger( toPositiveInteger(str) );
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
	 * @param str of type float to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	public static Object toObject(float str)
		{
		Float val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeFloat(str);
		// Float.intValue truncates toward zero: 0.5f becomes 0 and 1.9f becomes 1. NaN becomes 0,
		// and out-of-range values clamp.
		return toObject(val.intValue());
		}
	
	/**
	 * Convert a native Java representation of this type to its JAva object presentation 
	 * @param str of type double to be converted 
	 * @return Object that holds semantic and mapped to the paramiters 
	* @epi.export
	 * @epi.doc 
	 */
	public static Object toObject(double str)
		{
		Double val = mellano.epi.util.JdkCompatibilityHelperFactory.get().makeDouble(str);
		// Same narrowing as the float overload: 1e10 clamps to Integer.MAX_VALUE.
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
	private static final XmlPositiveInteger singelton = new XmlPositiveInteger();
    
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
