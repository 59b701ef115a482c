package mellano.epi.calendar;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIndexOutOfBoundsException;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.util.TimeManagerFactory;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Supplies business day information and operation on it.<br>
 * Implementation of the BizCalendar interface.
 * 
 */
public class BizCalendarCls implements BizCalendar
{
	static final long serialVersionUID = 3761128357304642998L;
	private static final int addDayCN = 1;
	private static final int subtractDayCN = -1;
	private static final DateFormat dateFormatCN = 
			DateFormat.getDateInstance(DateFormat.SHORT);

	protected CalendarInformation calendarInfo =null;
	protected CalendarLoader calendarLoader = null;
	protected String calendarName = null;
	
	public BizCalendarCls(String calendarName1,
						  CalendarInformation calendarInfo1,
		                  CalendarLoader calendarLoader1)
	{
	    super();
		if(calendarName1==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "calendarName"));
		}
		if(calendarInfo1==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "calendarInfo"));
		}
		if(calendarLoader1==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "calendarLoader"));
		}
		calendarName = calendarName1;		
		calendarInfo = calendarInfo1;
		calendarLoader = calendarLoader1;
		// The description starts as the calendar name. setDescription may replace it later without
		// changing the name.
		calendarDescription = calendarName1;
	}
	
	/**
	 * Blocks construction without the name, information and loader that the public constructor
	 * requires.
	 */
	private BizCalendarCls()
	{
		throw new EpiUnsupportedOperationException(
		Msg.def.get(Msg.expUnsupportedOperationCN, "new BizCalendarCls()"));
	}

	/**
	 * Return the name of this calendar object.   
	 */
	public String getCalendarName()
	{
		return calendarName;
	}
	
    /**
     * Return count of the business days between input dates
     */
    public int getBizDaysBetween(long from,long to)
    {
        return getBizDaysBetween(new Date(from),new Date(to));
    }

    /**
     * Return count of the business days between input dates
     */
    public int getBizDaysBetween(Date fromDate,Date toDate)
    {
        if(fromDate==null)
        {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "fromDate"));
        }

        if(toDate==null)
        {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "toDate"));
        }

        Date tmpDate = null;
        int count = 0;
        
        // date1 before date2 is not modifed
        // date1 after date2 are sortered and continued
        // date1 equal date2 are 0
        if(fromDate.after(toDate))
        {
            tmpDate = fromDate;
            fromDate = toDate;
            toDate = tmpDate;
        }

        // Indexes follow the layout of calendarInfo.days: year minus yearOffset, and the
        // zero-based day of year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
		int fromYear = cal.get(Calendar.YEAR)-calendarInfo.yearOffset;
		int fromYearDay = cal.get(Calendar.DAY_OF_YEAR)-1;
        
		cal.setTime(toDate);
		int toYear = cal.get(Calendar.YEAR)-calendarInfo.yearOffset;
        int toYearDay = cal.get(Calendar.DAY_OF_YEAR)-1;
        // Years are checked before days, because the day check reads the row of that year.
        calendarInfo.checkYearIndex(fromYear);
		calendarInfo.checkYearIndex(toYear);
		calendarInfo.checkYearDayIndex(fromYear,fromYearDay);
        calendarInfo.checkYearDayIndex(toYear,toYearDay);

        // Both ends are excluded and only bizDayCN is counted, so half business days are left out
        // here although addBizDays counts them as business days. Example: Monday to Friday of a
        // week with no holidays gives 3. Equal or adjacent dates give 0.
        count = getDaysByStatus(fromYear,fromYearDay,
    		                    toYear,toYearDay,
    		                    CalendarInformation.bizDayCN);

        return count;
    }

    /**
     * Return date plus input count of business days since time in milliseconds
     */    
    public long addBizDaysInMillis(long date, int days)
    {
        return addBizDays(new Date(date),days).getTime();
    }

    /**
     * Return date plus input count of business days
     */    
    public Date addBizDays(Date date, int days)
    {
		if(date==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "date"));
		}
    
        Date newDate = null;

		byte factor = addDayCN; // positive
        // Set the correct factor if needed.
        if(days==0) 
		{
			// Zero days returns a copy of the input at once, without checking that the date is
			// inside the loaded period.
			newDate = (Date)date.clone();
			return newDate;
		}
		if(days<0) 
        {
            factor = subtractDayCN;
            days = java.lang.Math.abs(days);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int yearIndex = cal.get(Calendar.YEAR)-calendarInfo.yearOffset;
        int yearDayIndex = cal.get(Calendar.DAY_OF_YEAR)-1;

		int dayOfYear = getAllAddedDays(yearIndex,yearDayIndex, days, factor);
		// Adding whole calendar days keeps the clock time of the input. Example: Friday 10:00 plus
		// 1 business day, with Saturday and Sunday as weekend, gives a step of 3 and so Monday
		// 10:00.
		cal.add(Calendar.DAY_OF_MONTH,dayOfYear*factor);
		newDate = cal.getTime();
        
        return newDate;
    }

    /**
     * Return the date/time plus input added time [days, hours minutes] with the day count
     * is only applied on the business days.
     */    
    public Date addBizInterval(Date date, int numberOfBizDays,int hours, int minutes)
    {
		Date newDate = addBizDays(date,numberOfBizDays);
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(newDate);
		// Hours and minutes are added to clock time after the business-day shift and are not
		// checked. They may carry the result past midnight onto a day that is not a business day,
		// and negative values move it back.
		cal.add(GregorianCalendar.HOUR, hours);
		cal.add(GregorianCalendar.MINUTE, minutes);
		newDate = cal.getTime();
        return newDate;
    }
    
    /**
     * Return the current time in milliseconds plus input count of business days
     */    
    public long addBizDaysInMillis(int days)
    {
        return addBizDays(TimeManagerFactory.get().getCurrentDate(),days).getTime();
    }

    /**
     *  Return the current date plus input count of business days
     */    
    public Date addBizDays(int days)
    {
        return addBizDays(TimeManagerFactory.get().getCurrentDate(),days);
    }

    /**
     * Next business day for the current day
     * in milliseconds
     */    
    public long nextBizDayInMillis()
    {
        return addBizDays(TimeManagerFactory.get().getCurrentDate(),1).getTime();
    }

    /**
     * Next business day for the current day
     */   
    public Date nextBizDay() 
    {
        return addBizDays(TimeManagerFactory.get().getCurrentDate(),1);
    }

    /**
     * Next business day for the input day
     * in milliseconds
     */    
    public long nextBizDayInMillis(long date)
    {
        return addBizDays(new Date(date),1).getTime();
    }    

    /**
     * Next business day for the input day
     */    
    public Date nextBizDay(Date date)
    {
        return addBizDays(date,1);
    }    


    /**
     * Checks if the Time is business day 
     */    
    public boolean isBizDay(long date)
    {
		// Half business days return false here. A date outside the loaded period throws instead of
		// returning false.
		if(calendarInfo.getDateStatusInt(new Date(date))==
		   		CalendarInformation.bizDayCN)
		{
			return true;
		}
        return false;
    }

    /**
     * Checks if the Date is business day 
     */    
    public boolean isBizDay(Date date)
    {
		if(calendarInfo.getDateStatusInt(date)==
		   		CalendarInformation.bizDayCN)
		{
			return true;
		}
        return false;
    }

    /**
     * Return the first accessible date in the loaded calendar
     * access the date during accessible period doesn't throw any 
     * exceptions. 
     */
    public Date getFirstDate()
	{
		// Returns a copy so callers cannot change the stored bounds.
		return (Date)calendarInfo.firstDate.clone();
	}

    /**
     * Return the last accessible date in the loaded calendar
     * access the date during accessible period doesn't throw any 
     * exceptions. 
     */
    public Date getLastDate()
	{
		return (Date)calendarInfo.lastDate.clone();
	}

    /**
     * Return the first accessible time in milliseconds in the loaded
     * calendar
     * access the date during accessible period doesn't throw any 
     * exceptions. 
     */
    public long getFirstDateInMillis()
	{
		return calendarInfo.firstDate.getTime();
	}

    /**
     * Return the last accessible time in milliseconds
     * in the loaded calendar
     * access the date during accessible period doesn't throw any
     * exceptions. 
     */
    public long getLastDateInMillis()
	{
		return calendarInfo.lastDate.getTime();
	}


    /**
     * Return the first business day On the input date month 
     */    
    public Date monthFirstBizDay(Date date)
    {
        Date ret = findBizDayWithinCalenderFlag(
		Calendar.MONTH,date,subtractDayCN);

        return ret;
    }

    /**
     * Return the last business day On the input date month 
     */    
    public Date monthLastBizDay(Date date)
    {
	    Date ret = findBizDayWithinCalenderFlag(
	    Calendar.MONTH,date,addDayCN);
        
        return ret;
    }

    /**
     * Return the first business day On the input date week 
     */    
    public Date weekFirstBizDay(Date date)
    {
	    Date ret = findBizDayWithinCalenderFlag(
		Calendar.WEEK_OF_YEAR,date,subtractDayCN);

        return ret;
    }

    /**
     * Return the last business day On the input date week 
     */    
    public Date weekLastBizDay(Date date)
    {
	    Date ret = findBizDayWithinCalenderFlag(
	    Calendar.WEEK_OF_YEAR,date,addDayCN);
        
        return ret;
    }

    /**
     * Return the first business day On the input date month
     * in milliseconds 
     */    
    public long monthFirstBizDayInMillis(long date)
    {
        Date newDate = findBizDayWithinCalenderFlag(
		Calendar.MONTH,new Date(date),subtractDayCN);
        // A null from the search, when the period holds no business day, becomes -1L.
        if(newDate==null) return -1L;
        return newDate.getTime();
    }

    /**
     * Return the last business day On the input date month 
     * in milliseconds
     */    
    public long monthLastBizDayInMillis(long date)
    {
        Date newDate = findBizDayWithinCalenderFlag(
	    Calendar.MONTH,new Date(date),addDayCN);
        if(newDate==null) return -1L;
        return newDate.getTime();
    }

    /**
     * Return the first business day On the input date week
     * in milliseconds 
     */    
    public long weekFirstBizDayInMillis(long date)
    {
        Date newDate = findBizDayWithinCalenderFlag(
		Calendar.WEEK_OF_YEAR,new Date(date),subtractDayCN);
        if(newDate==null) return -1L;
        return newDate.getTime();
    }

    /**
     * Return the last business day On the input date week
     * in milliseconds 
     */    
    public long weekLastBizDayInMillis(long date)
    {
        Date newDate = findBizDayWithinCalenderFlag(
	    Calendar.WEEK_OF_YEAR,new Date(date),addDayCN);
        if(newDate==null) return -1L;
        return newDate.getTime();
    }
    
    
    /**
     * @see mellano.epi.calendar.BizCalendar#getCalendarLoader()
     */
    public CalendarLoader getCalendarLoader()
    {
        return calendarLoader;
    }

    /**
     * Returns the representation of the BizCalendar: the class name, the
     * calendar name and every date with its day status in a short date format.
     */
    public String toString()
    {
        return getClass().getName() + "::\"" + getCalendarName() + "\": " +
        calendarInfo.toString((DateFormat)dateFormatCN.clone());
    }

    /**
     * Returns the representation of the BizCalendar with the dates in the
     * DateFormat given.
     */
    public String toString(DateFormat dateFormat)
    {
        return getClass().getName() + "::\"" + getCalendarName() + "\": " +
        calendarInfo.toString(dateFormat);
    }

	/********************************************************************
	 * HELPER METHODS.
	 ********************************************************************/

    /**
     * Return count of the days with the given status between the given
     * indexes, both excluded. Does not check the indexes.
     */
    final int getDaysByStatus( int fromYearIndex, int fromDayIndex, int toYearIndex,
                               int toDayIndex, byte dayStatus)
    {
        // Before the last year the scan runs to the end of the year. In the last year it stops
        // before toDayIndex, which keeps the end date excluded.
        int maxDays = 0;
        if(fromYearIndex < toYearIndex)
        {
            maxDays = calendarInfo.days[fromYearIndex].length;
        }
        else maxDays = toDayIndex;

        int dayStatusCounter = 0;
        // Skips the start day, which is excluded. A start of -1 from the recursion therefore
        // begins at day 0 of the next year.
        fromDayIndex++; 
        while(fromDayIndex<maxDays)
        {
	    if(calendarInfo.days[fromYearIndex][fromDayIndex] == dayStatus)
                dayStatusCounter++;
 	    else
            if(calendarInfo.days[fromYearIndex][fromDayIndex] == 
			CalendarInformation.emptyDayCN )
            {
                Date wrongDate = calendarInfo.getYearDate(fromYearIndex+calendarInfo.yearOffset, fromDayIndex+1);
				throw new EpiIndexOutOfBoundsException(Msg.def.get(Msg.expBadCalendarDateCN, wrongDate.toString(),
						calendarInfo.firstDate.toString(), 
						calendarInfo.lastDate.toString()));
			}
			
            fromDayIndex++;
        }

		if(fromYearIndex < toYearIndex)
        {
	        fromYearIndex++;
            // Recurses once for each year crossed.
            return dayStatusCounter += getDaysByStatus(fromYearIndex,-1,
		    toYearIndex,toDayIndex, dayStatus);
        }
        
        return dayStatusCounter;
    }

    /**
     * Return count of the calendar days to move in the factor direction
     * to pass the given count of business days.
     */
    final int getAllAddedDays(int yearIndex,int dayIndex,int addDays, int factor)
    {
        // A dayIndex of -1 marks entry into the neighbour year in the factor direction. That year
        // must exist, or checkYearIndex throws.
        if(dayIndex==-1)
        {
	        yearIndex = yearIndex+factor;
            calendarInfo.checkYearIndex(yearIndex);
        }
        
        int maxDayIndex = calendarInfo.days[yearIndex].length-1;
	
        if(dayIndex==-1)
        {
	        // A new year is entered at its first day going forward and at its last day going back.
	        dayIndex = (factor==addDayCN) ? 0 : maxDayIndex;    	
        }
        else
        {
            calendarInfo.checkYearDayIndex(yearIndex,dayIndex);
            // The start day itself is never counted, so the walk begins one day away from it.
            dayIndex=dayIndex+factor;
        }

		// Every calendar day visited is counted, including the final business day. Example: from a
		// Friday forward with 1 day and a Saturday and Sunday weekend, it visits Saturday, Sunday
		// and Monday and returns 3.
		int daysCounter = 0;
		byte dayStatus = 0;
       	while(addDays>0 && 
			  dayIndex<=maxDayIndex && 
			  dayIndex>=0 )
        {
        	dayStatus = calendarInfo.days[yearIndex][dayIndex];
        	switch(dayStatus)
        	{
 				case CalendarInformation.bizDayCN:
				    addDays--;
					break;
				// Half business days count as full business days for a step.
				case CalendarInformation.halfBizDayCN:
					addDays--;
				    break; 
            	case CalendarInformation.weekendCN:
            	case CalendarInformation.holidayCN:
            	break;
            	// Unfilled days lie outside the loaded period, so walking into them throws.
            	case CalendarInformation.emptyDayCN:
					Date wrongDate = calendarInfo.getYearDate(yearIndex+calendarInfo.yearOffset, dayIndex+1);
					throw new EpiIndexOutOfBoundsException(Msg.def.get(Msg.expBadCalendarDateCN, wrongDate.toString(), 
							calendarInfo.firstDate.toString(), 
							calendarInfo.lastDate.toString()));
					
            	default:
			    	break;
            }

            dayIndex = dayIndex+factor;
			daysCounter++;

        }
        // Business days still owed are taken from the neighbour year.
        if(addDays>0)
        {
            return daysCounter+getAllAddedDays(yearIndex,-1, addDays, factor);
            
        }
        
        return daysCounter;
    }

    /**
     * Walks from the date over the business days in the factor direction
     * while staying in the same calendarFlag period and returns the last
     * business day reached, or null when none is found.
     */
    final Date findBizDayWithinCalenderFlag(
	int calendarFlag,Date date,int factor)
    {
		if(date==null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "date"));
		}
        int addedDays = 0;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR)-calendarInfo.yearOffset;
        // The period is MONTH or WEEK_OF_YEAR of the default Calendar, so week borders follow the
        // default locale's first day of week.
        int flagValue = cal.get(calendarFlag);
        int day = cal.get(Calendar.DAY_OF_YEAR)-1;
		
		calendarInfo.checkYearIndex(year);
		calendarInfo.checkYearDayIndex(year,day);
		
        int flagTmp = flagValue;
        Date requestedDate = cal.getTime();
        
        // Each pass moves one business day in the factor direction. The date is kept only while it
        // is still in the starting period, and the result keeps the clock time of the input.
        while(true)
        {
        	try
			{
				addedDays = getAllAddedDays(cal.get(Calendar.YEAR)-calendarInfo.yearOffset,
					cal.get(Calendar.DAY_OF_YEAR)-1,1,factor);
			}
			catch(EpiIndexOutOfBoundsException e)
			{
				// Running off the loaded period ends the walk with the last day reached inside it.
				break;
			}
			 
	        cal.add(Calendar.DAY_OF_MONTH, addedDays*factor); 
	        
	        flagTmp = cal.get(calendarFlag);
	        if(flagTmp!=flagValue)
	        {
	        	break;
	        }
    		requestedDate = cal.getTime();
        }
        // No step stayed in the period. An input that is itself a business or half business day
        // is the answer.
        // Otherwise one business day in the other direction is tried and kept only if it is in the
        // same period. Example: monthLastBizDay on Saturday the 31st, with Friday the 30th a
        // business day, steps forward out of the month, then steps back and returns the 30th.
        if(date.equals(requestedDate) && !isBizDay(date) &&
           calendarInfo.getDateStatusInt(date)!=CalendarInformation.halfBizDayCN)
        {
			addedDays = getAllAddedDays(year,day,1,factor*(-1));
			cal.setTime(date);
		    cal.add(Calendar.DAY_OF_MONTH, addedDays*factor*(-1)); 
			if(cal.get(calendarFlag)==flagValue)
			{
				requestedDate = cal.getTime();
		    }
			else requestedDate = null;
        }
        return requestedDate;
    }

    private String calendarDescription = null;
	public void setDescription(String description) 
	{
		calendarDescription = description;
	}
	
	public void setBaseCalendar(
			mellano.epi.management.scheduler.Calendar calendar) 
	{
		// Base calendars are not supported, so both accessors always throw.
		throw new EpiUnsupportedOperationException(getClass().getName()+
			".setBaseCalendar()");
	}	
	
	public mellano.epi.management.scheduler.Calendar	getBaseCalendar()
	{
		throw new EpiUnsupportedOperationException(getClass().getName()+
			".getBaseCalendar()");
	}
	public boolean isTimeIncluded(long timeStamp) 
	{
		// Checks whole days only, so the clock time of the timestamp is ignored.
		return isBizDay(timeStamp);
	}

	public long getNextIncludedTime(long timeStamp) 
	{
		// Returns the same clock time on the next business day, not the start of that day.
		return nextBizDayInMillis(timeStamp);
	}

	public String getDescription() 
	{
		return calendarDescription;
	}

	/**
	 * A scheduler calendar is Cloneable; the copy shares the calendar information.
	 */
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
