/*
 * Converts byte and Byte values to and from decimal text, for single values, attributes and byte
 * array elements.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class ByteFormat extends ObjectFormater
{
    public String getName()
    {
	return( Byte.class.getName() );
    }

    public String encodeElement( Object obj, int ndx )
    {
	return( Byte.toString( Array.getByte( obj, ndx ) ) );
    }

    public Object decode( String data ) throws IllegalValueException
    {
	Byte b = Byte.valueOf( data );
	return( b );
    }

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException
    {
	// The parsed byte is widened and stored through the accessor's int setter; text outside
	// -128..127 makes parseByte throw NumberFormatException.
	prop.setInt( obj, Byte.parseByte( dat ) );
    }

    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException
    {
	Array.setByte( obj, ndx, Byte.parseByte( dat ) );
    }

} // end class
