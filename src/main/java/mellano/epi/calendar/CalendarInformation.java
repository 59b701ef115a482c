/*
 * Holds a day-status table indexed by year and day of year, and checks dates against it. The
 * constructor validates the table, stores it, then scans the first row forward and the last row
 * backward for the first and last non-empty days; these bound every later lookup. A Date lookup
 * converts the date to a year index and a zero-based day index, then checks both before reading
 * the byte. Both toString forms walk from firstDate to lastDate one day at a time; the default
 * form is built once and cached.
 */
package mellano.epi.calendar;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIndexOutOfBoundsException;
import mellano.epi.error.EpiUnsupportedOperationException;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the day status table of a calendar; its limitation members are
 * set once at construction.
 * 
 */
public class CalendarInformation implements Serializable
{
	/**
	 * Generated serialVersionUID
	 */
	private static final long serialVersionUID = 6158073128035753204L;

	public static final int minYearCN = 1970;
	/**
	 * Row lengths that checkCalendar requires for common and leap years.
	 */
	public static final int yearDaysCN = 365;
	public static final int leapYearDaysCN = 366;

//	 Day status values
	public static final byte emptyDayCN = 0;
	public static final byte weekendCN = 1;
	public static final byte holidayCN = 2;
	public static final byte bizDayCN = 3;
    public static final byte halfBizDayCN = 4;

	/**
	 * Read as days[year - yearOffset][DAY_OF_YEAR - 1]; with yearOffset 2020, 5 February 2021 is
	 * days[1][35].
	 */
	protected byte[][] days = (byte[][])null;
	protected int yearOffset=0;

	protected Date firstDate = null;
	protected Date lastDate = null;
	/**
	 * firstDateIndex only limits row 0 and lastDateIndex only limits row calendarSize-1; the rows
	 * in between are open over their full length.
	 */
	protected int firstDateIndex = 0;
	protected int lastDateIndex = 0;
	protected int calendarSize = 0;
	 
	/**
	 * Filled by the first toString() call and returned unchanged by later calls.
	 */
	protected String display=null;

	private CalendarInformation()
	{
		super();
		throw new EpiUnsupportedOperationException(
		Msg.def.get(Msg.expUnsupportedOperationCN, "new CalendarInformation()"));
	}
	
