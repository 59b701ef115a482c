/*
 * Converts java.util.BitSet values to and from text. encode relies on BitSet's own toString, which
 * lists the set bit indexes inside braces, and decode reads that same form back.
 */
package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.util.BitSet;
import java.util.StringTokenizer;

public class BitSetFormat extends ObjectFormater
{
    public String getName()
    {
	return( BitSet.class.getName() );
    }

    public String encode( Object obj )
    {
	if( obj == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "obj" ) );
	}

	return( obj.toString() );
    }

	/**
	 * <BitSet rep="{n1 n2}">
	 * </BitSet>
	 *
	 * @param data String
	 * @throws IllegalValueException
	 * @return Object
	 */
    public Object decode( String data ) throws IllegalValueException
    {
	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

	BitSet cls = new BitSet();
	// Only the text between the first '{' and the first '}' is read, so "{1, 3}" yields "1, 3".
	String bset = data.substring( data.indexOf("{")+1, data.indexOf("}") );

	// Spaces and commas both separate tokens, so "1, 3" and "1 3" each set bits 1 and 3, and "{}"
	// gives an empty set.
	StringTokenizer st = new StringTokenizer( bset, " ," );
	try
	{
	    while( st.hasMoreTokens() )
	    {
		int val = Integer.parseInt( st.nextToken() );
		cls.set( val );
	    }
	}
	catch( NumberFormatException ne )
	{
	    throw new IllegalValueException( Msg.def.get( Msg.errBitSetCN, data ), ne );
	}

	return( cls );
    }

} // end class
