package mellano.epi.calendar;

import java.io.Serializable;

/**
 * Loads the calendar.<br>
 * @see mellano.epi.calendar.BizCalendar
 * 
 */
public interface CalendarLoader extends Serializable
{
	/**
	 * Loads the calendar information described by the implementation.
	 * @return The calendar information represented in {@link CalendarInformation}
	 */	
	public CalendarInformation load();
}
