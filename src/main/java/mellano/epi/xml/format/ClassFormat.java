package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ClassUtil;
import mellano.epi.xml.DatXmlReader;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.UnfoundClassResolver;

/**
 * Format object as Class.class.  See Class.class.
 *
 */
public class ClassFormat extends ObjectFormater
{
    private static final Log log = LogManagerFactory.get().find( ObjectFormater.class );

    /**
     * Get the name of the class supported by this format object.
     *
     * @return      String, class name.
     */
    public String getName()
    {
	return( Class.class.getName() );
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

	// Any non-Class value encodes as an empty string.
	if( obj instanceof Class )
	{
	    Class cls = (Class)obj;
	    return( cls.getName() );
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
	// This check comes before the null check, so while class attributes are disabled any data,
	// even null, decodes to null without loading a class.
	if( DatXmlReader.disableClassAttributes )
	    return( null );

	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

        try
        {
            return( ClassUtil.safeForName( data ) );
        }
        catch( Throwable ex )
        {
            // Throwable is caught so linkage and initializer errors raised while loading also go
            // to the resolver. Its return value becomes the decoded result.
            UnfoundClassResolver resolver = UnfoundClassResolver.getResolver();
            return resolver.resolveUnfoundClass( Msg.def.get( Msg.expInvalidClsCN,
                data, ex.toString()), ex, true);
        }
    }

} // end class
