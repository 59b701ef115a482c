package mellano.epi.management.scheduler;

import java.io.Serializable;

/**
 * Calendars can be chained through setBaseCalendar and getBaseCalendar; time stamps are longs.
 * A Calendar is a Quartz calendar, so the Scheduler Manager can add it to its scheduler.
 */
public interface Calendar extends Serializable, org.quartz.Calendar { 
   public final static int MONTH = 0;
   public void setBaseCalendar(Calendar aCalendar);
   public Calendar getBaseCalendar();
   public boolean isTimeIncluded(long timeStamp);
   public long getNextIncludedTime(long timeStamp);
   public String getDescription();
   public void setDescription(String value);

   public default void setBaseCalendar(org.quartz.Calendar aCalendar) {
      setBaseCalendar((Calendar) aCalendar);
   }
}
