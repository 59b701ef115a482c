package mellano.epi.calendar;

import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.session.CboSessionContext;
import mellano.epi.session.EpiSessionContext;

import com.clarify.cbo.BizCalUtil;
import com.clarify.cbo.Session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Business calendar backed by BizCalUtil for a header objid. With a null objid, every supported
 * method falls back to plain Calendar arithmetic.
 */
class CrmBizCalendar implements BizCalendar
{
  static final long serialVersionUID = 1L;
  
  /**
   * Not serialized; readObject rebuilds it from the current session.
   */
  transient BizCalUtil clfyCal = null;
  
  String  bizCalHdrObjid = null;
  
  /**
   * 24*60*60*1000 = 86,400,000 ms.
   */
  private static final long msPerDay = 24L*60*60*1000;
  
  public CrmBizCalendar(String bizCalHdrObjid)
  {
    if (bizCalHdrObjid != null)
    {
      // Needs a current session that is a CboSessionContext.
      CboSessionContext session = (CboSessionContext)EpiSessionContext.getCurrentSession();
      this.bizCalHdrObjid = bizCalHdrObjid;
      clfyCal = new BizCalUtil((Session)session.getCoreSession(), bizCalHdrObjid);
    }  
  }

  public String getCalendarName()
  {
    return this.bizCalHdrObjid;
  }
  
  public int getBizDaysBetween(long fromTime, long toTime)
  {
    if (clfyCal==null)
      return (int) ((toTime - fromTime)/msPerDay);
    
    Calendar startDate = Calendar.getInstance();
    Calendar endDate = Calendar.getInstance();
    int   backwardsFactor = 1;

    // BizCalUtil always gets start <= end; the sign is restored afterwards through
    // backwardsFactor.
    if (fromTime > toTime)
    {
      backwardsFactor = -1;
      startDate.setTimeInMillis(toTime);
      endDate.setTimeInMillis(fromTime);
    }
    else
    {
      startDate.setTimeInMillis(fromTime);
      endDate.setTimeInMillis(toTime);
    }
    // Working seconds divided by seconds per working day, truncated. With 8-hour days (28,800 s),
    // 43,200 working seconds gives 1.
    return (int) ((backwardsFactor * clfyCal.diffSeconds(startDate, endDate)/clfyCal.secondsInWorkingDay()));
  }

  public int getBizDaysBetween(Date fromDate, Date toDate)
  {
      return getBizDaysBetween(fromDate.getTime(), toDate.getTime());
  }
  

