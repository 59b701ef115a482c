/*
 * Converts char and Character values to and from text, keeping only the first character of the
 * input.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;

import java.lang.reflect.Array;

public class CharacterFormat extends ObjectFormater
{
    public String getName()
    {
	return( Character.class.getName() );
    }

    public String encodeElement( Object obj, int ndx )
    {
	return( String.valueOf( Array.getChar( obj, ndx ) ) );
    }

    public Object decode( String data ) throws IllegalValueException
    {
	// Characters after the first are ignored, and empty text makes charAt throw
	// StringIndexOutOfBoundsException; the Character object is built through the JDK compatibility
	// helper.
	Character c = JdkCompatibilityHelperFactory.get().makeCharacter(
	    data.charAt( 0 ) );
	return( c );
    }

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException
    {
	prop.setChar( obj, dat.charAt( 0 ) );
    }

    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException
    {
	Array.setChar( obj, ndx, dat.charAt( 0 ) );
    }

} // end class