	/**
	 * Throws when the array input is null or empty, when the year offset
	 * is negative, when a year has a wrong count of days or when the first
	 * or last year has no filled day.
	 */
	public CalendarInformation(byte[][] days1, int yearOffset1) 
	{
		super();

		if(days1==null || days1.length<1)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "days"));
		}
		if(yearOffset1<0)
		{
			throw new EpiIllegalArgumentException(
					Msg.def.get(Msg.expNullArgCN, "yearOffset"));
		}
        // Runs before any field is set, so a table with a wrong row length never gets stored.
        if(!checkCalendar(days1,yearOffset1))
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "days"));
		}
		calendarSize = days1.length;
		days = days1;
		yearOffset = yearOffset1;
		int yearDaysNum = days1[0].length;

		// The first non-empty slot of row 0 becomes firstDate; if row 0 holds only empty days, the
		// constructor throws.
		for(int i=0;i<yearDaysNum;i++)
		{
			if(days1[0][i]!=emptyDayCN)
			{
				firstDate = getYearDate(yearOffset1,i+1);
				firstDateIndex = i;
				break;
			}
		}
		if(firstDate==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "firstDate"));
		}
		int lastYearIndex = calendarSize-1;
		yearDaysNum = days1[lastYearIndex].length;
		// Scans the last row backward, so lastDate is the latest non-empty day of the final year.
		for(int i=yearDaysNum-1;i>=0;i--)
		{
			if(days1[lastYearIndex][i]!=emptyDayCN)
			{
				lastDate = getYearDate(lastYearIndex+yearOffset1,i+1);
				lastDateIndex = i;
				break;
			}
		}
		if(lastDate==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "lastDate"));
		}
 	}
	
	// HELPER METHODS. /////////////////////////////////////////////////////////////////

	protected Date getYearDate(int year, int yearDay)
	{
		// A new GregorianCalendar starts at the current time, and only the year and day of year
		// are changed, so the returned Date keeps the current time of day.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.DAY_OF_YEAR,yearDay);
		return cal.getTime();
	}

	/**
	 * Returns the day status of the date as DayStatus.valueOf(getDateStatusInt()).
	 */
	protected DayStatus getDateStatus(Date date)
	throws EpiIllegalArgumentException,EpiIndexOutOfBoundsException
	{

		return DayStatus.valueOf(getDateStatusInt(date));
	}
	
	protected int getDateStatusInt(Date date)
	throws EpiIllegalArgumentException,EpiIndexOutOfBoundsException
	{
		if(date==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "date"));
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return getDateStatusInt(cal.get(Calendar.YEAR),
				cal.get(Calendar.DAY_OF_YEAR));
	}
	
	protected int getDateStatusInt(int year,int yearDay)
	throws EpiIndexOutOfBoundsException,EpiIllegalArgumentException
	{
		// yearDay is 1-based as given by DAY_OF_YEAR, so one is subtracted to get the array index.
		int yearIndex = year-yearOffset;
		int yearDayIndex = yearDay-1;
		checkYearIndex(yearIndex);
		checkYearDayIndex(yearIndex,yearDayIndex);
		return days[yearIndex][yearDay-1];
	}


	protected boolean checkCalendar(byte[][] days, int yearOffset)
	{
		GregorianCalendar cal = new GregorianCalendar();
		for(int i=0;i<days.length;i++)
		{
			// Each row's length must match its real year; for yearOffset 2020, row 0 needs 366
			// entries and row 1 needs 365.
			if(cal.isLeapYear(yearOffset+i))
			{
				if(days[i].length!=leapYearDaysCN) return false;
			}
			else
			{
				if(days[i].length!=yearDaysCN) return false;
			}
		}
		return true;
	}

	/**
	 * Throws only the IndexOutOfBounds exception
	 */
	protected void checkYearIndex(int yearIndex)
	{
		if(yearIndex<0)
		{
			throw new EpiIndexOutOfBoundsException(Msg.def.get(Msg.expBadCalendarYearCN, 
					String.valueOf(yearOffset+yearIndex),
					firstDate.toString(), lastDate.toString()));
		}
		else if(yearIndex>=calendarSize)
		{
			throw new EpiIndexOutOfBoundsException(Msg.def.get(Msg.expBadCalendarYearCN, 
					String.valueOf(yearOffset+yearIndex),
					firstDate.toString(), lastDate.toString()));
		}
	}
	
	/**
	 * Throws only two type exceptions Index or Incoming parameter
	 */
	protected void checkYearDayIndex(int yearIndex,int yearDayIndex)
	{
		// An index outside the loaded range gives an index exception, while an in-range slot
		// holding emptyDayCN gives an argument exception instead.
		if(yearDayIndex<0 || 
			(yearIndex==0 && yearDayIndex<firstDateIndex) ||
			(yearIndex==calendarSize-1&&yearDayIndex>lastDateIndex) ||
			yearDayIndex>=days[yearIndex].length)
		{
			Date wrongDate = getYearDate(yearIndex+yearOffset, yearDayIndex+1);
			throw new EpiIndexOutOfBoundsException(
					Msg.def.get(Msg.expBadCalendarDateCN, wrongDate.toString(),
					firstDate.toString(), lastDate.toString()));
				
		}
		else if(days[yearIndex][yearDayIndex]==emptyDayCN)
		{
			Date wrongDate = getYearDate(yearIndex+yearOffset, yearDayIndex+1);
			throw new EpiIllegalArgumentException(
					Msg.def.get(Msg.expBadDateStatusCN, wrongDate.toString()));
		}
	}
	
	/**
	 * Lists every date of the calendar with its day status.
	 */
	public String toString()
	{
		if(display==null)
		{
			StringBuffer buf = new StringBuffer();
			GregorianCalendar cal = new GregorianCalendar();
			
			Date indexDate = firstDate;
			cal.setTime(indexDate);
			// The loop includes lastDate; an empty day between firstDate and lastDate makes
			// getDateStatus throw and stops the walk.
			while(!indexDate.after(lastDate))
			{
				buf.append("[ ");
				buf.append(indexDate.toString());
				buf.append(" - ");
				DayStatus st = getDateStatus(indexDate);
				buf.append(st.toString());
				buf.append(" ] ");
				cal.add(Calendar.DAY_OF_MONTH, 1);
				indexDate = cal.getTime();
		
			}
	
			display = buf.toString();
		}
		return display;
	}

	/**
	 * Unlike toString(), this form is rebuilt on every call because its output depends on the
	 * given format.
	 */
	public String toString(DateFormat dateFormat)
	{
		if(dateFormat==null)
		{
			throw new EpiIllegalArgumentException(
					Msg.def.get(Msg.expNullArgCN, "dateFormat"));
		}
		StringBuffer buf = new StringBuffer();
		GregorianCalendar cal = new GregorianCalendar();
		
		Date indexDate = firstDate;
		cal.setTime(indexDate);
		while(!indexDate.after(lastDate))
		{
			buf.append("[ ");
			buf.append(dateFormat.format(indexDate));
			buf.append(" - ");
			DayStatus st = getDateStatus(indexDate);
			buf.append(st.toString());
			buf.append(" ] ");
			cal.add(Calendar.DAY_OF_MONTH, 1);
			indexDate = cal.getTime();
	
		}

		return buf.toString();
	}
}
