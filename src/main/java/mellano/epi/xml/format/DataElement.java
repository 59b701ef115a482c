package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Holds an element name and its data object, and the constructor rejects null for either one. With
 * no setters present, getName and getData never return null.
 */
public class DataElement
{
    private String name = null;
    private Object data = null;

    public DataElement( String element, Object item )
    {
	if( element == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "element" ) );
	}
	if( item == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "item" ) );
	}

	name = element;
	data = item;
    }

    public String getName()
    {
	return( name );
    }

    public Object getData()
    {
	return( data );
    }

} // end class
