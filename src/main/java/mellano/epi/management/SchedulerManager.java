package mellano.epi.management;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import java.util.Date;

/** The SchedulerManager interface should be implemented by 
  * Cls components that want to place themselves as the entrypoint
  * for scheduling activities in EPI.
  */

public interface SchedulerManager
{
  
  /** Returns a Quartz scheduler to be used for scheduling.
    * @throws SchedulerException To indicate that the scheduler
    * is not set in the factory.
    */
    Scheduler getScheduler() throws SchedulerException;

 /** Schedules a Runnable(taskToRun) to be run one time at the specified 
   * time(startTime), regardless of the scheduler's bound calendar.  See 
   * {@link BizCalendar} and {@link CalendarManager} for information on Calendars.
   * Cannot control anything regarding the job after it has been scheduled.
   */
    void scheduleRunnable( Runnable runnable, Date startTime) throws ManagementException;
}
