/*
 * Converts Boolean and boolean values to and from text, for whole attributes and for single
 * elements of primitive boolean arrays.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class BooleanFormat extends ObjectFormater
{
    public String getName()
    {
	return( Boolean.class.getName() );
    }

    public String encodeElement( Object obj, int ndx )
    {
	return( String.valueOf( Array.getBoolean( obj, ndx ) ) );
    }

    public Object decode( String data ) throws IllegalValueException
    {
	// Boolean.valueOf never fails: only "true", in any case, gives true, and any other text, null
	// included, gives false.
	return( Boolean.valueOf( data ) );
    }

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException
    {
	Boolean val = Boolean.valueOf( dat );
	prop.setBoolean( obj, val.booleanValue() );
    }

    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException
    {
	Boolean val = Boolean.valueOf( dat );
	Array.setBoolean( obj, ndx, val.booleanValue() );
    }

} // end class
