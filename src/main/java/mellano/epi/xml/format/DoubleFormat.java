/*
 * Converts double and Double values to and from text, for single values, attributes and array
 * elements, and writes NaN as a null string.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class DoubleFormat extends ObjectFormater
{
    public String getName()
    {
	return( Double.class.getName() );
    }

    public String encode( Object obj )
    {
	// The cast expects a Double argument; NaN gives null instead of the text "NaN", while
	// infinities are written by toString.
	Double tmp = (Double)obj;

	if( ! tmp.isNaN() )
	    return( tmp.toString() );

	return( null );
    }

    public String encodeElement( Object obj, int ndx )
    {
	if( ! Double.isNaN( Array.getDouble( obj, ndx ) ) )
	    return( String.valueOf( Array.getDouble( obj, ndx ) ) );

	return( null );
    }

    public Object decode( String data ) throws IllegalValueException
    {
	// Double.valueOf accepts text such as "1e3", "NaN" and "Infinity", and throws
	// NumberFormatException on anything it cannot parse.
	Double d = Double.valueOf( data );
	return( d );
    }

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException
    {
	prop.setDouble( obj, Double.parseDouble( dat ) );
    }

    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException
    {
	Array.setDouble( obj, ndx, Double.parseDouble( dat ) );
    }

} // end class
