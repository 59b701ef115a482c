package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.math.BigInteger;

/**
 * Format object as java.math.BigInteger
 *
 */
public class BigIntegerFormat extends ObjectFormater
{

    /**
     * Get the name of the class supported by this format object.
     *
     * @return      String, class name.
     */
    public String getName()
    {
	return( BigInteger.class.getName() );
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

	// Any non-BigInteger value encodes as an empty string rather than failing.
	if( obj instanceof BigInteger )
	{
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

	// Only optionally signed whole numbers in radix 10 parse. "12.5" or "" fail and are rewrapped
	// as IllegalValueException with the cause kept.
	try
	{
	    return( new BigInteger( data ) );
	}
	catch( RuntimeException ex )
	{
	    throw new IllegalValueException( Msg.def.get( Msg.errClsNotFndCN, data ), ex );
	}
    }

} // end class
