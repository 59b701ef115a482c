/*
 * Converts float and Float values to and from text, for single values, attributes and float array
 * elements, writing NaN as a null string.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class FloatFormat extends ObjectFormater
{
    public String getName()
    {
	return( Float.class.getName() );
    }

    public String encode( Object obj )
    {
	// The cast expects a Float argument; a NaN value gives null, so callers must handle a missing
	// encoding.
	Float tmp = (Float)obj;

	if( ! tmp.isNaN() )
	    return( tmp.toString() );

	return( null );
    }

    public String encodeElement( Object obj, int ndx )
    {
	if( ! Float.isNaN( Array.getFloat( obj, ndx ) ) )
	    return( String.valueOf( Array.getFloat( obj, ndx ) ) );

	return( null );
    }

    public Object decode( String data ) throws IllegalValueException
    {
	// Float.valueOf rounds to float precision and throws NumberFormatException on text it cannot
	// parse.
	Float f = Float.valueOf( data );
	return( f );
    }

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException
    {
	prop.setFloat( obj, Float.parseFloat( dat ) );
    }

    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException
    {
	Array.setFloat( obj, ndx, Float.parseFloat( dat ) );
    }

} // end class
