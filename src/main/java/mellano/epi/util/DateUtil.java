/*
 * Turns a value into a date string. null gives "null", a Calendar is formatted as a date,
 * optionally in the given zone, and any other object uses its toString.
 */
package mellano.epi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil
{
	public static String getDateStringFromCalendarIfPossible(Object object, TimeZone timeZone)
	{
		if (object == null)
		{
			return "null";
		}
		if (object instanceof Calendar)
		{
			Calendar cal = (Calendar)object;
			if (timeZone != null)
			{
				// The clone keeps the caller's Calendar from having its zone changed.
				cal = (Calendar)cal.clone();
				cal.setTimeZone(timeZone);
				// Locale.US keeps the day and month names in English whatever the default locale
				// is.
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
				format.setTimeZone(timeZone);
				return format.format(cal.getTime());
			}
			// With no zone given, Date.toString shows the time in the JVM default zone.
			return cal.getTime().toString();
		}
		return object.toString();
	}
}
