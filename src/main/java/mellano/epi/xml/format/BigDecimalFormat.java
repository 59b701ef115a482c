package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.math.BigDecimal;

/**
 * Format object as java.math.BigDecimal
 *
 */
public class BigDecimalFormat extends ObjectFormater
{

    /**
     * Get the name of the class supported by this format object.
     *
     * @return      String, class name.
     */
    public String getName()
    {
	return( BigDecimal.class.getName() );
    }

    /**
     * Encodes Object obj to a String.
     *
     * @param obj   Object to encode.
     *
     * @return      String, encoded value.
     */
    public String encode( Object obj )
    {
	if( obj == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "obj" ) );
	}

	// Any non-BigDecimal value encodes as an empty string rather than failing.
	if( obj instanceof BigDecimal )
	{
	    // toString may use exponent form, e.g. "1E+3", which the BigDecimal constructor in decode
	    // reads back.
	    return( obj.toString() );
	}

	return( "" );
    }

    /**
     * Decode String data to new instance of the supported class.
     *
     * @param data  String, string representation of an object supported
     *              by this format object.
     *
     * @return      Object, new instance of the supported class as represented
     *              by data.
     *
     * @throws IllegalValueException    data does not have a valid representation
     *                                  of an object of the supported class.
     */
    public Object decode( String data )
        throws IllegalValueException
    {
	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

	// NumberFormatException from text such as "" or "1,5" is rewrapped, with the original kept as
	// cause.
	try
	{
	    return( new BigDecimal( data ) );
	}
	catch( RuntimeException ex )
	{
	    throw new IllegalValueException( Msg.def.get( Msg.errClsNotFndCN, data ), ex );
	}
    }

} // end class
