package mellano.epi.calendar;

import mellano.epi.management.scheduler.Calendar;

import java.text.DateFormat;
import java.util.Date;

/**
 * Supplies business day information and operation on it. The Calendar
 * should be used for operations<br>
 * over business days only. For standard calendar Using the GregorianCalendar
 * may be more convenient.
 *
 * <P>Notes:
 * <UL><LI>Methods without a date parameter work on the current date given by
 *        the TimeManagerFactory.
 *   <li>Working on a date outside the loaded period throws an exception.
 * </UL>
 * @see mellano.epi.calendar.CalendarManager
 * @see mellano.epi.calendar.CalendarLoader
 * 
 */
public interface BizCalendar extends Calendar
{
	/**
	 * Return the name of this calendar object.   
	 */
	public String getCalendarName();
	
    /**
     * Return count of the business days between input dates,
     * not counting the input dates themselves.
     * Changing the order of the dates doesn't change the result.
     */
    public int getBizDaysBetween(long from,long to);

    /**
     * Return count of the business days between input dates,
     * not counting the input dates themselves.
     * Changing the order of the dates doesn't change the result.
     */
    public int getBizDaysBetween(Date from,Date to);

    /**
     * Return date plus input count of business days since time in milliseconds
     */    
    public long addBizDaysInMillis(long date, int days);

    /**
     * Return the date/time plus input added time [days, hours minutes] with the day count
     * is only applied on the business days.
     */    
    public Date addBizInterval(Date date, int days, int hours, int minutes);

    /**
     * Return date plus input count of business days
     */    
    public Date addBizDays(Date date, int days);

    /**
     * Return the current time in milliseconds plus input count of business days
     */    
    public long addBizDaysInMillis(int days);

    /**
     * Return the current date plus input count of business days
     */    
    public Date addBizDays(int days);

    /**
     * Next business day for the current day
     * in milliseconds
     */    
    public long nextBizDayInMillis();

    /**
     * Next business day for the current day
     */    
    public Date nextBizDay();

    /**
     * Next business day for the input day
     * in milliseconds
     */    
    public long nextBizDayInMillis(long date);    

    /**
     * Next business day for the input day
     */    
    public Date nextBizDay(Date date);    

    /**
     * Checks if the Time is business day 
     */    
    public boolean isBizDay(long date);

    /**
     * Checks if the Date is business day 
     */    
    public boolean isBizDay(Date date);

    /**
     * Return the first accessible date in the loaded calendar
     * access the date during accessible period doesn't throw any 
     * exceptions.
     */
    public Date getFirstDate();

    /**
     * Return the last accessible date in the loaded calendar
     * access the date during accessible period doesn't throw any 
     * exceptions. 
     */
    public Date getLastDate();

    /**
     * Return the first accessible time in milliseconds in the loaded
     *  calendar
     * access the date during accessible period doesn't throw any 
     * exceptions. 
     */
    public long getFirstDateInMillis();

    /**
     * Return the last accessible time in milliseconds in the loaded 
     * calendar
     * access the date during accessible period doesn't throw any 
     * exceptions.
     */
    public long getLastDateInMillis();

    /**
     * Return the first business day On the input date month 
     */    
    public Date monthFirstBizDay(Date date);

    /**
     * Return the last business day On the input date month 
     */    
    public Date monthLastBizDay(Date date);

    /**
     * Return the first business day On the input date week 
     */    
    public Date weekFirstBizDay(Date date);

    /**
     * Return the last business day On the input date week 
     */    
    public Date weekLastBizDay(Date date);

    /**
     * Return the first business day On the input date month
     * in milliseconds 
     */    
    public long monthFirstBizDayInMillis(long date);

    /**
     * Return the last business day On the input date month 
     * in milliseconds
     */    
    public long monthLastBizDayInMillis(long date);

    /**
     * Return the first business day On the input date week
     * in milliseconds 
     */    
    public long weekFirstBizDayInMillis(long date);

    /**
     * Return the last business day On the input date week
     * in milliseconds 
     */    
    public long weekLastBizDayInMillis(long date);
    
    /**
     * Returns the internal loader of this calendar object.
     * @return see above.
     */
    public CalendarLoader getCalendarLoader();
    
    /**
     * Returns the representation of the BizCalendar: the class name, the
     * calendar name and every date with its day status in a short date format.
     */    
    public String toString();

    /**
     * Returns the representation of the BizCalendar with the dates in the
     * DateFormat given.
     */    
    public String toString(DateFormat dateFormat);
}
