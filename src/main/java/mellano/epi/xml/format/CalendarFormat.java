/*
 * Converts Calendar values to and from ISO-style date-time text, with the zone handling chosen by
 * the grammar manager's TimeZonePolicy. The two toString methods format a Calendar or a Date under
 * that policy, and encode uses the Calendar one. Parsing goes from decode to toCalendar to toDate:
 * toDate accepts a millisecond count or a date-time with or without a zone offset in several
 * shapes, and toCalendar then sets the calendar's zone from the policy. The policy is read on
 * every call, so changing it affects later conversions.
 */
package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TimeManagerFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.TimeZonePolicy;
import mellano.epi.xml.XmlGrammarManagerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarFormat extends ObjectFormater
{
    public String getName()
    {
	return( Calendar.class.getName() );
    }

    public static String toString( Calendar cal )
    {
	if( cal == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "cal" ) );
	}

	SimpleDateFormat df = null;
	TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();

	// UTC policy writes UTC wall time, visible-zone policy appends the calendar's own offset,
	// managed policy uses the TimeManager zone, and no-zone policy keeps the formatter's default
	// zone; the offset-less forms do not record which zone was used.
	switch( policy.value )
	{
	case TimeZonePolicy.UTCTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	    return( df.format( cal.getTime() ) );

	case TimeZonePolicy.TimeZoneVisibleEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	    df.setTimeZone( cal.getTimeZone() );
            // Insert ':' before the last two digits of the zone offset
            StringBuffer buf = new StringBuffer(df.format( cal.getTime() ));
            // The Z pattern writes offsets as +0200, so inserting at length-2 turns a trailing
            // +0200 into +02:00.
            buf.insert(buf.length() - 2, ':');
	    return( buf.toString() );   

	case TimeZonePolicy.ManagedTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    df.setTimeZone( TimeManagerFactory.get().getTimeZone() );
	    return( df.format( cal.getTime() ) );

	case TimeZonePolicy.NoTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    return( df.format( cal.getTime() ) );

	default:
	    throw new EpiIllegalArgumentException(
		Msg.def.get( Msg.errInvArgCN, "TimeZonePolicy" ) );
	}
    }


    public static String toString( Date date )
    {
	if( date == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "cal" ) );
	}

	SimpleDateFormat df = null;
	TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();

	switch( policy.value )
	{
	case TimeZonePolicy.UTCTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	    return( df.format( date ) );

	case TimeZonePolicy.TimeZoneVisibleEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	    // A Date carries no zone, so the visible-zone form takes the JVM default zone from a fresh
	    // Calendar.
	    df.setTimeZone( Calendar.getInstance().getTimeZone() );
            // Insert ':' before the last two digits of the zone offset
            StringBuffer buf = new StringBuffer(df.format( date ));
            buf.insert(buf.length() - 2, ':');
	    return( buf.toString() );   

	case TimeZonePolicy.ManagedTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    df.setTimeZone( TimeManagerFactory.get().getTimeZone() );
	    return( df.format( date ) );

	case TimeZonePolicy.NoTimeZoneEnumValCN:
	    df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    return( df.format( date ) );

	default:
	    throw new EpiIllegalArgumentException(
		Msg.def.get( Msg.errInvArgCN, "TimeZonePolicy" ) );
	}
    }


    public String encode( Object obj )
    {
	if( obj != null && obj instanceof Calendar )
	{
	    return( toString( (Calendar)obj ) );
	}

	throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "obj" ) );
    }


    public static Date toDate( String data ) throws IllegalValueException
    {
	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

	Date date = null;

	// Deal first with milliseconds format
	try
	{
	    // A plain integer is read as milliseconds since the epoch before any pattern is tried; a
	    // NumberFormatException just falls through to date parsing.
	    long tval = Long.parseLong( data );
	    date = new Date( tval );
	    return( date );
	}
	catch( NumberFormatException ne ) {}	// ok not number
	
	TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();
	SimpleDateFormat df = new SimpleDateFormat();
	df.setLenient( true );

	// A bare yyyy-MM-ddTHH:mm:ss stamp is 19 characters, so a length below 20, or exactly 20
	// ending in 'Z', means no numeric offset is present.
	int len = data.length();
	// No zone offset given: apply the policy's zone; a 'Z' suffix makes it UTC

	 if( len < 20 ||
            (len == 20 && data.charAt( 19 ) == 'Z') )
 
	{
	    switch( policy.value )
	    {
	    case TimeZonePolicy.UTCTimeZoneEnumValCN:
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		break;

	    case TimeZonePolicy.TimeZoneVisibleEnumValCN:
		df.setTimeZone( Calendar.getInstance().getTimeZone() );
		break;

	    case TimeZonePolicy.ManagedTimeZoneEnumValCN:
		df.setTimeZone( TimeManagerFactory.get().getTimeZone() );
		break;

	    case TimeZonePolicy.NoTimeZoneEnumValCN:
		break;

	    default:
		break;
	    }
	    // Inside this branch a length of 20 can only be the 'Z' form, which overrides the policy
	    // zone with UTC.
	    if( len == 20 )
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	try
	{
	    // First attempt: an offset in the +HHmm form that the Z pattern accepts.
	    df.applyPattern( "yyyy-MM-dd'T'HH:mm:ssZ" );
	    date = df.parse( data );
	}
	catch( ParseException pe1 )
	{
	    try
	    {
		// Appending "00" turns a trailing +HH offset such as +02 into +0200.
		date = df.parse( data + "00" );
	    }
	    catch( ParseException pe2 )
	    {
		String data2;
		try
		{
		    // A 25-character value ending in an offset like +02:00 has its colon at index 22;
		    // dropping it leaves +0200. Other lengths have their last four characters replaced by
		    // "00", and Math.max keeps the end index from going negative.
		    if( len == 25 && data.charAt( 22 ) == ':' )
		    {
			data2 =
			    data.substring( 0, 22 ) +
			    String.valueOf( data.substring( 23 ) );
		    }
		    else
		    {
			data2 = data.substring( 0, Math.max( 0, len-4 ) ) + "00";
		    }

		    // Zone offset written as +/-HH:mm instead of +/-HHmm.
		    date = df.parse( data2 );
		}
		catch( ParseException pe3 )
		{
		    try
		    {
			// A 21-character value ends in a one-digit hour such as +2; inserting '0' after the
			// sign and appending "00" gives +0200. Other lengths have their last three characters
			// replaced by "00".
			if( len == 21 )
			{
			    data2 =
				data.substring( 0, 20 ) + "0" +
				String.valueOf( data.substring( 20 ) + "00" );
			}
			else
			{
			    data2 = data.substring( 0, Math.max( 0, len-3 ) ) + "00";
			}

			// Zone offset written as +/-HH instead of +/-HHmm.
			date = df.parse( data2 );
		    }
		    catch( ParseException pe4 )
		    {
			try
			{
			    // Last attempt ignores any offset and uses the bare pattern; if it fails, the
			    // error reported is the one from the previous attempt (pe4).
			    df.applyPattern( "yyyy-MM-dd'T'HH:mm:ss" );
			    date = df.parse( data );
			}
			catch( ParseException pe5 )
			{
			    throw new IllegalValueException( Msg.def.get(
				Msg.errInvalidDateCN, pe4.getMessage() ), pe4 );
			}
		    }
		}
	    }
	}

	return( date );
    }


    public static Calendar toCalendar( String data ) throws IllegalValueException
    {
	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

	// The instant is fixed from toDate first, so the zone changes below alter only the calendar's
	// field view, not the moment it represents.
	Calendar cal = Calendar.getInstance();
	cal.setTime( toDate( data ) );

	TimeZonePolicy policy = XmlGrammarManagerFactory.get().getTimeZonePolicy();

	switch( policy.value )
	{
	case TimeZonePolicy.UTCTimeZoneEnumValCN:
	    cal.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	    break;

	case TimeZonePolicy.TimeZoneVisibleEnumValCN:
	    // Visible-zone and no-zone policies keep the default zone from Calendar.getInstance, not
	    // any offset parsed from the text.
	    break;

	case TimeZonePolicy.ManagedTimeZoneEnumValCN:
	    cal.setTimeZone( TimeManagerFactory.get().getTimeZone() );
	    break;

	case TimeZonePolicy.NoTimeZoneEnumValCN:
	    break;

	default:
	    break;
	}

	return( cal );
    }


    public Object decode( String data ) throws IllegalValueException
    {
	if( data == null )
	{
	    throw new EpiIllegalArgumentException( Msg.def.get( Msg.errInvArgCN, "data" ) );
	}

	return( toCalendar( data ) );
    }

} // end class
