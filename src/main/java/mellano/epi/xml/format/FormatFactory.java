package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.Attribute;

import java.util.HashMap;

/**
 * Factory class for Format objects.
 * Stores, retrieves, and returns Format objects.
 *
 */
public class FormatFactory
    {
	/**
	 * Keys are class or primitive type names, and several keys may share one formatter instance.
	 */
	private HashMap map = null;

	private static FormatFactory theOne = null;

    private FormatFactory()
    {
	map = new HashMap();

	Formatter fmt;

	// booleans

	fmt = new BooleanFormat();
	// BooleanFormat is registered by class name (Boolean) and by its
	// associated primitive type (boolean).

	addFormatter( fmt );
	// Boolean.TYPE.getName() is "boolean", so the boxed and the primitive spelling resolve to the
	// same instance.
	addFormatter( Boolean.TYPE.getName(), fmt );

	// integers (int)

	fmt = new IntegerFormat();
	// IntegerFormat is registered by class name (Integer) and by its
	// associated primitive type (int)

	addFormatter( fmt );
	addFormatter( Integer.TYPE.getName(), fmt );

	// integers (short)

	fmt = new ShortFormat();
	// ShortFormat is registered by class name (Short) and by its
	// associated primitive type (short)

	addFormatter( fmt );
	addFormatter( Short.TYPE.getName(), fmt );

	// integers (long)

	fmt = new LongFormat();
	// LongFormat is registered by class name (Long) and by its
	// associated primitive type (long)

	addFormatter( fmt );
	addFormatter( Long.TYPE.getName(), fmt );

	// doubles (double)

	fmt = new DoubleFormat();
	// DoubleFormat is registered by class name (Double) and by its
	// associated primitive type (double)

	addFormatter( fmt );
	addFormatter( Double.TYPE.getName(), fmt );

	// floats (float)

	fmt = new FloatFormat();
	// FloatFormat is registered by class name (Float) and by its
	// associated primitive type (float)

	addFormatter( fmt );
	addFormatter( Float.TYPE.getName(), fmt );

	// char

	fmt = new CharacterFormat();
	// CharacterFormat is registered by class name (Character) and by its
	// associated primitive type (char)

	addFormatter( fmt );
	addFormatter( Character.TYPE.getName(), fmt );

	// byte

	fmt = new ByteFormat();
	// ByteFormat is registered by class name (Byte) and by its
	// associated primitive type (byte)

	addFormatter( fmt );
	addFormatter( Byte.TYPE.getName(), fmt );

	// java.lang.String

	fmt = new ObjectFormater();
	// String uses the base ObjectFormater, registered under "java.lang.String".
	addFormatter( String.class.getName(), new ObjectFormater() );

	// Date

	addFormatter( new XmlDateFormat() );

	// Class

	addFormatter( new ClassFormat() );

	// Method

	addFormatter( new MethodFormat() );

	// Attribute

	fmt = new AttributeFormat();
	addFormatter( fmt );
	addFormatter( Attribute.class.getName(), fmt );

	// Calendar

	addFormatter( new CalendarFormat() );

	// BigDecimal

	addFormatter( new BigDecimalFormat() );

	// BigInteger

	addFormatter( new BigIntegerFormat() );

	// TimeZone

	addFormatter( new TimeZoneFormat() );

	// BitSet

	addFormatter( new BitSetFormat() );

        // Locale

        addFormatter( new LocaleFormat() );

    } // end constructor

    /**
    * Constructs (if necessary) and returns the singleton instance
    * of FormatFactory.
    *
    * @return   The instance of FormatFactory.
    */
    public static synchronized FormatFactory create()
    {
	// Lazy creation runs under the class lock, so concurrent first calls build only one instance.
	if( theOne == null )
	{
	    theOne = new FormatFactory();
	}

	return( theOne );
    } // end create

    /**
    * Add a Format object to the FormatFactory.
    * <br><br>
    * Returns false if a formatter already exists for "name".
    *
    * @param name       Name of the data type.
    * @param format     Format object to use for encoding and decoding instances
    *                   of "name".
    */
    public boolean addFormatter( String name, Formatter format )
    {
	boolean rtn = false;

	if( name == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "name"));
	}

	if( format == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "format"));
	}

	// First registration wins. An existing entry is never replaced, so swapping a formatter needs
	// deleteFormat first.
	if( ! map.containsKey( name ) )
	{
	    map.put( name, format );
	    rtn = true;
	}

	return( rtn );
    } // end addFormatter

    /**
    * Add a Format object to the FormatFactory, registered under
    * the name returned by its getName().
    * <br><br>
    * Returns false if a formatter already exists for that name.
    *
    * @param format    The Format Object
    */
    public boolean addFormatter( Formatter format )
    {
	boolean rtn = false;

	if( format == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "format"));
	}

	// The key is whatever getName() returns, e.g. "java.lang.Boolean" for BooleanFormat, never the
	// primitive name.
	if( ! map.containsKey( format.getName() ) )
	{
	    map.put( format.getName(), format );
	    rtn = true;
	}

	return( rtn );
    } // end addFormatter

    /**
    * Delete a Format object from the FormatFactory.
    * <br><br>
    * Does nothing if a formatter named "name" does not already exist.
    *
    * @param name       Name of the object supported by "format".
    * @param format     The Format Object
    */
    public void deleteFormat( String name, Formatter format )
    {
	if( name == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "name"));
	}

	if( format == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "format"));
	}

	// Removal is by name alone. format is only checked for null and need not match the stored
	// entry.
	if( map.containsKey( name ) )
	{
	    map.remove( name );
	}
    } // end deleteFormat

    /**
     * Delete a Format object from the FormatFactory.
     * <p>
     * @param format	The Format Object
     */
    public void deleteFormat( Formatter format )
    {
	if( format == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "format"));
	}

	// Removes the entry under format.getName() even if another instance is stored there.
	// Primitive-name aliases such as "int" stay registered.
	if( map.containsKey( format.getName() ) )
	{
	    map.remove( format.getName() );
	}
    } // end deleteFormat

    /**
    * Returns the format object associated with "name".
    *
    * @param name       Name of data type to find.
    *
    * @return           The Format object used for encoding and decoding instances
    *                   of "name".
    */
    public Formatter getFormatter( String name )
    {
	Formatter rtn = null;

	if( name == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "name"));
	}

	// Unknown names yield null, not an exception, so callers must check or use haveFormatter.
	if( map.containsKey( name ) )
	{
	    rtn = (Formatter)map.get( name );
	}

	return( rtn );
    } // end getFormatter

    /**
    * Returns "true" if the FormatFactory knows how to format "name".
    *
    * @param      name - name of an object to format
    *
    * @return     "true" if the FormatFactory has a Format object
    *             that knows how to format "name".
    */
    public boolean haveFormatter( String name )
    {
	boolean rtn = false;

	if( name == null )
	{
	    throw new EpiIllegalArgumentException(
		Msg.def.get(Msg.errInvArgCN, "name"));
	}

	if( map.containsKey( name ) )
	{
	    rtn = true;
	}

	return( rtn );
    } // end haveFormatter

} // end class
