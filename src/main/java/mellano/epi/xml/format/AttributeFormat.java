package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BadAccessException;
import mellano.epi.util.ClassUtil;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.UnfoundClassResolver;

/**
 * Format object as Attribute.class.  See Attribute.class.
 *
 */
public class AttributeFormat extends ObjectFormater
{
    /**
     * An AttributeAccessor is checked before Attribute, so an object that is both is always
     * written with '.'. Any other type encodes as an empty string.
     */
    private static final Log log = LogManagerFactory.get().find( ObjectFormater.class );

    /**
     * Get the name of the class supported by this format object.
     *
     * @return      String, class name.
     */
    public String getName()
    {
	return( Attribute.class.getName() );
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
	StringBuffer buf = new StringBuffer();

	if( obj == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "obj" ) );
	}

	if( obj instanceof AttributeAccessor )
	{
	    // XXX - must allow for datapaths here!

	    AttributeAccessor accessor = (AttributeAccessor)obj;
	    buf.append( accessor.getDeclaringClass().getName() );
	    buf.append( "." );

	    buf.append( accessor.getName() );
	}
	else if( obj instanceof Attribute )
	{
	    Attribute attr = (Attribute)obj;
	    buf.append( attr.getDeclaringClass().getName() );
	    // ':' marks a data-path attribute and '.' a plain one, and decode splits on the same
	    // separator.
	    if( ! attr.isDataPath() )
		buf.append( "." );
	    else
		buf.append( ":" );

	    buf.append( attr.getName() );
	}

	return( buf.toString() );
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
	int ndx;

	if( data == null )
	{
	    String msg = Msg.def.get( Msg.errInvArgCN, "data" );
	    throw new EpiIllegalArgumentException( msg );
	}

	// A data-path name splits at the first ':', a plain one at the last '.', because class names
	// contain dots: "a.b.C.x" gives class "a.b.C" and attribute "x".
	boolean datapath = true;
	if( (ndx = data.indexOf( ':' )) < 0 )
	{
	    ndx = data.lastIndexOf( "." );
	    datapath = false;
	}

	// With neither ':' nor '.', ndx is -1 and substring throws StringIndexOutOfBoundsException
	// before the try is entered.
	String clsName = data.substring( 0, ndx );
	String atrName = data.substring( ndx+1 );

        try
        {
            Class cls = ClassUtil.safeForName( clsName );
            if( datapath )
                return( Attribute.getDataPathAttribute( cls, atrName ) );
            else
                return( Attribute.getAttribute( cls, atrName ) );
        }
        catch( BadAccessException ex )
        {
            UnfoundClassResolver resolver = UnfoundClassResolver.getResolver();
            resolver.resolveUnfoundClass( Msg.def.get( Msg.errClsAtrNotFndCN,
                clsName, atrName), ex, true);
        }
        catch( Throwable ex )
        {
            UnfoundClassResolver resolver = UnfoundClassResolver.getResolver();
            resolver.resolveUnfoundClass( Msg.def.get( Msg.expInvalidClsCN,
                clsName, ex.toString()), ex, true);
        }
	// Reached only when the resolver returns instead of throwing.
	return( null );
    }

} // end class