  public long addBizDaysInMillis(long time, int i_days)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);  
    
    if (clfyCal==null) 
    { 
      cal.add(Calendar.DAY_OF_MONTH, i_days); 
      return cal.getTimeInMillis(); 
    }
  
    // Business days become working seconds; 2 days at 28,800 s per day is 57,600 s.
    long interval = i_days*clfyCal.secondsInWorkingDay();
    return clfyCal.addSeconds(cal, interval).getTimeInMillis();
  }

  public Date addBizInterval(Date date, int i_days, int i_hours, int i_minutes)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);  
    
    if (clfyCal==null) 
    { 
      // The fallback adds calendar days, hours and minutes, ignoring weekends.
      cal.add(Calendar.DAY_OF_MONTH, i_days);
      cal.add(Calendar.HOUR, i_hours);
      cal.add(Calendar.MINUTE, i_minutes); 
      return cal.getTime(); 
    }
  
    // Days count as working-day seconds and hours and minutes as plain seconds. With 28,800 s per
    // day, 1 day 2 h 30 min is 28,800 + 9,000 = 37,800 s.
    long interval = i_days * clfyCal.secondsInWorkingDay() + (i_minutes + (i_hours * 60)) * 60;
    return clfyCal.addSeconds(cal, interval).getTime();
  }

  public Date addBizDays(Date date, int i_days)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);  
    
    if (clfyCal==null) 
    { 
      cal.add(Calendar.DAY_OF_MONTH, i_days); 
      return cal.getTime(); 
    }
  
    long interval = i_days*clfyCal.secondsInWorkingDay();
    return clfyCal.addSeconds(cal, interval).getTime();
  }

  
  /**
   * Adds the specified number of business days to the current time.
   * 
   * @param i_days the number of business days to add.
   * @return the resulting time in milliseconds.
   */
  public long addBizDaysInMillis(int i_days)
  { 
    // Counts from the current time.
    return addBizDaysInMillis(Calendar.getInstance().getTimeInMillis(), i_days);
  }

  public Date addBizDays(int i_days)
  { 
  return addBizDays(Calendar.getInstance().getTime(), i_days);
  }
  
  public long nextBizDayInMillis()
  {
    throw new UnsupportedOperationException("Method not supported.");
  }
  
  public Date nextBizDay()
  {
    throw new UnsupportedOperationException("Method not supported.");
  }
  
  
  public long nextBizDayInMillis(long time)
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  public Date nextBizDay(Date date)
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }

  /**
   * Is {@code time} a business day or not?
   * 
   * @param time the time to be examined against the APPs calendar
   * @return true iff {@code time} is a business day.
   */
  public boolean isBizDay(long time)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    if (clfyCal==null) 
    {   // fallback: weekdays between 9 and 17 o'clock
      int  dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      int  hourOfDay = cal.get(Calendar.HOUR_OF_DAY); 
      // Hour 17 is included, so the fallback accepts times up to 17:59.
      return    (dayOfWeek != Calendar.SATURDAY)
             && (dayOfWeek != Calendar.SUNDAY)
             && (hourOfDay >=9) 
             && (hourOfDay <=17);
    }
    
    return clfyCal.isInWorkingHours(cal, Calendar.getInstance());
  }
  
  /**
   * Is {@code inputTime} a business day or not?
   * 
   * @return true iff {@code inputTime} is a business day.
   */
  public boolean isBizDay(Date inputTime)
  {
    return isBizDay(inputTime.getTime());
  }
  
  public Date getFirstDate()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  public Date getLastDate()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  public long getFirstDateInMillis()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  public long getLastDateInMillis()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  
  /**
   * Compute the first day of the month.
   */
  public Date monthFirstBizDay(Date date)
  {
    if (clfyCal==null) 
    {
        /*
         * Ignore any business day rules
         * set date to 1st day of month, skip weekend days and return it
         */
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        while (   (dayOfWeek == Calendar.SATURDAY) 
               || (dayOfWeek == Calendar.SUNDAY))
        {
          // roll keeps the month; from the 1st this moves forward at most two days.
          cal.roll(Calendar.DAY_OF_MONTH, true);
          dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        }
    
        return cal.getTime();
    }
    
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  /**
   * Compute the last day of the month.
   */
  public Date monthLastBizDay(Date date)
  {
    if (clfyCal==null) 
    {
      /*
       * Ignore any business day rules
       * set date to 1st day of the month,
       * then roll backward so it wraps
       * to the last day of the same month
       */
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.set(Calendar.DAY_OF_MONTH, 1);
      // Rolling back from the 1st wraps to the last day of the same month, so March 1 becomes
      // March 31.
      cal.roll(Calendar.DAY_OF_MONTH, false);
      
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      while (   (dayOfWeek == Calendar.SATURDAY) 
             || (dayOfWeek == Calendar.SUNDAY))
      {
        cal.roll(Calendar.DAY_OF_MONTH, false);
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      }
  
      return cal.getTime();
    }
    
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  /**
   * Compute the first day of the week.
   */
  public Date weekFirstBizDay(Date date)
  {
    if (clfyCal==null) 
    {
      Calendar  cal = Calendar.getInstance();
      cal.setTime(date);
      // Keeps the time of day. The resulting week follows the default locale's first day of the
      // week.
      cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
      return cal.getTime();
    }
    
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  
  /**
   * Compute the last day of the week.
   */
  public Date weekLastBizDay(Date date)
  {
    if (clfyCal==null) 
    {
      Calendar  cal = Calendar.getInstance();
      cal.setTime(date);
      cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.FRIDAY);
      return cal.getTime();
    }
    
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }

  /**
   * Compute the first day of the month.
   */
  public long monthFirstBizDayInMillis(long time)
  {
    return monthFirstBizDay(new Date(time)).getTime();
  }
  
  /**
   * Compute the last day of the month.
   */
  public long monthLastBizDayInMillis(long time)
  {
    return monthLastBizDay(new Date(time)).getTime();
  }
  
  /**
   * Compute the first day of the week.
   */
  public long weekFirstBizDayInMillis(long time)
  {
    return weekFirstBizDay(new java.util.Date(time)).getTime();
  }
  
  
  /**
   * Compute the last day of the week.
   */
  public long weekLastBizDayInMillis(long time)
  {
    return weekLastBizDay(new Date(time)).getTime(); 
  }
  
  public CalendarLoader getCalendarLoader()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }

  public String toString()
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  public String toString(DateFormat dateFormat)
  {
    throw new java.lang.UnsupportedOperationException("Method not supported.");
  }
  
  private String calendarDescription = null;
  
  public void setDescription(String description) 
  {
    calendarDescription = description;
  }
  
  public void setBaseCalendar(mellano.epi.management.scheduler.Calendar baseCalendar)
  {
    throw new EpiUnsupportedOperationException(getClass().getName() + ".setBaseCalendar()");
  }
  
  public mellano.epi.management.scheduler.Calendar getBaseCalendar() 
  {
    throw new EpiUnsupportedOperationException(getClass().getName() + ".getBaseCalendar()");
  }
  
  public boolean isTimeIncluded(long timeStamp) 
  {
    // a time is included if it is a business day
    return isBizDay(timeStamp);
  }
  
  public long getNextIncludedTime(long timeStamp) 
  {
    // nextBizDayInMillis(long) always throws, so this method always throws too.
    return nextBizDayInMillis(timeStamp);
  }    

  public String getDescription() {
    return calendarDescription;
  }

  /**
   * A scheduler calendar is Cloneable; the copy shares the CRM calendar.
   */
  public Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
    
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Restore the serialized fields first, because the objid is needed to rebuild clfyCal.
    in.defaultReadObject();
    
    if (bizCalHdrObjid != null)
    {
        CboSessionContext session = (CboSessionContext)EpiSessionContext.getCurrentSession();
        clfyCal = new BizCalUtil((Session)session.getCoreSession(), bizCalHdrObjid);
    }
  }

}
