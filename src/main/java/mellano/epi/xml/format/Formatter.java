/*
 * Contract that every value formatter meets: getName gives the key FormatFactory registers it
 * under, encode and decode convert whole values, and the set methods parse text and store it.
 */
package mellano.epi.xml.format;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.xml.IllegalValueException;

public interface Formatter
{
    public String getName();

    public String encode( Object obj );
    /**
     * obj is an array and ndx selects the element to encode.
     */
    public String encodeElement( Object obj, int ndx );
    public Object decode( String data ) throws IllegalValueException;

    public void set( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException;

    public void setAsObj( Object obj, String dat, AttributeAccessor prop )
	throws IllegalValueException;
    public void setArray( Object obj, String dat, int ndx )
	throws IllegalValueException;

    /**
     * key names the map entry that receives the parsed value.
     */
    public void setMap( Object obj, String dat, AttributeAccessor prop, String key )
	throws IllegalValueException;

} // end interface
