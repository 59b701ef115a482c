package mellano.epi.management.scheduler;

import java.io.Serializable;

/**
 * Calendars can be chained through setBaseCalendar and getBaseCalendar; time stamps are longs.
 */
public interface Calendar extends Serializable { 
   public final static int MONTH = 0;
   public void setBaseCalendar(Calendar aCalendar);
   public Calendar getBaseCalendar();
   public boolean isTimeIncluded(long timeStamp);
   public long getNextIncludedTime(long timeStamp);
   public String getDescription();
   public void setDescription(String value);
}
